package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.pf.common.network.NetworkTaskManager;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.Collection;
import java.util.Collections;

/**
 * A query of SKUs from the server: the SKU trees of every feature type, then their metadata,
 * which the SKU store keeps (GenericSkuQuery). Cancelling stops it between steps.
 */
public final class SkuQuery implements Cancellable {
    final Param config;
    private volatile boolean cancelled;

    private SkuQuery(Param config) {
        this.config = config;
    }

    /**
     * The query of the generic SKUs of the status reply, for the locale (the download's task id);
     * checkLocale: the stored SKUs are dropped first when they are of another locale.
     */
    static SkuQuery create(NoticeRequest notice, String locale, boolean checkLocale, String requestId) {
        Param config = new Param(Value.getLanguage(), locale, Collections.emptyList(), Collections.emptyList(),
                QuickLaunchPreferenceHelper.LaunchFlags.getBrandId(), true, false, false, false);
        config.token = requestId;
        config.tag = "generic";
        config.version = String.valueOf(TemplateUtils.VERSION);
        config.checkLocale = checkLocale;
        config.notice = notice;
        return new SkuQuery(config);
    }

    /** Runs the query on the scheduler; a failure (no server answer, cancel) is the result's error. */
    Single<SkuResult<SkuQueryResult>> run(Scheduler scheduler) {
        return GenericSkuQuery.queryAllSkus(config, this)
                .subscribeOn(scheduler)
                .map(result -> {
                    if (result.evictAll) {
                        SkuHelper.clearAllSkuCaches();
                    }
                    return new SkuResult<>(new SkuQueryResult(result.metadataList));
                })
                .onErrorReturn(SkuResult::new);
    }

    void cancel() {
        cancelled = true;
        SkuManager2.cancelRequest(config.token);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** The SKUs a query got. */
    static final class SkuQueryResult {
        final Collection<SkuMetadata> metadataList;

        SkuQueryResult(Collection<SkuMetadata> metadataList) {
            this.metadataList = metadataList;
        }
    }

    /**
     * The parameters of one SKU request: language and locale of the texts, the SKU guids or the
     * secret ids of the brand's hidden SKUs, and the endpoint switches; for the SKU store, the
     * request's token (cancelRequest), tag (set: the reply is stored), the status of newly stored
     * SKUs, the content version of the tree cache and the ids kept besides the reply's.
     */
    public static final class Param {
        public final String lang;
        public final String locale;
        public final Collection<String> guids;
        public final Collection<String> secretIds;
        public final String brandId;
        public final boolean mainBody;
        public final boolean useAlternateUrl;
        public final boolean makeupCollection;
        public final boolean ignoreStatus;
        public String token;
        public String tag;
        public String defaultStatus;
        public String version;
        public Collection<String> extraIds = Collections.emptyList();
        public NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        public boolean checkLocale;
        /** The status reply whose SKU statuses tell whether a stored SKU tree is still valid. */
        public NoticeRequest notice;

        public Param(String lang, String locale, Collection<String> guids, Collection<String> secretIds, String brandId,
                     boolean mainBody, boolean useAlternateUrl, boolean makeupCollection, boolean ignoreStatus) {
            this.lang = lang;
            this.locale = locale;
            this.guids = guids;
            this.secretIds = secretIds;
            this.brandId = brandId;
            this.mainBody = mainBody;
            this.useAlternateUrl = useAlternateUrl;
            this.makeupCollection = makeupCollection;
            this.ignoreStatus = ignoreStatus;
        }

        /** A copy of these parameters for the given SKU guids. */
        public Param withGuids(Collection<String> skuGuids) {
            Param copy = new Param(lang, locale, skuGuids, secretIds, brandId, mainBody, useAlternateUrl, makeupCollection, ignoreStatus);
            copy.token = token;
            copy.tag = tag;
            copy.defaultStatus = defaultStatus;
            copy.version = version;
            copy.extraIds = extraIds;
            copy.priority = priority;
            copy.checkLocale = checkLocale;
            copy.notice = notice;
            return copy;
        }
    }

    /** Builds the filter of a stored-SKU query (SkuFilter): a feature type and modes over a base filter's whitelist and flags. */
    public static final class SkuQueryBuilder {
        private final SkuFilter.Builder builder = new SkuFilter.Builder();

        public SkuQueryBuilder setFeatureType(String featureType) {
            builder.setType(featureType);
            return this;
        }

        public SkuQueryBuilder setSupportedModes(java.util.Set<SupportedMode> supportedModes) {
            builder.setSupportedModes(supportedModes);
            return this;
        }

        /** Takes the base filter's whitelist and flags (its type and modes are set here). */
        public SkuQueryBuilder setFilter(SkuFilter base) {
            builder.setSkuIds(base.whiteList).setShowNonDeleted(base.includeNonDeleted).setConsultation(base.useOnlyWhiteListSkus)
                    .setPremium(base.includeMakeupCollection).setSubTypes(base.subTypes);
            return this;
        }

        public SkuFilter build() {
            return builder.build();
        }
    }
}
