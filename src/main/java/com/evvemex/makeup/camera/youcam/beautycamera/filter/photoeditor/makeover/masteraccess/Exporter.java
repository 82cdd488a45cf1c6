package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.android.camera.exif.ExifInterface;
import com.android.camera.exif.ExifTag;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves edited and captured photos into the album: picks the output folder (local storage or the
 * SD card, by preference "PHOTO_SAVE_PATH"), names new files, moves finished files into place and
 * tells the media store about added and removed files.
 */
public class Exporter {

    private static final String TAG = "Exporter";
    private static final String FOLDER_NAME = "Makeover";
    private static final String SAVE_PATH_KEY = "PHOTO_SAVE_PATH";

    /** EXIF tags carried from a source photo to its export. */
    public static final List<ExifTag> DEFAULT_EXIF_TAGS = ImmutableList.of(
            new ExifTag(android.media.ExifInterface.TAG_DATETIME, null),
            new ExifTag(android.media.ExifInterface.TAG_MAKE, null),
            new ExifTag(android.media.ExifInterface.TAG_MODEL, null),
            new ExifTag(android.media.ExifInterface.TAG_FLASH, null),
            new ExifTag(android.media.ExifInterface.TAG_FOCAL_LENGTH, null),
            new ExifTag(android.media.ExifInterface.TAG_WHITE_BALANCE, null));

    /** Saves the bitmap of the pair in its format into a new output file and hands on the file. */
    public final Function<Pair<Bitmap, ExportFormat>, File> exportFunction = pair -> {
        File file = new File(pair.second == ExportFormat.BITMAP ? newFilePath(getOutputFolder(), ".png") : getOutputFilePath());
        if (!checkOutputFolder(null, file.getParentFile())) {
            throw toException(new Error(Error.JavaError.MakeDirs));
        }
        try (OutputStream out = openOutputStream(file.getPath())) {
            if (!pair.first.compress(pair.second.compressFormat, 95, out)) {
                throw toException(new Error(UIImageCodecErrorCode.UIIMGCODEC_ERROR));
            }
        }
        scanFile(file.getPath(), null);
        return file;
    };

    /** How a bitmap is written: DEFAULT as JPEG, BITMAP lossless as PNG. */
    public enum ExportFormat {
        DEFAULT(Bitmap.CompressFormat.JPEG), BITMAP(Bitmap.CompressFormat.PNG);

        final Bitmap.CompressFormat compressFormat;

        ExportFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
        }
    }

    /** A finished export: the saved file and its id in the album (-1 when it has none). */
    public static class ExportResult {
        private final long fileId;
        private final File file;

        public ExportResult(long fileId, File file) {
            this.fileId = fileId;
            this.file = file;
        }

        public long getFileId() {
            return fileId;
        }

        public File getFile() {
            return file;
        }

        public String getPath() {
            return file.getPath();
        }
    }

    /** GPS position written with an export. */
    public static class GpsInfo {
        public boolean hasLocation;
        public double latitude;
        public double longitude;
    }

    /** Why an export failed: a codec error of the engine or a Java-side error. */
    public static class Error {
        public enum JavaError {
            MakeDirs, OutOfMemory, InvalidBuffer, FileNotFound, UnsupportExportFormat
        }

        public final UIImageCodecErrorCode codecError;
        public final JavaError javaError;

        public Error(UIImageCodecErrorCode codecError) {
            this.codecError = codecError;
            this.javaError = null;
        }

        public Error(JavaError javaError) {
            this.codecError = null;
            this.javaError = javaError;
        }

        @Override
        public String toString() {
            return javaError != null ? javaError.name() : String.valueOf(codecError);
        }
    }

    /** The exception that an export future fails with. */
    public static class ExportException extends IOException {
        public final Error error;

        ExportException(Error error) {
            super("Export failed: " + error);
            this.error = error;
        }
    }

    public static ExportException toException(Error error) {
        return new ExportException(error);
    }

    /** Falls back to local storage when the SD card chosen for saving is gone. */
    public static void init() {
        if ("SD Card".equals(PreferenceHelper.getString(SAVE_PATH_KEY, "Local")) && TextUtils.isEmpty(getSdCardPath())) {
            PreferenceHelper.putString(SAVE_PATH_KEY, "Local");
        }
    }

    /** The root of a removable SD card, or null when none is mounted. */
    public static String getSdCardPath() {
        File[] dirs = AppContext.get().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                String path = dirs[i].getPath();
                int android = path.indexOf("/Android/");
                return android > 0 ? path.substring(0, android) : path;
            }
        }
        return null;
    }

    /** The album folder on local storage. */
    public static String getDefaultFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER_NAME).getPath();
    }

    /** The album folder on the SD card when saving there is chosen, else "". */
    public static String getCustomFolder() {
        String card = "SD Card".equals(PreferenceHelper.getString(SAVE_PATH_KEY, "Local")) ? getSdCardPath() : null;
        return TextUtils.isEmpty(card) ? "" : new File(new File(card, Environment.DIRECTORY_DCIM), FOLDER_NAME).getPath();
    }

    /** The folder exports go to now. */
    public static String getExportFolder() {
        String custom = getCustomFolder();
        return custom.isEmpty() ? getDefaultFolder() : custom;
    }

    public static String getOutputFolder() {
        return getExportFolder();
    }

    public static String getQuickLaunchOutputFolder() {
        return new File(getExportFolder(), "QuickLaunch").getPath();
    }

    /** Debug frames are dumped here, outside the album. */
    public static String getDumpFolder() {
        File dir = new File(AppContext.get().getExternalFilesDir(null), "dump");
        dir.mkdirs();
        return new File(dir, newFileName(".jpg")).getPath();
    }

    /** True when the app may write anywhere without a folder check (private storage). */
    public static boolean isFolderCheckSkipped() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates folder when missing. On failure fails future (when given) with MakeDirs and returns
     * false.
     */
    public static boolean checkOutputFolder(SettableFuture<?> future, File folder) {
        if (folder.isDirectory() || folder.mkdirs()) {
            return true;
        }
        Log.e(TAG, "can't create " + folder);
        if (future != null) {
            future.setException(toException(new Error(Error.JavaError.MakeDirs)));
        }
        return false;
    }

    /** A new, unused file path in the output folder. */
    public static String getOutputFilePath() {
        return newFilePath(getOutputFolder());
    }

    public static String getQuickLaunchFilePath() {
        return newFilePath(getQuickLaunchOutputFolder());
    }

    private static String newFilePath(String folder) {
        return newFilePath(folder, ".jpg");
    }

    private static String newFilePath(String folder, String ext) {
        File file = new File(folder, newFileName(ext));
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, newFileName("_" + i + ext));
        }
        return file.getPath();
    }

    private static String newFileName(String suffix) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
    }

    public static OutputStream openOutputStream(String path) throws FileNotFoundException {
        return new FileOutputStream(path);
    }

    /** Moves src to dst (copying across storages) and adds dst to the media store. */
    public static boolean moveFile(String src, String dst, String mimeType) {
        File from = new File(src);
        File to = new File(dst);
        if (!from.renameTo(to)) {
            try {
                FileUtils2.copy(from, to);
            } catch (IOException e) {
                Log.e(TAG, "moveFile", e);
                return false;
            }
            from.delete();
        }
        scanFile(dst, mimeType);
        return true;
    }

    private static void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(AppContext.get(), new String[]{path}, new String[]{mimeType}, null);
    }

    /**
     * Adds a saved file to the gallery (the media store) and answers its id there, the export's file
     * id by which a saved photo is found again; -1 when the gallery takes none.
     */
    public static long addToGallery(File file, ExportFormat format) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, format == ExportFormat.BITMAP ? "image/png" : "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = AppContext.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /** Drops a deleted file from the media store. */
    public static void notifyFileDeleted(String path) {
        Context context = AppContext.get();
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{path});
    }

    /** Keeps only the default tags that hold a value. */
    public static ExifInterface filterExif(ExifInterface exif) {
        ImmutableList.Builder<ExifTag> kept = ImmutableList.builder();
        for (ExifTag tag : DEFAULT_EXIF_TAGS) {
            ExifTag held = exif.getTag(tag.getName());
            if (held != null && held.getValueAsString() != null) {
                kept.add(held);
            }
        }
        ExifInterface filtered = new ExifInterface();
        filtered.setTags(kept.build());
        return filtered;
    }

    /** The GPS position that exif holds; hasLocation is false when it has none. */
    public static GpsInfo toGpsInfo(ExifInterface exif) {
        GpsInfo info = new GpsInfo();
        double[] latLong = exif == null ? null : exif.getLatLongAsDoubles();
        if (latLong != null) {
            info.hasLocation = true;
            info.latitude = latLong[0];
            info.longitude = latLong[1];
        }
        return info;
    }

    /** Ends an encode: the session is let go; a codec error fails the export, else the file is scanned into the gallery and handed on with its album id (-1: none). */
    public static ListenableFuture<ExportResult> completeExport(long id, File file, UIImageCodecErrorCode err,
            PhotoSession session, UIImageOrientation orientation, GpsInfo info) {
        if (session != null) {
            session.release();
        }
        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
            return Futures.immediateFailedFuture(toException(new Error(err)));
        }
        scanFile(file.getPath(), "image/*");
        return Futures.immediateFuture(new ExportResult(id, file));
    }

    /** Renders an image with its edits into a task's result buffer (the photo editor's Stylist sets itself). */
    public interface Renderer {
        ListenableFuture<BeautifierTaskInfo> render(long imageId);
    }

    private static volatile Renderer renderer;

    public static void setRenderer(Renderer imageRenderer) {
        renderer = imageRenderer;
    }

    /** The image rendered with its edits, in the task's result buffer; fails when no renderer is set. */
    public static ListenableFuture<BeautifierTaskInfo> getTaskInfo(long imageId, GpsInfo gps) {
        Renderer current = renderer;
        return current == null ? Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer))) : current.render(imageId);
    }

    /** Saves the image with its edits into a new output file in the format. */
    public static ListenableFuture<ExportResult> export(long imageId, GpsInfo gps, ExportFormat format) {
        return Futures.transformAsync(getTaskInfo(imageId, gps), info -> {
            PhotoSession session = info.getResultBuffer();
            if (session == null || session.getBitmap() == null) {
                if (session != null) {
                    session.release();
                }
                throw toException(new Error(Error.JavaError.InvalidBuffer));
            }
            try {
                File file = new Exporter().exportFunction.apply(Pair.create(session.getBitmap(), format));
                return Futures.immediateFuture(new ExportResult(-1, file));
            } finally {
                session.release();
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    public static ListenableFuture<ExportResult> exportImage(long imageId, GpsInfo gps, ExportFormat format) {
        return export(imageId, gps, format);
    }

    /** The exported bitmap turned to the orientation. */
    private static Bitmap rotate(Bitmap bitmap, UIImageOrientation orientation) {
        if (orientation == null || orientation == UIImageOrientation.ImageRotate0) {
            return bitmap;
        }
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(90 * orientation.ordinal());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Saves the session's image, turned to the orientation, into a new output file (the session is let go). */
    public ListenableFuture<ExportResult> export(UIImageOrientation orientation, PhotoSession session, boolean addGps, ExportFormat format) {
        try {
            Bitmap bitmap = session == null ? null : session.getBitmap();
            if (bitmap == null) {
                return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
            }
            File file = exportFunction.apply(Pair.create(rotate(bitmap, orientation), format));
            return Futures.immediateFuture(new ExportResult(addToGallery(file, format), file));
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        } finally {
            if (session != null) {
                session.release();
            }
        }
    }

    /** What a saved photo carries from its source: the source's EXIF (date, camera, GPS...). */
    public static final class ImageMetadata {
        private final ExifInterface exif;

        public ImageMetadata(ExifInterface exif) {
            this.exif = exif;
        }

        public ExifInterface getExif() {
            return exif;
        }
    }

    /** Saves the session's image, turned to the orientation, as JPEG into the file, with the metadata's EXIF kept. */
    public ListenableFuture<ExportResult> saveImage(UIImageOrientation orientation, PhotoSession session, String path, ImageMetadata meta) {
        File dst = new File(path);
        Bitmap bitmap = session == null ? null : session.getBitmap();
        if (bitmap == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        if (!checkOutputFolder(null, dst.getParentFile())) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.MakeDirs)));
        }
        try (OutputStream out = openOutputStream(dst.getPath())) {
            if (!rotate(bitmap, orientation).compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return Futures.immediateFailedFuture(toException(new Error(UIImageCodecErrorCode.UIIMGCODEC_ERROR)));
            }
        } catch (IOException e) {
            return Futures.immediateFailedFuture(e);
        }
        try {
            if (meta != null && meta.getExif() != null) {
                meta.getExif().writeExif(dst.getPath());
            }
        } catch (IOException e) {
            Log.w(TAG, "exif not kept", e);
        }
        scanFile(dst.getPath(), "image/jpeg");
        return Futures.immediateFuture(new ExportResult(-1, dst));
    }

    /** Saves the bitmap of the pair in its format into a new temporary file and hands on the file. */
    public final Function<Pair<Bitmap, ExportFormat>, File> saveBitmapFunction = pair -> {
        File file = File.createTempFile("export", pair.second == ExportFormat.BITMAP ? ".png" : ".jpg", AppContext.get().getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!pair.first.compress(pair.second.compressFormat, 95, out)) {
                throw toException(new Error(UIImageCodecErrorCode.UIIMGCODEC_ERROR));
            }
        }
        return file;
    };

    /** Saves the bitmap in the format into a new output file. */
    public static ListenableFuture<ExportResult> exportBitmap(Bitmap bitmap, ExportFormat format) {
        try {
            return Futures.immediateFuture(new ExportResult(-1, new Exporter().exportFunction.apply(Pair.create(bitmap, format))));
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }
}
