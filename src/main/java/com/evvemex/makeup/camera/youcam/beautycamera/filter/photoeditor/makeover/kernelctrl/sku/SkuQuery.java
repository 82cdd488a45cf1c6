package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import java.util.Collection;
import java.util.Collections;

/**
 * A query of SKUs from the server.
 */
public final class SkuQuery {

    private SkuQuery() {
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
    }
}
