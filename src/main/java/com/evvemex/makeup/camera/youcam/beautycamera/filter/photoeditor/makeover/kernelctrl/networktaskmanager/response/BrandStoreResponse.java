package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public class BrandStoreResponse extends BaseResult {

    /**
     * Its fields are read only through the outer getters.
     */
    @Keep
    private static final class FilterResult {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

    @Keep
    private static final class StoreSetting {
        private final List<HiddenSku> hideSkus = Collections.emptyList();
    }

    @Keep
    public static final class HiddenSku {
        public final String skuGUID;
        public final List<String> items;

        // Assigned here rather than inline so the defaults are not compile-time constants.
        private HiddenSku() {
            skuGUID = "";
            items = Collections.emptyList();
        }
    }

    /**
     * Both holders are created eagerly, so every getter returns a non-null list that is empty by
     * default.
     */
    private final FilterResult result = new FilterResult();
    private final StoreSetting storeSetting = new StoreSetting();

    public List<String> getFilterGuids() {
        return result.filterGuids;
    }

    public List<String> getFilterHighResolutionGuids() {
        return result.filterHighResolutionGuids;
    }

    /**
     * Returns the list held by storeSetting itself, not a copy.
     */
    public List<HiddenSku> getHideSkus() {
        return storeSetting.hideSkus;
    }
}
