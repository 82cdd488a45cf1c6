package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import java.util.Collection;

/**
 * A query of SKUs from the server.
 */
public final class SkuQuery {

    private SkuQuery() {
    }

    /**
     * The parameters of one SKU request: language and locale of the texts, the SKU guids or the
     * secret ids of the brand's hidden SKUs, and the endpoint switches.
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
