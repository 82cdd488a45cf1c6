/*
 * Downloads the brand watermark and stores its local path, and reports whether such a download is
 * still needed. downloadBrandWatermark and getWatermarkCount use the same skip test: a watermark
 * path is already stored in QuickLaunchPreferenceHelper.LaunchFlags, or the brand setting has no
 * watermark URL. When the test holds, the download is a completed Completable and the count is 0;
 * otherwise a load runs and the count is 1. Storing the path after a successful load makes later
 * calls skip, so the stored path is the state both methods share.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.getBrandSetting;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.log;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.logError;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BrandAssetLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.ActivationCallback;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.CompletableSource;
import io.reactivex.Single;

final class BrandWatermarkDownloader {

    private static final String TAG_LOG = "Test_Log";

    static CompletableSource downloadBrandWatermark(final ActivationCallback callback) {
        // The trace section opens when this method is called, not when the result is subscribed;
        // on the download path it is closed in the chain's doFinally.
        final TraceLogger.TraceSection watermarkTrace =
                TraceLogger.begin("ConsultationBrandWatermarkUnit", "downloadBrandWatermark");
        // Keep this test identical to the one in getWatermarkCount, or the reported count will not
        // match the work actually done.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getBrandWatermarkPath()) || TextUtils.isEmpty(getBrandSetting().getWatermarkUrl())) {
            log(TAG_LOG, "no watermark");
            return Completable.complete();
        }

        log(TAG_LOG, "start download watermark");
        // loadWatermark emits the saved file path; ignoreElement drops that value so callers see
        // only completion. doOnError only logs, and the error still reaches the subscriber.
        return BrandAssetLoader.loadWatermark(getBrandSetting().getWatermarkUrl())
                .doOnError(e -> {
                    onWatermarkDownloadError(e);
                })
                .doFinally(() -> closeWatermarkTrace(watermarkTrace))
                .doOnSuccess((Consumer<String>) s -> saveWatermark(callback, s))
                .ignoreElement();
    }

    private static void onWatermarkDownloadError(Throwable e) throws Exception {
        logError(TAG_LOG, "download watermark failed", e);
    }

    private static void closeWatermarkTrace(TraceLogger.TraceSection watermarkTrace) throws Exception {
        log(TAG_LOG, "download watermark finish");
        // Runs from doFinally, so the trace is closed on success, error or dispose alike.
        watermarkTrace.close();
    }

    /**
     * The callback is notified before the path is stored, so the callback cannot yet read the new
     * path from LaunchFlags.
     */
    private static void saveWatermark(ActivationCallback callback, String s) throws Exception {
        callback.onActivated();
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandWatermarkPath(s);
    }

    /**
     * Decided at call time rather than on subscription. For example, with no stored path and a
     * non-empty watermark URL the result is 1, and after a successful download the same call gives
     * 0.
     */
    static Single<Integer> getWatermarkCount() {
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getBrandWatermarkPath()) || TextUtils.isEmpty(getBrandSetting().getWatermarkUrl())) {
            log(TAG_LOG, "No watermark create watermark count single with value 0");

            return Single.just(0);
        }
        log(TAG_LOG, "Has watermark create watermark count single with value 1");

        return Single.just(1);
    }
}
