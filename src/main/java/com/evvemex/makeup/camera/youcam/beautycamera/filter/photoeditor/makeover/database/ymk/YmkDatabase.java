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
}
