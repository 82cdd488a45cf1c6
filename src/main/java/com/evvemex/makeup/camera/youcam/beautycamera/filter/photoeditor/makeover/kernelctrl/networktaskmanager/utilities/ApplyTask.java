/*
 * Makes sure a look's files are downloaded and stored before it is applied. prepare starts from a
 * look object and fetches its metadata by guid when needed, while Builder and Request start from a
 * known zip address and guid. Both skip the network when the look is already available, and
 * Request does so only when not forced.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.NetworkTaskManager;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

/** Gets a look ready to apply: downloads and stores it from its zip address (DownloadMakeupHelper). */
public final class ApplyTask {
    private ApplyTask() {
    }

    /** The look's files are ready: at once for a stored look, else after it is downloaded by its guid. */
    public static ListenableFuture<YMKPrimitiveData.Look> prepare(YMKPrimitiveData.Look look) {
        if (PanelDataCenter.isLookAvailable(look.getGuid())) {
            return Futures.immediateFuture(look);
        }
        SettableFuture<YMKPrimitiveData.Look> result = SettableFuture.create();
        // The download asks the server for the look's metadata by guid; on success the same look
        // object is set into the future, and any error becomes the future's exception.
        DownloadMakeupHelper.downloadLook(look.getGuid()).subscribe(guid -> result.set(look), result::setException);
        return result;
    }

    public static final class Builder {
        private final String downloadUrl;
        private final String lookGuid;
        /**
         * Defaults to NORMAL priority and the DOWNLOAD source type unless priority or sourceType
         * change them.
         */
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;

        private Builder(String downloadUrl, String lookGuid) {
            this.downloadUrl = downloadUrl;
            this.lookGuid = lookGuid;
        }

        public static Builder create(String downloadUrl, String lookGuid) {
            return new Builder(downloadUrl, lookGuid);
        }

        public Builder priority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder sourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Request build() {
            // The request keeps this builder itself, so its fields are read only when execute
            // runs.
            return new Request(this);
        }
    }

    /** One look download; cancel stops it. */
    public static final class Request {
        private final Builder builder;
        private volatile Disposable running;

        private Request(Builder builder) {
            this.builder = builder;
        }

        /** The look's guid once it is stored; a stored look is not downloaded again unless forced. */
        public Single<String> execute(boolean force) {
            if (!force && PanelDataCenter.isLookAvailable(builder.lookGuid)) {
                return Single.just(builder.lookGuid);
            }
            // store starts the download as soon as execute is called, and URI.create throws
            // IllegalArgumentException here for a malformed address. running is set only once the
            // returned Single is subscribed, and each new subscription replaces the previous one.
            return DownloadMakeupHelper.store(DownloadMakeupHelper.Downloader.create(java.net.URI.create(builder.downloadUrl), builder.lookGuid)
                    .setFromLooks(true).setPriority(builder.priority).setSourceType(builder.sourceType))
                    .doOnSubscribe(d -> running = d);
        }

        public void cancel() {
            // Reads the volatile field once; before any subscription running is null and cancel
            // does nothing.
            Disposable d = running;
            if (d != null) {
                d.dispose();
            }
        }
    }
}
