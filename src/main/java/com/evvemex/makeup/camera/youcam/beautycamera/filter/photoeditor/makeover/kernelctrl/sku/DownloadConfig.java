/*
 * Holds the settings for one download, built through the nested builder. The builder starts from
 * defaults (cacheable on, NORMAL priority, tag "DOWNLOAD", a task ID from FeatureKeyProvider) and
 * lets callers override each value before build. The builder never sets requestId; each new
 * instance takes it from CountrySettings.getCountryCode(). copyWithTaskId makes a new instance
 * that keeps every builder-set value of an existing one except the task ID.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FeatureKeyProvider;

public class DownloadConfig
{
    final boolean forceRefresh;
    final boolean showProgress;
    final boolean cacheable;
    final boolean retryOnFailure;
    final boolean wifiOnly;
    final boolean resumable;
    final NetworkTaskManager.TaskPriority priority;
    final String taskId;
    final String tag;
    /**
     * Assigned by the field initializer before the constructor body runs, so no builder value can
     * replace it.
     */
    final String requestId = CountrySettings.getCountryCode();

    /**
     * Private, so the builder is the only way to make an instance; the fields are final and set
     * once here.
     */
    private DownloadConfig(DownloadConfigBuilder builder)
    {
        forceRefresh = builder.forceRefresh;
        showProgress = builder.showProgress;
        cacheable = builder.cacheable;
        retryOnFailure = builder.retryOnFailure;
        wifiOnly = builder.wifiOnly;
        resumable = builder.resumable;
        priority = builder.priority;
        taskId = builder.taskId;
        tag = builder.tag;
    }

    /**
     * Builds a new config with the given taskId. It copies forceRefresh, showProgress, cacheable,
     * retryOnFailure, priority, wifiOnly, resumable and tag from config. requestId is read again at build.
     */
    static DownloadConfig copyWithTaskId(DownloadConfig config, String taskId)
    {
        return new DownloadConfigBuilder()
                .setForceRefresh(config.forceRefresh)
                .setShowProgress(config.showProgress)
                .setCacheable(config.cacheable)
                .setRetryOnFailure(config.retryOnFailure)
                .setPriority(config.priority)
                .setWifiOnly(config.wifiOnly)
                .setResumable(config.resumable)
                .setTaskId(taskId)
                .setTag(config.tag)
                .build();
    }

    public static final class DownloadConfigBuilder {
        private boolean forceRefresh;

        private boolean showProgress;

        /**
         * The only builder field that defaults to true, so a config built without setCacheable is
         * cacheable.
         */
        private boolean cacheable =true;

        private boolean retryOnFailure;

        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

        private boolean wifiOnly ;

        private boolean resumable ;

        /**
         * Evaluated once per builder, when the builder is created; setTaskId replaces it, and
         * copyWithTaskId always does.
         */
        private String taskId = FeatureKeyProvider.getKey();

        private String tag = "DOWNLOAD";

        public DownloadConfigBuilder setForceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public DownloadConfigBuilder setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }

        public DownloadConfigBuilder setCacheable(boolean cacheable) {
            this.cacheable = cacheable;
            return this;
        }

        public DownloadConfigBuilder setRetryOnFailure(boolean retryOnFailure) {
            this.retryOnFailure = retryOnFailure;
            return this;
        }

        public DownloadConfigBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadConfigBuilder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public DownloadConfigBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public DownloadConfigBuilder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public DownloadConfigBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Copies the builder's current values, so the same builder can be changed and built again
         * without affecting configs already built.
         */
        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
