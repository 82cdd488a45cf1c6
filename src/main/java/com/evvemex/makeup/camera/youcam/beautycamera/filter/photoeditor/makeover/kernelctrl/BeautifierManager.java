/*
 * Runs makeup jobs on one background thread. Each job takes a source buffer, runs the Venus makeup
 * engine from it into a destination buffer, copies the result into a second buffer, and draws the
 * eyebrow, eyeshadow, blusher, eyeline/eyelash and lip layers (plus an optional watermark) onto
 * that copy. It then prepares a result buffer, may hand a buffer to the ViewEngine, and notifies
 * listeners on the main thread. Engine progress is polled every 100 ms on a separate HandlerThread
 * and published through a replay subject. Export jobs reload the full-size original and scale all
 * face geometry by the size ratio between it and the cached source before rendering. Image-change
 * callbacks queue buffer and cache clearing on the same single-thread executor, so they stay
 * ordered with the jobs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.aa;
import com.torletro.youcammakeup.jniproxy.ab;
import com.torletro.youcammakeup.jniproxy.ad;
import com.torletro.youcammakeup.jniproxy.af;
import com.torletro.youcammakeup.jniproxy.ay;
import com.torletro.youcammakeup.jniproxy.VenusData;
import com.torletro.youcammakeup.jniproxy.bb;
import com.torletro.youcammakeup.jniproxy.be;
import com.torletro.youcammakeup.jniproxy.p;
import com.torletro.youcammakeup.jniproxy.s;
import com.torletro.youcammakeup.jniproxy.t;
import com.torletro.youcammakeup.jniproxy.u;
import com.torletro.youcammakeup.jniproxy.v;
import com.torletro.youcammakeup.jniproxy.w_2;
import com.torletro.youcammakeup.jniproxy.x;
import com.torletro.youcammakeup.jniproxy.y;
import com.torletro.youcammakeup.jniproxy.z;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.Venus;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.MemoryDumper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DevelopSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DevelopSettingCache;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditStateCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryRenderer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.WatermarkToolbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.rx.RxErrors;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Observable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

public final class BeautifierManager
        implements StatusManager.ImageIdListener {
    private static final String TAG = "BeautifierManager";
    /**
     * One engine handle, fetched when the class loads and shared by every task and by the progress
     * poller.
     */
    private static final Venus venus = VenusHelper.getVenus();

    /**
     * Copy-on-write, so notifyListeners can iterate on the main thread while a listener removes
     * itself during the callback, as the applyFuture listener does.
     */
    private final List<BeautifierListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Main-looper handler through which notifyListeners delivers every onTaskFinished call for
     * registered listeners.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so image-change, buffer-clearing, apply, export and sample-export tasks
     * run one at a time in submission order. Unlocked checks of srcBuffer inside the tasks depend
     * on this ordering.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.named("BeautifierManager"));
    /**
     * Started in the constructor. Each task builds its progress-poll Handler on this thread's
     * looper, so polling continues while the executor thread is blocked inside the engine call.
     */
    private final HandlerThread queryThread = new HandlerThread("QueryVenusProgressThread");
    /**
     * Set to true on every image change and by markNeedsRefresh.
     */
    private final AtomicBoolean needsRefresh = new AtomicBoolean(false);

    /**
     * True while an apply or export is inside applyEffect. finishTask hands a buffer to the
     * ViewEngine only while this is false. Writes happen under the manager's lock.
     */
    private boolean isApplying;
    /**
     * Changed only in BeautifierApplyTask.onPreExecute and finishTask, which AsyncTask runs on the
     * main thread. It counts apply tasks from submission until their post-execute step; export
     * tasks do not change it.
     */
    private int runningApplyCount;
    /**
     * -1 until the first image change. ImageChangeTask, ImageSelectTask and setImageId overwrite
     * it, and setViewEngineSourceBuffer uses it to choose the ViewEngine session.
     */
    private long imageId = -1;
    /**
     * Cached engine input for the current image. It is kept between applies, so only the first
     * apply after a release has to load it. It is released and nulled by releaseBuffers on image
     * change, on releaseBuffersAsync, and inside an export.
     */
    private PhotoSession srcBuffer;
    /**
     * Engine output of the latest interactive apply. It is recreated on each apply as a copy of
     * srcBuffer, and layers are never drawn on it.
     */
    private PhotoSession dstVenusBuffer;
    /**
     * Copy of dstVenusBuffer with the makeup layers and any watermark drawn on top; recreated on
     * each apply.
     */
    private PhotoSession dstAccessoryBuffer;

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and JVM
     * class-initialisation rules make that creation happen once across threads.
     */
    private static class InstanceHolder {
        private static final BeautifierManager instance = new BeautifierManager();
    }

    public static BeautifierManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Receives finished-task info. Listeners registered with addListener are called on the main
     * thread through notifyListeners. A SampleImageExportTask instead calls its own listener from
     * onPostExecute.
     */
    public interface BeautifierListener {
        void onTaskFinished(BeautifierTaskInfo taskInfo);
    }

    /**
     * Renders makeup onto an image loaded from a file path, using face data read from that file,
     * at layer scale 1.0. It does not touch the manager's cached buffers or the ViewEngine, and it
     * passes the result only to the listener given at construction.
     */
    public final class SampleImageExportTask extends BeautifierAsyncTask<ExportResult> {
        private final String imagePath;
        private final BeautifierListener listener;
        /**
         * Mask buffer sized from the current image's ViewEngine hair-dye mask and filled from the
         * mask file. It lives only for one exportSample call and is handed back to the engine in
         * releaseHairDye.
         */
        private PhotoSession hairDyeBuffer;

        SampleImageExportTask(BeautifierTaskInfo info, String imagePath, BeautifierListener listener) {
            super(info, queryThread);
            this.imagePath = imagePath;
            this.listener = listener;
        }

        @Override
        protected ExportResult doInBackground(EditStateCallback... callbacks) {
            return exportSample(callbacks);
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            deliverResult(result);
        }

        /**
         * Needs at least one callback; only callbacks[0] is used. Every failure path returns a
         * result with success false and a null buffer. The finally block stops polling, completes
         * progress and releases the hair-dye mask in all cases.
         */
        protected ExportResult exportSample(EditStateCallback... callbacks) {
            prepareHairDye();
            EditStateCallback callback = callbacks[0];
            ExportResult result = new ExportResult();
            result.success = false;
            try {
                // A null session means the file could not be loaded; nothing has been allocated
                // yet, so the method returns at once.
                PhotoSession src = ImageEngineUtils.loadImageBuffer(imagePath);
                if (src == null) {
                    Log.d("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return result;
                }
                PhotoSession dst = new PhotoSession();
                com.pf.ymk.engine.ImageFaceData item = ImageEngineUtils.loadFaceInfo(imagePath, 1.0f, true);
                if (item == null) {
                    Log.d("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    src.release();
                    dst.release();
                    return result;
                }
                // The file's face info and points are written into callback.faceData, so the
                // engine and the layer renderers below use the file's landmarks instead of the
                // session's.
                t pts = item.d();
                callback.faceData.a(item.c(), pts, item.a(), item.b());
                callback.faceData.a(pts.b(), pts.c());

                if (callback.faceData.l()) {
                    ay parameters = new ay();
                    callback.faceData.a(parameters);
                    callback.faceData.l(false);
                }
                EditData editData = callback.editData;
                // Marks each layer in place in the caller's EditData, so drawLayer leaves
                // layer.scale as it is. The flag stays set on those layer objects after this
                // export.
                editData.setEyebrow(markScaled(editData.getEyebrow()));
                editData.setEyeshadow(markScaled(editData.getEyeshadow()));
                editData.setBlusher(markScaled(editData.getBlusher()));
                editData.setEyeline(markScaled(editData.getEyeline()));
                editData.setEyelash(markScaled(editData.getEyelash()));
                editData.setLip(markScaled(editData.getLip()));

                // dst starts as a copy of src with the same size and pixels, and the engine writes
                // its output into it.
                dst.createBufferFromImageBuffer(src);

                if (callback.faceData.w()) {
                    VenusHelper.getInstance().prepareHairDye(dst, false);
                }
                ImageBuffer srcBuffer = src.getImageBuffer();
                ImageBuffer dstBuffer = dst.getImageBuffer();

                // Apply beautifier
                resetMakeupProgress();
                // The two results are combined with a non-short-circuit &=, so getMakeupImage runs
                // even when prepareFaceData fails, and applySuccess is true only if both return
                // true.
                boolean applySuccess = VenusHelper.getVenus().prepareFaceData(srcBuffer, item.c(), pts, item.a(), item.b());
                applySuccess &= venus.getMakeupImage(srcBuffer, dstBuffer, callback.faceData);
                cancelPoll();

                dstBuffer.d();
                // On an engine failure both sessions are released here, because no later step owns
                // them.
                if (!applySuccess) {
                    src.release();
                    dst.release();
                    return result;
                }

                // Release temp buffer
                src.release();

                // Render accessories
                renderLayers(dst, callback, 1.0f);
                // Ownership of dst passes to the result and then to the listener through the task
                // info; this method does not release it on success.
                result.success = true;
                result.buffer = dst;
            } catch (OutOfMemoryError e) {
                // The failed result is returned below.
            } finally {
                // Completing progress again after renderLayers is harmless, because a completed
                // subject ignores further terminal events.
                cancelPoll();
                completeProgress();
                releaseHairDye();
            }
            return result;
        }

        /**
         * Builds a fresh BeautifierTaskInfo from the task's info with the outcome and buffer set.
         * With a null listener the result is not delivered anywhere.
         */
        protected void deliverResult(ExportResult result) {
            BeautifierTaskInfo info = new BeautifierTaskInfo(taskInfo);
            info.setSuccess(result.success);
            info.setResultBuffer(result.buffer);
            if (listener != null) {
                listener.onTaskFinished(info);
            }
        }

        /**
         * Accepts null and returns it unchanged. Otherwise it sets the flag on the same object and
         * returns it, so the setters store the identical instance.
         */
        EditData.EditLayer markScaled(EditData.EditLayer layer) {
            if (layer == null) {
                return null;
            }
            layer.scaled = true;
            return layer;
        }

        /**
         * Returns early without a buffer when the mask path is empty, when getHairDyeMask throws
         * (logged), or when the mask or its info is missing. A buffer left from an earlier call is
         * released first, so only one is ever held.
         */
        private void prepareHairDye() {
            String maskPath = ResourcePaths.getHairDyeMaskPath();
            if (TextUtils.isEmpty(maskPath)) {
                return;
            }
            if (hairDyeBuffer != null) {
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
            long imageID = StatusManager.getInstance().getCurrentImageId();
            ViewEngine.HairDyeMask mask = null;
            try {
                mask = ViewEngine.getInstance().getHairDyeMask(imageID);
            } catch (Throwable e) {
                Log.e("SampleImageExportTask", "getHairDyeMask", e);
            }
            if (mask == null || mask.info == null || mask.mask == null) {
                return;
            }
            hairDyeBuffer = new PhotoSession();
            hairDyeBuffer.allocate(mask.info.width, mask.info.height, 4);
            ImageBuffer imageLoader = hairDyeBuffer.getImageBuffer();
            imageLoader.loadFromFile(maskPath);
        }

        /**
         * Does nothing unless prepareHairDye built a buffer. Otherwise it hands the buffer to
         * restoreHairDyeMask before releasing it, so the engine gets the mask back ahead of the
         * free.
         */
        private void releaseHairDye() {
            if (hairDyeBuffer != null) {
                BeautifierManager.venus.restoreHairDyeMask(hairDyeBuffer.getImageBuffer());
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
        }
    }

    /**
     * buffer is set only when success is true; failed results carry null.
     */
    private static final class ExportResult {
        boolean success;
        PhotoSession buffer;
    }

    /**
     * Interactive apply on the cached preview source. Its outputs stay in the manager's
     * dstVenusBuffer and dstAccessoryBuffer, which bufferProvider reads when the task finishes.
     */
    private class BeautifierApplyTask extends AbstractBeautifierTask {

        BeautifierApplyTask(BeautifierTaskInfo info) {
            super(info);
        }

        /**
         * Loads or reuses the source, recreates the engine output, aligns and applies makeup under
         * the VenusHelper lock, and updates cached feature points. It then redraws the layer copy
         * and dispatches the face to StatusManager if the points changed.
         */
        @Override
        boolean applyEffect(EditStateCallback callback) {
            TraceLogger.TraceSection applyBeautiSection = TraceLogger.begin(TAG, "BeautifierTask::apply(BeautifierSetting)");
            synchronized (BeautifierManager.this) {
                isApplying = true;
            }

            TraceLogger.TraceSection checkSrcBufferUnionSection = TraceLogger.begin(TAG, "get mSrcImageBufferWrapper");
            if (srcBuffer == null) {
                // An ACCESSORY result type takes the current accessory status buffer; any other
                // type rebuilds the source from the snapshot or the ViewEngine. A null buffer
                // clears isApplying and fails the task.
                PhotoSession buffer = taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY ? loadAccessoryBuffer() : createSourceBuffer();
                synchronized (BeautifierManager.this) {
                    if (buffer == null) {
                        isApplying = false;
                        applyBeautiSection.close();
                        return false;
                    }
                    BeautifierManager.this.srcBuffer = buffer;
                }
            }
            checkSrcBufferUnionSection.close();

            // Recreate dst venus buffer
            synchronized (BeautifierManager.this) {
                // The previous engine output is released before being replaced by a same-size copy
                // of srcBuffer for the engine to write into.
                if (dstVenusBuffer != null) {
                    dstVenusBuffer.release();
                }
                dstVenusBuffer = new PhotoSession();
                TraceLogger.TraceSection createBufferFromImageBufferSection = TraceLogger.begin(TAG, "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                dstVenusBuffer.createBufferFromImageBuffer(srcBuffer);
                createBufferFromImageBufferSection.close();
            }

            ImageBuffer srcImageBuffer = srcBuffer.getImageBuffer();
            ImageBuffer dstImageBuffer = dstVenusBuffer.getImageBuffer();
            // Points and eyebrow edit points captured before the engine runs, so they can be
            // compared with the values afterwards.
            t cachedUiFeaturePoints = callback.faceData.d();
            FaceDataUnit.FeaturePointPair cache3dEditPoints = VenusHelper.getInstance().getEyebrowEditPoints();

            // Apply Makeup
            TraceLogger.TraceSection alignFeaturePointsSection = TraceLogger.begin(TAG, "handleProjectAlignmentDataBack");
            // May rewrite faceData's points before the engine sees them; see applyAlignment.
            applyAlignment(srcImageBuffer, callback.faceData);
            alignFeaturePointsSection.close();

            // Read before the engine call and used later to decide whether eye and lip parameters
            // are pushed to VenusHelper again.
            boolean isMakeupChanged = callback.faceData.m();
            boolean applyOk = false;
            // The engine call runs under the VenusHelper lock so it does not interleave with other
            // users of that lock. Progress polling is started just before the call and stopped
            // just after.
            synchronized (VenusHelper.getInstance().lock) {
                resetMakeupProgress();
                TraceLogger.TraceSection venusApplySection = TraceLogger.begin(TAG, "VENUS_PROXY.GetMakeupImage");
                applyOk = venus.getMakeupImage(srcImageBuffer, dstImageBuffer, callback.faceData);
                venusApplySection.close();
                cancelPoll();
            }
            // The points after the engine run become the cached UI points and are compared below
            // with the copy taken before.
            t cacheEngineFeaturePoints = callback.faceData.d();
            FaceDataUnit.cacheUiFeaturePoints(cacheEngineFeaturePoints);

            // Only for eyebrow-updating tasks whose faceData.l() is true and k() is non-null. Face
            // parameters are re-pushed; eye and lip parameters also when m() was true before the
            // run; and the wig is refreshed when faceData.b() equals the WIG cache mode.
            if (taskInfo.isEyebrowUpdate() && callback.faceData.l() && callback.faceData.k() != null) {
                bb virtualMakeupFaceParams = new bb();
                callback.faceData.a(virtualMakeupFaceParams);
                VenusHelper.getInstance().applyFaceParams(virtualMakeupFaceParams);

                if (isMakeupChanged) {
                    ay eye = new ay();
                    callback.faceData.b(eye);
                    VenusHelper.getInstance().applyEyeParams(eye);

                    be lip = new be();
                    callback.faceData.a(lip);
                    VenusHelper.getInstance().applyLipParams(lip);
                }

                if (callback.faceData.b() == BeautyMode.WIG.getMakeupCacheMode()) {
                    VenusHelper.getInstance().refreshWig();
                }
            }
            FaceDataUnit.FeaturePointPair cacheEyebrowEditPoints = VenusHelper.getInstance().getEyebrowEditPoints();
            FaceDataUnit.cacheFeaturePointPair(cacheEyebrowEditPoints);

            taskInfo.setMakeupResult(callback.faceData.g());
            dstImageBuffer.d();

            // Recreate dst accessory buffer
            synchronized (BeautifierManager.this) {
                // The layer buffer is rebuilt as a copy of the engine output, so dstVenusBuffer
                // stays free of layers and either buffer can be the result.
                if (dstAccessoryBuffer != null) {
                    dstAccessoryBuffer.release();
                }
                dstAccessoryBuffer = new PhotoSession();
                TraceLogger.TraceSection createBufferFromImageBufferSection = TraceLogger.begin(TAG, "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
                dstAccessoryBuffer.createBufferFromImageBuffer(dstVenusBuffer);
                createBufferFromImageBufferSection.close();
            }
            // Render accessories
            TraceLogger.TraceSection renderAccessoriesSection = TraceLogger.begin(TAG, "renderAccessories");
            // Scale 1.0 because this apply renders at the cached source's own size.
            renderLayers(dstAccessoryBuffer, callback, 1.0f);
            renderAccessoriesSection.close();

            // The face is dispatched only if the engine changed the UI points or the eyebrow edit
            // points; otherwise listeners on StatusManager are not woken.
            boolean isUiEditPointsChanged = !cachedUiFeaturePoints.b(cacheEngineFeaturePoints);
            boolean eyebrow3dEditPointsChanged = !cache3dEditPoints.equals(cacheEyebrowEditPoints);
            Log.d(TAG, "eyebrow3dEditPointsChanged: " + eyebrow3dEditPointsChanged);
            if (isUiEditPointsChanged || eyebrow3dEditPointsChanged) {
                StatusManager.getInstance().dispatchFace(cacheEngineFeaturePoints, cacheEyebrowEditPoints, taskInfo);
            }
            // Cleared before returning, so this task's finishTask is allowed to push its buffer to
            // the ViewEngine.
            synchronized (BeautifierManager.this) {
                isApplying = false;
            }
            applyBeautiSection.close();
            return applyOk;
        }

        /**
         * Has three cases. With needsAlignment, the full aligned point set replaces faceData's
         * points and is cached as engine points. Otherwise, if y() or z() is true, only the b()
         * and c() parts of the aligned set are copied into a copy of the current points. Otherwise
         * faceData is left untouched.
         */
        private void applyAlignment(ImageBuffer imageBuffer, VenusData faceData) {
            if (taskInfo.needsAlignment()) {
                t alignedFeaturePoints = computeAlignedPoints(imageBuffer, faceData);
                faceData.a(faceData.c(), alignedFeaturePoints, faceData.e(), faceData.f());
                FaceDataUnit.cacheEngineFeaturePoints(alignedFeaturePoints);
            } else if (hasAlignmentData(faceData)) {
                t cacheEngineFeaturePoints = new t(faceData.d());
                t alignedFeaturePoints = computeAlignedPoints(imageBuffer, faceData);
                cacheEngineFeaturePoints.a(alignedFeaturePoints.b());
                cacheEngineFeaturePoints.b(alignedFeaturePoints.c());
                faceData.a(faceData.c(), cacheEngineFeaturePoints, faceData.e(), faceData.f());
            }
        }

        /**
         * Alignment runs on a new VenusData built from faceData, so the caller's face data changes only
         * when applyAlignment writes the result back.
         */
        private t computeAlignedPoints(ImageBuffer imageBuffer, VenusData faceData) {
            VenusData faceDataVenus = new VenusData(faceData);
            // A copy of the UI feature cache supplies the first and second points the alignment
            // call needs.
            FaceDataUnit.FeaturePoints engineCache = FaceDataUnit.FeatureCache.copyUiCache();
            venus.alignFaceData(imageBuffer, faceDataVenus, engineCache.getFirst(), engineCache.getSecond());
            t alignedFeaturePoints = new t(faceDataVenus.d());
            return alignedFeaturePoints;
        }

        /**
         * True when either y() or z() of the face data is true; selects the partial write-back in
         * applyAlignment.
         */
        private boolean hasAlignmentData(VenusData faceData) {
            return faceData.y() || faceData.z();
        }

        /**
         * The provider reads the manager's fields each time it is called, not when it is created,
         * so runApply and finishTask see whatever buffers the fields hold at that moment.
         */
        @Override
        BufferProvider bufferProvider() {
            return new BufferProvider() {
                @Override
                public PhotoSession venusBuffer() {
                    return dstVenusBuffer;
                }

                @Override
                public PhotoSession accessoryBuffer() {
                    return dstAccessoryBuffer;
                }
            };
        }

        /**
         * Runs on the main thread before doInBackground, so hasPendingApply turns true as soon as
         * the task is queued.
         */
        @Override
        protected void onPreExecute() {
            runningApplyCount += 1;
        }

        @Override
        protected void finishTask(Boolean result) {
            runningApplyCount -= 1;
            super.finishTask(result);
        }
    }

    /**
     * Export for saving. It reloads the full-size original, scales all face geometry by the
     * original-to-source size ratio, runs the engine into buffers owned by this task, and draws
     * layers at that ratio. The task's buffers are released after finishTask.
     */
    private class BeautifierExportTask extends AbstractBeautifierTask {
        /**
         * Same object as taskInfo, kept for the reportsErrors check in applyEffect.
         */
        private final BeautifierTaskInfo exportInfo;
        /**
         * Set on OutOfMemoryError, and on other throwables when exportInfo.reportsErrors().
         * finishTask logs it and shows the low-memory dialog.
         */
        private Throwable error;

        /**
         * The source buffer used for beauty processing.
         */
        private PhotoSession currentSource;

        /**
         * The processed result by Venus.
         */
        private PhotoSession venusResult;

        /**
         * The processed result by accessory.
         */
        private PhotoSession accessoryResult;

        BeautifierExportTask(BeautifierTaskInfo info) {
            super(info);
            exportInfo = info;
        }

        /**
         * Scales the four integer fields by alternating width and height ratios, and truncates
         * each product through the int cast. Example: 301 at ratio 0.5 gives 150.5, stored as 150.
         * Needs srcBuffer and currentSource to be non-null.
         */
        private void scale(ad smoothEyeParam) {
            long srcBufferWidth = srcBuffer.getWidth();
            long srcBufferHeight = srcBuffer.getHeight();
            long currentSourceWidth = currentSource.getWidth();
            long currentSourceHeight = currentSource.getHeight();
            float ratioWidth = currentSourceWidth / (float) srcBufferWidth;
            float ratioHeight = currentSourceHeight / (float) srcBufferHeight;

            smoothEyeParam.a((int) (smoothEyeParam.b() * ratioWidth));
            smoothEyeParam.b((int) (smoothEyeParam.c() * ratioHeight));
            smoothEyeParam.c((int) (smoothEyeParam.d() * ratioWidth));
            smoothEyeParam.d((int) (smoothEyeParam.e() * ratioHeight));
        }

        /**
         * Recomputes the ratios from the manager's srcBuffer and this task's currentSource. Each
         * sub-structure goes through its typed overload and is written back through fp's setters.
         * The division is in float, so a zero-width srcBuffer yields an infinite ratio instead of
         * an exception.
         */
        private void scale(t fp) {
            long srcBufferWidth = srcBuffer.getWidth();
            long srcBufferHeight = srcBuffer.getHeight();
            long currentSourceWidth = currentSource.getWidth();
            long currentSourceHeight = currentSource.getHeight();
            float ratioWidth = currentSourceWidth / (float) srcBufferWidth;
            float ratioHeight = currentSourceHeight / (float) srcBufferHeight;

            fp.a(scale(fp.d(), ratioWidth, ratioHeight));
            fp.b(scale(fp.e(), ratioWidth, ratioHeight));
            fp.a(scale(fp.j(), ratioWidth, ratioHeight));
            fp.a(scale(fp.k(), ratioWidth, ratioHeight));
            fp.a(scale(fp.h(), ratioWidth, ratioHeight));
            fp.b(scale(fp.i(), ratioWidth, ratioHeight));
            fp.a(scale(fp.l(), ratioWidth, ratioHeight));
            fp.a(scale(fp.f(), ratioWidth, ratioHeight));
            fp.b(scale(fp.g(), ratioWidth, ratioHeight));
            fp.a(scale(fp.b(), ratioWidth, ratioHeight));
            fp.b(scale(fp.c(), ratioWidth, ratioHeight));
            fp.a(scale(fp.m(), ratioWidth, ratioHeight));
        }

        /**
         * Multiplies the first coordinate of each of the five points by ratioWidth and the second
         * by ratioHeight, in place, and returns the same object. Example: (250, 100) at ratios 4
         * and 4 becomes (1000, 400).
         */
        private x scale(x fp, float ratioWidth, float ratioHeight) {
            fp.f().a(fp.f().b() * ratioWidth);
            fp.f().b(fp.f().c() * ratioHeight);
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);
            fp.d().a(fp.d().b() * ratioWidth);
            fp.d().b(fp.d().c() * ratioHeight);
            fp.e().a(fp.e().b() * ratioWidth);
            fp.e().b(fp.e().c() * ratioHeight);

            return fp;
        }

        /**
         * Same in-place scaling as the other overloads, applied to five points.
         */
        private ab scale(ab fp, float ratioWidth, float ratioHeight) {
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);
            fp.e().a(fp.e().b() * ratioWidth);
            fp.e().b(fp.e().c() * ratioHeight);
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.d().a(fp.d().b() * ratioWidth);
            fp.d().b(fp.d().c() * ratioHeight);
            fp.f().a(fp.f().b() * ratioWidth);
            fp.f().b(fp.f().c() * ratioHeight);

            return fp;
        }

        /**
         * Same in-place scaling, applied to sixteen points.
         */
        private aa scale(aa fp, float ratioWidth, float ratioHeight) {
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.e().a(fp.e().b() * ratioWidth);
            fp.e().b(fp.e().c() * ratioHeight);
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);
            fp.h().a(fp.h().b() * ratioWidth);
            fp.h().b(fp.h().c() * ratioHeight);
            fp.i().a(fp.i().b() * ratioWidth);
            fp.i().b(fp.i().c() * ratioHeight);
            fp.j().a(fp.j().b() * ratioWidth);
            fp.j().b(fp.j().c() * ratioHeight);
            fp.k().a(fp.k().b() * ratioWidth);
            fp.k().b(fp.k().c() * ratioHeight);
            fp.d().a(fp.d().b() * ratioWidth);
            fp.d().b(fp.d().c() * ratioHeight);
            fp.f().a(fp.f().b() * ratioWidth);
            fp.f().b(fp.f().c() * ratioHeight);
            fp.g().a(fp.g().b() * ratioWidth);
            fp.g().b(fp.g().c() * ratioHeight);
            fp.q().a(fp.q().b() * ratioWidth);
            fp.q().b(fp.q().c() * ratioHeight);
            fp.p().a(fp.p().b() * ratioWidth);
            fp.p().b(fp.p().c() * ratioHeight);
            fp.o().a(fp.o().b() * ratioWidth);
            fp.o().b(fp.o().c() * ratioHeight);
            fp.n().a(fp.n().b() * ratioWidth);
            fp.n().b(fp.n().c() * ratioHeight);
            fp.m().a(fp.m().b() * ratioWidth);
            fp.m().b(fp.m().c() * ratioHeight);
            fp.l().a(fp.l().b() * ratioWidth);
            fp.l().b(fp.l().c() * ratioHeight);

            return fp;
        }

        /**
         * Same in-place scaling, applied to two points.
         */
        private af scale(af fp, float ratioWidth, float ratioHeight) {
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);

            return fp;
        }

        /**
         * Same in-place scaling, applied to a single point.
         */
        private v scale(v fp, float ratioWidth, float ratioHeight) {
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);

            return fp;
        }

        /**
         * Unlike the other overloads, this one builds a new w_2 holding only the two scaled points
         * and leaves the argument unchanged.
         */
        private w_2 scale(w_2 fp, float ratioWidth, float ratioHeight) {
            w_2 wf = new w_2();
            wf.b().a(fp.b().b() * ratioWidth);
            wf.b().b(fp.b().c() * ratioHeight);
            wf.c().a(fp.c().b() * ratioWidth);
            wf.c().b(fp.c().c() * ratioHeight);

            return wf;
        }

        /**
         * Same in-place scaling, applied to four points; used for the eyebrow pair in applyEffect.
         */
        private u scale(u fp, float ratioWidth, float ratioHeight) {
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.d().a(fp.d().b() * ratioWidth);
            fp.d().b(fp.d().c() * ratioHeight);
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);
            fp.e().a(fp.e().b() * ratioWidth);
            fp.e().b(fp.e().c() * ratioHeight);

            return fp;
        }

        /**
         * Same in-place scaling, applied to three points.
         */
        private y scale(y fp, float ratioWidth, float ratioHeight) {
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);
            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.d().a(fp.d().b() * ratioWidth);
            fp.d().b(fp.d().c() * ratioHeight);

            return fp;
        }

        /**
         * Accepts null and returns null, so a missing eye entry passes through to faceData
         * unchanged.
         */
        private s scale(s fp, float ratioWidth, float ratioHeight) {
            if (fp == null) {
                return null;
            }

            fp.b().a(fp.b().b() * ratioWidth);
            fp.b().b(fp.b().c() * ratioHeight);
            fp.c().a(fp.c().b() * ratioWidth);
            fp.c().b(fp.c().c() * ratioHeight);
            fp.d().a(fp.d().b() * ratioWidth);
            fp.d().b(fp.d().c() * ratioHeight);
            fp.e().a(fp.e().b() * ratioWidth);
            fp.e().b(fp.e().c() * ratioHeight);
            fp.f().a(fp.f().b() * ratioWidth);
            fp.f().b(fp.f().c() * ratioHeight);
            fp.g().a(fp.g().b() * ratioWidth);
            fp.g().b(fp.g().c() * ratioHeight);

            return fp;
        }

        /**
         * Prefers the file named by the image's label in the original-image folder. Without state
         * info, or without that file, image id -20 goes to acquireSession at scale 1.0 with no
         * develop setting, and any other id goes to getOriginalBuffer. May return null.
         */
        private PhotoSession loadBufferForImage(final long imageID) {
            ImageStateInfo imageInfo = StatusManager.getInstance().getImageStateInfo(imageID);
            String originalImageFilePath = "";
            if (imageInfo != null) {
                originalImageFilePath = StatusManager.getOriginalImageFolder() + "/" + imageInfo.getLabel();
            }
            File file = new File(originalImageFilePath);
            PhotoSession originalImageBufferWrapper = null;
            if (file.exists() && file.isFile()) {
                originalImageBufferWrapper = SessionHelper.loadSession(originalImageFilePath, false);
            } else {
                if (imageID == -20L) {
                    originalImageBufferWrapper = ViewEngine.getInstance().acquireSession(imageID, 1.0, null);
                } else {
                    originalImageBufferWrapper = ViewEngine.getInstance().getOriginalBuffer(imageID);
                }
            }
            return originalImageBufferWrapper;
        }

        /**
         * The source buffer only supplies the size the face data was measured in. The original
         * then supplies the output size, and everything is scaled by the ratio between the two.
         * Example: a 1000x750 source and a 4000x3000 original give ratios of 4.0.
         */
        boolean applyEffect(EditStateCallback callback) {
            boolean applyOk = false;
            try {
                // Paired with endExport in the finally block, so the export mark is cleared on
                // every exit.
                PreferenceHelper.beginExport();

                synchronized (BeautifierManager.this) {
                    isApplying = true;
                }

                // A source is loaded only if none is cached, because the ratio denominators need
                // its size. If loading also fails, the export stops with isApplying cleared.
                if (srcBuffer == null) {
                    PhotoSession buffer = createSourceBuffer();
                    synchronized (BeautifierManager.this) {
                        if (buffer != null)
                            srcBuffer = buffer;
                    }
                }

                if (srcBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        isApplying = false;
                    }
                    return false;
                }

                // Any source left from an earlier call is freed before being replaced.
                if (currentSource != null) {
                    currentSource.release();
                    currentSource = null;
                }

                long imageId = StatusManager.getInstance().getCurrentImageId();
                PhotoSession originalBuffer = loadBufferForImage(imageId);

                if (originalBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        isApplying = false;
                    }
                    return false;
                }
                // Need to dup originalBuffer as currentSrc as the buffer inside
                // originalBuffer will be recycled later.
                synchronized (BeautifierManager.this) {
                    // Duplicated under the manager's lock before the loaded session is released.
                    currentSource = new PhotoSession();
                    currentSource.createBufferFromImageBuffer(originalBuffer);
                }
                originalBuffer.release();

                ImageBuffer currentSrcImageBuffer = currentSource.getImageBuffer();

                long srcBufferWidth = srcBuffer.getWidth();
                long srcBufferHeight = srcBuffer.getHeight();
                long currentSourceWidth = currentSource.getWidth();
                long currentSourceHeight = currentSource.getHeight();
                // Computed before releaseBuffers frees srcBuffer further down; moving that release
                // earlier would lose the denominator.
                float ratioWidth = currentSourceWidth / (float) srcBufferWidth;
                float ratioHeight = currentSourceHeight / (float) srcBufferHeight;

                // Scale feature points
                t pts = callback.faceData.d();
                // Scaling runs on copies of the points and smooth-eye values, but the scaled
                // copies then replace faceData's values, so callback.faceData holds full-size
                // geometry after the export.
                t cacheFeaturePoints = new t(pts);
                scale(cacheFeaturePoints);

                // Scale beautifier settings
                ad smoothEyeParam = callback.faceData.c();
                ad cacheSmoothEye = new ad(smoothEyeParam);
                scale(cacheSmoothEye);

                // The eye entries are scaled in place and may be null.
                s leftEye = scale(callback.faceData.e(), ratioWidth, ratioHeight);
                s rightEye = scale(callback.faceData.f(), ratioWidth, ratioHeight);
                callback.faceData.a(cacheSmoothEye, cacheFeaturePoints, leftEye, rightEye);

                // Only the width is scaled, by ratioWidth. Blur level, alpha, metadata and the two
                // points are written back unchanged.
                if (callback.faceData.o()) {
                    int width = callback.faceData.q();
                    float blurLevel = callback.faceData.r();
                    int alpha = callback.faceData.s();
                    p pointsMetadata = callback.faceData.p();
                    z leftPt = callback.faceData.t();
                    z rightPt = callback.faceData.u();
                    callback.faceData.a((int) (width * ratioWidth), blurLevel, alpha, pointsMetadata, leftPt, rightPt);
                }

                // After n() is called, the value read into eyeDepth has its b() scaled by
                // ratioWidth before being written back. Example: 12 at ratio 4 becomes 48.
                if (callback.faceData.l()) {
                    ay eyeDepth = new ay();
                    callback.faceData.n();
                    callback.faceData.b(eyeDepth);
                    eyeDepth.a(eyeDepth.b() * ratioWidth);
                    callback.faceData.a(eyeDepth);
                }

                // Both eyebrow entries are read into new objects, scaled in place and written
                // back.
                if (callback.faceData.v()) {
                    u leftEyebrow = new u();
                    u rightEyebrow = new u();
                    callback.faceData.b(leftEyebrow, rightEyebrow);
                    u cacheLeftEyebrow = scale(leftEyebrow, ratioWidth, ratioHeight);
                    u cacheRightEyebrow = scale(rightEyebrow, ratioWidth, ratioHeight);
                    callback.faceData.a(cacheLeftEyebrow, cacheRightEyebrow);
                }

                // Apply Makeup
                venus.clearMakeupCache();
                // The engine's cache is cleared before this call and again after the run, so the
                // full-size run and later preview applies do not share cache contents. The
                // hair-dye size matches the full-size source when w() is true.
                if (callback.faceData.w()) {
                    VenusHelper.getInstance().setHairDyeSize((int) currentSourceWidth, (int) currentSourceHeight);
                }
                synchronized (BeautifierManager.this) {
                    // Frees the manager's cached source and both outputs before the full-size
                    // allocations, so the next interactive apply reloads its source.
                    releaseBuffers();
                    if (venusResult != null) {
                        venusResult.release();
                    }

                    MemoryDumper.dump();
                    venusResult = new PhotoSession();
                    venusResult.createBufferFromImageBuffer(currentSource);
                }
                ImageBuffer currentDstImageBuffer = venusResult.getImageBuffer();
                resetMakeupProgress();
                applyOk = venus.getMakeupImage(currentSrcImageBuffer, currentDstImageBuffer, callback.faceData);
                cancelPoll();
                venus.clearMakeupCache();
                currentDstImageBuffer.d();

                // The full-size source is freed as soon as the engine has used it, to lower peak
                // memory before the layer copy.
                if (currentSource != null) {
                    currentSource.release();
                    currentSource = null;
                }

                synchronized (BeautifierManager.this) {
                    // The layer result is a copy of the engine result. The engine result is then
                    // freed, so only accessoryResult remains for result preparation.
                    if (accessoryResult != null) {
                        accessoryResult.release();
                    }
                    accessoryResult = new PhotoSession();
                    accessoryResult.createBufferFromImageBuffer(venusResult);
                }

                if (venusResult != null) {
                    venusResult.release();
                    venusResult = null;
                }

                // Passing ratioWidth multiplies each unmarked layer's scale, so layers keep their
                // size relative to the face at full resolution.
                renderLayers(accessoryResult, callback, ratioWidth);
                if (callback.faceData.w()) {
                    // Hair dye is restored asynchronously, and any error from the restore is only
                    // logged.
                    VenusHelper.getInstance().restoreHairDye().subscribe(Functions.emptyConsumer(), RxErrors.LOG);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory always fails the export and triggers the dialog in finishTask.
                error = e;
                return false;
            } catch (Throwable e) {
                // Other throwables fail the task only when the info reports errors. Otherwise they
                // are swallowed, and the method falls through to return applyOk, which stays false
                // unless the engine call had already succeeded.
                if (exportInfo.reportsErrors()) {
                    error = e;
                    return false;
                }
            } finally {
                // Runs on every exit: stops polling, completes progress and ends the export mark.
                cancelPoll();
                completeProgress();
                PreferenceHelper.endExport();
            }

            synchronized (BeautifierManager.this) {
                isApplying = false;
            }

            MemoryDumper.dump();

            return applyOk;
        }

        /**
         * Shows the dialog before notifying listeners. Temporary buffers are released only after
         * super.finishTask, which reads them through bufferProvider.
         */
        @Override
        protected void finishTask(Boolean result) {
            if (error != null) {
                Log.e(TAG, "BeautifierExportTask", error);
                showMemoryLowDialog();
            }
            super.finishTask(result);
            releaseTempBuffers();
        }

        /**
         * Shows nothing unless an EditView activity is available.
         */
        private void showMemoryLowDialog() {
            Activity currentActivity = Globals.getInstance().getActivity(Globals.ActivityType.EditView);
            if (currentActivity != null) {
                new AlertDialog.Builder(currentActivity)
                        .setNoTitle()
                        .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                        .setMessage(R.string.memory_low_cannot_apply)
                        .show();
            }
        }

        @Override
        BufferProvider bufferProvider() {
            // Reads this task's fields at call time; venusResult is already null once applyEffect
            // has finished normally.
            return new BufferProvider() {
                @Override
                public PhotoSession venusBuffer() {
                    return venusResult;
                }

                @Override
                public PhotoSession accessoryBuffer() {
                    return accessoryResult;
                }
            };
        }

        /**
         * Releases each of the three task buffers that is non-null.
         */
        private void releaseTempBuffers() {
            for (PhotoSession wrapper : Arrays.asList(currentSource, venusResult, accessoryResult)) {
                if (wrapper != null) {
                    wrapper.release();
                }
            }
        }
    }

    /**
     * This listener will be invoked in UI thread.
     */
    public void addListener(BeautifierListener listener) {
        // Duplicates are not checked, so adding one listener twice makes it receive each result
        // twice.
        this.listeners.add(listener);
    }

    public void removeListener(BeautifierListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Posts one runnable to the main thread, which calls every listener present when it runs, in
     * the order they were added.
     */
    public void notifyListeners(final BeautifierTaskInfo info) {
        this.uiHandler.post(() -> {
            for (BeautifierListener listener : this.listeners) {
                listener.onTaskFinished(info);
            }
        });
    }

    /**
     * Starting queryThread here matters, because each task builds its poll Handler on that
     * thread's looper, and the looper is not available before the thread starts.
     */
    public BeautifierManager() {
        TraceLogger.TraceSection section = TraceLogger.begin(TAG, " - construct BeautifierManager");
        TraceLogger.TraceSection registerSection = TraceLogger.begin(TAG, " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
        StatusManager.getInstance().addImageIdListener(this);
        registerSection.close();
        queryThread.start();
        section.close();
    }

    /**
     * Queues two tasks on the executor behind any pending apply. The first swaps the image id,
     * clears caches and releases buffers; the second sets the id again and clears the image cache.
     */
    public void onImageChanged(long imageId) {
        new ImageChangeTask().executeOnExecutor(executor, imageId);
        new ImageSelectTask().executeOnExecutor(executor, imageId);
        needsRefresh.set(true);
    }

    @Override
    public void onImageIdChanged(long imageId,
                                Object caller,
                                UUID imageUUID) {
        onImageChanged(imageId);
    }

    /**
     * isForSaving selects the export task; otherwise an interactive apply runs. The returned
     * observable replays the latest progress value, starting at 0, so a late subscriber still sees
     * current progress and completion.
     */
    public Observable<Integer> applyBeautifierTask(
            EditStateCallback callback,
            BeautifierTaskInfo info) {
        AbstractBeautifierTask apply;
        if (!info.isForSaving()) {
            apply = new BeautifierApplyTask(info);
        } else {
            apply = new BeautifierExportTask(info);
        }

        apply.executeOnExecutor(executor, callback);
        return apply.observeProgress();
    }

    public void markNeedsRefresh(){
        needsRefresh.set(true);
    }

    /**
     * Frees and nulls all three shared buffers under the manager's lock; the next apply then loads
     * a fresh source.
     */
    private void releaseBuffers() {
        synchronized (this) {
            if (srcBuffer != null) {
                srcBuffer.release();
                srcBuffer = null;
            }

            if (dstVenusBuffer != null) {
                dstVenusBuffer.release();
                dstVenusBuffer = null;
            }

            if (dstAccessoryBuffer != null) {
                dstAccessoryBuffer.release();
                dstAccessoryBuffer = null;
            }
        }
    }

    public void releaseBuffersAsync() {
        // The task receives imageId but does not read it.
        new ClearBuffersTask().executeOnExecutor(executor, imageId);
    }

    /**
     * Does nothing for a null info or one that needs no result buffer. Otherwise it always sets a
     * new PhotoSession, which stays empty when the requested buffer is null or the type is neither
     * VENUS nor ACCESSORY.
     */
    private static void prepareTaskInfoResult(BeautifierTaskInfo info, BufferProvider bufferProvider) {
        if (info == null || !info.needsResultBuffer()) {
            return;
        }
        PhotoSession buffer = new PhotoSession();
        if (info.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && bufferProvider.venusBuffer() != null) {
            buffer.createBufferFromImageBuffer(bufferProvider.venusBuffer());
        } else if (info.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY && bufferProvider.accessoryBuffer() != null) {
            buffer.createBufferFromImageBuffer(bufferProvider.accessoryBuffer());
        }
        info.setResultBuffer(buffer);
    }

    /**
     * The accessory buffer is used only when isVenusBufferPrior is true and that buffer and its
     * image buffer exist; otherwise the venus buffer is used. An IllegalArgumentException from
     * setSession is logged and dropped.
     */
    private void setViewEngineSourceBuffer(boolean isVenusBufferPrior, BufferProvider bufferProvider) {
        try {
            if (!isVenusBufferPrior || bufferProvider.accessoryBuffer() == null || bufferProvider.accessoryBuffer().getImageBuffer() == null) {
                ViewEngine.getInstance().setSession(imageId, bufferProvider.venusBuffer());
            } else {
                ViewEngine.getInstance().setSession(imageId, bufferProvider.accessoryBuffer());
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }

    public boolean isApplying() {
        // Read without the lock that guards its writes.
        return isApplying;
    }

    public boolean hasPendingApply() {
        // Counts only interactive applies; exports do not change the count.
        return runningApplyCount > 0;
    }

    /**
     * The listener is registered before the task is queued, so the notification cannot be missed.
     * It matches the task info by identity, ignoring other tasks' results, removes itself, and
     * completes the future with the info.
     */
    public ListenableFuture<BeautifierTaskInfo> applyFuture(EditStateCallback callback) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withResultBuffer().withViewUpdate().withWatermark().build();

        addListener(new BeautifierListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo info) {
                if (info != taskInfo) {
                    return;
                }
                removeListener(this);
                future.set(info);
            }
        });

        // The callback is wrapped in a new EditStateCallback before being passed to the task.
        applyBeautifierTask(new EditStateCallback(callback), taskInfo);
        return future;
    }

    /**
     * Queued on the shared executor, so it runs after any pending apply or image change. The task
     * is returned to the caller.
     */
    public SampleImageExportTask exportSampleImage(EditStateCallback callback,
                                                   String imagePath,
                                                   BeautifierListener listener) {
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().withResultBuffer().build();
        SampleImageExportTask exportTask = new SampleImageExportTask(info, imagePath, listener);
        exportTask.executeOnExecutor(executor, callback);
        return exportTask;
    }

    /**
     * Template for apply and export: doInBackground calls runApply, which calls applyEffect and
     * then builds the result from bufferProvider; onPostExecute calls finishTask.
     */
    private abstract class AbstractBeautifierTask extends BeautifierAsyncTask<Boolean> {
        /**
         * Captured at construction, so the log lines at creation and at finish both carry the
         * stack of the code that created the task.
         */
        private final Throwable traceMarker;

        AbstractBeautifierTask(BeautifierTaskInfo info) {
            super(info, queryThread);
            String message = "AbstractBeautifierTask<init>=" + this;
            traceMarker = new NotAnError();
            Log.d(TAG + "_#141656", message, traceMarker);
        }

        @Override
        protected Boolean doInBackground(EditStateCallback... callbacks) {
            return runApply(callbacks);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishTask(result);
        }

        /**
         * Tries the current provider's snapshot file first. If it is missing or fails to load, the
         * session comes from the ViewEngine at scale 1.0 with the cached develop setting. Returns
         * null when both fail.
         */
        PhotoSession createSourceBuffer() {
            long imageId = StatusManager.getInstance().getCurrentImageId();
            StatusProvider snapshot = BeautifierSession.statusManager.getCurrentProvider();
            PhotoSession srcBuffer = null;
            if (snapshot != null
                    && snapshot.getSnapshot() != null && snapshot.getSnapshot().getFileName() != null) {
                String fullPath = StatusManager.getSnapshotFolder() + "/" + snapshot.getSnapshot().getFileName();
                srcBuffer = SessionHelper.loadSession(fullPath, false);
            }
            if (srcBuffer == null) {
                DevelopSetting cachedDevelopSetting = DevelopSettingCache.getInstance().getDevelopSetting(imageId, true);
                srcBuffer = ViewEngine.getInstance().acquireSession(imageId, 1.0, cachedDevelopSetting);
            }
            Object mode = StatusManager.getInstance().getBeautyMode();
            Log.d(TAG, "BeautifierManager BeautifierTask doInbackground imageID = " + imageId +
                    ", BeautyMode = " + (mode == null ? "null" : mode) + ", buffer wrapper is null = " + (srcBuffer == null));
            return srcBuffer;
        }

        /**
         * Returns null when the current provider has no accessory status.
         */
        PhotoSession loadAccessoryBuffer() {
            return BeautifierSession.statusManager.getCurrentProvider().getAccessoryStatus() != null
                    ? BeautifierSession.statusManager.getCurrentProvider().getAccessoryStatus().getBuffer() : null;
        }

        /**
         * Any throwable from applyEffect is logged and counts as failure. Polling is stopped and
         * progress completed in every case, and the result buffer is prepared even after a
         * failure.
         */
        protected final Boolean runApply(EditStateCallback... callbacks) {
            TraceLogger.TraceSection section = TraceLogger.begin(TAG, "AbstractBeautifierTask::doInBackground");

            boolean isApplied = false;
            TraceLogger.TraceSection applySection = TraceLogger.begin(TAG, "AbstractBeautifierTask::apply");
            try {
                isApplied = applyEffect(callbacks[0]);
            } catch (Throwable e) {
                Log.e(TAG, "Venus failed to apply effect", e);
            } finally {
                cancelPoll();
                completeProgress();
            }
            applySection.close();

            TraceLogger.TraceSection resultBufferSection = TraceLogger.begin(TAG, "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
            prepareTaskInfoResult(taskInfo, bufferProvider());
            resultBufferSection.close();

            section.close();
            return isApplied;
        }

        /**
         * Runs on the main thread under the manager's lock. The ViewEngine is updated only when no
         * apply is in progress and the info asks for it, preferring the accessory buffer. The
         * outcome is then stored and listeners are notified through a posted runnable.
         */
        protected void finishTask(Boolean result) {
            Log.d(TAG + "_#141656", "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + result, traceMarker);
            synchronized (BeautifierManager.this) {
                if (!isApplying && taskInfo.shouldUpdateViewEngine()) {
                    setViewEngineSourceBuffer(true, bufferProvider());
                }
                taskInfo.setSuccess(result);
                notifyListeners(taskInfo);
            }
        }

        /*
         * Apply beautifier effect by Venus
         */
        abstract boolean applyEffect(EditStateCallback callback);

        /*
         * Provides the buffers from which the task's result buffer is prepared.
         */
        abstract BufferProvider bufferProvider();
    }

    /**
     * Base for every task: holds the task info and publishes engine progress polled on the given
     * thread.
     */
    private static abstract class BeautifierAsyncTask<RESULT> extends AsyncTask<EditStateCallback, Void, RESULT> {
        /**
         * Keeps only the latest value. It is serialized because values arrive from both the poll
         * thread and the executor thread.
         */
        private final Subject<Integer> subject = ReplaySubject.<Integer>createWithSize(1).toSerialized();
        private final Runnable pollRunnable = () -> pollProgress();

        final BeautifierTaskInfo taskInfo;
        private final Handler handler;

        /**
         * The thread must already be started, so that its looper exists for the Handler.
         */
        BeautifierAsyncTask(BeautifierTaskInfo taskInfo, HandlerThread thread) {
            this.taskInfo = taskInfo;

            subject.onNext(0);
            handler = new Handler(thread.getLooper());
        }

        /**
         * Publishes the engine's progress and reschedules itself every 100 ms until the subject
         * completes or cancelPoll removes it.
         */
        private void pollProgress() {
            int progress = venus.getMakeupImageProgress();
            updateProgress(progress);

            if (!subject.hasComplete()) {
                schedulePoll();
            }
        }

        final Observable<Integer> observeProgress() {
            return subject.hide();
        }

        /**
         * A failed engine reset is only logged; polling starts either way.
         */
        final void resetMakeupProgress() {
            boolean success = venus.resetGetMakeupImageProgress();
            if (!success) {
                Log.e(TAG, "ResetGetMakeupImageProgress failed.");
            }
            schedulePoll();
        }

        private void schedulePoll() {
            handler.postDelayed(pollRunnable, 100);
        }

        final void cancelPoll() {
            handler.removeCallbacks(pollRunnable);
        }

        // Venus progress fills the range up to 94; the accessory steps report 94 to 100.
        private void updateProgress(int venusProgress) {
            // Example: engine progress 50 gives 94 * 50 / 100 = 47, and 99 gives 93.06, truncated
            // to 93.
            final float BEAUTIFY_RANGE_LENGTH = 94;
            subject.onNext((int) (BEAUTIFY_RANGE_LENGTH * venusProgress / 100));
        }

        final void completeProgress() {
            subject.onComplete();
        }


        /**
         * Emits 100 only if rendering succeeds, but always completes the subject, so no progress
         * is emitted after this call.
         */
        final void renderLayers(PhotoSession buffer, EditStateCallback callback, float scale) {
            try {
                renderLayersInternal(buffer, callback, scale);
                subject.onNext(100);
            } finally {
                completeProgress();
            }
        }

        /**
         * Emits 94 to 99 as each layer is handled. A null or disabled layer is cleared in
         * VenusHelper; otherwise it is rendered with the current smooth-eye values and points and
         * stored back. Drawers then run on an ARGB_8888 copy of the buffer, and the result is
         * copied back into the buffer.
         */
        private void renderLayersInternal(PhotoSession buffer, EditStateCallback callback, float scale) {
            subject.onNext(94);
            EditData.EditLayer eyebrow;
            eyebrow = callback.editData.getEyebrow();
            if (eyebrow == null || !eyebrow.enabled) {
                VenusHelper.getInstance().clearEyebrow();
            } else {
                ad smoothEye = callback.faceData.c();
                t pts = callback.faceData.d();
                VenusHelper.getInstance().renderEyebrow(eyebrow, smoothEye, pts);
                callback.editData.setEyebrow(eyebrow);
            }

            subject.onNext(95);
            EditData.EditLayer eyeshadow = callback.editData.getEyeshadow();
            if (eyeshadow == null || !eyeshadow.enabled) {
                VenusHelper.getInstance().clearEyeshadow();
            } else {
                ad smoothEye = callback.faceData.c();
                t pts = callback.faceData.d();
                VenusHelper.getInstance().renderEyeshadow(eyeshadow, smoothEye, pts);
                callback.editData.setEyeshadow(eyeshadow);
            }

            subject.onNext(96);
            EditData.EditLayer blusher = callback.editData.getBlusher();
            if (blusher == null || !blusher.enabled) {
                VenusHelper.getInstance().clearBlusher();
            } else {
                ad smoothEye = callback.faceData.c();
                t pts = callback.faceData.d();
                VenusHelper.getInstance().renderBlusher(blusher, smoothEye, pts);
                callback.editData.setBlusher(blusher);
            }

            subject.onNext(97);
            EditData.EditLayer eyeline = callback.editData.getEyeline();
            EditData.EditLayer eyelash = callback.editData.getEyelash();
            // Eyeline and eyelash are cleared together only when either layer is missing or both
            // are disabled; otherwise they are rendered together.
            if (eyeline == null || eyelash == null || (!eyeline.enabled && !eyelash.enabled)) {
                VenusHelper.getInstance().clearEyeline();
                VenusHelper.getInstance().clearEyelash();
            } else {
                ad smoothEye = callback.faceData.c();
                t pts = callback.faceData.d();
                VenusHelper.getInstance().renderEyelineAndEyelash(eyeline, eyelash, smoothEye, pts);
                callback.editData.setEyeline(eyeline);
                callback.editData.setEyelash(eyelash);
            }

            subject.onNext(98);
            EditData.EditLayer lip = callback.editData.getLip();
            if (lip == null || !lip.enabled) {
                VenusHelper.getInstance().clearLip();
            } else {
                ad smoothEye = callback.faceData.c();
                t pts = callback.faceData.d();
                VenusHelper.getInstance().renderLip(lip, smoothEye, pts);
                callback.editData.setLip(lip);
            }

            subject.onNext(99);
            List<BitmapCallback> callbacks = collectCallbacks(callback, scale);
            // With no drawers, the buffer keeps exactly what the engine and VenusHelper produced,
            // and no bitmap is allocated.
            if (callbacks.isEmpty()) {
                return;
            }

            Bitmap bitmap = Bitmaps.createBitmap(
                    buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
            buffer.copyToBitmap(bitmap);

            for (BitmapCallback java2CFunc : callbacks) {
                java2CFunc.onBitmap(bitmap);
            }

            // Locks this task object, not the manager.
            synchronized (this) {
                buffer.createBufferFromBitmap(bitmap);
            }

            bitmap.recycle();
        }

        /**
         * Layer drawers run in the order blusher, eyebrow, eyeshadow, eyeline/eyelash, lip, so
         * later layers cover earlier ones. The watermark is added last, on top of all layers, and
         * can be added even when there are no layers.
         */
        final List<BitmapCallback> collectCallbacks(EditStateCallback callback, float scale) {
            List<BitmapCallback> functions = new ArrayList<>();
            if (callback.editData.hasLayers()) {
                EditData.EditLayer eyebrow = callback.editData.getEyebrow();
                EditData.EditLayer eyeShadow = callback.editData.getEyeshadow();
                EditData.EditLayer blusher = callback.editData.getBlusher();
                EditData.EditLayer eyeline = callback.editData.getEyeline();
                EditData.EditLayer eyelash = callback.editData.getEyelash();
                EditData.EditLayer lip = callback.editData.getLip();

                LayerDrawer eyebrowFunc = EditData.isDrawable(eyebrow) ? new LayerDrawer(eyebrow, scale, VenusHelper.getInstance().getEyebrowColorMap()) : null;
                LayerDrawer eyeshadowFunc = EditData.isDrawable(eyeShadow) ? new LayerDrawer(eyeShadow, scale, VenusHelper.getInstance().getEyeshadowColorMap()) : null;
                LayerDrawer blusherFunc = EditData.isDrawable(blusher) ? new LayerDrawer(blusher, scale, VenusHelper.getInstance().getBlusherColorMap()) : null;
                DualLayerDrawer eyeLineLashFunc = (EditData.isDrawable(eyeline) || EditData.isDrawable(eyelash)) ? new DualLayerDrawer(callback.editData, scale, VenusHelper.getInstance().getEyelineColorMap(), VenusHelper.getInstance().getEyelashColorMap()) : null;
                LayerDrawer lipFunc = EditData.isDrawable(lip) ? new LayerDrawer(lip, scale, VenusHelper.getInstance().getLipColorMap()) : null;

                for (BaseLayerDrawer drawer : Arrays.asList(blusherFunc, eyebrowFunc, eyeshadowFunc, eyeLineLashFunc, lipFunc)) {
                    if (drawer != null) {
                        functions.add(drawer);
                    }
                }
            }

            if (shouldAddWatermark(taskInfo)) {
                functions.add(new WatermarkDrawer());
            }

            return functions;
        }

        /**
         * Requires all five checks: drawing not skipped, a saving task, watermark allowed on the
         * task, the selected index not two, and the watermark preference on.
         */
        private static boolean shouldAddWatermark(BeautifierTaskInfo taskInfo) {
            return !WatermarkToolbar.WatermarkSettings.shouldSkipDraw() && taskInfo.isForSaving()
                    && taskInfo.allowsWatermark() && !WatermarkToolbar.WatermarkSettings.isSelectedIndexTwo()
                    && PreferenceHelper.isWatermarkEnabled();
        }
    }

    /**
     * Pairs a layer with the scale to apply when drawing; subclasses supply the color map.
     */
    private static abstract class BaseLayerDrawer implements BitmapCallback {
        final EditData.EditLayer layer;
        final float scale;

        BaseLayerDrawer(EditData.EditLayer layer, float scale) {
            this.layer = layer;
            this.scale = scale;
        }

        /**
         * Draws only drawable layers with a non-null scale. An unmarked layer has its scale
         * multiplied and stored back before drawing; for example, 0.5 at ratio 4 becomes 2.0. A
         * layer marked scaled keeps its own value.
         */
        protected static void drawLayer(Bitmap bitmap, EditData.EditLayer layer, float scale, Bitmap colorMap) {
            if (EditData.isDrawable(layer) && layer.scale != null) {
                // Scale the layer unless it was already scaled
                if (!layer.scaled) {
                    layer.scale = layer.scale * scale;
                }
                AccessoryRenderer.draw(bitmap, colorMap, layer);
            }
        }
    }

    private static final class LayerDrawer extends BaseLayerDrawer {
        private final Bitmap colorMap;

        LayerDrawer(EditData.EditLayer layer, float scale, Bitmap colorMap) {
            super(layer, scale);
            this.colorMap = colorMap;
        }

        @Override
        public void onBitmap(Bitmap bitmap) {
            // Draws the single layer with the color map given at construction.
            drawLayer(bitmap, layer, scale, colorMap);
        }
    }

    /**
     * Handles eyeline and eyelash together. Each of the two layers is drawn only if it is
     * drawable, so one of them may be missing.
     */
    private static final class DualLayerDrawer extends BaseLayerDrawer {
        private final EditData.EditLayer eyeLineLayer;
        private final EditData.EditLayer eyeLashLayer;
        private final Bitmap eyeLineColorMap;
        private final Bitmap eyeLashColorMap;

        DualLayerDrawer(EditData editData, float scale, Bitmap eyeLineColorMap, Bitmap eyeLashColorMap) {
            super(editData.getEyeline(), scale);
            this.eyeLineLayer = editData.getEyeline();
            this.eyeLashLayer = editData.getEyelash();
            this.eyeLineColorMap = eyeLineColorMap;
            this.eyeLashColorMap = eyeLashColorMap;
        }

        @Override
        public void onBitmap(Bitmap bitmap) {
            drawLayer(bitmap, eyeLineLayer, scale, eyeLineColorMap);
            drawLayer(bitmap, eyeLashLayer, scale, eyeLashColorMap);
        }
    }

    /** The saving draw on a photo rendered for export: the watermark, when the task is for saving and the watermark is on. */
    static void drawForSaving(Bitmap bitmap, BeautifierTaskInfo taskInfo) {
        // Uses the same watermark checks as collectCallbacks.
        if (BeautifierAsyncTask.shouldAddWatermark(taskInfo)) {
            new WatermarkDrawer().onBitmap(bitmap);
        }
    }

    /**
     * Draws the watermark over a rectangle covering the whole bitmap.
     */
    private static final class WatermarkDrawer implements BitmapCallback{
        @Override
        public void onBitmap(Bitmap bitmap) {
            Canvas canvas = new Canvas(bitmap);
            WatermarkToolbar.WatermarkSettings.drawWatermark(canvas, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
    }

    private interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Gives result preparation and the ViewEngine update access to a task's two output buffers.
     */
    interface BufferProvider {
        PhotoSession venusBuffer();

        PhotoSession accessoryBuffer();
    }

    /**
     * Runs on the executor. Caches are cleared only when the old or the new id is valid for the
     * engine, while the shared buffers are always released.
     */
    private final class ImageChangeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            final long oldImageID = BeautifierManager.this.imageId;
            BeautifierManager.this.imageId = params[0];

            if (ViewEngine.EngineImageIds.isValid(oldImageID) || ViewEngine.EngineImageIds.isValid(BeautifierManager.this.imageId)) {
                VenusHelper.clearImageCache();
                venus.clearMakeupCache();
            }

            BeautifierManager.this.releaseBuffers();

            return null;
        }
    }

    /**
     * Sets the id again and clears the image cache when the id is valid for the engine.
     */
    private final class ImageSelectTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            BeautifierManager.this.imageId = params[0];
            if (ViewEngine.EngineImageIds.isValid(BeautifierManager.this.imageId) || ViewEngine.EngineImageIds.isValid(BeautifierManager.this.imageId)) {
                VenusHelper.clearImageCache();
            }
            return null;
        }
    }

    /**
     * Releases the shared buffers on the executor, after any task already queued.
     */
    private final class ClearBuffersTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            BeautifierManager.this.releaseBuffers();
            return null;
        }
    }

    /** The image the tasks run on. */
    public void setImageId(long imageId) {
        // Written without the lock, while the executor's tasks also read and write this field.
        this.imageId = imageId;
    }

    public long getImageId() {
        return imageId;
    }
}
