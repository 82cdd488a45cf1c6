package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;

/** Downloads looks: one from its zip address, or several by guid. */
public final class LookDownloadTask {
    private final Builder builder;

    private LookDownloadTask(Builder builder) {
        this.builder = builder;
    }

    public static final class Builder {
        private final String downloadUrl;
        private final List<String> lookGuids;
        private Object handler;

        private Builder(String downloadUrl, List<String> lookGuids) {
            this.downloadUrl = downloadUrl;
            this.lookGuids = new ArrayList<>(lookGuids);
        }

        public static Builder create(List<String> lookGuids) {
            return new Builder(null, lookGuids);
        }

        public static Builder create(String downloadUrl, String lookGuid) {
            List<String> guids = new ArrayList<>();
            guids.add(lookGuid);
            return new Builder(downloadUrl, guids);
        }

        /** What the stored template is handled as (TemplateUtils.LOOK_HANDLER: a look). */
        public Builder setHandler(Object handler) {
            this.handler = handler;
            return this;
        }

        public LookDownloadTask build() {
            return new LookDownloadTask(this);
        }
    }

    /** The downloads started: one result a look. */
    public Running start() {
        return new Running();
    }

    public final class Running {
        /** The first look's guid once every look is stored (forced: even stored looks are fetched again). */
        public Single<String> toGuid(boolean force) {
            if (builder.downloadUrl != null) {
                return ApplyTask.Builder.create(builder.downloadUrl, builder.lookGuids.get(0)).build().execute(force);
            }
            return Observable.fromIterable(builder.lookGuids).concatMapSingle(DownloadMakeupHelper::downloadLook).toList().map(ids -> ids.get(0));
        }
    }
}
