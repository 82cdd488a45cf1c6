package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;

/** Downloads of templates to apply (deep links): one from its zip address, or several by guid. */
public final class NetworkTasks {
    private NetworkTasks() {
    }

    public static final class ApplyTaskBuilder {
        private final String downloadUrl;
        private final List<String> templateIds;
        private String destination;

        private ApplyTaskBuilder(String downloadUrl, List<String> templateIds) {
            this.downloadUrl = downloadUrl;
            this.templateIds = new ArrayList<>(templateIds);
        }

        /** The template of the id from its zip address. */
        public static ApplyTaskBuilder forSku(String downloadUrl, String templateId) {
            List<String> ids = new ArrayList<>();
            ids.add(templateId);
            return new ApplyTaskBuilder(downloadUrl, ids);
        }

        /** The templates of the ids (their metadata asked of the server). */
        public static ApplyTaskBuilder forSkus(List<String> templateIds) {
            return new ApplyTaskBuilder(null, templateIds);
        }

        /** The folder the templates are meant for (the resolved template folder of the version). */
        public ApplyTaskBuilder setDestination(String destination) {
            this.destination = destination;
            return this;
        }

        public ApplyTask build() {
            return new ApplyTask(this);
        }
    }

    public static final class ApplyTask {
        private final ApplyTaskBuilder builder;

        private ApplyTask(ApplyTaskBuilder builder) {
            this.builder = builder;
        }

        /** The first template's id once every template is stored (as looks in look mode, else as items). */
        public Single<String> fetch(boolean lookMode) {
            if (builder.downloadUrl != null) {
                return DownloadMakeupHelper.store(DownloadMakeupHelper.Downloader.create(java.net.URI.create(builder.downloadUrl), builder.templateIds.get(0))
                        .setFromLooks(lookMode));
            }
            return Observable.fromIterable(builder.templateIds).concatMapSingle(id -> DownloadMakeupHelper.download(id, lookMode)).toList().map(ids -> ids.get(0));
        }
    }
}
