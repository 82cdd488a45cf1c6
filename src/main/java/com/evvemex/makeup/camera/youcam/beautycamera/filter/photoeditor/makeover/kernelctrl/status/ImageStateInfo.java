/*
 * Holds a snapshot of one image's edit state: id, size, orientation, the makeup mode, beauty mode
 * and item sub-type, a primary and a secondary list of engine items, and two VenusData values.
 * Instances are made through Builder, which reads the modes and sub-type from the StatusManager
 * singleton when the builder is created. Item lists and VenusData pass through
 * VenusHelper.copyEngineItems and copyVenusData both when stored and when read, so the fields
 * themselves are never handed out. After construction, only the selection, the primary items and
 * the Venus data can change, through the package-private setItemsAndSelect.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.VenusData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.google.common.base.Preconditions;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

public final class ImageStateInfo {
    private final List<EngineItem> primaryItems = new ArrayList<>();
    private final List<EngineItem> secondaryItems = new ArrayList<>();
    public final long imageId;
    public final long imageWidth;
    public final long imageHeight;
    public final UIImageOrientation orientation;
    /**
     * Both -2 (the default) and -1 mean no selection: setItemsAndSelect leaves the Venus data
     * alone for them, and any other value is used as an index into the item list.
     */
    public int selectedIndex = -2;
    private VenusData venusPrimary;
    private VenusData venusSecondary;
    private final String imagePath;
    private String label = "";
    private final EditCenterHolder editCenterData;
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    public final Type type;
    public final ItemSubType itemSubType;
    private final boolean fromCache;

    public static Builder newBuilder() {
        return new Builder();
    }

    private ImageStateInfo(Builder builder) {
        this.imageId = builder.imageId;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.orientation = builder.orientation;
        // The builder's lists already went through copyEngineItems in its setters and go through
        // it again here, so the builder can be reused without sharing lists with this instance.
        this.setPrimaryItems(builder.primaryItems);
        this.setSecondaryItems(builder.secondaryItems);
        venusPrimary = VenusHelper.copyVenusData(builder.venusPrimary);
        venusSecondary = VenusHelper.copyVenusData(builder.venusSecondary);
        selectedIndex = builder.selectedIndex;
        imagePath = builder.imagePath;
        editCenterData = builder.editCenterData;
        // Defaults to the empty string in Builder, but Builder.setLabel accepts any value
        // including null.
        label = builder.label;
        makeupMode = builder.makeupMode;
        beautyMode = builder.beautyMode;
        type = builder.type;
        itemSubType = builder.itemSubType;
        fromCache = builder.fromCache;
    }

    private void setVenusPrimary(VenusData venusPrimary) {
        this.venusPrimary = VenusHelper.copyVenusData(venusPrimary);
    }
    private void setVenusSecondary(VenusData venusSecondary) {
        this.venusSecondary = VenusHelper.copyVenusData(venusSecondary);
    }
    public VenusData getVenusPrimary() {
        return VenusHelper.copyVenusData(venusPrimary);
    }
    public VenusData getVenusSecondary() {
        return VenusHelper.copyVenusData(venusSecondary);
    }

    @Override
    public String toString() {
        return "imageId=" + imageId +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", orientation=" + orientation +
                ", makeupMode=" + makeupMode +
                ", beautyMode=" + beautyMode +
                ", type=" + type;
    }

    public String getImagePath() {
        return imagePath;
    }


    /**
     * Replaces the primary items and the selection together; for a real index the selected item's
     * VenusInfo supplies both Venus values. Example: a list of three items with index 2 takes
     * primary and secondary data from the third item. The index must lie within engineItems, since
     * List.get is called with it. Secondary items are not touched.
     */
    void setItemsAndSelect(List<EngineItem> engineItems, int newSelectedIndex) {
        selectedIndex = newSelectedIndex;
        this.setPrimaryItems(engineItems);

        // For -1 or -2 the previous Venus data stays as it was.
        if (selectedIndex != -2 && selectedIndex != -1) {
            // A null item or an item with no VenusInfo sets both Venus values to null rather than
            // keeping the old ones.
            VenusData primary = (engineItems.get(selectedIndex) == null || engineItems.get(selectedIndex).getVenusInfo() == null) ? null : engineItems.get(selectedIndex).getVenusInfo().getPrimaryData();
            VenusData secondary = (engineItems.get(selectedIndex) == null || engineItems.get(selectedIndex).getVenusInfo() == null) ? null : engineItems.get(selectedIndex).getVenusInfo().getSecondaryData();

            this.setVenusPrimary(primary);
            this.setVenusSecondary(secondary);
        }
    }

    void setPrimaryItems(List<EngineItem> engineItems) {
        // Clearing and refilling keeps the same final list instance instead of replacing it.
        primaryItems.clear();
        primaryItems.addAll(VenusHelper.copyEngineItems(engineItems));
    }

    void setSecondaryItems(List<EngineItem> engineItems) {
        secondaryItems.clear();
        secondaryItems.addAll(VenusHelper.copyEngineItems(engineItems));
    }

    /**
     * Returns what copyEngineItems gives for the stored list, never the field, so callers cannot
     * reach the internal list.
     */
    public List<EngineItem> getPrimaryItems() {
        return VenusHelper.copyEngineItems(primaryItems);
    }

    public List<EngineItem> getSecondaryItems() {
        return VenusHelper.copyEngineItems(secondaryItems);
    }

    public EditCenterHolder getEditCenterData() {
        return editCenterData;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * shouldOverrideSession is false only for GLOBAL and true for FINE_TUNE, SWITCH_FACE and
     * CAMERA.
     */
    public enum Type {
        @SuppressWarnings("unused")
        GLOBAL(false),

        @SuppressWarnings("unused")
        FINE_TUNE(true),

        @SuppressWarnings("unused")
        SWITCH_FACE(true),

        @SuppressWarnings("unused")
        CAMERA(true);

        public final boolean shouldOverrideSession;

        Type(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
        }
    }

    /**
     * Setters return the builder for chaining; build may be called more than once, each call
     * giving a new instance from the current values.
     */
    public static final class Builder {
        private final List<EngineItem> primaryItems = new ArrayList<>();
        private final List<EngineItem> secondaryItems = new ArrayList<>();
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        private VenusData venusPrimary;
        private VenusData venusSecondary;
        /**
         * Matches the no-selection default of ImageStateInfo.selectedIndex.
         */
        private int selectedIndex = -2;
        private String imagePath;
        private EditCenterHolder editCenterData;
        private String label = "";
        /**
         * Field initializers run when the builder is created, so makeupMode, beautyMode and
         * itemSubType hold whatever StatusManager reported at newBuilder time; the builder has no
         * setters for them.
         */
        private MakeupMode makeupMode = StatusManager.getInstance().getMakeupMode();
        private BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
        /**
         * Used when setType is never called.
         */
        private Type type = Type.GLOBAL;
        private ItemSubType itemSubType = StatusManager.getInstance().getItemSubType();
        private boolean fromCache;

        public Builder setImageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder setImageWidth(long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public Builder setImageHeight(long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public Builder setOrientation(UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setPrimaryItems(List<EngineItem> engineItems) {
            primaryItems.clear();
            primaryItems.addAll(VenusHelper.copyEngineItems(engineItems));
            return this;
        }

        public Builder setSecondaryItems(List<EngineItem> engineItems) {
            secondaryItems.clear();
            secondaryItems.addAll(VenusHelper.copyEngineItems(engineItems));
            return this;
        }

        public Builder setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            return this;
        }

        public Builder setEditCenterData(EditCenterHolder editCenterData) {
            this.editCenterData = editCenterData;
            return this;
        }

        public Builder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }


        public Builder setVenusPrimary(VenusData venusPrimary) {
            this.venusPrimary = VenusHelper.copyVenusData(venusPrimary);
            return this;
        }

        public Builder setVenusSecondary(VenusData venusSecondary) {
            this.venusSecondary = VenusHelper.copyVenusData(venusSecondary);
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setType(Type type) {
            // A null type fails at once with a NullPointerException carrying this message, so type
            // is never null in a built instance.
            this.type = Preconditions.checkNotNull(type, "type can't be null");
            return this;
        }

        public Builder setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
            return this;
        }

        public ImageStateInfo build() {
            return new ImageStateInfo(this);
        }
    }

    /** Whether the image's buffer is held by the view engine. */
    public boolean isBufferReady() {
        // The session is looked up by imageId on every call, so the answer can change as the view
        // engine adds or drops sessions.
        return ViewEngine.getInstance().getSession(imageId) != null;
    }
}
