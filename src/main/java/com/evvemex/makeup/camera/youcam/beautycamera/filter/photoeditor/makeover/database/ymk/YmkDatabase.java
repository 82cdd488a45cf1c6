package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.MakeupTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Queries over the makeup tables of the ymk database (see {@link DatabaseOpenHelper}): which
 * patterns and palettes go together.
 */
public final class YmkDatabase {
    private YmkDatabase() {
    }

    /** The installed templates (patterns, palettes, looks) as the purchase checks see them. */
    public static final class TemplateDao {
        private TemplateDao() {
        }

        /** The template of the guid, premium when it came with a premium collection; null when it is not installed. */
        public static MakeupTemplate get(SQLiteDatabase db, String guid) {
            try (Cursor cursor = db.rawQuery("SELECT Source FROM Pattern WHERE Guid = ? UNION ALL SELECT Source FROM Palette WHERE Guid = ?"
                    + " UNION ALL SELECT Source FROM Look WHERE Guid = ?", new String[]{guid, guid, guid})) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return new MakeupTemplate(guid, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name().equals(cursor.getString(0)));
            }
        }
    }

    /** A palette's category: its Type column (the item sub type it belongs to). */
    public static final class CategoryInfo {
        public final String name;

        CategoryInfo(String name) {
            this.name = name;
        }
    }

    public static final class Lookup {
        private Lookup() {
        }

        /** The category of the palette; null when the palette is not installed or has none. */
        public static CategoryInfo getCategoryInfo(SQLiteDatabase db, String paletteGuid) {
            try (Cursor cursor = db.rawQuery("SELECT Type FROM Palette WHERE Guid = ?", new String[]{String.valueOf(paletteGuid)})) {
                return cursor.moveToFirst() && cursor.getString(0) != null ? new CategoryInfo(cursor.getString(0)) : null;
            }
        }
    }

    /** The links between patterns and palettes; a null source takes any source. */
    public static final class YmkColorQuery {
        private YmkColorQuery() {
        }

        public static List<String> getPatternGuidsByPalette(SQLiteDatabase db, String paletteGuid,
                                                            YMKPrimitiveData.SourceType source) {
            return query(db, "SELECT l.PatternGuid FROM PatternPalette l JOIN Pattern p ON p.Guid = l.PatternGuid"
                    + " WHERE l.PaletteGuid = ?", "p.Source", paletteGuid, source);
        }

        /** As above, keeping only the patterns whose texture mode is one of the modes (null: any). */
        public static List<String> getPatternGuidsByPalette(SQLiteDatabase db, String paletteGuid, YMKPrimitiveData.SourceType source,
                                                            Collection<YMKPrimitiveData.TextureSupportedMode> modes) {
            List<String> guids = getPatternGuidsByPalette(db, paletteGuid, source);
            if (modes != null) {
                guids.removeIf(guid -> !modes.contains(PanelDataCenter.getPattern(guid).getTextureSupportedMode()));
            }
            return guids;
        }

        public static List<String> getPaletteGuidsByPattern(SQLiteDatabase db, String patternGuid,
                                                            YMKPrimitiveData.SourceType source) {
            return query(db, "SELECT l.PaletteGuid FROM PatternPalette l JOIN Palette p ON p.Guid = l.PaletteGuid"
                    + " WHERE l.PatternGuid = ?", "p.Source", patternGuid, source);
        }

        /** A lipstick palette's patterns are named by lipstick type (HOLOGRAPHIC...). */
        public static List<String> queryLipstickTypes(SQLiteDatabase db, String paletteGuid, YMKPrimitiveData.SourceType source) {
            return getPatternGuidsByPalette(db, paletteGuid, source);
        }

        /** The palette's pattern guids, under which PanelDataCenter keeps the pattern files. */
        public static List<String> getPatternFileNames(Context context, String paletteGuid, YMKPrimitiveData.SourceType source) {
            return getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), paletteGuid, source);
        }

        /** The palette's colours when it came from the source (null: any source); empty otherwise. */
        public static List<YMKPrimitiveData.DetectedColor> getColors(Context context, String paletteGuid, YMKPrimitiveData.SourceType source) {
            YMKPrimitiveData.Palette palette = PanelDataCenter.getPalette(paletteGuid);
            return source == null || palette.getSourceType() == source ? palette.getColors() : new ArrayList<>();
        }

        private static List<String> query(SQLiteDatabase db, String sql, String sourceColumn, String guid,
                                          YMKPrimitiveData.SourceType source) {
            String[] args = source == null ? new String[]{String.valueOf(guid)}
                    : new String[]{String.valueOf(guid), source.name()};
            if (source != null) {
                sql += " AND " + sourceColumn + " = ?";
            }
            List<String> result = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(sql + " ORDER BY l.rowid", args)) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            }
            return result;
        }
    }

    /** A palette's stored settings for one pattern: eyebrow shape, lipstick style, shimmer and hair colour values. */
    public static final class PaletteInfos {
        public static final PaletteInfo EMPTY = new PaletteInfo("", "", "", "", "", "", "", "", "", "", "", "", "", "");
        public static final PaletteInfo NOT_FOUND = new PaletteInfo("", "", "", "", "", "", "", "", "", "", "", "", "", "");

        private PaletteInfos() {
        }

        /** Values are kept as stored strings; an empty eyebrow value reads as "keep the mask's" (-1000, shape intensity -1). */
        @com.pf.common.annotation.GsonModel
        public static final class PaletteInfo {
            // Slots 6-13 are the eyebrow values (EyebrowsPanel, LiveEyebrowPanel); eyebrows leave 1-5 and 14 empty.
            private String styleType, blendMode, feather, opacity, gloss, thickness, offset, positionX, positionY, shapeIntensity, blend, blur, angle, color;
            private String intensity, shimmerIntensity, shimmerGranularity, shimmerDensity, shimmerSize, index;
            /** The palette's name as the colour picker saved it (ColorPaletteEditor.setPaletteName); "" when none. */
            private String name = "";

            public String getName() {
                return name == null ? "" : name;
            }
            private String colorIndexes = "", shineIntensities = "", sourceIndexes = "";

            public PaletteInfo(String styleType, String blendMode, String feather, String opacity, String gloss, String thickness, String offset,
                               String positionX, String positionY, String shapeIntensity, String blend, String blur, String angle, String color) {
                this.styleType = styleType;
                this.blendMode = blendMode;
                this.feather = feather;
                this.opacity = opacity;
                this.gloss = gloss;
                this.thickness = thickness;
                this.offset = offset;
                this.positionX = positionX;
                this.positionY = positionY;
                this.shapeIntensity = shapeIntensity;
                this.blend = blend;
                this.blur = blur;
                this.angle = angle;
                this.color = color;
            }

            private static int number(String value, int unset) {
                return value == null || value.trim().isEmpty() ? unset : Integer.parseInt(value.trim());
            }

            public int getThickness() { return number(thickness, -1000); }
            public int getOffset() { return number(offset, -1000); }
            public int getPositionX() { return number(positionX, -1000); }
            public int getPositionY() { return number(positionY, -1000); }
            public int getShapeIntensity() { return number(shapeIntensity, -1); }
            public int getBlur() { return number(blur, -1000); }
            public int getAngle() { return number(angle, -1000); }
            public String getStyleType() { return styleType; }
            public String getBlendMode() { return blendMode; }
            public int getFeather() { return number(feather, 0); }
            public int getOpacity() { return number(opacity, 0); }
            public int getGloss() { return number(gloss, 0); }
            public int getIntensity() { return number(intensity, 0); }
            public int getShimmerIntensity() { return number(shimmerIntensity, 0); }
            public int getShimmerGranularity() { return number(shimmerGranularity, 0); }
            public int getShimmerDensity() { return number(shimmerDensity, 0); }
            public int getShimmerSize() { return number(shimmerSize, 0); }
            /** The shade's colour, stored as "#RRGGBB" or a number. */
            public int getColor() { return color != null && color.startsWith("#") ? android.graphics.Color.parseColor(color) : number(color, 0); }
            public int getIndex() { return number(index, 0); }
            /** Comma-separated lists, e.g. "0, 2". */
            public String getColorIndexes() { return colorIndexes; }
            public String getShineIntensities() { return shineIntensities; }
            public String getSourceIndexes() { return sourceIndexes; }

            /** A lipstick's shimmer settings in the colour picker's order, where ColorPickerAdjuster.applyShimmerData reads them (the shimmer colour from r, g, b). */
            public static PaletteInfo shimmer(int gloss, int intensity, int granularity, int density, int r, int g, int b) {
                PaletteInfo info = new PaletteInfo("", "", "", "", String.valueOf(gloss), "", "", "", "", "", "", "", "", String.valueOf(android.graphics.Color.rgb(r, g, b)));
                info.shimmerIntensity = String.valueOf(intensity);
                info.shimmerGranularity = String.valueOf(granularity);
                info.shimmerDensity = String.valueOf(density);
                return info;
            }
        }
    }
}
