/*
 * Exports edited photos to the output folder and writes cloud-album side files for each one into
 * METADATA_DIR: a copy of the original image, a look file when a look is given, and JSON metadata
 * of the edits. exportFromAlbum and exportBitmaps encode on a four-thread pool into a temp file
 * under SAVE_PHOTO_DIR that has the final file's name. They then turn the filter GUID and
 * promotion state into ExportParams, write the side files under that base name, move the temp file
 * into place, and finish through Exporter.completeExport or failExport. FeatureSerializers maps
 * each edited beauty mode to one metadata section. lookPath is mutable state shared across calls:
 * it is set before exportBitmaps, then read and reset while the side files are written.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.ImageEncodeParams;
import com.torletro.youcammakeup.jniproxy.NativeImageLoader;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageFormat;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ImageDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LastKnownLocation;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.NamedThreadFactories;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CloudAlbumExporter {

    private static final String TAG = "CloudAlbumExporter";

    /**
     * Per-export scratch space. It is wiped once, when the exporter is made, before any export runs.
     */
    static final String SAVE_PHOTO_DIR = TempFolderHelper.getTempFolderPath() + "/save_photo";
    /**
     * Holds each export's side files; a photo's .jpg copy, .mklk look and .json metadata share the
     * photo's base name, which is how deleteFilesByName finds them together. Unlike
     * SAVE_PHOTO_DIR, the constructor leaves this folder alone.
     */
    public static final String METADATA_DIR = CloudAlbumFolderHelper.getFolderPath() + "/metadata";

    /**
     * One native encoder shared by every export route of the singleton; the constructor makes it
     * open its files through Exporter.openOutputStream.
     */
    final NativeImageLoader nativeExporter = new NativeImageLoader();

    /**
     * The AsyncTasks of this class run on these four named threads, so at most four of them run at
     * once; saveBitmapToFile also queues here while its caller waits up to 10 seconds for it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, NamedThreadFactories.create("CloudAlbumExporter"));

    /**
     * Image store that exportFromDatabase reads the stored photo's metadata, and with it the
     * source file path for EXIF, from.
     */
    private final ImageDao albumStore = AlbumStore.getImageStore();
    /**
     * Look path handed to TemplateUtils.exportLookFile by saveCloudAlbumData. It starts empty, and
     * clearLookPath empties it again after each metadata step, so it has to be set again before
     * every exportBitmaps call that needs it.
     */
    private String lookPath = "";

    private CloudAlbumExporter() {
        // Temp files left by an earlier run's exports; no export of this run has started yet.
        FileUtils2.delete(new File(SAVE_PHOTO_DIR));
        // Every file the native encoder writes for this class, temp files and side-file copies
        // alike, is opened by Exporter.openOutputStream.
        nativeExporter.setOutputStreamFactory(new NativeImageLoader.OutputStreamFactory() {
            @Override
            public OutputStream createOutputStream(String path) throws FileNotFoundException {
                return Exporter.openOutputStream(path);
            }
        });
    }

    /**
     * Lazily built: the holder class, and with it the constructor's wipe of SAVE_PHOTO_DIR, only
     * runs on the first call.
     */
    public static CloudAlbumExporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates SAVE_PHOTO_DIR when missing and keeps the temp files in it, which may belong to
     * exports still running. METADATA_DIR is only created when missing and its files
     * are kept. Returns false if either folder can't be created.
     */
    private static boolean ensureDirectories() {
        File directory = new File(SAVE_PHOTO_DIR);
        File metadataFile = new File(METADATA_DIR);

        return (directory.exists() || directory.mkdirs()) && (metadataFile.exists() || metadataFile.mkdirs());
    }

    /**
     * Holder idiom: the JVM initializes this class once, on first access to INSTANCE, so the
     * exporter is created exactly once without explicit locking.
     */
    private static class InstanceHolder {
        private static final CloudAlbumExporter INSTANCE = new CloudAlbumExporter();
    }

    /**
     * Must be called before exportBitmaps for that export's look file to be built from this path;
     * the path is read and cleared when that export writes its side files.
     */
    public void setLookPath(String path) {
        lookPath = path;
    }

    public String getLookPath() {
        return lookPath;
    }

    /**
     * Called after each metadata step, including the album routes that never read the path, so a
     * path set for one export does not carry over to the next.
     */
    final void clearLookPath() {
        lookPath = "";
    }

    /**
     * Entry point for a photo the app already knows. Ids that ViewEngine accepts as engine image
     * ids go through exportFromSession with the task's result buffer. Any other id goes through
     * exportFromState and exportFromDatabase, which take EXIF and orientation from the stored
     * photo. lookGUID feeds the filter GUID lookup and the metadata's look id, while lookGuid is
     * only passed on to the look file export.
     */
    public ListenableFuture<Exporter.ExportResult> exportFromAlbum(final long id, final String lookGUID, final String lookGuid) {

        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        // Both folders are created, when missing, before any work is queued; if that fails, the
        // future is failed with MakeDirs.
        if (!ensureDirectories()) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }

        if (ViewEngine.EngineImageIds.isValid(id)) {
            // The task info's result buffer is the edited image that gets encoded.
            FutureBinder.bind(Exporter.getTaskInfo(id, null), new FutureResultListener<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo beautifierTaskInfo) {
                    // GPS tags are written only for the id -7 and only while the GPS tag
                    // preference is on; every other engine id exports without a location.
                    final boolean addGpsLocation = id == -7L && QuickLaunchPreferenceHelper.isGpsTagEnabled();
                    // Engine exports are encoded without rotation.
                    future.setFuture(exportFromSession(id, UIImageOrientation.ImageRotate0, lookGUID, beautifierTaskInfo.getResultBuffer(), addGpsLocation, lookGuid));
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Any failure to get the task info is reported as OutOfMemory, whatever its
                    // cause.
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
            });
        } else {
            future.setFuture(exportFromState(id, lookGUID, lookGuid));
        }
        return future;
    }

    /**
     * Exports a bitmap edited outside the album. resultBitmap becomes the exported photo,
     * originalBitmap is only saved as the side-file copy, and dataEditCenter drives both the
     * promotion check and the feature metadata. The look file is built from the path given to
     * setLookPath. The work runs on the executor and the future is returned at once.
     */
    @SuppressLint("StaticFieldLeak")
    public ListenableFuture<Exporter.ExportResult> exportBitmaps(final Bitmap originalBitmap, final Bitmap resultBitmap, final String lookGuid, final DataEditCenter dataEditCenter) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        if (!ensureDirectories()) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // In consultation mode both the folder and the file path come from the quick
                // launch variants; each is chosen separately by the same flag.
                final String sizedFileBase = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? Exporter.getQuickLaunchOutputFolder() : Exporter.getOutputFolder();
                File outputDirectory = new File(sizedFileBase);
                // checkOutputFolder receives the future; when it returns false this task stops
                // without completing the future itself. With Exporter.isFolderCheckSkipped true,
                // the folder is not checked at all.
                if (!Exporter.isFolderCheckSkipped() && !Exporter.checkOutputFolder(future, outputDirectory)) {
                    return null;
                }

                // The result bitmap is wrapped in a fresh session so the native encoder gets an
                // image buffer; that session is released on an encode error or handed to
                // completeExport or failExport.
                PhotoSession session = new PhotoSession();
                session.setImage(resultBitmap);

                try {
                    ImageBuffer originalDecoder = session.getImageBuffer();
                    final UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
                    ImageEncodeParams parameters = new ImageEncodeParams(100, orientation);
                    String destFile = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? Exporter.getQuickLaunchFilePath() : Exporter.getOutputFilePath();
                    File finalDestFile = new File(destFile);

                    // The temp file has the final file's name, so the side files named after it
                    // match the exported photo. E.g. a destination ".../IMG_1.jpg" gives
                    // SAVE_PHOTO_DIR/IMG_1.jpg, and later METADATA_DIR/IMG_1.jpg, IMG_1.mklk and
                    // IMG_1.json.
                    File tempFile = new File(SAVE_PHOTO_DIR, finalDestFile.getName());

                    Exporter.GpsInfo info = null;
                    ExifInterface exif = null;

                    // Location tags are added only when the preference is on and a last location
                    // is known; otherwise exif stays null, no EXIF is written and completion gets
                    // no GPS info.
                    if (QuickLaunchPreferenceHelper.isGpsTagEnabled()) {
                        final Location location = LastKnownLocation.getInstance().getLastLocation();
                        if (location != null) {
                            info = new Exporter.GpsInfo();
                            info.hasLocation = true;
                            info.latitude = location.getLatitude();
                            info.longitude = location.getLongitude();

                            exif = new ExifInterface();
                            exif.setTags(Exporter.DEFAULT_EXIF_TAGS);
                            exif.addGpsTags(location.getLatitude(), location.getLongitude());
                        }
                    }

                    // Encodes into the temp file first; the final path is only filled by the move,
                    // after the side files are written.
                    UIImageCodecErrorCode err = nativeExporter.encodeToFile(
                            tempFile.getPath(),
                            originalDecoder,
                            parameters,
                            exif);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        session.release();
                        future.setException(Exporter.toException(new Exporter.Error(err)));
                        return null;
                    }

                    final Exporter.GpsInfo finalInfo = info;
                    final UIImageCodecErrorCode finalErr = err;
                    // Steps in order: the look's filter GUID, ExportParams with the promotion
                    // result, the side files and the move, then completion.
                    future.setFuture(
                            FutureWatcher.of(PanelDataCenter.getFilterGuid(lookGuid))
                                    .thenAsync(new AsyncFunction<String, ExportParams>() {
                                        @Override
                                        public ListenableFuture<ExportParams> apply(String filterGuid) throws Exception {
                                            return buildSerializedParams(dataEditCenter, filterGuid);
                                        }
                                    })
                                    .then(new Function<ExportParams, Boolean>() {
                                        @Override
                                        public Boolean apply(ExportParams param) {
                                            try {
                                                ActivityIntentSource.requireNonNull(param);
                                                // Side files are written before the move, using the
                                                // temp file's name and the encoded buffer's size;
                                                // saveCloudAlbumData logs its own errors, so a
                                                // failed side file does not stop the export.
                                                saveCloudAlbumData(originalBitmap,
                                                        tempFile, originalDecoder.getWidth(),
                                                        originalDecoder.getHeight(),
                                                        lookGuid, dataEditCenter, param);
                                                // The move result decides the last step: true
                                                // completes the export, false fails it.
                                                return Exporter.moveFile(tempFile.getPath(), finalDestFile.getPath(), "image/*");
                                            } catch (Throwable throwable) {
                                                throw ExceptionUtils.toRuntime(throwable);
                                            }
                                        }
                                    })
                                    .thenAsync(new AsyncFunction<Boolean, Exporter.ExportResult>() {
                                        @Override
                                        public ListenableFuture<Exporter.ExportResult> apply(Boolean deleteOriginFile) throws Exception {
                                            // A failed move fails the export as disk full and deletes both files.
                                            return deleteOriginFile != null && deleteOriginFile ? exportOrFail(finalDestFile, finalErr, session, orientation, finalInfo, deleteOriginFile)
                                                    : failExport(tempFile, finalDestFile, session, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                                        }
                                    }));
                } catch (Throwable throwable) {
                    // Any throwable while setting up or encoding is logged and reported as
                    // OutOfMemory.
                    Log.e(TAG, "", throwable);
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }
        }.executeOnExecutor(executor);
        return future;
    }

    /**
     * Database route: loads the task info for the id and hands its result buffer to
     * exportFromDatabase. A null task info or a failed lookup fails the future with OutOfMemory.
     */
    private ListenableFuture<Exporter.ExportResult> exportFromState(final long dbId, final String lookuri, final String lookGuid) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        // get PhotoSession by viewengine id
        FutureBinder.bind(Exporter.getTaskInfo(dbId, null), new FutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo beautifierTaskInfo) {
                if (beautifierTaskInfo == null) {
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                } else {
                    PhotoSession session = beautifierTaskInfo.getResultBuffer();
                    future.setFuture(exportFromDatabase(dbId, lookuri, session, lookGuid));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
            }
        });

        return future;
    }

    /**
     * Encodes an in-memory session and writes side files through saveCloudAlbumDataFromAlbum,
     * which copies the original through saveOriginalImage. When requireRemoveExifWithGPS is true
     * and a last location is known, GPS tags are added. Completion passes -1 as the id.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportFromSession(final long dbId, final UIImageOrientation orientation,
                                                                      final String lookuri, final PhotoSession session,
                                                                      final boolean requireRemoveExifWithGPS, final String lookGuid) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final String sizedFileBase = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? Exporter.getQuickLaunchOutputFolder() : Exporter.getOutputFolder();
                final File outputDirectory = new File(sizedFileBase);
                if (!Exporter.isFolderCheckSkipped() && !Exporter.checkOutputFolder(future, outputDirectory)) {
                    return null;
                }

                // A null session fails with InvalidBuffer before any file is made; the folder
                // check runs first, so a rejected folder takes precedence.
                if (session == null) {
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
                    return null;
                }

                try {
                    ImageBuffer originalDecoder = session.getImageBuffer();
                    ImageEncodeParams parameters = new ImageEncodeParams(100, orientation);

                    final String destFile = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? Exporter.getQuickLaunchFilePath() : Exporter.getOutputFilePath();
                    final File finalDestFile = new File(destFile);
                    final File tempFile = new File(SAVE_PHOTO_DIR, finalDestFile.getName());

                    Exporter.GpsInfo info = null;
                    ExifInterface exif = null;

                    if (requireRemoveExifWithGPS) {
                        final Location location = LastKnownLocation.getInstance().getLastLocation();
                        if (location != null) {
                            info = new Exporter.GpsInfo();
                            info.hasLocation = true;
                            info.latitude = location.getLatitude();
                            info.longitude = location.getLongitude();

                            exif = new ExifInterface();
                            exif.setTags(Exporter.DEFAULT_EXIF_TAGS);
                            exif.addGpsTags(location.getLatitude(), location.getLongitude());
                        }
                    }

                    final UIImageCodecErrorCode err = nativeExporter.encodeToFile(
                            tempFile.getPath(),
                            originalDecoder,
                            parameters,
                            exif);
                    // On an encode error, failExport removes both files and releases the session.
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        future.setFuture(failExport(tempFile, finalDestFile, session, err));
                    } else {
                        final Exporter.GpsInfo finalInfo = info;
                        // Same chain as exportBitmaps, but buildParams checks the promotion on
                        // BeautifierSession.getEditData() instead of a passed DataEditCenter.
                        future.setFuture(
                                FutureWatcher.of(PanelDataCenter.getFilterGuid(lookuri))
                                        .thenAsync(new AsyncFunction<String, ExportParams>() {
                                            @Override
                                            public ListenableFuture<ExportParams> apply(String filterGuid) throws Exception {
                                                return buildParams(filterGuid);
                                            }
                                        })
                                        .then(new Function<ExportParams, Boolean>() {
                                            @Override
                                            public Boolean apply(ExportParams param) {
                                                try {
                                                    ActivityIntentSource.requireNonNull(param);
                                                    // Album-route side files take the original from
                                                    // saveOriginalImage and the edit data from
                                                    // BeautifierSession.
                                                    saveCloudAlbumDataFromAlbum(dbId,
                                                            tempFile,
                                                            originalDecoder.getWidth(),
                                                            originalDecoder.getHeight(),
                                                            lookuri,
                                                            param, lookGuid);
                                                    // Clears lookPath even though this route never reads
                                                    // it.
                                                    clearLookPath();
                                                    return Exporter.moveFile(tempFile.getPath(), finalDestFile.getPath(), "image/*");
                                                } catch (Throwable throwable) {
                                                    throw ExceptionUtils.toRuntime(throwable);
                                                }
                                            }
                                        })
                                        .thenAsync(new AsyncFunction<Boolean, Exporter.ExportResult>() {
                                            @Override
                                            public ListenableFuture<Exporter.ExportResult> apply(Boolean isSuccess) throws Exception {
                                                // A null or false move result goes to failExport.
                                                if (isSuccess != null && isSuccess) {
                                                    return Exporter.completeExport(-1, finalDestFile, err, session, orientation, finalInfo);
                                                } else {
                                                    return failExport(tempFile, finalDestFile, session, err);
                                                }
                                            }
                                        }));
                    }
                } catch (Throwable throwable) {
                    Log.e(TAG, "", throwable);
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }
        }.executeOnExecutor(executor);

        return future;
    }

    /**
     * Encodes the session for a photo stored in the album. Orientation and EXIF come from the
     * stored photo, the session may be scaled up in Smart HD, and completion passes the real id
     * with GPS info taken from the stored EXIF. photoMeta is read and the null checks run on the
     * calling thread, before the task is queued.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportFromDatabase(final long id, final String lookName,
                                                                       final PhotoSession session, final String lookGUID) {
        final PhotoMeta photoMeta = albumStore.getPhotoMeta(id);
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        if (session == null) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
            return future;
        } else if (photoMeta == null) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
            return future;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final String sizedFileBase = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? Exporter.getQuickLaunchOutputFolder() : Exporter.getOutputFolder();
                final File outputDirectory = new File(sizedFileBase);
                // Unlike the session routes, the folder check here is never skipped.
                if (!Exporter.checkOutputFolder(future, outputDirectory)) {
                    return null;
                }

                final MediaRecord record = AlbumStore.getImageStore().getMediaRecord(id);
                final ImageStateInfo imageState = StatusManager.getInstance().getImageStateInfo(id);
                // Orientation is taken from the live image state first, then from the stored
                // record, and otherwise no rotation is applied.
                final UIImageOrientation orientation;
                if (imageState != null) {
                    orientation = imageState.orientation;
                } else if (record != null) {
                    orientation = record.getOrientation();
                } else {
                    orientation = UIImageOrientation.ImageRotate0;
                }

                PhotoSession newSession = session;
                if (record != null) {
                    // Example: a 4000x3000 record gives maxSize 4000; a 3200x2400 session gives
                    // 3200, and 3200 × 1.3 = 4160 > 4000, so the session is scaled by 1.25. A
                    // 3000-wide session gives 3900, which is not above 4000, so it stays as is.
                    final int maxSize = Math.max(record.getWidth(), record.getHeight());
                    int sessionMaxSize = Math.max(session.getWidth(), session.getHeight());
                    PhotoQuality quality = PreferenceHelper.getPhotoQuality();
                    // In Smart HD, scale the session up to the stored size when it is only slightly smaller.
                    if (sessionMaxSize < maxSize && sessionMaxSize * 1.3 > maxSize && PhotoQuality.SMART_HD == quality) {
                        float scale = (float) maxSize / sessionMaxSize;
                        newSession = ViewEngine.getInstance().scale(session, scale);
                    }
                }

                ImageBuffer originalDecoder = newSession.getImageBuffer();
                ImageEncodeParams parameters = new ImageEncodeParams(100, orientation);
                final String fileName = photoMeta.getFilePath();

                // EXIF of the stored file is read and passed through Exporter.filterExif; any
                // error while reading leaves finalExif null, and the photo is then encoded with no
                // EXIF.
                ExifInterface exif = new ExifInterface();
                exif.setTags(Exporter.DEFAULT_EXIF_TAGS);
                ExifInterface finalExif;
                try {
                    exif.readExif(fileName);
                    finalExif = Exporter.filterExif(exif);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                    finalExif = null;
                }

                try {
                    // Outside quick launch, album exports use the plain output path.
                    String destFile = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? Exporter.getQuickLaunchFilePath() : Exporter.getOutputFilePath();
                    // The format check runs after the parameters are built and before anything is
                    // encoded, so an unsupported format leaves no temp file.
                    if (parameters.getFormat() != UIImageFormat.FORMAT_JPEG) {
                        future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
                        return null;
                    }
                    File finalDestFile = new File(destFile);
                    File tempFile = new File(SAVE_PHOTO_DIR, finalDestFile.getName());
                    UIImageCodecErrorCode err = nativeExporter.encodeToFile(
                            tempFile.getPath(),
                            originalDecoder,
                            parameters,
                            finalExif);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        future.setFuture(failExport(tempFile, finalDestFile, session, err));
                    } else {
                        final ExifInterface resultExif = finalExif;
                        final UIImageCodecErrorCode finalErr = err;
                        future.setFuture(
                                FutureWatcher.of(PanelDataCenter.getFilterGuid(lookName))
                                        .thenAsync(new AsyncFunction<String, ExportParams>() {
                                            @Override
                                            public ListenableFuture<ExportParams> apply(String filterGuid) throws Exception {
                                                return buildParams(filterGuid);
                                            }
                                        })
                                        .then(new Function<ExportParams, Boolean>() {
                                            @Override
                                            public Boolean apply(ExportParams param) {
                                                try {
                                                    ActivityIntentSource.requireNonNull(param);
                                                    saveCloudAlbumDataFromAlbum(id,
                                                            tempFile,
                                                            originalDecoder.getWidth(),
                                                            originalDecoder.getHeight(),
                                                            lookName,
                                                            param, lookGUID);
                                                    clearLookPath();
                                                    return Exporter.moveFile(tempFile.getPath(), finalDestFile.getPath(), "image/*");
                                                } catch (Throwable e) {
                                                    throw ExceptionUtils.toRuntime(e);
                                                }
                                            }
                                        })
                                        .thenAsync(new AsyncFunction<Boolean, Exporter.ExportResult>() {
                                            @Override
                                            public ListenableFuture<Exporter.ExportResult> apply(Boolean bUploadSuccess) throws Exception {
                                                ActivityIntentSource.requireNonNull(bUploadSuccess);
                                                if (bUploadSuccess) {
                                                    // Location info comes from the filtered EXIF of the
                                                    // stored photo, not from the device's last location.
                                                    return Exporter.completeExport(id, finalDestFile, finalErr, session, orientation, Exporter.toGpsInfo(resultExif));
                                                } else {
                                                    // A false move result is reported as disk full.
                                                    return failExport(tempFile, finalDestFile, session, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                                                }
                                            }
                                        }));
                    }
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }
        }.executeOnExecutor(executor);

        return future;
    }

    /**
     * Returns an already failed future carrying err; callers use it both for encode errors and for
     * failed moves.
     */
    private ListenableFuture<Exporter.ExportResult> failExport(File tempFile, File destFile, PhotoSession session, UIImageCodecErrorCode err) {
        SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        // Always delete temp and unfinished file.
        destFile.delete();
        tempFile.delete();
        session.release();
        future.setException(Exporter.toException(new Exporter.Error(err)));
        return future;
    }

    /**
     * Copies the unedited image into dst for the side files. For a database id, the media store
     * file is copied synchronously and an already finished future is returned. For an engine id,
     * the current provider's session is encoded to dst through the global Exporter, and the
     * session is released when that save ends either way.
     */
    private static ListenableFuture<File> saveOriginalImage(final long id, final String dst) throws IOException {
        final SettableFuture<File> future = SettableFuture.create();

        if (!ViewEngine.EngineImageIds.isValid(id)) {
            File source = new File(AlbumStore.getMediaStore().getPath(id));
            File target = new File(dst);
            FileUtils2.copy(source, target);
            return Futures.immediateFuture(target);
        }

        // Only the current provider's session is used; for engine ids, the id itself only picks
        // this route.
        final SessionState sessionState = StatusManager.getInstance().getCurrentProvider().getSessionState();
        ImageStateInfo imageState = null;
        PhotoSession session = null;
        if (sessionState != null) {
            imageState = sessionState.getImageStateInfo();
        }
        if (sessionState != null) {
            session = sessionState.getViewEngine();
        }

        // Without an image state, a session or its buffer there is nothing to save, so this
        // throws; saveCloudAlbumDataFromAlbum's catch logs it, and no look file or JSON is
        // written.
        if (imageState == null || session == null || session.getImageBuffer() == null) {
            throw new IllegalStateException("Buffer of CompareState is null");
        }

        // The image metadata is looked up by the state's imageId, not by the id passed in.
        final Exporter.ImageMetadata meta = ViewEngine.getInstance().getImageMetadata(imageState.imageId);

        final PhotoSession finalSession = session;
        FutureBinder.bind(Globals.getInstance().getExporter().saveImage(imageState.orientation, session, dst, meta),
                new FutureCallback<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult result) {
                        finalSession.release();
                        future.set(result.getFile());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        finalSession.release();
                        future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + t));
                    }
                });

        return future;
    }

    /**
     * Encodes straight to dst with no temp file, at quality 100 and no rotation. GPS tags are
     * added under the same rule as exportBitmaps. The session is released once encoded, failed or not.
     */
    private ListenableFuture<File> saveBitmapToFile(final Bitmap bitmap, final String dst) throws IOException {
        final SettableFuture<File> future = SettableFuture.create();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                PhotoSession session = new PhotoSession();
                session.setImage(bitmap);
                ImageBuffer originalDecoder = session.getImageBuffer();
                ImageEncodeParams parameters = new ImageEncodeParams(100, UIImageOrientation.ImageRotate0);
                final String fileName = dst;
                File destFile = new File(fileName);

                Exporter.GpsInfo info = null;
                ExifInterface exif = null;

                if (QuickLaunchPreferenceHelper.isGpsTagEnabled()) {
                    final Location location = LastKnownLocation.getInstance().getLastLocation();
                    if (location != null) {
                        info = new Exporter.GpsInfo();
                        info.hasLocation = true;
                        info.latitude = location.getLatitude();
                        info.longitude = location.getLongitude();

                        exif = new ExifInterface();
                        exif.setTags(Exporter.DEFAULT_EXIF_TAGS);
                        exif.addGpsTags(location.getLatitude(), location.getLongitude());
                    }
                }

                UIImageCodecErrorCode err = nativeExporter.encodeToFile(
                        destFile.getPath(),
                        originalDecoder,
                        parameters,
                        exif);
                if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    session.release();
                    future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + err));
                } else {
                    session.release();
                    future.set(destFile);
                }
                return null;
            }
        }.executeOnExecutor(executor);
        return future;
    }

    /**
     * Deletes every file in METADATA_DIR whose base name, as FileUtils2.getBaseName gives it,
     * equals name ignoring case; e.g. "IMG_1" also matches a file with base name "img_1".
     */
    public static void deleteFilesByName(final String name) {
        File metadataFolder = new File(METADATA_DIR);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                String fileBaseName = FileUtils2.getBaseName(new File(fileName));
                return name.equalsIgnoreCase(fileBaseName);
            }
        };

        File[] matchFiles = metadataFolder.listFiles(filter);
        // listFiles returns null when the folder is missing or cannot be read, which is treated as
        // nothing to delete.
        if (matchFiles == null) {
            return;
        }
        for (File file : matchFiles) {
            FileUtils2.delete(file);
        }
    }

    /**
     * Writes the side files for the album routes: the original copy comes from saveOriginalImage,
     * and both the look file and the metadata come from BeautifierSession.getEditData(). Every
     * throwable is caught and logged here, so callers never see a failure despite the throws
     * clause.
     */
    static void saveCloudAlbumDataFromAlbum(long id, File photoFile, long width, long height, String LookId, ExportParams exportParams, String lookGuid) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc desc = new CloudAlbumService.ExtraUploadDesc();
            String fileName = FileUtils2.getNameWithoutExtension(photoFile.getPath());

            // The copy reuses the photo's base name; e.g. a photoFile ".../save_photo/IMG_1.jpg"
            // gives METADATA_DIR/IMG_1.jpg.
            desc.origPath = METADATA_DIR + "/" + fileName + ".jpg";

            // Waits at most 10 seconds for the copy; a timeout or failure jumps to the catch, so
            // neither the look file nor the JSON is written for this photo.
            saveOriginalImage(id, desc.origPath).get(10L, TimeUnit.SECONDS);

            DataEditCenter editCenter = BeautifierSession.getEditData();
            // Only a non-empty look id makes a look file; with an empty one desc.lookPath stays
            // unset, and metadata.lookGuid is still written as given.
            if (!TextUtils.isEmpty(LookId)) {
                File lkk = new File(TemplateUtils.exportLookFile(editCenter, null, lookGuid));
                File targetLkk = new File(METADATA_DIR, fileName + ".mklk");
                // Puts the exported look file next to the other side files under the same base
                // name, e.g. IMG_1.mklk.
                lkk.renameTo(targetLkk);
                desc.lookPath = targetLkk.getPath();
            }

            // The JSON file receives desc.toString(), encoded as UTF-8, under the base name with
            // .json.
            desc.metadata = buildMetadataJson(editCenter, LookId, exportParams, width, height);
            Files.asCharSink(
                    new File(METADATA_DIR, fileName + ".json"),
                    Charsets.UTF_8
            ).write(desc.toString());

        } catch (Throwable th) {
            Log.e(TAG, "saveCloudAlbumData", th);
        }
    }

    /**
     * Bitmap-route counterpart of saveCloudAlbumDataFromAlbum: the original copy is encoded from
     * originalBitmap, the look file is built from the passed editCenter and lookPath, and errors
     * are likewise caught and logged.
     */
    final void saveCloudAlbumData(final Bitmap originalBitmap, final File photoFile, final long width, final long height,
                                  final String LookGuid, final DataEditCenter editCenter, final ExportParams exportParams) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc desc = new CloudAlbumService.ExtraUploadDesc();
            String fileName = FileUtils2.getNameWithoutExtension(photoFile.getPath());

            desc.origPath = METADATA_DIR + "/" + fileName + ".jpg";
            // Same 10-second limit as the album route; saveBitmapToFile runs on the same
            // four-thread executor as the export that calls this.
            saveBitmapToFile(originalBitmap, desc.origPath).get(10L, TimeUnit.SECONDS);

            if (!TextUtils.isEmpty(LookGuid)) {
                // A look with no filter GUID is exported with SupportMode.ALL, and one with a
                // filter GUID with SupportMode.LIVE.
                File lkk = new File(TemplateUtils.exportLookFile(
                        editCenter,
                        TextUtils.isEmpty(exportParams.filterGuid) ? PanelDataCenter.SupportMode.ALL : PanelDataCenter.SupportMode.LIVE,
                        getLookPath()
                ));
                // Cleared only after exportLookFile returns; if that call throws, the path stays
                // set for the next export.
                clearLookPath();
                File targetLkk = new File(METADATA_DIR, fileName + ".mklk");
                lkk.renameTo(targetLkk);
                desc.lookPath = targetLkk.getPath();
            }

            desc.metadata = buildMetadataJson(editCenter, LookGuid, exportParams, width, height);
            Files.asCharSink(
                    new File(METADATA_DIR, fileName + ".json"),
                    Charsets.UTF_8
            ).write(desc.toString());

        } catch (Throwable th) {
            Log.e(TAG, "saveCloudAlbumData", th);
        }
    }

    /**
     * Builds the metadata string from the look and filter GUIDs, the encoded size, the collection
     * fields when the promotion says so, and one section per edited feature.
     */
    private static String buildMetadataJson(final DataEditCenter editCenter, String look, ExportParams params, long w, long h) {
        CloudAlbumDetailMetadata metadata = new CloudAlbumDetailMetadata();
        // A fixed version string written into every metadata; CoVer below is likewise fixed.
        metadata.makeupVer = "38.0";
        metadata.lookGuid = look;
        metadata.filterGuid = params.filterGuid;

        ActivityIntentSource.requireNonNull(metadata.photoInfo);
        ActivityIntentSource.requireNonNull(metadata.photoInfo.after);
        // w and h are the encoded buffer's size, narrowed to int.
        metadata.photoInfo.after.width = (int) w;
        metadata.photoInfo.after.height = (int) h;

        // Collection exports also set CoVer and actionType; CoGuid is only set when the promotion
        // names a collection.
        if (params.promotion.isCollection) {
            metadata.CoVer       = "4.0";
            metadata.actionType  = "MkCollection";
            if (!TextUtils.isEmpty(params.promotion.collectionGuid)) {
                metadata.CoGuid  = params.promotion.collectionGuid;
            }
        }

        // Runs last, adding feature sections to the same object whose header fields were set
        // above.
        FeatureSerializers.serializeAll(editCenter, metadata);
        return metadata.toString();
    }

    /**
     * Resolves ExportParams for the bitmap route: the promotion check runs on the caller's
     * editCenter, and the lookGuid parameter receives the filter GUID from
     * PanelDataCenter.getFilterGuid.
     */
    private static ListenableFuture<ExportParams> buildSerializedParams(final DataEditCenter editCenter, final String lookGuid) throws Exception {
        final ListenableFuture<IAPUtils.PromotionResult> promotionFuture = IAPUtils.checkPromotion(editCenter);
        return FutureWatcher.of(promotionFuture)
                .then(new Function<IAPUtils.PromotionResult, ExportParams>() {
                    @Override
                    public ExportParams apply(IAPUtils.PromotionResult promotion) {
                        return toExportParams(lookGuid, promotion);
                    }
                });
    }

    /**
     * Like buildSerializedParams, but checks the promotion on BeautifierSession.getEditData(), the
     * same edit data the album routes serialize.
     */
    private static ListenableFuture<ExportParams> buildParams(final String lookGuid) throws Exception {
        final ListenableFuture<IAPUtils.PromotionResult> promotionFuture = IAPUtils.checkPromotion(BeautifierSession.getEditData());
        return FutureWatcher.of(promotionFuture)
                .then(new Function<IAPUtils.PromotionResult, ExportParams>() {
                    @Override
                    public ExportParams apply(IAPUtils.PromotionResult promotion) {
                        return toExportParams(lookGuid, promotion);
                    }
                });
    }

    /**
     * The first argument becomes ExportParams.filterGuid.
     */
    private static ExportParams toExportParams(String look, IAPUtils.PromotionResult promotion) {
        return new ExportParams(look, promotion);
    }

    /**
     * Ignores deleteOriginFile and completes with id -1, as the session route does.
     */
    private static ListenableFuture<Exporter.ExportResult> exportOrFail(File destFile, final UIImageCodecErrorCode err, final PhotoSession session,
                                                                        final UIImageOrientation orientation, final Exporter.GpsInfo info, Boolean deleteOriginFile)
            throws Exception {
        return Exporter.completeExport(-1, destFile, err, session, orientation, info);
    }

    /**
     * Carries what the metadata needs beyond the edit data: the filter GUID, whose emptiness
     * selects SupportMode.ALL for the look file, and the promotion result that drives the
     * collection fields.
     */
    static final class ExportParams {
        final String filterGuid;
        final IAPUtils.PromotionResult promotion;

        ExportParams(String look, IAPUtils.PromotionResult promotion) {
            this.filterGuid = look;
            this.promotion = promotion;
        }
    }

    /**
     * One FeatureSerializer subclass per metadata section; each knows its BeautyMode, where its
     * edit record lives and which metadata field it fills, and creates that field on first use.
     */
    static class FeatureSerializers {

        /**
         * Serializers are rebuilt on each call around the given metadata. For each edited mode,
         * every serializer whose getMode matches runs in list order. A mode with no match is
         * skipped silently, a throw skips the rest of that mode's serializers, and later modes
         * still run.
         */
        static void serializeAll(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
            ImmutableList<FeatureSerializer> serializers = ImmutableList.<FeatureSerializer>of(
                    new BlushSerializer(editCenter, metadata),
                    new SkinTonerSerializer(editCenter, metadata),
                    new EyeShadowSerializer(editCenter, metadata),
                    new EyeContactSerializer(editCenter, metadata),
                    new EyeBrowSerializer(editCenter, metadata),
                    new EyeLineSerializer(editCenter, metadata),
                    new EyeLashSerializer(editCenter, metadata),
                    new EyeLashSerializer(editCenter, metadata),
                    new LipstickSerializer(editCenter, metadata),
                    new WigSerializer(editCenter, metadata),
                    new HairDyeSerializer(editCenter, metadata),
                    new EyeWearSerializer(editCenter, metadata),
                    new HairBandSerializer(editCenter, metadata),
                    new NecklaceSerializer(editCenter, metadata),
                    new EarringsSerializer(editCenter, metadata),
                    new HatSerializer(editCenter, metadata),
                    new FaceContourSerializer(editCenter, metadata),
                    new FaceHighlightSerializer(editCenter, metadata),
                    new FaceArtSerializer(editCenter, metadata),
                    new DoubleEyelidSerializer(editCenter, metadata));

            // getEditedModes decides which sections appear; a feature that was never edited gets
            // no section.
            for (BeautyMode mode : editCenter.getEditedModes()) {
                try {
                    List<FeatureSerializer> serializer = filterSerializers(serializers, mode);
                    for (FeatureSerializer s : serializer) {
                        s.serialize();
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Returns the matching serializers in list order and throws when none match; serializeAll
         * relies on that throw to skip unsupported modes. More than one can match; e.g.
         * FACE_CONTOUR matches both the contour and the highlight serializers.
         */
        static List<FeatureSerializer> filterSerializers(Iterable<FeatureSerializer> s, BeautyMode m) {
            List<FeatureSerializer> filtered = new ArrayList<>();
            for (FeatureSerializer s_ : s) {
                if (s_.getMode() == m) {
                    filtered.add(s_);
                }
            }
            if (CollectionUtils2.isEmpty(filtered)) {
                throw new UnsupportedOperationException("Can't find a FeatureSerializer");
            }
            return filtered;
        }

        /**
         * Wig section; as a ColorFeature it gets colors from the base serialize, with intensities
         * passed through the overriding resolveIntensity.
         */
        static class WigSerializer extends FeatureSerializer {
            WigSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            void serialize() {
                super.serialize();

                DataEditCenter.DataEditRecord editRecord = getEditRecord();
                getFeature();
                PanelDataCenter.getPattern(editRecord.getPatternGuid());
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.WIG;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.WIG);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            // Wig intensity is stored inverted.
            @Override
            int resolveIntensity(int w, int i) {
                // Example: record intensity -1 with a color at 30 gives 70; record intensity 20
                // gives 80 for every color.
                return 100 - (w == -1 ? i : w);
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.wig == null) {
                    metadata.wig = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.wig;
            }
        }

        /**
         * Eyebrow section: the base fields, plus the blend as hiddenIntensity, and the shape
         * values only when the shape was edited.
         */
        static class EyeBrowSerializer extends FeatureSerializer {
            EyeBrowSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            void serialize() {
                super.serialize();

                getEyebrow().hiddenIntensity = center.getRecord(BeautyMode.EYE_BROW).getBlend();

                // With an unedited shape, the definition, curvature, thickness and position fields
                // keep whatever the Eyebrow object starts with.
                if (center.getRecord(BeautyMode.EYE_BROW).isShapeEdited()) {
                    getEyebrow().browdefinition = center.getRecord(BeautyMode.EYE_BROW).getBlur();
                    getEyebrow().browcurvature = center.getRecord(BeautyMode.EYE_BROW).getAngle();
                    getEyebrow().browthickness = center.getRecord(BeautyMode.EYE_BROW).getThickness();
                    getEyebrow().browpositionx  = center.getRecord(BeautyMode.EYE_BROW).getPositionX();
                    getEyebrow().browpositiony  = center.getRecord(BeautyMode.EYE_BROW).getPositionY();
                }
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_BROW;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EYE_BROW);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            /**
             * The cast holds for sections made here, since getFeature creates an Eyebrow when none
             * exists.
             */
            private CloudAlbumDetailMetadata.Eyebrow getEyebrow() {
                return (CloudAlbumDetailMetadata.Eyebrow)getFeature();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_brow == null) {
                    metadata.eye_brow = new CloudAlbumDetailMetadata.Eyebrow();
                }
                return metadata.eye_brow;
            }
        }

        /**
         * Eyewear is a plain Feature, so only the SKU and pattern fields are written and any
         * colors on the record are left out.
         */
        static class EyeWearSerializer extends FeatureSerializer {
            EyeWearSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_WEAR;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EYE_WEAR);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_wear == null) {
                    metadata.eye_wear = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.eye_wear;
            }
        }

        /**
         * Double eyelid has an empty SKU item id: with a non-default SKU, skuItemId is written as
         * the empty string.
         */
        static class DoubleEyelidSerializer extends FeatureSerializer {
            DoubleEyelidSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.DOUBLE_EYELID;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.DOUBLE_EYELID);
            }

            @Override
            String getSkuItemId() {
                return "";
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lid == null) {
                    metadata.eye_lid = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lid;
            }
        }

        /**
         * Face art writes the base fields, then replaces patternGuids with every saved pattern.
         */
        static class FaceArtSerializer extends FeatureSerializer {
            FaceArtSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            void serialize() {
                super.serialize();
                DataEditCenter.DataEditRecord editRecord = center.getRecord(BeautyMode.FACE_ART);
                // The saved pattern list is cast to ArrayList; an empty list leaves patternGuids
                // null, replacing the single pattern the base may have set.
                getFeature().patternGuids = !CollectionUtils2.isEmpty(editRecord.getSavedPatterns()) ? (ArrayList<String>) editRecord.getSavedPatterns() : null;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_ART;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.FACE_ART);
            }

            @Override
            String getSkuItemId() {
                return "";
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_art == null) {
                    metadata.face_art = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_art;
            }
        }

        /**
         * Face contour replaces the base serialize without calling it: only the one color at the
         * record's color index is written, with its own intensity and shimmer fixed at 0.
         */
        static class FaceContourSerializer extends FeatureSerializer {
            FaceContourSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            Collection<YMKPrimitiveData.DetectedColor> getColors() {
                Collection<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
                // Example: colors [a, b, c] with index 1 give [b]; a negative index or no colors
                // give an empty list and no colors field. An index past the end throws from get,
                // and serializeAll then drops the rest of this mode.
                int index = center.getRecord(BeautyMode.FACE_CONTOUR).getColorIndex();
                if (!CollectionUtils2.isEmpty(center.getRecord(BeautyMode.FACE_CONTOUR).getColors()) && index >= 0) {
                    colors.add(center.getRecord(BeautyMode.FACE_CONTOUR).getColors().get(index));
                }
                return colors;
            }

            @Override
            void serialize() {

                DataEditCenter.DataEditRecord editRecord = getEditRecord();
                CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isDefaultSku()) {
                    feature.skuId = editRecord.getSku().getGuid();
                    feature.skuItemId = getSkuItemId();
                }

                feature.patternGuids = !TextUtils.isEmpty(editRecord.getPatternGuid()) ? Lists.newArrayList(editRecord.getPatternGuid()) : null;

                if (!CollectionUtils2.isEmpty(getColors()) && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colourFeature = (CloudAlbumDetailMetadata.ColorFeature)feature;
                    colourFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.DetectedColor c : getColors()) {
                        CloudAlbumDetailMetadata.Color cloudAlbumDetailMetadata = new CloudAlbumDetailMetadata.Color();
                        cloudAlbumDetailMetadata.rgb = TemplateUtils.toColorString(c.getColor());
                        cloudAlbumDetailMetadata.intensity = c.getIntensity();
                        cloudAlbumDetailMetadata.shimmer = 0;
                        colourFeature.colors.add(cloudAlbumDetailMetadata);
                    }
                }
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.FACE_CONTOUR);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_contour == null) {
                    metadata.face_contour = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_contour;
            }
        }

        /**
         * Highlight section, filled from the separate highlight record with the same single-color
         * rules as the contour.
         */
        static class FaceHighlightSerializer extends FeatureSerializer {
            FaceHighlightSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            Collection<YMKPrimitiveData.DetectedColor> getColors() {
                Collection<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
                int index = center.getHighlightRecord().getColorIndex();
                if (!CollectionUtils2.isEmpty(center.getHighlightRecord().getColors()) && index >= 0) {
                    colors.add(center.getHighlightRecord().getColors().get(index));
                }
                return colors;
            }

            @Override
            void serialize() {

                DataEditCenter.DataEditRecord editRecord = getEditRecord();
                CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isDefaultSku()) {
                    feature.skuId = editRecord.getSku().getGuid();
                    feature.skuItemId = getSkuItemId();
                }

                feature.patternGuids = !TextUtils.isEmpty(editRecord.getPatternGuid()) ? Lists.newArrayList(editRecord.getPatternGuid()) : null;

                if (!CollectionUtils2.isEmpty(getColors()) && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colourFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colourFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.DetectedColor c : getColors()) {
                        CloudAlbumDetailMetadata.Color cloudAlbumDetailMetadata = new CloudAlbumDetailMetadata.Color();
                        cloudAlbumDetailMetadata.rgb = TemplateUtils.toColorString(c.getColor());
                        cloudAlbumDetailMetadata.intensity = c.getIntensity();
                        cloudAlbumDetailMetadata.shimmer = 0;
                        colourFeature.colors.add(cloudAlbumDetailMetadata);
                    }
                }
            }

            /**
             * Reports FACE_CONTOUR, so it runs only when that mode is edited, right after the
             * contour serializer in list order.
             */
            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getHighlightRecord();
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_highlight == null) {
                    metadata.face_highlight = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_highlight;
            }
        }

        /**
         * Plain Feature section; like eyewear, only SKU and pattern fields are written.
         */
        static class HatSerializer extends FeatureSerializer {
            HatSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAT;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.HAT);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hat == null) {
                    metadata.hat = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hat;
            }
        }

        /**
         * Plain Feature section keyed by the pattern GUID; colors are never written.
         */
        static class EarringsSerializer extends FeatureSerializer {
            EarringsSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EARRINGS;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EARRINGS);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.earrings == null) {
                    metadata.earrings = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.earrings;
            }
        }

        /**
         * Plain Feature section keyed by the pattern GUID; colors are never written.
         */
        static class NecklaceSerializer extends FeatureSerializer {
            NecklaceSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.NECKLACE;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.NECKLACE);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.necklace == null) {
                    metadata.necklace = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.necklace;
            }
        }

        /**
         * Plain Feature section keyed by the pattern GUID; colors are never written.
         */
        static class HairBandSerializer extends FeatureSerializer {
            HairBandSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_BAND;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.HAIR_BAND);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_band == null) {
                    metadata.hair_band = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hair_band;
            }
        }

        /**
         * Hair dye replaces the base serialize to support SKU sets and reversed color order. It
         * casts the record to DataEditSetting, so a record of another type throws and the mode is
         * skipped.
         */
        static class HairDyeSerializer extends FeatureSerializer {
            HairDyeSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_DYE;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.HAIR_DYE);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_dye == null) {
                    metadata.hair_dye = new CloudAlbumDetailMetadata.HairDye();
                }
                return metadata.hair_dye;
            }

            private CloudAlbumDetailMetadata.HairDye getHairDye() {
                return (CloudAlbumDetailMetadata.HairDye)getFeature();
            }

            @Override
            void serialize() {
                DataEditCenter.DataEditSetting editRecord = (DataEditCenter.DataEditSetting) getEditRecord();
                CloudAlbumDetailMetadata.HairDye feature = getHairDye();

                if (!isDefaultSku()) {
                    // With a SKU set, one item per palette GUID is written, its SKU and item GUIDs
                    // looked up through PanelDataCenter, instead of a single skuId and skuItemId.
                    if (!TextUtils.isEmpty(editRecord.getSkuSetGuid())) {
                        feature.skuSetId = editRecord.getSkuSetGuid();
                        feature.items = new ArrayList<>();
                        for (String itemId : editRecord.getPaletteGuids()) {
                            YMKPrimitiveData.ColorPrimitive item = PanelDataCenter.getColorPrimitive(itemId);
                            CloudAlbumDetailMetadata.Item serializedItem = new CloudAlbumDetailMetadata.Item();
                            serializedItem.skuId = item.getSkuGuid();
                            serializedItem.skuItemId = item.getGuid();
                            feature.items.add(serializedItem);
                        }
                    } else {
                        feature.skuId = editRecord.getSku().getGuid();
                        feature.skuItemId = getSkuItemId();
                    }
                }

                feature.patternGuids = !TextUtils.isEmpty(editRecord.getPatternGuid()) ? Lists.newArrayList(editRecord.getPatternGuid()) : null;

                if (!CollectionUtils2.isEmpty(getColors())) {
                    feature.colors = new ArrayList<>();
                    List<YMKPrimitiveData.DetectedColor> colorList = (List<YMKPrimitiveData.DetectedColor>)getColors();
                    // Example: colors [a, b, c] are written c, b, a when reversed, and a, b, c
                    // otherwise.
                    boolean order = editRecord.isReversed();
                    for (int i = 0; i < colorList.size(); ++i) {
                        final YMKPrimitiveData.DetectedColor source = colorList.get(order ? colorList.size() - 1 - i : i);

                        CloudAlbumDetailMetadata.Color item = new CloudAlbumDetailMetadata.Color();
                        item.rgb = TemplateUtils.toColorString(source.getColor());
                        // Uses the base resolveIntensity, so a record intensity of -1 keeps each
                        // color's own value.
                        item.intensity = resolveIntensity(editRecord.getIntensity(), source.getIntensity());
                        item.shimmer = 0;
                        feature.colors.add(item);
                    }
                }
            }
        }

        /**
         * Uses the base serialize unchanged; the palette GUID is the SKU item id, and colors keep
         * their shimmer flags.
         */
        static class EyeLashSerializer extends FeatureSerializer {
            EyeLashSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LASHES;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EYE_LASHES);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lash== null) {
                    metadata.eye_lash = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lash;
            }
        }

        /**
         * Uses the base serialize unchanged, with the palette GUID as the SKU item id.
         */
        static class EyeLineSerializer extends FeatureSerializer {
            EyeLineSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LINES;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EYE_LINES);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_line == null) {
                    metadata.eye_line = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_line;
            }
        }

        /**
         * Uses the base serialize unchanged, with the palette GUID as the SKU item id.
         */
        static class EyeShadowSerializer extends FeatureSerializer {
            EyeShadowSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_SHADOW;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EYE_SHADOW);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_shadow == null) {
                    metadata.eye_shadow = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_shadow;
            }
        }

        /**
         * Blush writes the palette's colors rather than the record's, all at the record's first
         * intensity.
         */
        static class BlushSerializer extends FeatureSerializer {
            BlushSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            Collection<YMKPrimitiveData.DetectedColor> getColors() {
                DataEditCenter.DataEditRecord editRecord = getEditRecord();
                if (!CollectionUtils2.isEmpty(editRecord.getColors())) {
                    // Example: the record holds one color at intensity 45 and the palette has
                    // three; all three are written at 45. The intensity is set on the palette's
                    // color objects before the base serialize reads them.
                    List<YMKPrimitiveData.DetectedColor> colorList = new SkuUnit.Palette(editRecord.getSku(), editRecord.getPaletteGuid()).getColors();
                    for (YMKPrimitiveData.DetectedColor color : colorList) {
                        color.setIntensity(editRecord.getColors().get(0).getIntensity());
                    }
                    return colorList;
                } else {
                    return Collections.emptyList();
                }
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.BLUSH;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.BLUSH);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.blush == null) {
                    metadata.blush = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.blush;
            }
        }

        /**
         * Uses the base serialize unchanged, with the palette GUID as the SKU item id.
         */
        static class SkinTonerSerializer extends FeatureSerializer {
            SkinTonerSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.SKIN_TONER;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.SKIN_TONER);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.skin_toner == null) {
                    metadata.skin_toner = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.skin_toner;
            }
        }

        /**
         * Lipstick adds the style GUID: the record's style name if set, otherwise the style found
         * for the palette GUID, or null when none is found.
         */
        static class LipstickSerializer extends FeatureSerializer {
            LipstickSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            void serialize() {
                super.serialize();
                DataEditCenter.DataEditRecord editRecord = getEditRecord();
                CloudAlbumDetailMetadata.Lipstick feature = getLipstick();

                String styleGuid = editRecord.getStyleName();
                if (TextUtils.isEmpty(styleGuid)) {
                    YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(editRecord.getPaletteGuid());
                    styleGuid = style != null ? style.getGuid() : null;
                }

                feature.styleGuid = styleGuid;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.LIP_STICK;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.LIP_STICK);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPaletteGuid();
            }

            private CloudAlbumDetailMetadata.Lipstick getLipstick() {
                return (CloudAlbumDetailMetadata.Lipstick)getFeature();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.lipstick == null) {
                    metadata.lipstick = new CloudAlbumDetailMetadata.Lipstick();
                }
                return metadata.lipstick;
            }
        }

        /**
         * Eye contact adds the radius, read from Stylist at serialize time rather than from the
         * record, and narrowed to int.
         */
        static class EyeContactSerializer extends FeatureSerializer {
            EyeContactSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                super(editCenter, metadata);
            }

            @Override
            void serialize() {
                super.serialize();
                getEyeContact().radius = (int) Stylist.getInstance().getEyeContactRadius();
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_CONTACT;
            }

            @Override
            DataEditCenter.DataEditRecord getEditRecord() {
                return center.getRecord(BeautyMode.EYE_CONTACT);
            }

            @Override
            String getSkuItemId() {
                return getEditRecord().getPatternGuid();
            }

            private CloudAlbumDetailMetadata.EyeContact getEyeContact() {
                return (CloudAlbumDetailMetadata.EyeContact)getFeature();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_contact == null) {
                    metadata.eye_contact = new CloudAlbumDetailMetadata.EyeContact();
                }
                return metadata.eye_contact;
            }
        }

        /**
         * Base for every section: holds the shared edit center and the metadata being filled.
         * Subclasses supply the mode, record, item id and section, and may override serialize,
         * getColors or resolveIntensity.
         */
        abstract static class FeatureSerializer {
            final DataEditCenter center;
            final CloudAlbumDetailMetadata metadata;

            FeatureSerializer(DataEditCenter editCenter, CloudAlbumDetailMetadata metadata) {
                this.center = editCenter;
                this.metadata = metadata;
            }

            /**
             * -1 means no overall intensity, so each color keeps its own; any other record
             * intensity overrides every color. E.g. w = 40 with colors at 10 and 90 writes 40
             * twice.
             */
            int resolveIntensity(int w, int intensity) {
                return w == -1 ? intensity : w;
            }

            abstract BeautyMode getMode();
            abstract DataEditCenter.DataEditRecord getEditRecord();
            abstract String getSkuItemId();
            /**
             * Implementations create their metadata field on the first call and return that same
             * object afterwards, so repeated calls within serialize fill one section.
             */
            abstract CloudAlbumDetailMetadata.Feature getFeature();

            /**
             * SKU fields are written only when SkuHelper does not report the record's SKU as the
             * default one.
             */
            boolean isDefaultSku() {
                return SkuHelper.isDefaultSku(getEditRecord().getSku());
            }

            /**
             * Overridden by sections that pick or rebuild colors; serialize calls it twice, once
             * to test emptiness and once to iterate.
             */
            Collection<YMKPrimitiveData.DetectedColor> getColors() {
                return getEditRecord().getColors();
            }

            /**
             * Default section fill: the SKU and item ids for non-default SKUs, at most one pattern
             * GUID, and colors only when the section is a ColorFeature.
             */
            void serialize() {

                DataEditCenter.DataEditRecord editRecord = getEditRecord();
                CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isDefaultSku()) {
                    feature.skuId = editRecord.getSku().getGuid();
                    feature.skuItemId = getSkuItemId();
                }

                // An empty pattern GUID sets patternGuids to null instead of a list holding an
                // empty entry.
                feature.patternGuids = !TextUtils.isEmpty(editRecord.getPatternGuid()) ? Lists.newArrayList(editRecord.getPatternGuid()) : null;

                if (!CollectionUtils2.isEmpty(getColors()) && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colourFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colourFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.DetectedColor c : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toColorString(c.getColor());
                        color.intensity = resolveIntensity(editRecord.getIntensity(), c.getIntensity());
                        // Unlike the contour, highlight and hair dye sections, the base keeps each
                        // color's shimmer flag, written as 1 or 0.
                        color.shimmer = c.isShimmer() ? 1 : 0;
                        colourFeature.colors.add(color);
                    }
                }
            }
        }
    }
}
