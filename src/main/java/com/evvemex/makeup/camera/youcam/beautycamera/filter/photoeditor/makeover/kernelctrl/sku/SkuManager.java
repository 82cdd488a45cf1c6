/*
 * Answers UI questions about SKUs as a read-only layer over a SkuStore.Accessor. Items and
 * attributes come from getSkuMetadata, and display fields come from getSkuInfo; an unknown SKU
 * gives null from either, which each getter maps to null, "", false or UNDEFINED. The perfect SKU,
 * matched by identity with SkuManager2.PERFECT_SKU, is treated as having no items or attributes.
 * getSkusWithFilter is the filtering core that querySkus and both vendor listings build on, the
 * listings deduplicating by vendor name, vendor group or customer id. The image-path helpers all
 * resolve to asset paths keyed by "image", an item guid or "seriesImage".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.collect.Collections2;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SkuManager {
    private final SkuStore.Accessor repository;

    SkuManager(SkuStore.Accessor repository) {
        // The accessor is the only data source; a null one fails at construction, not at first
        // use.
        this.repository = Objects.requireNonNull(repository);
    }

    public SkuMetadata getSku(String skuId) {
        return getSkuMetadata(skuId, false);
    }

    /**
     * onlyCache is passed straight to the accessor, which alone decides what it restricts.
     */
    public SkuMetadata getSkuMetadata(String skuId, boolean onlyCache) {
        return repository.getSkuMetadata(skuId, onlyCache);
    }

    /**
     * fallbackId and the collection ids go unchanged to the accessor, which does the whole lookup.
     */
    public SkuMetadata getSkuFromCollection(String skuId, String fallbackId, Collection<String> collectionIDs) {
        return repository.getSkuMetadataInCollections(skuId, fallbackId, collectionIDs);
    }

    /**
     * Returns the first item, in the SKU's item order, whose key equals itemName. A null or
     * perfect SKU gives null before any search.
     */
    public SkuMetadata.Item getSkuEntry(String skuId, String itemName, boolean onlyCache) {
        SkuMetadata sku = repository.getSkuMetadata(skuId, onlyCache);
        if (sku == null || sku == SkuManager2.PERFECT_SKU) {
            return null;
        }

        for (SkuMetadata.Item skuItem : sku.getItems()) {
            if (skuItem.getKey().equals(itemName)) {
                return skuItem;
            }
        }

        return null;
    }

    /** The SKU's item (shade) of the guid; null for the perfect SKU or when there is none. */
    SkuMetadata.Item findItem(String skuId, String itemGuid, boolean onlyCache) {
        SkuMetadata sku = repository.getSkuMetadata(skuId, onlyCache);
        if (sku == null || sku == SkuManager2.PERFECT_SKU) {
            return null;
        }
        for (SkuMetadata.Item item : sku.getItems()) {
            if (item.getGuid().equals(itemGuid)) {
                return item;
            }
        }
        return null;
    }

    /** The item's short name, "" when the SKU has no such item. */
    public String getItemShortName(String skuId, String itemGuid, boolean onlyCache) {
        SkuMetadata.Item item = findItem(skuId, itemGuid, onlyCache);
        return item != null ? item.getShortName() : "";
    }

    public String getItemLongName(String skuId, String itemGuid, boolean onlyCache) {
        SkuMetadata.Item item = findItem(skuId, itemGuid, onlyCache);
        return item != null ? item.getLongName() : "";
    }

    /**
     * Searches the attributes rather than the items, matching on attribute name, with the same
     * null and perfect-SKU rules as getSkuEntry.
     */
    public SkuMetadata.Attribute getSkuItem(String skuId, String itemName, boolean onlyCache) {
        SkuMetadata sku = repository.getSkuMetadata(skuId, onlyCache);
        if (sku == null || sku == SkuManager2.PERFECT_SKU) {
            return null;
        }

        for (SkuMetadata.Attribute skuItem : sku.getAttributes()) {
            if (skuItem.getName().equals(itemName)) {
                return skuItem;
            }
        }

        return null;
    }

    /**
     * From here on, includePerfect is passed through to getSkuInfo. An unknown SKU gives null for
     * these text and image fields, but "" for brand, extra, attributes, assets and properties.
     */
    public String getSkuName(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getName() : null;
    }

    public String getSkuSubtitle(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getSubtitle() : null;
    }

    public String getSkuLabel(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getLabel() : null;
    }

    public PanelDataCenter.Image getSkuIcon(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getIcon() : null;
    }

    public String getSkuColor(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getColor() : null;
    }

    public String getSkuImageUrl(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getImageUrl() : null;
    }

    public String getSkuThumbnail(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getThumbnail() : null;
    }

    /**
     * Null and empty thumbnails both count as none, so an unknown SKU gives false.
     */
    public boolean hasThumbnail(String skuId, boolean includePerfect) {
        return !TextUtils.isEmpty(getSkuThumbnail(skuId, includePerfect));
    }

    public String getSkuBanner(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getBanner() : null;
    }

    public PanelDataCenter.Image getSkuPanelIcon(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getPanelIcon() : null;
    }

    public PanelDataCenter.Image getSkuPanelBanner(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getPanelBanner() : null;
    }

    public String getSkuBrand(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        // Unlike the getters above, an unknown SKU yields "" rather than null.
        return skuInfo != null ? skuInfo.getBrand() : "";
    }

    public String getSkuDisplayName(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        if (skuInfo != null) {
            // The display name wins when non-empty, otherwise the title is used: display name ""
            // with title "Rouge" gives "Rouge".
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getTitle();
        }
        return "";
    }

    public boolean hasSkuDisplayName(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        // False both for an unknown SKU and for an empty display name. When true,
        // getSkuDisplayName returns the display name itself rather than the title.
        return skuInfo != null && !TextUtils.isEmpty(skuInfo.getDisplayName());
    }

    public String getSkuDisplayNameOrAlt(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        if (skuInfo != null) {
            // Same choice as getSkuDisplayName, but it falls back to the alternate display name
            // instead of the title.
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getAltDisplayName();
        }
        return "";
    }

    public String getSkuExtra(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getExtra() : "";
    }

    public String getSkuAttribute(String skuId, String name, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getAttribute(name) : "";
    }


    public String getSkuAttributeValue(String skuId, String key, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getAttributeValue(key) : "";
    }

    public String getSkuTitleOrDefault(String skuId, boolean includePerfect) {
        // The perfect SKU id is answered with the localized perfect-style string before any
        // lookup, so includePerfect has no effect for it.
        if (SkuManager2.isPerfectSkuId(skuId)) {
            return Globals.getInstance().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getTitleOrDefault() : "";
    }

    public String getSkuSubtitleOrDefault(String skuId, boolean includePerfect) {
        // Same early answer for the perfect SKU id as in getSkuTitleOrDefault.
        if (SkuManager2.isPerfectSkuId(skuId)) {
            return Globals.getInstance().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getSubtitleOrDefault() : "";
    }

    public String getSkuAsset(String skuId, String key, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getAsset(key) : "";
    }

    public String getSkuAssetPath(String skuId, String key, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getAssetPath(key) : "";
    }

    public String getSkuAssetUrl(String skuId, String key, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getAssetUrl(key) : "";
    }

    public String getSkuDisplayNameFallback(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        // An unknown SKU gives ""; otherwise the display name is used if non-empty, else the
        // SkuInfo's own fallback name.
        return skuInfo != null ? !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName()
                : skuInfo.getDisplayNameFallback() : "";
    }

    public SkuInfo.ButtonAction getSkuButtonAction(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        // UNDEFINED, not null, stands for an unknown SKU, so callers can switch on the result
        // directly.
        return skuInfo != null ? skuInfo.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getSkuButtonImage(String skuId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null ? skuInfo.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    public boolean hasSkuFlag(String skuId, String flag, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        // An unknown SKU has no flags, and the next method reports no enabled features for it.
        return skuInfo != null && skuInfo.hasFlag(flag);
    }

    public boolean isSkuFeatureEnabled(String skuId, String featureId, boolean includePerfect) {
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null && skuInfo.isFeatureEnabled(featureId);
    }

    public boolean isSkuCached(String skuId, boolean includePerfect) {
        // Only checks that getSkuInfo returns something; includePerfect still goes to the
        // accessor.
        SkuInfo skuInfo = repository.getSkuInfo(skuId, includePerfect);
        return skuInfo != null;
    }

    /**
     * Runs each SKU of filter.type and its subtypes, in store order, through four checks in turn:
     * supported mode, non-empty items with the makeup-collection exclusion, the white list, then
     * the deleted rules. A whitelisted SKU is kept even if deleted. Any other SKU is kept only
     * when useOnlyWhiteListSkus is false, includeNonDeleted is true and the SKU is not deleted.
     */
    public List<SkuMetadata> getSkusWithFilter(SkuFilter filter) {
        List<SkuMetadata> result = new ArrayList<>();
        List<SkuMetadata> skuMetadataList = repository.getSkus(filter.type, true, filter.subTypes);
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] all skus in type " + filter.type + " is "
                + Collections2.transform(skuMetadataList, SkuManager::describeSku));
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] setting support mode " + filter.supportedModes + " white list " + filter.whiteList +
                " includeNonDeletedSkus " + filter.includeNonDeleted + " useOnlyWhiteListSkus " + filter.useOnlyWhiteListSkus);
        for (SkuMetadata metadata : skuMetadataList) {
            // The mode check comes first, so even a whitelisted SKU in an unsupported mode is
            // dropped.
            if (!filter.supportedModes.contains(SupportedMode.getSupportedMode(metadata))) {
                ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] " + metadata.getGuid() + " is filtered by SupportedMode, its SupportedMode=" + SupportedMode.getSupportedMode(metadata));
                continue;
            }

            // skip skus without items and, unless requested, makeup collections
            if (CollectionUtils2.isEmpty(metadata.getItems())
                    || (!filter.includeMakeupCollection && TextUtils.equals("MAKEUP_COLLECTION", metadata.getType()))) {
                continue;
            }
            // The white list is checked before the deleted flag, so listed SKUs survive deletion
            // and skip the remaining checks.
            if (filter.whiteList.contains(metadata.getGuid())) {
                result.add(metadata);
                continue;
            }

            // With includeNonDeleted false, every non-whitelisted SKU is dropped whatever its
            // deleted flag.
            if (filter.useOnlyWhiteListSkus || !filter.includeNonDeleted || metadata.isDeleted()) {
                ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] " + metadata.getGuid() + " is filtered, isDeleted=" + metadata.isDeleted());
                continue;
            }
            result.add(metadata);
        }
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] return skus with size " + result.size());
        return result;
    }

    private static String describeSku(SkuMetadata metadata) {
        return metadata != null ? metadata.getGuid() : "NullMetadata";
    }

    /**
     * Keeps one entry per vendor name, with the first SKU in filter order winning, then sorts by
     * name.
     */
    public List<VendorEntry> getSkuVendors(SkuFilter filter) {

        List<VendorEntry> vendorEntryList = new ArrayList<>();
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] filter setting " + filter);

        List<SkuMetadata> metadataList = getSkusWithFilter(filter);
        for (SkuMetadata metadata : metadataList) {
            VendorEntry tempEntry = new VendorEntry(metadata);

            // Check the list for name duplication
            boolean foundDuplicate = false;
            for (VendorEntry item : vendorEntryList) {
                // Names are compared by exact string equality, so "Acme" and "acme" become two
                // entries.
                if (tempEntry.getVendorName().equals(item.getVendorName())) {
                    foundDuplicate = true;
                }
            }
            if (!foundDuplicate) {
                vendorEntryList.add(tempEntry);
            }
        }
        // String.compareTo orders by character code, so "Zeta" sorts before "alpha".
        Collections.sort(vendorEntryList, SkuManager::compareVendors);
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] return with vendor size " + vendorEntryList.size());
        return vendorEntryList;
    }

    private static int compareVendors(VendorEntry entry1, VendorEntry entry2) {
        return entry1.getVendorName().compareTo(entry2.getVendorName());
    }

    /**
     * Returns two parts with no sorting. First comes one entry per vendor group in first-seen
     * order, then the SKUs without a group, deduplicated by customer id with the first SKU
     * winning. For A and B in group G, and C and D with no group and customer id 7, the result is
     * [A, C].
     */
    public List<VendorEntry> getSkuVendorGroups(SkuFilter filter) {
        List<VendorEntry> vendorEntryList = new ArrayList<>();
        List<SkuMetadata> skus = new ArrayList<>();
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] filter setting " + filter);

        List<SkuMetadata> metadataList = getSkusWithFilter(filter);
        List<VendorEntry> groups = new ArrayList<>();
        List<String> groupNames = new ArrayList<>();
        for (SkuMetadata metadata : metadataList) {
            // A null or empty vendor group sends the SKU to the second part instead of the group
            // list.
            if (TextUtils.isEmpty(metadata.getVendorGroup())) {
                skus.add(metadata);
                continue;
            }
            VendorEntry tempEntry = new VendorEntry(metadata);
            // Check the list for group duplication
            boolean foundDuplicate = groupNames.contains(metadata.getVendorGroup());
            if (!foundDuplicate) {
                groups.add(tempEntry);
                groupNames.add(metadata.getVendorGroup());
            }
        }
        // Group entries are added before the ungrouped ones, which fixes the order of the two
        // parts.
        vendorEntryList.addAll(groups);

        List<VendorEntry> result = new ArrayList<>();
        for (SkuMetadata sku : skus) {
            VendorEntry tempEntry = new VendorEntry(sku);
            // Check the list for id duplication
            boolean foundDuplicate = false;
            for (VendorEntry item : result) {
                if (tempEntry.getCustomerId() == item.getCustomerId()) {
                    foundDuplicate = true;
                }
            }
            if (!foundDuplicate) {
                result.add(tempEntry);
            }
        }
        vendorEntryList.addAll(result);

        return vendorEntryList;
    }

    public List<SkuMetadata> getSkusByType(String type, ItemSubType ... subTypes) {
        // With no subtypes given, an empty list goes to the accessor.
        return repository.getSkus(type, true, Arrays.asList(subTypes));
    }

    /** The SKU of the type (downloaded, or whitelisted) that holds the item; PERFECT_SKU when none does. */
    public SkuMetadata getSkuMetadata(String type, String itemGuid, Collection<String> whiteListSkuIds) {
        // Copied into a mutable list so that whitelisted SKUs can be appended after the SKUs of
        // the type. Whitelisted ids are read from cache only and kept only when their type equals
        // type; an id that is missing or of another type is skipped.
        List<SkuMetadata> skus = new ArrayList<>(getSkusByType(type));
        for (String id : whiteListSkuIds) {
            SkuMetadata sku = getSkuMetadata(id, true);
            if (sku != null && type.equals(sku.getType())) {
                skus.add(sku);
            }
        }
        for (SkuMetadata sku : skus) {
            // Each candidate is fetched again by guid from cache inside findItem, and the first
            // one holding the item wins.
            if (findItem(sku.getGuid(), itemGuid, true) != null) {
                return sku;
            }
        }
        // No match gives PERFECT_SKU, never null, so callers can compare against it.
        return SkuManager2.PERFECT_SKU;
    }

    public String getSkuProperty(String mSkuId, String key) {
        // Always queried with includePerfect false, and an unknown SKU gives "".
        SkuInfo skuInfo = repository.getSkuInfo(mSkuId, false);
        return skuInfo != null ? skuInfo.getProperty(key) : "";
    }

    /** The SKU's downloaded image. */
    public String getSkuImagePath(String skuId, boolean includePerfect) {
        return getSkuAssetPath(skuId, "image", includePerfect);
    }

    public String getImagePath(String skuId, boolean includePerfect) {
        // Same result as getSkuImagePath under another name.
        return getSkuImagePath(skuId, includePerfect);
    }

    /** The downloaded image of the SKU's item, stored under the item's guid. */
    public String getItemImagePath(String skuId, String itemGuid, boolean includePerfect) {
        return getSkuAssetPath(skuId, itemGuid, includePerfect);
    }

    /** The item's spoken label; "" when the SKU has no such item. */
    public String getAccessibilityLabel(String skuId, String itemGuid, boolean onlyCache) {
        SkuMetadata.Item item = findItem(skuId, itemGuid, onlyCache);
        return item != null ? item.getAccessibilityLabel() : "";
    }

    public String getPaletteImagePath(String skuId, String paletteGuid, boolean includePerfect) {
        // A palette guid is used as the asset key just like an item guid.
        return getItemImagePath(skuId, paletteGuid, includePerfect);
    }

    /** The SKU's own image (for an item without one). */
    public String getImagePath(String skuId, String itemGuid, boolean includePerfect) {
        return getSkuImagePath(skuId, includePerfect);
    }

    /** The image of the SKU's series. */
    public String getSkuSeriesImagePath(String skuId, boolean includePerfect) {
        return getSkuAssetPath(skuId, "seriesImage", includePerfect);
    }

    public List<SkuMetadata> querySkus(SkuFilter filter) {
        // Same result as getSkusWithFilter, including its logging.
        return getSkusWithFilter(filter);
    }
}
