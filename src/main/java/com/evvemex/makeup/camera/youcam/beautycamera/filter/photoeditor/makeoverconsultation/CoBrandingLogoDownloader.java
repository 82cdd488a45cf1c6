/*
 * Downloads the co-branding logo and stores its local path, and reports whether that download is
 * pending. downloadCoBrandingLogo completes at once when the brand setting has no logo URL or a
 * logo path is already stored in QuickLaunchPreferenceHelper.LaunchFlags. Otherwise it loads the
 * URL, notifies the activation callback and saves the returned path. getLogoCount returns 1
 * exactly in the case where the download would run, so counts and work stay aligned as long as
 * both conditions are kept in step.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.getBrandSetting;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.log;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.logError;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BrandAssetLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.ActivationCallback;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.CompletableSource;
import io.reactivex.Single;

final class CoBrandingLogoDownloader {

    private static final String TAG_LOG = "Test_Log";

    static CompletableSource downloadCoBrandingLogo(final ActivationCallback callback) {
        // Logged on every call, including calls that then skip the download.
        log(TAG_LOG, "start download co branding logo");
        String url = getBrandSetting().getCoBrandingLogoUrl();
        // Skips both when there is nothing to fetch and when a path is already saved. The skip
        // returns a completed Completable, not an error, despite the log text.
        if (TextUtils.isEmpty(url) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getCoBrandingLogoPath())) {
            log(TAG_LOG, "download co branding logo error");
            return Completable.complete();
        }

        // The success value is the saved logo path; doFinally sits after ignoreElement, so the
        // finish log runs once on completion, error or dispose.
        return BrandAssetLoader.loadLogo(url)
                .doOnError(e -> {
                    onLogoDownloadError(e);
                })
                .doOnSuccess((Consumer<String>) s -> saveLogoPath(callback, s))
                .ignoreElement()
                .doFinally(() -> logLogoFinish());
    }

    private static void onLogoDownloadError(Throwable e) throws Exception {
        logError(TAG_LOG, "download co branding logo failed", e);
    }

    /**
     * Same order as for the watermark: the callback runs before the path is written to
     * LaunchFlags.
     */
    private static void saveLogoPath(ActivationCallback callback, String s) throws Exception {
        callback.onActivated();
        QuickLaunchPreferenceHelper.LaunchFlags.setCoBrandingLogoPath(s);
    }

    private static void logLogoFinish() throws Exception {
        log(TAG_LOG, "download co branding logo finish");
    }

    static Single<Integer> getLogoCount() {
        // This is the negation of the skip test in downloadCoBrandingLogo. For example, URL set
        // and path empty gives 1; URL set and path already saved gives 0.
        if (!TextUtils.isEmpty(getBrandSetting().getCoBrandingLogoUrl()) && TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getCoBrandingLogoPath())) {
            log(TAG_LOG, "return co branding logo download count 1");
            return Single.just(1);
        }
        log(TAG_LOG, "return co branding logo download count 0");
        return Single.just(0);
    }
}
