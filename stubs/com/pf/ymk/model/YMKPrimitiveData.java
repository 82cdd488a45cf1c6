package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the maker's makeup model library: the makeup data that the engine applies (colors,
 * palettes, patterns, looks, lipstick types and styles, masks) with the kinds that qualify them.
 */
public final class YMKPrimitiveData {
    public static final int DEFAULT_COLOR = 0;
    public static final int DEFAULT_INDEX = 0;

    private YMKPrimitiveData() {
    }

    /** Where a piece of makeup data came from. */
    public enum SourceType { DEFAULT, CUSTOM, DOWNLOAD, MAKEUP_COLLECTION, MAKEUP_PREMIUM, SKU }

    /** Which texture renderings a pattern supports. */
    public enum TextureSupportedMode { ALL, TWO_D, THREE_D }

    /** Whether a wig comes in colours. */
    public enum WigModelMode { NONE, COLORED }

    /** How a wig is coloured. */
    public enum WigColoringMode { NONE }

    /** How an eyebrow is drawn: the user's own brow reshaped, or a designed one. */
    public enum EyebrowMode {
        NONE, ORIGINAL, ART_DESIGN;

        /** Brow patterns (any mode but NONE) carry 3D shape values. */
        public boolean isThreeD() { return this != NONE; }
        /** The live camera draws designed brows; reshaping the user's own brow needs a photo. */
        public boolean isLiveSupported() { return this != ORIGINAL; }
        public int getColorIntensity() { return 50; }
        public int getShapeIntensity() { return 50; }
        public int getThickness() { return 0; }
        public int getOffset() { return 0; }
        public int getPositionX() { return 0; }
        public int getPositionY() { return 0; }
        public int getBlur() { return 0; }
        public int getAngle() { return 0; }
    }

    /** Whether an item is hidden in a consultation room. */
    public enum HiddenInRoom { NO, YES }

    /** Whether face art draws on the second layer. */
    public enum FaceArtLayer2 { NO, YES }

    /** The hair dye pattern kind. */
    public enum HairDyePatternType { NONE }

    /** How foundation intensity is applied. */
    public enum FoundationIntensityMode { NORMAL;
        /** The intensity slider applies to the foundation in this mode. */
        public boolean isIntensityEnabled() {
            return this == NORMAL;
        }
    }

    /** A colour as detected or chosen: ARGB value with its intensity and finish. */
    public static class DetectedColor {
        private int argb;
        private int intensity;
        private int shineIntensity;
        private int shimmer;
        private boolean shimmerEnabled;
        /** The intensity that the palette gives this colour; -1 when it gives none (the bar's then). */
        private int index = -1;
        private int value = -1;
        private String textureFileName;

        public DetectedColor(int argb) {
            this.argb = argb;
        }

        public DetectedColor(DetectedColor other) {
            this(other, other.intensity);
        }

        public DetectedColor(DetectedColor other, int intensity) {
            argb = other.argb;
            this.intensity = intensity;
            shineIntensity = other.shineIntensity;
            shimmer = other.shimmer;
            shimmerEnabled = other.shimmerEnabled;
            index = other.index;
            value = other.value;
            textureFileName = other.textureFileName;
        }

        /** The texture image of a textured colour; null for a plain colour. */
        public String getTextureFileName() {
            return textureFileName;
        }

        public boolean isTexture() {
            return textureFileName != null && !textureFileName.isEmpty();
        }

        public String getTextureName() {
            return textureFileName;
        }

        /** The folder of the texture file; the stand-in's colours carry none (null: the name alone). */
        public String getTextureDirectory() {
            return null;
        }

        /** The guid of the downloaded colour the texture came with; the stand-in's colours carry none. */
        public String getColorGuid() {
            return null;
        }

        /** The palette colour index this colour stands for; -1 when unset. */
        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DetectedColor && ((DetectedColor) o).argb == argb;
        }

        @Override
        public int hashCode() {
            return argb;
        }

        public int getColor() {
            return argb;
        }

        public int getRed() {
            return (argb >> 16) & 0xff;
        }

        public int getGreen() {
            return (argb >> 8) & 0xff;
        }

        public int getBlue() {
            return argb & 0xff;
        }

        public int getAlpha() {
            return argb >>> 24;
        }

        public void setAlpha(int alpha) {
            argb = (alpha << 24) | (argb & 0xffffff);
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        public int getShimmer() {
            return shimmer;
        }

        public void setShimmer(int shimmer) {
            this.shimmer = shimmer;
        }

        public boolean isShimmer() {
            return shimmerEnabled;
        }

        public void setShimmerEnabled(boolean enabled) {
            shimmerEnabled = enabled;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setColor(int argb) {
            this.argb = argb;
        }
    }

    /** A colour in CIE L*a*b* with its index in the palette and intensity. */
    public static class MakeupColor {
        private final int argb;
        private int index;
        private int intensity;

        public MakeupColor(int argb) {
            this.argb = argb;
        }

        private double[] lab() {
            double[] xyz = new double[3];
            double r = lin(((argb >> 16) & 0xff) / 255.0), g = lin(((argb >> 8) & 0xff) / 255.0), b = lin((argb & 0xff) / 255.0);
            xyz[0] = f((0.4124 * r + 0.3576 * g + 0.1805 * b) / 0.95047);
            xyz[1] = f(0.2126 * r + 0.7152 * g + 0.0722 * b);
            xyz[2] = f((0.0193 * r + 0.1192 * g + 0.9505 * b) / 1.08883);
            return new double[]{116 * xyz[1] - 16, 500 * (xyz[0] - xyz[1]), 200 * (xyz[1] - xyz[2])};
        }

        private static double lin(double c) {
            return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }

        private static double f(double t) {
            return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16 / 116.0;
        }

        public int getL() {
            return (int) Math.round(lab()[0]);
        }

        public int getA() {
            return (int) Math.round(lab()[1]);
        }

        public int getB() {
            return (int) Math.round(lab()[2]);
        }

        public int getIndex() {
            return index;
        }

        public int getIntensity() {
            return intensity;
        }
    }

    /** The colours and intensities that a colour primitive and a palette both keep. */
    abstract static class ColorSet {
        private List<DetectedColor> colors = new ArrayList<>();
        private List<Integer> intensities = new ArrayList<>();

        public int getColorCount() {
            return colors.size();
        }

        public List<DetectedColor> getColors() {
            return colors;
        }

        public void setColors(List<DetectedColor> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public List<Integer> getIntensities() {
            return intensities;
        }

        public void setIntensities(List<Integer> intensities) {
            this.intensities = new ArrayList<>(intensities);
        }
    }

    /** A set of colours with their intensities, as a SKU item or palette defines them. */
    public static class ColorPrimitive extends ColorSet {
        /** The palette's own name ("" without one). */
        private String name = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name == null ? "" : name;
        }

        public static final ColorPrimitive NONE = new ColorPrimitive("", "", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        public static final ColorPrimitive EMPTY = NONE;

        private final String guid;
        private final String skuGuid;
        private final BeautyMode beautyMode;
        private final SourceType sourceType;
        private List<Integer> colorIndices = new ArrayList<>();

        public ColorPrimitive(String guid, String skuGuid, BeautyMode beautyMode, SourceType sourceType) {
            this.guid = guid;
            this.skuGuid = skuGuid;
            this.beautyMode = beautyMode;
            this.sourceType = sourceType;
        }

        /** The palette key of the colour: its guid. */
        public String getKey() {
            return guid;
        }

        public String getGuid() {
            return guid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public void setColorIndices(List<Integer> indices) {
            colorIndices = new ArrayList<>(indices);
        }

        /** The palette's own intensities; null when it defines none. */
        public List<Integer> getIntensityInfo() {
            return getIntensities().isEmpty() ? null : getIntensities();
        }
    }

    /** A palette: its colours and intensities, with the sub-palette indices in use. */
    public static class Palette extends ColorSet {
        /** The palette's name from its data, or null. */
        private String name;

        public String getName() {
            return name;
        }

        public static final Palette NONE = new Palette("", "", SourceType.DEFAULT);

        private final String guid;
        private final String type;
        private final SourceType sourceType;
        private List<Integer> subPaletteIndices = new ArrayList<>();

        public Palette(String guid, String type, SourceType sourceType) {
            this.guid = guid;
            this.type = type;
            this.sourceType = sourceType;
        }

        public String getGuid() {
            return guid;
        }

        public String getType() {
            return type;
        }

        public SourceType getSourceType() {
            return sourceType;
        }
    }

    /** A pattern reference. */
    public static class Pattern {
        public static final Pattern NONE = new Pattern("");
        public static final Pattern CURRENT = new Pattern("current");

        private final String guid;

        public Pattern(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    /** A pattern's data: what it is for, where it came from and how it is drawn. */
    public static class PatternData {
        /** The hair dye intensities the pattern's data carries; -1 when it has none. */
        private Float intensity;
        private Float shineIntensity;

        public float getIntensity() {
            return intensity == null ? -1f : intensity;
        }

        public float getShineIntensity() {
            return shineIntensity == null ? -1f : shineIntensity;
        }

        /** The colour the pattern's data names (its "colorInfo"), or null. */
        private ColorInfo colorInfo;

        public ColorInfo getColorInfo() {
            return colorInfo;
        }

        /** A colour named in a pattern's data. */
        public static class ColorInfo {
            private String name;

            public String getName() {
                return name;
            }
        }

        public static final PatternData NONE = new PatternData("", 0f, BeautyMode.UNDEFINED, SourceType.DEFAULT,
                false, "", null, null, null, EyebrowMode.NONE, "", TextureSupportedMode.ALL, HiddenInRoom.NO, false,
                WigColoringMode.NONE, FaceArtLayer2.NO, WigModelMode.NONE, EyebrowMode.NONE, HairDyePatternType.NONE, -1f, -1f);
        public static final PatternData EMPTY = NONE;
        /** An empty pattern distinct from NONE (the second pattern slot's placeholder). */
        public static final PatternData BLANK = new PatternData("blank", 0f, BeautyMode.UNDEFINED, SourceType.DEFAULT,
                false, "", null, null, null, EyebrowMode.NONE, "", TextureSupportedMode.ALL, HiddenInRoom.NO, false,
                WigColoringMode.NONE, FaceArtLayer2.NO, WigModelMode.NONE, EyebrowMode.NONE, HairDyePatternType.NONE, -1f, -1f);
        /** The pattern used when a palette names no pattern file. */
        public static final PatternData DEFAULT = NONE;

        /** The pattern's file name, by which it is stored: its guid. */
        public String getFileName() {
            return guid;
        }

        private final String guid;
        private final float version;
        private final BeautyMode beautyMode;
        private final SourceType sourceType;
        private final boolean isNew;
        private final String thumbnail;
        private final String name;
        private final String imagePath;
        private final String skuGuid;
        private final EyebrowMode eyebrowMode;
        private final String target;
        private final TextureSupportedMode textureSupportedMode;
        private final HiddenInRoom hiddenInRoom;
        private final boolean builtIn;
        private final WigModelMode wigModelMode;
        private final EyebrowMode supportMode;
        private final float ombreRange;
        private final float ombreLineOffset;

        public PatternData(String guid, float version, BeautyMode beautyMode, SourceType sourceType, boolean isNew,
                           String thumbnail, String name, String imagePath, String skuGuid, EyebrowMode eyebrowMode,
                           String target, TextureSupportedMode textureSupportedMode, HiddenInRoom hiddenInRoom,
                           boolean builtIn, WigColoringMode wigColoringMode, FaceArtLayer2 faceArtLayer2,
                           WigModelMode wigModelMode, EyebrowMode supportMode, HairDyePatternType hairDyePatternType,
                           float ombreRange, float ombreLineOffset) {
            this.guid = guid;
            this.version = version;
            this.beautyMode = beautyMode;
            this.sourceType = sourceType;
            this.isNew = isNew;
            this.thumbnail = thumbnail;
            this.name = name;
            this.imagePath = imagePath;
            this.skuGuid = skuGuid;
            this.eyebrowMode = eyebrowMode;
            this.target = target;
            this.textureSupportedMode = textureSupportedMode;
            this.hiddenInRoom = hiddenInRoom;
            this.builtIn = builtIn;
            this.wigModelMode = wigModelMode;
            this.supportMode = supportMode;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
        }

        public String getGuid() {
            return guid;
        }

        public float getVersion() {
            return version;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isNew() {
            return isNew;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getName() {
            return name;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        /** A pattern whose data names no brow mode (a template's pattern without one) is a plain brow, NONE. */
        public EyebrowMode getEyebrowMode() {
            return eyebrowMode != null ? eyebrowMode : EyebrowMode.NONE;
        }

        public String getTarget() {
            return target;
        }

        public TextureSupportedMode getTextureSupportedMode() {
            return textureSupportedMode;
        }

        public HiddenInRoom getHiddenInRoom() {
            return hiddenInRoom;
        }

        public boolean isBuiltIn() {
            return builtIn;
        }

        public boolean isPremium() {
            return sourceType == SourceType.MAKEUP_PREMIUM;
        }

        public WigModelMode getWigModelMode() {
            return wigModelMode;
        }

        public EyebrowMode getSupportMode() {
            return supportMode;
        }

        public String getPatternId() {
            return guid;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        /** The pattern's makeup template; patterns of this stand-in carry none (null). */
        public com.pf.ymk.template.MakeupTemplate getTemplate() {
            return null;
        }

        /** Whether the list shows the pattern's SKU name instead of its own; the stand-in's patterns carry their own names (false). */
        public Boolean usesSkuName() {
            return Boolean.FALSE;
        }

        /** The pattern targets the back (its target is "back"). */
        public boolean isBackTarget() {
            return "back".equals(target);
        }
    }

    /** A look: a named set of makeup, by template. */
    public static class Look {
        private final String guid;
        private final String displayName;

        public Look(String guid, String displayName, String thumbnail, float version, Object makeupTemplate,
                    Object accessoryTemplate, SourceType sourceType, Boolean isNew) {
            this.guid = guid;
            this.displayName = displayName;
        }

        public String getGuid() {
            return guid;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** A look as stored: where it came from and whether it is downloaded. */
    public static class LookData {
        public static final LookData NONE = new LookData("", SourceType.DEFAULT, "", 0f);
        public static final LookData EMPTY = NONE;

        private final String guid;
        private final SourceType sourceType;
        private final String thumbnailPath;
        private final float version;
        private boolean downloaded;
        private boolean isNew;

        public LookData(String guid, SourceType sourceType, String thumbnailPath, float version) {
            this.guid = guid;
            this.sourceType = sourceType;
            this.thumbnailPath = thumbnailPath;
            this.version = version;
        }

        public String getGuid() {
            return guid;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public float getVersion() {
            return version;
        }

        public boolean isCloudLook() {
            return sourceType == SourceType.DOWNLOAD || sourceType == SourceType.MAKEUP_COLLECTION
                    || sourceType == SourceType.MAKEUP_PREMIUM;
        }

        public boolean isDownloadable() {
            return isCloudLook() && !downloaded;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }
    }

    /** An applied effect: its guid, type and intensity. */
    public static class Effect {
        public String guid;
        private final String type;
        private final int intensity;

        public Effect(String guid, String type, int intensity) {
            this.guid = guid;
            this.type = type;
            this.intensity = intensity;
        }

        public String getType() {
            return type;
        }

        public int getIntensity() {
            return intensity;
        }
    }

    /** Lipstick finishes. */
    public enum LipstickType {
        NONE(false, false, false), GLOSS(true, false, false), SHIMMER(false, true, false),
        HOLOGRAPHIC(true, true, true);

        private final boolean gloss;
        private final boolean shimmer;
        private final boolean texture;

        LipstickType(boolean gloss, boolean shimmer, boolean texture) {
            this.gloss = gloss;
            this.shimmer = shimmer;
            this.texture = texture;
        }

        public String getName() {
            return name().toLowerCase(java.util.Locale.US);
        }

        /** The finish's name as the picker shows it: "Gloss", "Shimmer"... */
        public String getDisplayName() {
            return name().charAt(0) + getName().substring(1);
        }

        public boolean hasGloss() {
            return gloss;
        }

        public boolean hasShimmer() {
            return shimmer;
        }

        public boolean hasTexture() {
            return texture;
        }

        /** The type of the live lipstick panel's state (its ordinal); NONE outside the types. */
        public static LipstickType fromState(int state) {
            return state >= 0 && state < values().length ? values()[state] : NONE;
        }

        /** The colour cell the type selects in the live lipstick panel: its ordinal (as its default swatch). */
        public int getColorIndex() {
            return ordinal();
        }

        /** The type of a name (case ignored); NONE when none. */
        public static LipstickType fromName(String name) {
            for (LipstickType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return NONE;
        }

        /** The library's mask image of the type's texture (drawn under a lipstick palette's colour). */
        public String getMaskImagePath() {
            return "assets://lipstick/" + getName() + "_mask.png";
        }
    }

    /** A lipstick style: how colours spread over the lips. */
    public static class LipstickStyle {
        /** The styles. */
        public enum Style {
            NONE, OMBRE, UPPER_LOWER;

            public String getName() {
                return name().toLowerCase(java.util.Locale.US);
            }

            /** One colour over the whole lips: no ombre or upper/lower split. */
            public boolean isSolid() {
                return this == NONE;
            }

            /** The style of a name (case ignored); NONE when none. */
            public static Style fromName(String name) {
                for (Style s : values()) {
                    if (s.name().equalsIgnoreCase(name)) {
                        return s;
                    }
                }
                return NONE;
            }

            /** Upper and lower lips take different colours. */
            public boolean isUpperLower() {
                return this == UPPER_LOWER;
            }
        }

        private final String guid;
        private final Style style;

        public LipstickStyle(String guid, Style style) {
            this.guid = guid;
            this.style = style;
        }

        public String getGuid() {
            return guid;
        }

        public Style getStyle() {
            return style;
        }

        public String getName() {
            return style.getName();
        }
    }

    /** A mask placed on the face, with its position. */
    public static class Mask {
        /** Where a face contour mask lies. */
        public enum Position { NONE, CONTOUR, HIGHLIGHT }

        /** The layer of a face contour mask. */
        public enum FaceContourLayerType { CONTOUR, HIGHLIGHT }

        private final String path;
        private final Position position;

        public Mask(String path, Position position) {
            this.path = path;
            this.position = position;
        }

        public String getPath() {
            return path;
        }

        public Position getPosition() {
            return position;
        }

        /** Brow shape values of the mask; -1 / -1000 mean unset (callers fall back to the mode's defaults). */
        public int getShapeIntensity() { return -1; }
        public int getThickness() { return -1000; }
        public int getOffset() { return -1000; }
        public int getPositionX() { return -1000; }
        public int getPositionY() { return -1000; }
        public int getBlur() { return -1000; }
        public int getAngle() { return -1000; }
        public int getBlend() { return -1000; }
        public boolean isBrowEdited() { return false; }
        public boolean isAirBrush() { return false; }
    }

    /** Whether a colour string is a valid #RRGGBB or #AARRGGBB value. */
    public static boolean isValidColor(String color) {
        return color != null && color.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    /** Whether a lipstick type name is the holographic finish. */
    public static boolean isHolographic(String lipstickType) {
        return LipstickType.fromName(lipstickType) == LipstickType.HOLOGRAPHIC;
    }

    /** One shade for the shade group finder: a palette's guid and colours. */
    public static class ShadeItem {
        private final String paletteGuid;
        private final List<DetectedColor> colors;

        public ShadeItem(String paletteGuid, List<DetectedColor> colors) {
            this.paletteGuid = paletteGuid;
            this.colors = colors;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public List<DetectedColor> getColors() {
            return colors;
        }
    }

    /** The image-cache key of the lipstick gloss layer (drawn over holographic swatches). */
    public static String getGlossMaskId() {
        return "lipstick_gloss_mask";
    }
}
