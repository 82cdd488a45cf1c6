/*
 * Downloads, counts and clears launcher banners for the brand set in consultation mode.
 * downloadBanners starts the banner request at once and turns its callbacks into a Completable
 * through a subject. Each downloaded banner, and then the final success, report progress to the
 * activation callback, and success or error ends the Completable.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Objects;

/**
 * 下載Banners
 */
public final class LauncherBannerUnit {
    /**
     * 下載Banners
     */
    public static Completable downloadBanners(ConsultationModeUnit.ActivationCallback activationCallback) {
        ConsultationModeUnit.log("Test_Log", "start download banner");
        //如果沒有BarndId就報錯
        String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        // An empty brand id fails the returned Completable without starting a request, and the
        // check happens at call time.
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.log("Test_Log", "download banner error, brand id is empty");
            return Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        }
        //等待下載Banner結果
        Subject<Integer> resultSubject = PublishSubject.<Integer>create().toSerialized();
        // The request starts before anyone subscribes, so subscribing again does not reload. A
        // PublishSubject still hands its terminal event to late subscribers, and toSerialized
        // keeps callbacks from different threads from overlapping.
        LauncherBannerRequest.loadBanners(null, new BannerRequestListener(resultSubject, activationCallback), LauncherBannerRequest.BannerQueryListener.EMPTY_LISTENER);
        //Banner下載結果: 下載成功/下載完成
        return Completable.fromObservable(resultSubject)
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // On success, onActivated runs once more after the per-banner calls, so
                        // the callback sees one extra step for the whole batch.
                        activationCallback.onActivated();
                    }
                })
                .doOnError((Consumer<Throwable>) e -> {
                    logBannerFailure(e);
                }).doFinally(() -> {
                    // doFinally runs after either outcome and also on disposal.
                    logBannerFinish();
                });
    }

    private static void logBannerFailure(Throwable throwable) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "download banner failed", throwable);
    }

    private static void logBannerFinish() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download banner finish");
    }

    public static Completable deleteBanners() {
        // As with downloading, an empty brand id fails before any clearing; the clearing itself
        // waits until subscription.
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandId())) {
            return Completable.error(new RuntimeException("deleteBanners brand id should not be empty"));
        }
        return Completable
                .fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LauncherBannerRequest.clearLiveAndBuiltInBanners();
                    }
                });
    }

    static Single<Integer> countBanners() {
        // The count query runs on an io thread once subscribed.
        return LauncherBannerRequest.queryBannerDownloadCount().subscribeOn(Schedulers.io());
    }

    private static final class BannerRequestListener implements LauncherBannerRequest.BannerLoadCallback {
        private final Subject<Integer> subject;
        private final ConsultationModeUnit.ActivationCallback callback;

        private BannerRequestListener(Subject<Integer> resultSubject, ConsultationModeUnit.ActivationCallback activationCallback) {
            this.subject = Objects.requireNonNull(resultSubject);
            this.callback = Objects.requireNonNull(activationCallback);
        }

        @Override
        public void onError(Throwable e) {
            // Only error and success reach the subject; per-banner progress goes straight to the
            // callback.
            subject.onError(e);
        }

        @Override
        public void onBannerDownloaded() {
            callback.onActivated();
        }

        @Override
        public void onSuccess() {
            subject.onComplete();
        }
    }
}
