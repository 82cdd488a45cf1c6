package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * What SkuManager.getSkusWithFilter keeps of one SKU type: the subtypes and supported modes, the
 * whitelisted ids, and whether deleted-free, whitelist-only and makeup-collection SKUs count.
 */
public final class SkuFilter {
    public final String type;
    public final List<ItemSubType> subTypes;
    public final Set<SupportedMode> supportedModes;
    public final Collection<String> whiteList;
    public final boolean includeNonDeleted;
    public final boolean useOnlyWhiteListSkus;
    public final boolean includeMakeupCollection;

    public SkuFilter(String type, List<ItemSubType> subTypes, Set<SupportedMode> supportedModes, Collection<String> whiteList,
                     boolean includeNonDeleted, boolean useOnlyWhiteListSkus, boolean includeMakeupCollection) {
        this.type = type;
        this.subTypes = subTypes;
        this.supportedModes = supportedModes;
        this.whiteList = whiteList;
        this.includeNonDeleted = includeNonDeleted;
        this.useOnlyWhiteListSkus = useOnlyWhiteListSkus;
        this.includeMakeupCollection = includeMakeupCollection;
    }

    @Override
    public String toString() {
        return "type=" + type + " subTypes=" + subTypes + " modes=" + supportedModes + " whiteList=" + whiteList;
    }
}
