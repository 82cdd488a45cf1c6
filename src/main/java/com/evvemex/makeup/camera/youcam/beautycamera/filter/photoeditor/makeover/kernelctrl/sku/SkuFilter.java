package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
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

    /**
     * Builds a filter as a SKU panel asks: the SKU ids are the whitelist, consultation keeps only
     * whitelisted SKUs when there are any (as the palette and pattern white lists do; a brand's
     * camera with none lists its SKUs), premium users also get makeup collection SKUs.
     */
    public static final class Builder {
        private String type = "";
        private List<ItemSubType> subTypes = new ArrayList<>();
        private Set<SupportedMode> supportedModes = SupportedMode.DEFAULT;
        private Collection<String> skuIds = new ArrayList<>();
        private boolean showNonDeleted;
        private boolean consultation;
        private boolean premium;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSubTypes(Collection<ItemSubType> subTypes) {
            this.subTypes = new ArrayList<>(subTypes);
            return this;
        }

        public Builder setSupportedModes(Set<SupportedMode> supportedModes) {
            this.supportedModes = supportedModes;
            return this;
        }

        public Builder setSkuIds(Collection<String> skuIds) {
            this.skuIds = new ArrayList<>(skuIds);
            return this;
        }

        public Builder setShowNonDeleted(boolean showNonDeleted) {
            this.showNonDeleted = showNonDeleted;
            return this;
        }

        public Builder setConsultation(boolean consultation) {
            this.consultation = consultation;
            return this;
        }

        public Builder setPremium(boolean premium) {
            this.premium = premium;
            return this;
        }

        public SkuFilter build() {
            return new SkuFilter(type, subTypes, supportedModes, skuIds, showNonDeleted, consultation && !skuIds.isEmpty(), premium);
        }
    }
}
