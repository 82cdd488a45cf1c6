package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EffectUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.torletro.youcammakeup.jniproxy.AccessoryAttribute;
import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import com.torletro.youcammakeup.jniproxy.NativeWigParams;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
    /** Marked to be saved as a look (only ever turned on). */
    private boolean saveToLook;
    /** Face contour keeps two records under one feature: the highlight and the contour shade. */
    private DataEditRecord highlightRecord;
    private DataEditRecord contourRecord;
    /** Retouch strengths by feature; a feature without one reads NOT_SET. */
    private final Map<BeautyMode, Float> retouchValues = new EnumMap<>(BeautyMode.class);
    public static final int NOT_SET = -1000;

    public DataEditCenter() {
    }

    /** A copy with a record map of its own; the records in it are the original's (the panels change them in place). */
    public DataEditCenter(DataEditCenter other) {
        if (other != null) {
            sessionGuid = other.sessionGuid;
            imageInfo = other.imageInfo;
            howToUri = other.howToUri;
            records.putAll(other.records);
            lookGuid = other.lookGuid;
            lookIntensity = other.lookIntensity;
            dirty = other.dirty;
            persistent = other.persistent;
            saveToLook = other.saveToLook;
            highlightRecord = other.highlightRecord;
            contourRecord = other.contourRecord;
            retouchValues.putAll(other.retouchValues);
        }
    }

    /** Takes over the other's records, look and flags (this center then edits the same photo state). */
    public void update(DataEditCenter other) {
        records.clear();
        records.putAll(other.records);
        retouchValues.clear();
        retouchValues.putAll(other.retouchValues);
        lookGuid = other.lookGuid;
        lookIntensity = other.lookIntensity;
        dirty = other.dirty;
        persistent = other.persistent;
        saveToLook = other.saveToLook;
        highlightRecord = other.highlightRecord;
        contourRecord = other.contourRecord;
    }

    public DataEditRecord getHighlightRecord() {
        return highlightRecord;
    }

    public void setHighlightRecord(DataEditRecord record) {
        highlightRecord = record;
    }

    /** The hair dye edit, kept as the HAIR_DYE record. */
    public DataEditSetting getHairDyeSetting() {
        DataEditRecord record = getRecord(BeautyMode.HAIR_DYE);
        return record instanceof DataEditSetting ? (DataEditSetting) record : null;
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

    private float getRetouchValue(BeautyMode mode) {
        Float value = retouchValues.get(mode);
        return value != null ? value : NOT_SET;
    }

    private void setRetouchValue(BeautyMode mode, float value) {
        retouchValues.put(mode, value);
    }

    public int getEyeEnlarger() {
        return (int) getRetouchValue(BeautyMode.EYE_ENLARGER);
    }

    public void setEyeEnlarger(int value) {
        setRetouchValue(BeautyMode.EYE_ENLARGER, value);
    }

    public int getEyeSparkle() {
        return (int) getRetouchValue(BeautyMode.EYE_SPARKLE);
    }

    public void setEyeSparkle(int value) {
        setRetouchValue(BeautyMode.EYE_SPARKLE, value);
    }

    public int getContourNose() {
        return (int) getRetouchValue(BeautyMode.CONTOUR_NOSE);
    }

    public void setContourNose(int value) {
        setRetouchValue(BeautyMode.CONTOUR_NOSE, value);
    }

    public int getTeethWhitener() {
        return (int) getRetouchValue(BeautyMode.TEETH_WHITENER);
    }

    public void setTeethWhitener(int value) {
        setRetouchValue(BeautyMode.TEETH_WHITENER, value);
    }

    public int getFaceReshapeIntensity() {
        return (int) getRetouchValue(BeautyMode.FACE_RESHAPER);
    }

    public void setFaceReshapeIntensity(int value) {
        setRetouchValue(BeautyMode.FACE_RESHAPER, value);
    }

    public float getSkinSmooth() {
        return getRetouchValue(BeautyMode.SKIN_SMOOTHER);
    }

    public void setSkinSmooth(float value) {
        setRetouchValue(BeautyMode.SKIN_SMOOTHER, value);
    }

    public float getShineRemoval() {
        return getRetouchValue(BeautyMode.SHINE_REMOVAL);
    }

    public void setShineRemoval(float value) {
        setRetouchValue(BeautyMode.SHINE_REMOVAL, value);
    }

    public float getEyeBagRemoval() {
        return getRetouchValue(BeautyMode.EYE_BAG_REMOVAL);
    }

    public void setEyeBagRemoval(float value) {
        setRetouchValue(BeautyMode.EYE_BAG_REMOVAL, value);
    }

    /** Whether red eye removal is on; null when it was never set. */
    public Boolean getRedEyeRemoval() {
        return retouchValues.containsKey(BeautyMode.RED_EYE_REMOVAL) ? getRetouchValue(BeautyMode.RED_EYE_REMOVAL) > 0 : null;
    }

    public void setRedEyeRemoval(boolean on) {
        setRetouchValue(BeautyMode.RED_EYE_REMOVAL, on ? 1 : 0);
    }

    public Boolean getBlemishRemoval() {
        return retouchValues.containsKey(BeautyMode.BLEMISH_REMOVAL) ? getRetouchValue(BeautyMode.BLEMISH_REMOVAL) > 0 : null;
    }

    public void setBlemishRemoval(boolean on) {
        setRetouchValue(BeautyMode.BLEMISH_REMOVAL, on ? 1 : 0);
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

    public void setSaveToLook(boolean saveToLook) {
        this.saveToLook = saveToLook;
    }

    /** True when marked to be saved as a look or an edit that a look keeps has been made. */
    public boolean isSaveable() {
        if (saveToLook) {
            return true;
        }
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

    /** The eyebrow pattern in use (a photo's face data is kept per eyebrow pattern); null without an eyebrow edit. */
    public Pattern getPattern() {
        DataEditRecord eyebrow = getRecord(BeautyMode.EYE_BROW);
        return eyebrow != null ? new Pattern(eyebrow.getPatternGuid()) : null;
    }

    public static final class Pattern {
        private final String id;

        Pattern(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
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
        /** Hair dye: colour strength, ombre blend, the palettes of an ombre and a strength pair per colour. */
        private float colorIntensity;
        private float ombreRange;
        private float ombreLineOffset;
        private boolean fineTuneOnly;
        private List<String> paletteGuids = new ArrayList<>();
        private List<Integer> shineIntensities = new ArrayList<>();
        private List<Integer> colorIntensities = new ArrayList<>();
        private String skuSetGuid;
        /** Eye colour: the palette (alpha) and pattern (blur) slider values. */
        private float paletteValue, patternValue;
        private int colorType;
        private int alpha;
        private boolean enabled = true;
        private String itemId;
        private YMKPrimitiveData.Mask mask;
        /** An accessory's four display flags (earrings use all, eyewear the third, a hat the fourth). */
        protected final boolean[] flags = new boolean[4];
        private List<ColorEntry> colorEntries = new ArrayList<>();
        private List<Item> items = new ArrayList<>();
        /** Eyebrow: blend, and whether the shape was edited (3D brow), the brow drawn and airbrushed. */
        private int blend;
        private SkuType skuType = SkuType.NONE;
        /** Wig: the warp (reshaping) data, the task that rendered it, and whether it is mirrored or applied on the ground. */
        private String warpData = "";
        private String taskId = "";
        protected boolean mirrored, applyOnGround;
        private boolean shapeEdited, browEdited, airBrush;

        /** An empty edit: no SKU, pattern, palette or colours, and no intensity of its own (-1, unset). */
        public DataEditRecord() {
            this(null, "", "", null, 0);
            intensity = -1;
        }

        public DataEditRecord(DataEditRecord other) {
            this(other.sku, other.patternGuid, other.paletteGuid, other.colors, other.colorIndex);
            intensity = other.intensity;
            subType = other.subType;
            savedPatterns = new ArrayList<>(other.savedPatterns);
            setEyebrowValues(other.thickness, other.offset, other.shapeIntensity, other.positionX, other.positionY, other.blur, other.angle);
            colorIntensity = other.colorIntensity;
            ombreRange = other.ombreRange;
            ombreLineOffset = other.ombreLineOffset;
            fineTuneOnly = other.fineTuneOnly;
            paletteGuids = new ArrayList<>(other.paletteGuids);
            shineIntensities = new ArrayList<>(other.shineIntensities);
            colorIntensities = new ArrayList<>(other.colorIntensities);
            skuSetGuid = other.skuSetGuid;
            paletteValue = other.paletteValue;
            patternValue = other.patternValue;
            colorType = other.colorType;
            alpha = other.alpha;
            enabled = other.enabled;
            itemId = other.itemId;
            mask = other.mask;
            System.arraycopy(other.flags, 0, flags, 0, flags.length);
            colorEntries = new ArrayList<>(other.colorEntries);
            items = new ArrayList<>(other.items);
            blend = other.blend;
            skuType = other.skuType;
            warpData = other.warpData;
            taskId = other.taskId;
            mirrored = other.mirrored;
            applyOnGround = other.applyOnGround;
            shapeEdited = other.shapeEdited;
            browEdited = other.browEdited;
            airBrush = other.airBrush;
            colorMode = other.colorMode;
            texture = other.texture;
            extraInfo = other.extraInfo;
            intensityMode = other.intensityMode;
            paletteInfo = other.paletteInfo;
            gloss = other.gloss;
            reversed = other.reversed;
            dataStyle = other.dataStyle;
        }

        /** A 3D eyebrow edit: colour strength and shape values (its shape counts as edited). */
        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.DetectedColor> colors,
                float colorIntensity, int thickness, int offset, int positionX, int positionY, int shapeIntensity, int blend,
                int blur, int angle, boolean browEdited, boolean airBrush) {
            this(sku, patternGuid, paletteGuid, colors, 0);
            this.colorIntensity = colorIntensity;
            setEyebrowValues(thickness, offset, shapeIntensity, positionX, positionY, blur, angle);
            this.blend = blend;
            this.browEdited = browEdited;
            this.airBrush = airBrush;
            shapeEdited = true;
        }

        /** A 2D eyebrow edit: colour strength and strength. */
        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.DetectedColor> colors,
                float colorIntensity, int intensity) {
            this(sku, patternGuid, paletteGuid, colors, 0);
            this.colorIntensity = colorIntensity;
            this.intensity = intensity;
        }

        /** An edit of a sub type (hair dye passes none): the colour index is the colour strength of a hair dye setting. */
        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid, ItemSubType subType,
                List<YMKPrimitiveData.DetectedColor> colors, int colorIndex) {
            this(sku, patternGuid, paletteGuid, colors, colorIndex);
            this.subType = subType;
        }

        /** An eye colour edit: the palette (alpha) and pattern (blur) slider values. */
        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.DetectedColor> colors,
                float paletteValue, float patternValue) {
            this(sku, patternGuid, paletteGuid, colors, 0);
            this.paletteValue = paletteValue;
            this.patternValue = patternValue;
        }

        /** An eyelash edit of the SKU kind. */
        public DataEditRecord(SkuType skuType, String patternGuid, String paletteGuid, SkuMetadata sku,
                List<YMKPrimitiveData.DetectedColor> colors, int intensity) {
            this(sku, patternGuid, paletteGuid, colors, 0);
            this.skuType = skuType;
            this.intensity = intensity;
        }

        public String getWarpData() {
            return warpData;
        }

        public void setWarpData(String warpData) {
            this.warpData = warpData;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public boolean isMirrored() {
            return mirrored;
        }

        public boolean isApplyOnGround() {
            return applyOnGround;
        }

        public SkuType getSkuType() {
            return skuType;
        }

        public int getBlend() {
            return blend;
        }

        public boolean isShapeEdited() {
            return shapeEdited;
        }

        public boolean isBrowEdited() {
            return browEdited;
        }

        public boolean isAirBrush() {
            return airBrush;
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

        public ItemSubType getSubType() {
            return subType;
        }

        public void setSubType(ItemSubType subType) {
            this.subType = subType;
        }

        /** A double eyelid edit: its pattern, strength and colour. */
        public DataEditRecord(String patternGuid, float intensity, YMKPrimitiveData.DetectedColor color) {
            this(null, patternGuid, "", Collections.singletonList(color), 0);
            this.intensity = (int) intensity;
        }

        /** The SKU's id, "" without a SKU. */
        /** A lipstick edit: its strength, gloss and style (the palette info's). */
        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid, ItemSubType subType,
                List<YMKPrimitiveData.DetectedColor> colors, int intensity, int gloss, EditDataStyle style) {
            this(sku, patternGuid, paletteGuid, subType, colors, 0);
            this.intensity = intensity;
            this.gloss = gloss;
            this.dataStyle = style;
        }

        /** An edit of the SKU (an eye shadow series) with the colour entries. */
        public DataEditRecord(SkuMetadata sku, List<ColorEntry> colorEntries) {
            this(sku, "", "", null, 0);
            this.colorEntries = new ArrayList<>(colorEntries);
        }

        /** The lipstick's look (style type, blend mode, feather, opacity, gloss and shimmer). */
        private EditDataStyle dataStyle = new EditDataStyle("", "", 0, 0);

        public EditDataStyle getDataStyle() {
            return dataStyle;
        }

        public void setDataStyle(EditDataStyle dataStyle) {
            this.dataStyle = dataStyle;
        }

        public void setStyle(EditDataStyle style) {
            setDataStyle(style);
        }

        /** An empty edit of the SKU. */
        public DataEditRecord(SkuMetadata sku) {
            this(sku, "", "", null, 0);
        }

        /** A face contour edit: its colour mode, texture, strength and colour index. */
        public DataEditRecord(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.DetectedColor> colors,
                int colorMode, String texture, int intensity, int colorIndex) {
            this(sku, patternGuid, paletteGuid, colors, colorIndex);
            this.colorMode = colorMode;
            this.texture = texture;
            this.intensity = intensity;
        }

        private int colorMode;
        private String texture = "";
        private String extraInfo = "";
        private YMKPrimitiveData.FoundationIntensityMode intensityMode = YMKPrimitiveData.FoundationIntensityMode.NORMAL;
        private YmkDatabase.PaletteInfos.PaletteInfo paletteInfo;
        private int gloss;

        public int getColorMode() {
            return colorMode;
        }

        public String getTexture() {
            return texture;
        }

        /** Extra text a feature keeps with its edit (blush). */
        public String getExtraInfo() {
            return extraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo == null ? "" : extraInfo;
        }

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode() {
            return intensityMode;
        }

        public void setIntensityMode(YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            this.intensityMode = intensityMode;
        }

        /** The palette's settings for the pattern: the edit's own, else as stored. */
        public YmkDatabase.PaletteInfos.PaletteInfo getPaletteInfo() {
            return paletteInfo != null ? paletteInfo : PanelDataCenter.getPaletteInfo(patternGuid, paletteGuid);
        }

        public void setPaletteInfo(YmkDatabase.PaletteInfos.PaletteInfo paletteInfo) {
            this.paletteInfo = paletteInfo;
        }

        /** Hair dye: the colours run from the last (the ombre turned over). */
        private boolean reversed;

        public boolean isReversed() {
            return reversed;
        }

        public void setReversed(boolean reversed) {
            this.reversed = reversed;
        }

        public int getGloss() {
            return gloss;
        }

        public void setGloss(int gloss) {
            this.gloss = gloss;
        }

        /** The installed pattern of the edit; null when it isn't installed. */
        public YMKPrimitiveData.PatternData getPatternInfo() {
            YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(patternGuid);
            return pattern == YMKPrimitiveData.PatternData.NONE ? null : pattern;
        }

        public YMKPrimitiveData.PatternData getPatternSetting() {
            return getPatternInfo();
        }

        /** The edit's SKU (brand actions are kept by SKU). */
        public String getGuid() {
            return getSkuId();
        }

        /** The SKU property of the edit's item: its palette, else its pattern. */
        public String getPropertyKey() {
            return paletteGuid != null && !paletteGuid.isEmpty() ? paletteGuid : patternGuid;
        }

        public String getSkuId() {
            return sku != null ? sku.getGuid() : "";
        }

        /** The first colour, the one a single-colour feature edits; null without colours. */
        public YMKPrimitiveData.DetectedColor getColor() {
            return colors.isEmpty() ? null : colors.get(0);
        }

        public void setColor(YMKPrimitiveData.DetectedColor color) {
            setColors(Collections.singletonList(color));
        }

        /** Same SKU, pattern, palette and colours. */
        public boolean matches(DataEditRecord other) {
            return other != null && getSkuId().equals(other.getSkuId()) && Objects.equals(patternGuid, other.patternGuid)
                    && Objects.equals(paletteGuid, other.paletteGuid) && colors.equals(other.colors);
        }

        public float getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(float colorIntensity) {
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
            return colors.size() > 1;
        }

        public boolean isFineTuneOnly() {
            return fineTuneOnly;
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

        public List<Integer> getShineIntensities() {
            return shineIntensities;
        }

        public void setShineIntensities(List<Integer> shineIntensities) {
            this.shineIntensities = shineIntensities;
        }

        /** One colour strength per colour; a single-colour dye without them has the record's one. */
        public List<Integer> getColorIntensities() {
            return colorIntensities.isEmpty() ? Collections.singletonList((int) colorIntensity) : colorIntensities;
        }

        public void setColorIntensities(List<Integer> colorIntensities) {
            this.colorIntensities = colorIntensities;
        }

        /** The hair dye SKU set the colours come from. */
        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        public void setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        public float getPaletteValue() {
            return paletteValue;
        }

        public void setPaletteValue(float paletteValue) {
            this.paletteValue = paletteValue;
        }

        public float getPatternValue() {
            return patternValue;
        }

        public void setPatternValue(float patternValue) {
            this.patternValue = patternValue;
        }

        /** Eyelashes: the index of the colour kind picked. */
        public int getColorType() {
            return colorType;
        }

        public void setColorType(int colorType) {
            this.colorType = colorType;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        /** False while the feature's edit is switched off (an accessory taken off, the wig hidden). */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** An accessory's item (necklace, hair band) id. */
        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        /** An accessory's mask. */
        public YMKPrimitiveData.Mask getMask() {
            return mask;
        }

        public void setMask(YMKPrimitiveData.Mask mask) {
            this.mask = mask;
        }

        public boolean isFirstFlag() {
            return flags[0];
        }

        public boolean isSecondFlag() {
            return flags[1];
        }

        public boolean isThirdFlag() {
            return flags[2];
        }

        public boolean isFourthFlag() {
            return flags[3];
        }

        /** Eye shadow: one entry per sub-palette slot. */
        public List<ColorEntry> getColorEntries() {
            return colorEntries;
        }

        public void setColorEntries(List<ColorEntry> colorEntries) {
            this.colorEntries = new ArrayList<>(colorEntries);
        }

        /** Eye shadow (layered panel): one item per layer. */
        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = new ArrayList<>(items);
        }

        /** A sub-palette slot: its pattern and palette, its index in the full palette, its slot position and the palette's colours. */
        public static class ColorEntry {
            private final String patternGuid;
            private final String paletteGuid;
            private final int colorIndex;
            private final int position;
            private final List<YMKPrimitiveData.DetectedColor> colors;

            public ColorEntry(String patternGuid, String paletteGuid, int colorIndex, int position, List<YMKPrimitiveData.DetectedColor> colors) {
                this.patternGuid = patternGuid;
                this.paletteGuid = paletteGuid;
                this.colorIndex = colorIndex;
                this.position = position;
                this.colors = new ArrayList<>(colors);
            }

            public String getPatternGuid() {
                return patternGuid;
            }

            public String getPaletteGuid() {
                return paletteGuid;
            }

            public int getColorIndex() {
                return colorIndex;
            }

            public int getPosition() {
                return position;
            }

            public List<YMKPrimitiveData.DetectedColor> getColors() {
                return colors;
            }

            /** Same pattern, palette, colour index, position and colour values. */
            public boolean isSame(ColorEntry other) {
                if (other == null || colorIndex != other.colorIndex || position != other.position || colors.size() != other.colors.size()
                        || !Objects.equals(patternGuid, other.patternGuid) || !Objects.equals(paletteGuid, other.paletteGuid)) {
                    return false;
                }
                for (int i = 0; i < colors.size(); i++) {
                    if (colors.get(i).getValue() != other.colors.get(i).getValue()) {
                        return false;
                    }
                }
                return true;
            }
        }

        /** An eye shadow layer: a colour entry (pattern and palette, colour index, position and colours). */
        public static class Item extends ColorEntry {
            public Item(String patternGuid, String paletteGuid, int colorIndex, int position, List<YMKPrimitiveData.DetectedColor> colors) {
                super(patternGuid, paletteGuid, colorIndex, position, colors);
            }
        }

    }

    /** A hair dye edit: a record whose colour index is its colour strength, with its shine strength. */
    public static class DataEditSetting extends DataEditRecord {
        public DataEditSetting(DataEditRecord record, int shineIntensity) {
            super(record);
            setColorIntensity(record.getColorIndex());
            setShineIntensities(Collections.singletonList(shineIntensity));
        }
    }

    /** An accessory's edit: its SKU and style name (the record's pattern), kept as the record of its feature. */
    public static class DataEditState extends DataEditRecord {
        private final BeautyMode mode;

        DataEditState(BeautyMode mode, SkuMetadata sku, String styleName) {
            super(sku, styleName, "", null, 0);
            this.mode = mode;
        }

        /** The engine's model of the worn accessory (the right earring's for earrings). */
        private Object model;

        public Object getModel() {
            return model;
        }

        public void setModel(Object model) {
            this.model = model;
        }

        /** Whether an accessory is worn: it has a style. */
        public boolean hasEffect() {
            return getPatternGuid() != null && !getPatternGuid().isEmpty();
        }
    }

    /** Earrings: the left and right earring and the four earring flags. */
    public static class EarringEditState extends DataEditState {
        private final AccessoryInfo left;
        private final AccessoryInfo right;

        public EarringEditState(SkuMetadata sku, String styleName, AccessoryInfo left, AccessoryInfo right,
                boolean first, boolean second, boolean third, boolean fourth) {
            super(BeautyMode.EARRINGS, sku, styleName);
            this.left = left;
            this.right = right;
            flags[0] = first;
            flags[1] = second;
            flags[2] = third;
            flags[3] = fourth;
        }

        private Object leftModel;

        public Object getLeftModel() {
            return leftModel;
        }

        public void setLeftModel(Object model) {
            leftModel = model;
        }

        public void setRightModel(Object model) {
            setModel(model);
        }
    }

    /** A hat and whether it is shown (the fourth flag). */
    public static class HatEditState extends DataEditState {
        private final AccessoryInfo hat;

        public HatEditState(SkuMetadata sku, String styleName, AccessoryInfo hat, boolean flag) {
            super(BeautyMode.HAT, sku, styleName);
            this.hat = hat;
            flags[3] = flag;
        }
    }

    /** Eyewear and whether it is shown (the third flag). */
    public static class EyeWearEditState extends DataEditState {
        private final AccessoryInfo eyeWear;

        public EyeWearEditState(SkuMetadata sku, String styleName, AccessoryInfo eyeWear, boolean flag) {
            super(BeautyMode.EYE_WEAR, sku, styleName);
            this.eyeWear = eyeWear;
            flags[2] = flag;
        }
    }

    /** A necklace: its SKU, item id and attribute. */
    public static class NecklaceDataEdit extends DataEditState {
        private final AccessoryAttribute necklace;
        private final boolean flag;

        public NecklaceDataEdit(SkuMetadata sku, String itemId, AccessoryAttribute necklace, boolean flag) {
            super(BeautyMode.NECKLACE, sku, itemId);
            setItemId(itemId);
            this.necklace = necklace;
            this.flag = flag;
        }
    }

    /** A hair band: its SKU, item id and attribute. */
    public static class HairBandDataEdit extends DataEditState {
        private final AccessoryAttribute hairBand;
        private final boolean flag;

        public HairBandDataEdit(SkuMetadata sku, String itemId, AccessoryAttribute hairBand, boolean flag) {
            super(BeautyMode.HAIR_BAND, sku, itemId);
            setItemId(itemId);
            this.hairBand = hairBand;
            this.flag = flag;
        }
    }

    /** A wig: its SKU, pattern, palette, colours, strength, warp data, engine parameters and the mirror and ground flags. */
    public static class WigSetting extends DataEditRecord {
        private final NativeWigParams params;

        public WigSetting(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.DetectedColor> colors,
                float intensity, String warpData, NativeWigParams params, boolean mirrored, boolean applyOnGround) {
            super(sku, patternGuid, paletteGuid, colors, 0);
            setIntensity((int) intensity);
            setWarpData(warpData);
            this.params = params;
            this.mirrored = mirrored;
            this.applyOnGround = applyOnGround;
        }

        public NativeWigParams getParams() {
            return params;
        }
    }

    /** The task that last applied these edits; null before any. */
    private BeautifierTaskInfo taskInfo;
    private String collectionTitle;
    private boolean fromLiveCamera;
    private boolean livePreview;

    public BeautifierTaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(BeautifierTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /** The title of the makeup collection the applied look came from. */
    public String getCollectionTitle() {
        return collectionTitle;
    }

    public void setCollectionTitle(String collectionTitle) {
        this.collectionTitle = collectionTitle;
    }

    /** The premium makeup collection holding the applied look; null when none does. */
    public String getPremiumCollectionGuid() {
        return isLookApplied() ? PanelDataCenter.getCollectionGuidOfLook(lookGuid) : null;
    }

    /** The edits were made in the live camera (its captured photo), or are its live preview. */
    public boolean isFromLiveCamera() {
        return fromLiveCamera;
    }

    public void setFromLiveCamera(boolean fromLiveCamera) {
        this.fromLiveCamera = fromLiveCamera;
    }

    public boolean isLivePreview() {
        return livePreview;
    }

    public void setLivePreview(boolean livePreview) {
        this.livePreview = livePreview;
    }

    /** Any edit or look to compare with the original. */
    public boolean canEdit() {
        return !records.isEmpty() || !retouchValues.isEmpty() || isLookApplied();
    }

    public boolean isDataReady() {
        return canEdit();
    }

    /** No feature is edited and no look applied. */
    public boolean isEmptyLook() {
        return records.isEmpty() && !isLookApplied();
    }

    /** The edited features a consultation shows: those with SKUs. */
    public List<BeautyMode> getConsultationModes() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : records.keySet()) {
            if (mode.getFeatureType() != com.pf.ymk.model.SkuBeautyMode.FeatureType.UNDEFINED) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /** A copy with only the consultation's features. */
    public DataEditCenter copyForConsultation() {
        DataEditCenter copy = new DataEditCenter(this);
        copy.records.keySet().retainAll(getConsultationModes());
        return copy;
    }

    /** Takes the other's skin smoothing and double eyelid edits, each when asked. */
    public void copySpecificSetting(DataEditCenter other, boolean skinSmoother, boolean doubleEyelid) {
        if (skinSmoother && other.retouchValues.containsKey(BeautyMode.SKIN_SMOOTHER)) {
            retouchValues.put(BeautyMode.SKIN_SMOOTHER, other.retouchValues.get(BeautyMode.SKIN_SMOOTHER));
        }
        if (doubleEyelid) {
            setRecord(BeautyMode.DOUBLE_EYELID, other.getRecord(BeautyMode.DOUBLE_EYELID));
        }
    }

    public EyeWearEditState getEyewear() {
        return state(BeautyMode.EYE_WEAR, EyeWearEditState.class);
    }

    public HairBandDataEdit getHairband() {
        return state(BeautyMode.HAIR_BAND, HairBandDataEdit.class);
    }

    public NecklaceDataEdit getNecklace() {
        return state(BeautyMode.NECKLACE, NecklaceDataEdit.class);
    }

    public EarringEditState getEarrings() {
        return state(BeautyMode.EARRINGS, EarringEditState.class);
    }

    public HatEditState getHat() {
        return state(BeautyMode.HAT, HatEditState.class);
    }

    private <T extends DataEditState> T state(BeautyMode mode, Class<T> type) {
        DataEditRecord record = records.get(mode);
        return type.isInstance(record) ? type.cast(record) : null;
    }

    /** The SKUs of the edits, each once. */
    public List<String> getSkuIds() {
        List<String> ids = new ArrayList<>();
        for (DataEditRecord record : records.values()) {
            String id = record.getSkuId();
            if (!id.isEmpty() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The record's SKU, pattern and palette guids under "sku", "pattern" and "palette" with the suffix; empty ones left out. */
    public java.util.Map<String, String> getGuidMap(DataEditRecord record, String suffix) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        if (record != null) {
            putGuid(map, "sku" + suffix, record.getSkuId());
            putGuid(map, "pattern" + suffix, record.getPatternGuid());
            putGuid(map, "palette" + suffix, record.getPaletteGuid());
        }
        return map;
    }

    private static void putGuid(java.util.Map<String, String> map, String key, String guid) {
        if (guid != null && !guid.isEmpty()) {
            map.put(key, guid);
        }
    }

    /** The applied look's thumbnail is kept under its guid. */
    public String getThumbnailKey() {
        return lookGuid;
    }

    /** The edit session these edits belong to (copies keep it). */
    private String sessionGuid = java.util.UUID.randomUUID().toString();
    /** The applied look's how-to page; null when it has none. */
    private android.net.Uri howToUri;

    public String getSessionGuid() {
        return sessionGuid;
    }

    public android.net.Uri getHowToUri() {
        return howToUri;
    }

    public void setHowToUri(android.net.Uri howToUri) {
        this.howToUri = howToUri;
    }

    /** What the edits show: their effects (the template a look is saved as). */
    public List<YMKPrimitiveData.Effect> getDisplayMode() {
        return EffectUtils.getEffects(this);
    }

    /**
     * The look's edits over a copy of the base (null: none): each effect sets its feature's pattern
     * (an installed pattern guid) or palette (with the palette's colours) and strength.
     */
    public static DataEditCenter getLook(YMKPrimitiveData.LookData look, DataEditCenter base) {
        DataEditCenter center = new DataEditCenter(base);
        center.setLookGuid(look.getGuid());
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffectsOfLook(look)) {
            BeautyMode mode = BeautyMode.valueOf(effect.getType());
            DataEditRecord old = center.getRecord(mode);
            boolean isPattern = PanelDataCenter.isPatternAvailable(effect.guid);
            String pattern = isPattern ? effect.guid : old != null ? old.getPatternGuid() : "";
            String palette = isPattern ? (old != null ? old.getPaletteGuid() : "") : effect.guid;
            DataEditRecord record = new DataEditRecord(old != null ? old.getSku() : null, pattern, palette,
                    PanelDataCenter.getPalette(palette).getColors(), 0);
            record.setIntensity(effect.getIntensity());
            center.setRecord(mode, record);
        }
        return center;
    }

    /** The edits of the installed look of the guid, over a copy of the base. */
    public static DataEditCenter fromLook(String lookGuid, DataEditCenter base) {
        return getLook(PanelDataCenter.getLookData(lookGuid), base);
    }

    /** How a lipstick colour is laid on: style type, blend mode, feather and opacity, or gloss and shimmer strength, density and size (the palette info's values). */
    public static final class EditDataStyle {
        public final String styleType;
        public final String blendMode;
        public final int feather;
        public final int opacity;
        public final int gloss;
        public final int shimmerIntensity;
        public final int shimmerDensity;
        public final int shimmerSize;

        public EditDataStyle(String styleType, String blendMode, int feather, int opacity) {
            this(styleType, blendMode, feather, opacity, 0, 0, 0, 0);
        }

        public EditDataStyle(int gloss, int shimmerIntensity, int shimmerDensity, int shimmerSize) {
            this("", "", 0, 0, gloss, shimmerIntensity, shimmerDensity, shimmerSize);
        }

        private EditDataStyle(String styleType, String blendMode, int feather, int opacity, int gloss, int shimmerIntensity, int shimmerDensity, int shimmerSize) {
            this.styleType = styleType;
            this.blendMode = blendMode;
            this.feather = feather;
            this.opacity = opacity;
            this.gloss = gloss;
            this.shimmerIntensity = shimmerIntensity;
            this.shimmerDensity = shimmerDensity;
            this.shimmerSize = shimmerSize;
        }
    }

    /** The size of the image the edits were applied to; null before they were applied to one. */
    private com.torletro.youcammakeup.jniproxy.ImageInfo imageInfo;

    public com.torletro.youcammakeup.jniproxy.ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(com.torletro.youcammakeup.jniproxy.ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }
}
