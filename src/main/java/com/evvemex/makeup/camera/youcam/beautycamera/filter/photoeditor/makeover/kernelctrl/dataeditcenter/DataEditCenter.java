package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The edit records of one image, one for each feature (beauty mode) that has been edited. */
public class DataEditCenter {
    /** The features whose edits a look keeps. */
    public static final List<BeautyMode> EDIT_BEAUTY_MODES;

    static {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            if (mode.shouldBeSavedToLook()) {
                modes.add(mode);
            }
        }
        EDIT_BEAUTY_MODES = Collections.unmodifiableList(modes);
    }

    /** The feature that the open panel edits (set through Stylist.setBeautyMode). */
    private static volatile BeautyMode editingMode = BeautyMode.UNDEFINED;
    private final Map<BeautyMode, DataEditRecord> records = new EnumMap<>(BeautyMode.class);
    private String lookGuid;
    private int lookIntensity;
    private boolean dirty;
    private boolean persistent;

    public DataEditCenter() {
    }

    /** A copy whose records can change without touching the original's. */
    public DataEditCenter(DataEditCenter other) {
        if (other != null) {
            records.putAll(other.records);
            lookGuid = other.lookGuid;
            lookIntensity = other.lookIntensity;
            dirty = other.dirty;
            persistent = other.persistent;
        }
    }

    /** The look applied to the photo, or null when the edits come from no look. */
    public String getLookGuid() {
        return lookGuid;
    }

    public void setLookGuid(String lookGuid) {
        this.lookGuid = lookGuid;
    }

    public int getLookIntensity() {
        return lookIntensity;
    }

    public void setLookIntensity(int lookIntensity) {
        this.lookIntensity = lookIntensity;
    }

    /** Edited since the state was last saved. */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Kept in the image's history (not a passing preview). */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** True when an edit that a look keeps has been made. */
    public boolean isSaveable() {
        for (BeautyMode mode : records.keySet()) {
            if (mode.shouldBeSavedToLook()) {
                return true;
            }
        }
        return false;
    }

    public DataEditRecord getRecord(BeautyMode mode) {
        return records.get(mode);
    }

    /** Stores the feature's record; a null record removes the feature's edit. */
    public void setRecord(BeautyMode mode, DataEditRecord record) {
        if (record == null) {
            records.remove(mode);
        } else {
            records.put(mode, record);
        }
    }

    public static void setEditingMode(BeautyMode mode) {
        editingMode = mode;
    }

    public static BeautyMode getEditingMode() {
        return editingMode;
    }

    /** The record of the feature being edited. */
    public DataEditRecord getEditData() {
        return getRecord(editingMode);
    }

    public void setEditData(DataEditRecord record) {
        setRecord(editingMode, record);
    }

    public boolean isLookApplied() {
        return lookGuid != null && !lookGuid.isEmpty();
    }

    /** The features that carry an edit, in BeautyMode order. */
    public List<BeautyMode> getEditedModes() {
        return new ArrayList<>(records.keySet());
    }

    public boolean hasEffect(BeautyMode mode) {
        return records.containsKey(mode);
    }

    /** One feature's edit: the SKU, its pattern and palette, the colours and the strength. */
    public static class DataEditRecord {
        private final SkuMetadata sku;
        private final String patternGuid;
        private final String paletteGuid;
        private final List<YMKPrimitiveData.DetectedColor> colors;
        private final int colorIndex;
        private int intensity;
        private ItemSubType subType;

        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid,
                List<YMKPrimitiveData.DetectedColor> colors, int colorIndex) {
            this.sku = sku;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = colors != null ? new ArrayList<>(colors) : new ArrayList<YMKPrimitiveData.DetectedColor>();
            this.colorIndex = colorIndex;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public List<YMKPrimitiveData.DetectedColor> getColors() {
            return Collections.unmodifiableList(colors);
        }

        public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            this.colors.clear();
            if (colors != null) {
                this.colors.addAll(colors);
            }
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public void setSubType(ItemSubType subType) {
            this.subType = subType;
        }
    }
}
