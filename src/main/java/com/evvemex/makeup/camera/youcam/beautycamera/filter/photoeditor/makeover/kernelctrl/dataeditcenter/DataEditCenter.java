package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.BeautyMode;
import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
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
    /** Face contour keeps two records under one feature: the highlight and the contour shade. */
    private DataEditRecord highlightRecord;
    private DataEditRecord contourRecord;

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
            highlightRecord = other.highlightRecord;
            contourRecord = other.contourRecord;
        }
    }

    public DataEditRecord getHighlightRecord() {
        return highlightRecord;
    }

    public void setHighlightRecord(DataEditRecord record) {
        highlightRecord = record;
    }

    /** The hair dye edit, kept as the HAIR_DYE record. */
    public DataEditSetting getHairDyeSetting() {
        return getRecord(BeautyMode.HAIR_DYE);
    }

    public void setHairDyeSetting(DataEditSetting setting) {
        setRecord(BeautyMode.HAIR_DYE, setting);
    }

    public DataEditRecord getContourRecord() {
        return contourRecord;
    }

    public void setContourRecord(DataEditRecord record) {
        contourRecord = record;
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

    /** The feature's record, as the record type the feature keeps (DataEditSetting, an accessory's DataEditState...). */
    @SuppressWarnings("unchecked")
    public <T extends DataEditRecord> T getRecord(BeautyMode mode) {
        return (T) records.get(mode);
    }

    /** Stores an accessory's state as its feature's record. */
    public void setState(DataEditState state) {
        setRecord(state.mode, state);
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
        private String patternGuid;
        private String paletteGuid;
        private final List<YMKPrimitiveData.DetectedColor> colors;
        private final int colorIndex;
        private int intensity;
        private ItemSubType subType;
        private List<String> savedPatterns = new ArrayList<>();
        /** Eyebrow shape values: thickness, offset, shape strength, position, blur and angle. */
        private int thickness, offset, shapeIntensity, positionX, positionY, blur, angle;

        /** An empty edit: no SKU, pattern, palette or colours. */
        public DataEditRecord() {
            this(null, "", "", null, 0);
        }

        public DataEditRecord(DataEditRecord other) {
            this(other.sku, other.patternGuid, other.paletteGuid, other.colors, other.colorIndex);
            intensity = other.intensity;
            subType = other.subType;
            savedPatterns = new ArrayList<>(other.savedPatterns);
            setEyebrowValues(other.thickness, other.offset, other.shapeIntensity, other.positionX, other.positionY, other.blur, other.angle);
        }

        public void setEyebrowValues(int thickness, int offset, int shapeIntensity, int positionX, int positionY, int blur, int angle) {
            this.thickness = thickness;
            this.offset = offset;
            this.shapeIntensity = shapeIntensity;
            this.positionX = positionX;
            this.positionY = positionY;
            this.blur = blur;
            this.angle = angle;
        }

        public int getThickness() {
            return thickness;
        }

        public void setThickness(int thickness) {
            this.thickness = thickness;
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public void setShapeIntensity(int shapeIntensity) {
            this.shapeIntensity = shapeIntensity;
        }

        public int getPositionX() {
            return positionX;
        }

        public int getPositionY() {
            return positionY;
        }

        public int getBlur() {
            return blur;
        }

        public void setBlur(int blur) {
            this.blur = blur;
        }

        public int getAngle() {
            return angle;
        }

        public void setAngle(int angle) {
            this.angle = angle;
        }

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

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        /** The patterns picked for a multi-pattern feature (face paint), in order. */
        public List<String> getSavedPatterns() {
            return savedPatterns;
        }

        public void setSavedPatterns(List<String> patterns) {
            savedPatterns = patterns != null ? new ArrayList<>(patterns) : new ArrayList<String>();
        }

        /** An accessory's style name: its pattern. */
        public String getStyleName() {
            return patternGuid;
        }

        public void setStyleName(String styleName) {
            patternGuid = styleName;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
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

    /** A hair dye edit: the record's colours with their colour and shine strengths, and the ombre (two-colour) blend. */
    public static class DataEditSetting extends DataEditRecord {
        private int colorIntensity;
        private final int shineIntensity;
        private float ombreRange;
        private float ombreLineOffset;
        private boolean fineTuneOnly;
        private List<String> paletteGuids = new ArrayList<>();
        private List<Integer> shineIntensities = new ArrayList<>();
        private List<Integer> colorIntensities = new ArrayList<>();

        /** The record's colour index is the colour strength. */
        public DataEditSetting(DataEditRecord record, int shineIntensity) {
            super(record);
            this.colorIntensity = record.getColorIndex();
            this.shineIntensity = shineIntensity;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(int colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public void setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public void setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
        }

        public boolean isOmbre() {
            return getColors().size() > 1;
        }

        public void setFineTuneOnly(boolean fineTuneOnly) {
            this.fineTuneOnly = fineTuneOnly;
        }

        public List<String> getPaletteGuids() {
            return paletteGuids;
        }

        public void setPaletteGuids(List<String> paletteGuids) {
            this.paletteGuids = paletteGuids;
        }

        /** One shine strength per colour; a single-colour dye without them has the record's one. */
        public List<Integer> getShineIntensities() {
            return shineIntensities.isEmpty() ? Collections.singletonList(shineIntensity) : shineIntensities;
        }

        public void setShineIntensities(List<Integer> shineIntensities) {
            this.shineIntensities = shineIntensities;
        }

        public List<Integer> getColorIntensities() {
            return colorIntensities.isEmpty() ? Collections.singletonList(colorIntensity) : colorIntensities;
        }

        public void setColorIntensities(List<Integer> colorIntensities) {
            this.colorIntensities = colorIntensities;
        }
    }

    /** An accessory's edit: its SKU and style name (the record's pattern), kept as the record of its feature. */
    public static class DataEditState extends DataEditRecord {
        private final BeautyMode mode;

        DataEditState(BeautyMode mode, SkuMetadata sku, String styleName) {
            super(sku, styleName, "", null, 0);
            this.mode = mode;
        }
    }

    /** Earrings: the left and right earring and the four earring flags. */
    public static class EarringEditState extends DataEditState {
        private final AccessoryInfo left;
        private final AccessoryInfo right;
        private final boolean[] flags;

        public EarringEditState(SkuMetadata sku, String styleName, AccessoryInfo left, AccessoryInfo right,
                boolean first, boolean second, boolean third, boolean fourth) {
            super(BeautyMode.EARRINGS, sku, styleName);
            this.left = left;
            this.right = right;
            this.flags = new boolean[]{first, second, third, fourth};
        }
    }

    /** A hat and whether it is shown. */
    public static class HatEditState extends DataEditState {
        private final AccessoryInfo hat;
        private final boolean flag;

        public HatEditState(SkuMetadata sku, String styleName, AccessoryInfo hat, boolean flag) {
            super(BeautyMode.HAT, sku, styleName);
            this.hat = hat;
            this.flag = flag;
        }
    }

    /** Eyewear and whether it is shown. */
    public static class EyeWearEditState extends DataEditState {
        private final AccessoryInfo eyeWear;
        private final boolean flag;

        public EyeWearEditState(SkuMetadata sku, String styleName, AccessoryInfo eyeWear, boolean flag) {
            super(BeautyMode.EYE_WEAR, sku, styleName);
            this.eyeWear = eyeWear;
            this.flag = flag;
        }
    }
}
