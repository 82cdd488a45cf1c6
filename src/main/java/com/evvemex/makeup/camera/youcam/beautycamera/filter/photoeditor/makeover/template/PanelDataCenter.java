package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.DatabaseOpenHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f.CollectionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f.CollectionSubItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.favorite.FavoriteLookEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSet;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetDetail;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.google.common.base.Enums;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.AssetUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The makeup data of the panels: looks, patterns, palettes and colours of the installed templates,
 * queried from the Pattern, Palette, PatternPalette and Look tables of the ymk database.
 */
public final class PanelDataCenter {
    private static final Gson GSON = new Gson();

    private PanelDataCenter() {
    }

    /** Where a look comes from, and the look list's own entries (divider, placeholder). */
    public enum LookType {
        NONE, ORIGINAL, BUILT_IN, NATURAL, COSTUME, PREMIUM, USERMADE, DOWNLOADED, MAKEUP_COLLECTION,
        SHOP, DIVIDER, PLACEHOLDER
    }

    /** Where a template may be used: the photo editor, the live camera, or both. */
    public enum SupportMode {
        ALL, EDIT, LIVE
    }

    /** A template's image: its thumbnail, or the image used in place on the face. */
    public enum ImageType {
        THUMBNAIL, INPLACE
    }

    private static SQLiteDatabase db() {
        return DatabaseOpenHelper.Holder.INSTANCE.getHelper().getReadableDatabase();
    }

    private static List<String> queryStrings(String sql, String... args) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    private static String queryString(String sql, String... args) {
        List<String> values = queryStrings(sql, args);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The pattern of the guid, or {@link YMKPrimitiveData.PatternData#NONE} when none is installed. */
    public static YMKPrimitiveData.PatternData getPattern(String patternGuid) {
        String data = queryString("SELECT Data FROM Pattern WHERE Guid = ?", String.valueOf(patternGuid));
        return data == null ? YMKPrimitiveData.PatternData.NONE : GSON.fromJson(data, YMKPrimitiveData.PatternData.class);
    }

    /** The palette of the guid, or {@link YMKPrimitiveData.Palette#NONE} when none is installed. */
    public static YMKPrimitiveData.Palette getPalette(String paletteGuid) {
        String data = queryString("SELECT Data FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid));
        return data == null ? YMKPrimitiveData.Palette.NONE : GSON.fromJson(data, YMKPrimitiveData.Palette.class);
    }

    public static boolean isPatternAvailable(String patternGuid) {
        return queryString("SELECT Guid FROM Pattern WHERE Guid = ?", String.valueOf(patternGuid)) != null;
    }

    public static boolean isPaletteValid(String paletteGuid) {
        return queryString("SELECT Guid FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid)) != null;
    }

    public static List<YMKPrimitiveData.DetectedColor> getColors(YMKPrimitiveData.ColorPrimitive primitive) {
        return new ArrayList<>(primitive.getColors());
    }

    public static List<YMKPrimitiveData.DetectedColor> getColors(YMKPrimitiveData.Palette palette) {
        return new ArrayList<>(palette.getColors());
    }

    /** The guids of the feature's patterns that came from the source. */
    public static List<String> getPatternIdsBySource(BeautyMode beautyMode, YMKPrimitiveData.SourceType source) {
        return queryStrings("SELECT Guid FROM Pattern WHERE BeautyMode = ? AND Source = ? ORDER BY rowid",
                beautyMode.name(), source.name());
    }

    /** The guids of the feature's patterns that take the number of colours. */
    public static List<String> getPatternIds(BeautyMode beautyMode, int colorCount) {
        return queryStrings("SELECT Guid FROM Pattern WHERE BeautyMode = ? AND ColorCount = ? ORDER BY rowid",
                beautyMode.name(), String.valueOf(colorCount));
    }

    /** The guids of the feature's palettes that hold the number of colours. */
    public static List<String> getPaletteIdsByColorCount(BeautyMode beautyMode, int colorCount) {
        return queryStrings("SELECT Guid FROM Palette WHERE BeautyMode = ? AND ColorCount = ? ORDER BY rowid",
                beautyMode.name(), String.valueOf(colorCount));
    }

    /** The guids of the feature's palettes. */
    public static List<String> getPaletteIds(BeautyMode beautyMode) {
        return queryStrings("SELECT Guid FROM Palette WHERE BeautyMode = ? ORDER BY rowid", beautyMode.name());
    }

    /** The guids of the feature's palettes from the source that hold the number of colours. */
    public static List<String> getPaletteIdsBySource(BeautyMode beautyMode, YMKPrimitiveData.SourceType source, int colorCount) {
        return queryStrings("SELECT Guid FROM Palette WHERE BeautyMode = ? AND Source = ? AND ColorCount = ? ORDER BY rowid",
                beautyMode.name(), source.name(), String.valueOf(colorCount));
    }

    /** The first of {@link #getPaletteIdsBySource}, or null when there is none. */
    public static String getFirstPaletteId(BeautyMode beautyMode, YMKPrimitiveData.SourceType source, int colorCount) {
        List<String> guids = getPaletteIdsBySource(beautyMode, source, colorCount);
        return guids.isEmpty() ? null : guids.get(0);
    }

    /** The palette of the guid as the colour data the engine applies, or {@link YMKPrimitiveData.ColorPrimitive#EMPTY}. */
    public static YMKPrimitiveData.ColorPrimitive getColorPrimitive(String paletteGuid) {
        try (Cursor cursor = db().rawQuery("SELECT SkuGuid, BeautyMode, Source FROM Palette WHERE Guid = ?",
                new String[]{String.valueOf(paletteGuid)})) {
            if (!cursor.moveToFirst()) {
                return YMKPrimitiveData.ColorPrimitive.EMPTY;
            }
            YMKPrimitiveData.ColorPrimitive primitive = new YMKPrimitiveData.ColorPrimitive(paletteGuid,
                    cursor.isNull(0) ? "" : cursor.getString(0), BeautyMode.valueOf(cursor.getString(1)),
                    YMKPrimitiveData.SourceType.valueOf(cursor.getString(2)));
            YMKPrimitiveData.Palette palette = getPalette(paletteGuid);
            primitive.setColors(new ArrayList<>(palette.getColors()));
            primitive.setIntensities(new ArrayList<>(palette.getIntensities()));
            primitive.setName(palette.getName());
            return primitive;
        }
    }

    /** The lipstick style of the palette (NONE when it has none). */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteGuid) {
        String style = queryString("SELECT Style FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid));
        return new YMKPrimitiveData.LipstickStyle(paletteGuid, YMKPrimitiveData.LipstickStyle.Style.fromName(style));
    }

    /** The first built-in eye shadow palette; "" when none is installed. */
    public static String getDefaultEyeShadowPaletteId() {
        String guid = queryString("SELECT Guid FROM Palette WHERE BeautyMode = ? AND Source = ? ORDER BY rowid LIMIT 1",
                BeautyMode.EYE_SHADOW.name(), YMKPrimitiveData.SourceType.DEFAULT.name());
        return guid == null ? "" : guid;
    }

    /**
     * Stores the picked colours and strengths of the palette (adding the palette when it is not
     * installed) and links it to the pattern, so the feature's panels show them from then on. The
     * session it was picked in (photo edit or camera) does not change what is stored.
     */
    public static Completable applyPalette(YMKPrimitiveData.ColorPrimitive palette, YMKPrimitiveData.PatternData pattern,
                                           Object pickedIn, BeautyMode beautyMode) {
        return Completable.fromAction(() -> {
            YMKPrimitiveData.Palette stored = getPalette(palette.getGuid());
            boolean installed = stored != YMKPrimitiveData.Palette.NONE;
            YMKPrimitiveData.Palette data = installed ? stored
                    : new YMKPrimitiveData.Palette(palette.getGuid(), "", palette.getSourceType());
            data.setColors(palette.getColors());
            data.setIntensities(palette.getIntensities());
            ContentValues values = new ContentValues();
            values.put("ColorCount", palette.getColorCount());
            values.put("Data", keepPaletteInfos(palette.getGuid(), data));
            if (installed) {
                writableDb().update("Palette", values, "Guid = ?", new String[]{palette.getGuid()});
            } else {
                values.put("Guid", palette.getGuid());
                values.put("BeautyMode", beautyMode.name());
                values.put("Source", palette.getSourceType().name());
                values.put("SkuGuid", palette.getSkuGuid());
                writableDb().insert("Palette", null, values);
            }
            linkPattern(pattern.getGuid(), palette.getGuid());
        }).subscribeOn(Schedulers.io());
    }

    /** The palette's stored settings for the pattern (kept in the palette's Data JSON under "PaletteInfos", by pattern guid); EMPTY when none. */
    public static YmkDatabase.PaletteInfos.PaletteInfo getPaletteInfo(String patternGuid, String paletteGuid) {
        String data = queryString("SELECT Data FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid));
        JsonObject infos = data == null ? null : GSON.fromJson(data, JsonObject.class).getAsJsonObject("PaletteInfos");
        JsonElement info = infos == null ? null : infos.get(String.valueOf(patternGuid));
        return info == null ? YmkDatabase.PaletteInfos.EMPTY : GSON.fromJson(info, YmkDatabase.PaletteInfos.PaletteInfo.class);
    }

    /** The palette as Data JSON, carrying over the stored per-pattern settings (savePaletteInfo). */
    private static String keepPaletteInfos(String paletteGuid, YMKPrimitiveData.Palette palette) {
        String data = queryString("SELECT Data FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid));
        JsonObject json = GSON.toJsonTree(palette).getAsJsonObject();
        JsonElement infos = data == null ? null : GSON.fromJson(data, JsonObject.class).get("PaletteInfos");
        if (infos != null) {
            json.add("PaletteInfos", infos);
        }
        return json.toString();
    }

    /** Stores the palette's settings for the pattern; does nothing when the palette isn't installed. */
    public static Completable savePaletteInfo(String patternGuid, String paletteGuid, YmkDatabase.PaletteInfos.PaletteInfo info) {
        return Completable.fromAction(() -> {
            String data = queryString("SELECT Data FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid));
            if (data == null) {
                return;
            }
            JsonObject json = GSON.fromJson(data, JsonObject.class);
            if (!json.has("PaletteInfos")) {
                json.add("PaletteInfos", new JsonObject());
            }
            json.getAsJsonObject("PaletteInfos").add(String.valueOf(patternGuid), GSON.toJsonTree(info));
            ContentValues values = new ContentValues();
            values.put("Data", json.toString());
            writableDb().update("Palette", values, "Guid = ?", new String[]{paletteGuid});
        }).subscribeOn(Schedulers.io());
    }

    /** The feature's palettes that hold the number of colours, as colour data. */
    public static List<YMKPrimitiveData.ColorPrimitive> getColorPrimitives(BeautyMode beautyMode, int colorCount) {
        List<YMKPrimitiveData.ColorPrimitive> result = new ArrayList<>();
        for (String guid : getPaletteIdsByColorCount(beautyMode, colorCount)) {
            result.add(getColorPrimitive(guid));
        }
        return result;
    }

    private static void linkPattern(String patternGuid, String paletteGuid) {
        if (patternGuid != null && !patternGuid.isEmpty()) {
            ContentValues link = new ContentValues();
            link.put("PatternGuid", patternGuid);
            link.put("PaletteGuid", paletteGuid);
            writableDb().insertWithOnConflict("PatternPalette", null, link, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** Puts the colours (the user's kept picks) back as the installed palette's colours, linked to the pattern. */
    public static Completable restoreColors(String paletteGuid, String patternGuid, List<YMKPrimitiveData.DetectedColor> colors) {
        return Completable.fromAction(() -> {
            YMKPrimitiveData.Palette data = getPalette(paletteGuid);
            if (data == YMKPrimitiveData.Palette.NONE) {
                return;
            }
            data.setColors(colors);
            ContentValues values = new ContentValues();
            values.put("ColorCount", colors.size());
            values.put("Data", keepPaletteInfos(paletteGuid, data));
            writableDb().update("Palette", values, "Guid = ?", new String[]{paletteGuid});
            linkPattern(patternGuid, paletteGuid);
        }).subscribeOn(Schedulers.io());
    }

    /** Copies of the colours, for storing apart from the panel's own. */
    public static List<YMKPrimitiveData.DetectedColor> toColorData(Iterable<YMKPrimitiveData.DetectedColor> colors) {
        List<YMKPrimitiveData.DetectedColor> copies = new ArrayList<>();
        for (YMKPrimitiveData.DetectedColor color : colors) {
            copies.add(new YMKPrimitiveData.DetectedColor(color));
        }
        return copies;
    }

    /** The first pattern that the palette goes with ({@link YMKPrimitiveData.PatternData#NONE} when none), read in the background. */
    public static Single<YMKPrimitiveData.PatternData> getPatternForPalette(String paletteGuid) {
        return Single.fromCallable(() -> getPattern(queryString("SELECT PatternGuid FROM PatternPalette WHERE PaletteGuid = ? ORDER BY rowid LIMIT 1",
                String.valueOf(paletteGuid)))).subscribeOn(Schedulers.io());
    }

    /** The strengths of the palette's colours as stored (the store keeps one set a palette, whatever the pattern). */
    public static List<Integer> getIntensities(String patternGuid, String paletteGuid) {
        return new ArrayList<>(getPalette(paletteGuid).getIntensities());
    }

    /** {@link #getIntensities}, read in the background. */
    public static Single<List<Integer>> loadColorIntensities(String patternGuid, String paletteGuid) {
        return Single.fromCallable(() -> getIntensities(patternGuid, paletteGuid)).subscribeOn(Schedulers.io());
    }

    /** The masks stored with the pattern (its data's "masks"); empty when it has none. */
    public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid) {
        String data = queryString("SELECT Data FROM Pattern WHERE Guid = ?", String.valueOf(patternGuid));
        com.google.gson.JsonElement masks = data == null ? null : GSON.fromJson(data, com.google.gson.JsonObject.class).get("masks");
        return masks == null ? new ArrayList<>()
                : GSON.fromJson(masks, new TypeToken<List<YMKPrimitiveData.Mask>>() {}.getType());
    }

    /** The two-colour lipstick palettes. */
    public static List<String> getTwoColorPaletteIds() {
        return getPaletteIdsByColorCount(BeautyMode.LIP_STICK, 2);
    }

    /** The lipstick palettes of the style. */
    public static List<String> getPaletteIdsByStyle(YMKPrimitiveData.LipstickStyle.Style style) {
        return queryStrings("SELECT Guid FROM Palette WHERE BeautyMode = ? AND Style = ? COLLATE NOCASE ORDER BY rowid",
                BeautyMode.LIP_STICK.name(), style.name());
    }

    /** The guids of the SKU's palettes. */
    public static List<String> getSkuPaletteIds(String skuGuid) {
        return queryStrings("SELECT Guid FROM Palette WHERE SkuGuid = ? ORDER BY rowid", String.valueOf(skuGuid));
    }

    /** The guid of the SKU that holds the palette, "" when none does. */
    public static String getSkuGuidOfPalette(String paletteGuid) {
        List<String> skuGuids = queryStrings("SELECT SkuGuid FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid));
        return skuGuids.isEmpty() || skuGuids.get(0) == null ? "" : skuGuids.get(0);
    }

    /** The guids of the SKUs whose palettes are installed, read in the background. */
    public static Single<List<String>> loadLocalSkuIds() {
        return Single.fromCallable(() -> queryStrings("SELECT DISTINCT SkuGuid FROM Palette WHERE SkuGuid IS NOT NULL AND SkuGuid != ''"))
                .subscribeOn(Schedulers.io());
    }

    /** The guids of the SKU's palettes whose type is one of the sub types; all of them when no sub type is given. */
    public static List<String> getSkuPaletteIdsForSubTypes(String skuGuid, Collection<ItemSubType> subTypes) {
        if (subTypes.isEmpty()) {
            return getSkuPaletteIds(skuGuid);
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(skuGuid));
        for (ItemSubType subType : subTypes) {
            args.add(subType.getName());
        }
        return queryStrings("SELECT Guid FROM Palette WHERE SkuGuid = ? AND Type IN (" + placeholders(subTypes.size())
                + ") ORDER BY rowid", args.toArray(new String[0]));
    }

    /** The guids of the palettes that go with the pattern. */
    public static List<String> getColorIds(String patternGuid) {
        return YmkDatabase.YmkColorQuery.getPaletteGuidsByPattern(db(), patternGuid, null);
    }

    /** The colours of the palettes, in order. */
    public static List<YMKPrimitiveData.DetectedColor> loadColors(List<String> paletteGuids) {
        List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
        for (String guid : paletteGuids) {
            colors.addAll(getPalette(guid).getColors());
        }
        return colors;
    }

    /** The first palette that goes with the pattern, or "" when it has none. */
    public static String getPaletteIdOfPattern(String patternGuid) {
        List<String> guids = getColorIds(patternGuid);
        return guids.isEmpty() ? "" : guids.get(0);
    }

    /** The look of the guid, or {@link YMKPrimitiveData.LookData#NONE} when none is installed. */
    public static YMKPrimitiveData.LookData getLookData(String lookGuid) {
        try (Cursor cursor = db().rawQuery("SELECT Source, Thumbnail, Version FROM Look WHERE Guid = ?",
                new String[]{String.valueOf(lookGuid)})) {
            if (!cursor.moveToFirst()) {
                return YMKPrimitiveData.LookData.NONE;
            }
            YMKPrimitiveData.LookData look = new YMKPrimitiveData.LookData(lookGuid, YMKPrimitiveData.SourceType.valueOf(cursor.getString(0)),
                    cursor.getString(1), cursor.getFloat(2));
            look.setDownloaded(true); // installed
            return look;
        }
    }

    /** The looks of the guids, in order ({@link YMKPrimitiveData.LookData#NONE} for one not installed). */
    public static List<YMKPrimitiveData.LookData> getLookDataList(List<String> lookGuids) {
        List<YMKPrimitiveData.LookData> looks = new ArrayList<>();
        for (String guid : lookGuids) {
            looks.add(getLookData(guid));
        }
        return looks;
    }

    /** The look of the guid, read in the background. */
    public static Single<YMKPrimitiveData.LookData> observeLookData(String lookGuid) {
        return Single.fromCallable(() -> getLookData(lookGuid)).subscribeOn(Schedulers.io());
    }

    /**
     * The look of the guid, read in the background; one not installed is the bare guid, which needsDownload answers
     * (as the callers that download a look they lack ask it).
     */
    public static Single<YMKPrimitiveData.Look> getLook(String lookGuid) {
        return Single.fromCallable(() -> {
            try (Cursor c = db().rawQuery("SELECT Name, Thumbnail, Version, Source, IsNew FROM Look WHERE Guid = ?",
                    new String[]{String.valueOf(lookGuid)})) {
                if (!c.moveToFirst()) {
                    return new YMKPrimitiveData.Look(lookGuid, "", "", 0f, null, null, YMKPrimitiveData.SourceType.DOWNLOAD, false);
                }
                return new YMKPrimitiveData.Look(lookGuid, c.getString(0), c.getString(1), c.getFloat(2), null, null,
                        YMKPrimitiveData.SourceType.valueOf(c.getString(3)), c.getInt(4) != 0);
            }
        }).subscribeOn(Schedulers.io());
    }

    public static LookType getLookType(String lookGuid) {
        String type = queryString("SELECT Type FROM Look WHERE Guid = ?", String.valueOf(lookGuid));
        return type == null ? LookType.NONE : LookType.valueOf(type);
    }

    /** Whether the look came with the app (source DEFAULT). */
    public static boolean isDefaultLook(String lookGuid) {
        return YMKPrimitiveData.SourceType.DEFAULT.name().equals(
                queryString("SELECT Source FROM Look WHERE Guid = ?", String.valueOf(lookGuid)));
    }

    public static boolean isBuiltInLook(YMKPrimitiveData.LookData lookData) {
        return getLookType(lookData.getGuid()) == LookType.BUILT_IN;
    }

    /** The look's name, or "" when it has none. */
    public static String getLookName(String lookGuid) {
        String name = queryString("SELECT Name FROM Look WHERE Guid = ?", String.valueOf(lookGuid));
        return name == null ? "" : name;
    }

    public static String getLookName(YMKPrimitiveData.LookData lookData) {
        return getLookName(lookData.getGuid());
    }

    /** The guids of the looks of any of the types (LookType names) and modes (SupportMode names) from the source. */
    public static List<String> getLookGuids(List<String> types, List<String> modes, YMKPrimitiveData.SourceType source) {
        List<String> args = new ArrayList<>(types);
        args.addAll(modes);
        args.add(source.name());
        return queryStrings("SELECT Guid FROM Look WHERE Type IN (" + placeholders(types.size()) + ") AND SupportMode IN ("
                + placeholders(modes.size()) + ") AND Source = ? ORDER BY rowid", args.toArray(new String[0]));
    }

    /** {@link #getLookGuids} read in the background. */
    public static Single<List<String>> loadLookGuids(List<String> types, List<String> modes, YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(() -> getLookGuids(types, modes, source)).subscribeOn(Schedulers.io());
    }

    /** The guids of the looks from any of the sources (SourceType names), read in the background. */
    public static Single<List<String>> queryLookGuids(List<String> sources) {
        return Single.fromCallable(() -> queryStrings("SELECT Guid FROM Look WHERE Source IN (" + placeholders(sources.size())
                + ") ORDER BY rowid", sources.toArray(new String[0]))).subscribeOn(Schedulers.io());
    }

    /** The guids of the looks from any of the sources that may be used in any of the modes. */
    public static List<String> getLookGuidsBySource(Collection<YMKPrimitiveData.SourceType> sources,
                                                    Collection<SupportMode> modes) {
        List<String> args = new ArrayList<>();
        for (YMKPrimitiveData.SourceType source : sources) {
            args.add(source.name());
        }
        for (SupportMode mode : modes) {
            args.add(mode.name());
        }
        String sql = "SELECT Guid FROM Look WHERE Source IN (" + placeholders(sources.size())
                + ") AND SupportMode IN (" + placeholders(modes.size()) + ") ORDER BY rowid";
        return queryStrings(sql, args.toArray(new String[0]));
    }

    private static SQLiteDatabase writableDb() {
        return DatabaseOpenHelper.Holder.INSTANCE.getHelper().getWritableDatabase();
    }

    /** Whether the look is installed and not switched off. */
    public static boolean isLookAvailable(String lookGuid) {
        return queryString("SELECT Guid FROM Look WHERE Guid = ? AND Enabled = 1", String.valueOf(lookGuid)) != null;
    }

    /** Shows (true) or hides (false) the look in the look lists, keeping it installed. */
    public static void setLookEnabled(String lookGuid, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("Enabled", enabled ? 1 : 0);
        writableDb().update("Look", values, "Guid = ?", new String[]{String.valueOf(lookGuid)});
    }

    /** Sets or clears the "new" badge of the look. */
    public static void setNewBadge(String lookGuid, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("IsNew", isNew ? 1 : 0);
        writableDb().update("Look", values, "Guid = ?", new String[]{String.valueOf(lookGuid)});
    }

    /** Marks the installed look as a favourite; fails when no such look is installed. */
    public static Single<FavoriteLookEntry> addFavoriteLook(String lookGuid) {
        return Single.fromCallable(() -> {
            YMKPrimitiveData.LookData look = getLookData(lookGuid);
            if (look == YMKPrimitiveData.LookData.NONE) {
                throw new IllegalArgumentException("no look " + lookGuid);
            }
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("LookGuid", lookGuid);
            values.put("Time", time);
            writableDb().insertWithOnConflict("FavoriteLook", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return new FavoriteLookEntry(look, time);
        }).subscribeOn(Schedulers.io());
    }

    /** Unmarks the favourite: first whether it was one, second whether no shown favourite is left. */
    public static Single<Pair<Boolean, Boolean>> removeFavoriteLook(String lookGuid) {
        return Single.fromCallable(() -> {
            boolean removed = writableDb().delete("FavoriteLook", "LookGuid = ?", new String[]{String.valueOf(lookGuid)}) > 0;
            return Pair.create(removed, !hasShownFavorite());
        }).subscribeOn(Schedulers.io());
    }

    public static Single<Boolean> isFavoriteLook(String lookGuid) {
        return Single.fromCallable(() -> queryString("SELECT LookGuid FROM FavoriteLook WHERE LookGuid = ?",
                String.valueOf(lookGuid)) != null).subscribeOn(Schedulers.io());
    }

    /** Whether any installed, shown look is a favourite. */
    public static Single<Boolean> hasFavoriteLooks() {
        return Single.fromCallable(PanelDataCenter::hasShownFavorite).subscribeOn(Schedulers.io());
    }

    /** Whether a favourite look is shown (enabled). */
    private static boolean hasShownFavorite() {
        return queryString("SELECT f.LookGuid FROM FavoriteLook f JOIN Look l ON l.Guid = f.LookGuid WHERE l.Enabled = 1 LIMIT 1") != null;
    }

    /** The favourite looks that the photo editor can apply, newest first. */
    public static Single<List<String>> getEditFavoriteLookGuids() {
        return Single.fromCallable(() -> queryStrings("SELECT f.LookGuid FROM FavoriteLook f JOIN Look l ON l.Guid = f.LookGuid"
                + " WHERE l.Enabled = 1 AND l.SupportMode IN (?, ?) ORDER BY f.Time DESC", SupportMode.ALL.name(),
                SupportMode.EDIT.name())).subscribeOn(Schedulers.io());
    }

    /** The favourite looks that the live camera can apply, newest first. */
    public static Single<List<String>> getMakeupCamFavoriteLookGuids() {
        return Single.fromCallable(() -> queryStrings("SELECT f.LookGuid FROM FavoriteLook f JOIN Look l ON l.Guid = f.LookGuid"
                + " WHERE l.Enabled = 1 AND l.SupportMode IN (?, ?) ORDER BY f.Time DESC", SupportMode.ALL.name(),
                SupportMode.LIVE.name())).subscribeOn(Schedulers.io());
    }

    /** The enabled looks that the live camera can apply, oldest first. */
    public static Single<List<String>> getMakeupLookGuids() {
        return Single.fromCallable(() -> queryStrings("SELECT Guid FROM Look WHERE Enabled = 1 AND SupportMode IN (?, ?) ORDER BY rowid",
                SupportMode.ALL.name(), SupportMode.LIVE.name())).subscribeOn(Schedulers.io());
    }

    public static Single<Boolean> hasEditPageFavoriteLook() {
        return getEditFavoriteLookGuids().map(guids -> !guids.isEmpty());
    }

    /** Whether the live camera can apply the look. */
    public static Single<Boolean> isLiveLookSingle(String lookGuid) {
        return Single.fromCallable(() -> queryString("SELECT Guid FROM Look WHERE Guid = ? AND SupportMode IN (?, ?)",
                String.valueOf(lookGuid), SupportMode.ALL.name(), SupportMode.LIVE.name()) != null).subscribeOn(Schedulers.io());
    }

    /** Uninstalls the looks, favourite marks included. */
    public static Completable deleteLooks(Collection<String> lookGuids) {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = writableDb();
            db.beginTransaction();
            try {
                for (String guid : lookGuids) {
                    String[] args = {String.valueOf(guid)};
                    db.delete("FavoriteLook", "LookGuid = ?", args);
                    db.delete("Look", "Guid = ?", args);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }).subscribeOn(Schedulers.io());
    }

    /** Whether the makeup collection is downloaded (its payload stored). */
    public static boolean hasPanelData(String collectionGuid) {
        return queryString("SELECT CollectionGUID FROM MakeupCollection WHERE CollectionGUID = ?", String.valueOf(collectionGuid)) != null;
    }

    public static Single<Boolean> isCollectionDownloaded(String collectionGuid) {
        return Single.fromCallable(() -> hasPanelData(collectionGuid)).subscribeOn(Schedulers.io());
    }

    /** The stored collection; fails with NoSuchElementException when it is not downloaded. */
    public static Single<CollectionInfo> getCollectionInfo(String collectionGuid) {
        return Single.fromCallable(() -> {
            try (Cursor cursor = db().rawQuery("SELECT CollectionMeta, is_read FROM MakeupCollection WHERE CollectionGUID = ?",
                    new String[]{String.valueOf(collectionGuid)})) {
                if (!cursor.moveToFirst()) {
                    throw new NoSuchElementException("no collection " + collectionGuid);
                }
                return new CollectionInfo(collectionGuid, cursor.getString(0), cursor.getInt(1) > 0);
            }
        }).subscribeOn(Schedulers.io());
    }

    /** Removes the stored collection. */
    public static Completable deleteCollection(String collectionGuid) {
        return Completable.fromAction(() -> writableDb().delete("MakeupCollection", "CollectionGUID = ?",
                new String[]{String.valueOf(collectionGuid)})).subscribeOn(Schedulers.io());
    }

    /** The items of every downloaded makeup collection. */
    public static Single<List<CollectionSubItem>> getCollectionSubItems() {
        return Single.fromCallable(() -> {
            List<CollectionSubItem> items = new ArrayList<>();
            try (Cursor c = db().rawQuery("SELECT CollectionGUID, ApiType, Type, GUID, SkuGUID, SkuItemGUID, CollectionSubItemMeta"
                    + " FROM CollectionSubItem", null)) {
                while (c.moveToNext()) {
                    items.add(new CollectionSubItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getString(5), c.getString(6)));
                }
            }
            return items;
        }).subscribeOn(Schedulers.io());
    }

    /** Without a subscription: uninstalls the collections' looks and forgets the collections. */
    public static Completable deleteMakeupCollection() {
        return Completable.defer(() -> deleteLooks(queryStrings("SELECT GUID FROM CollectionSubItem WHERE GUID IS NOT NULL")))
                .andThen(Completable.fromAction(() -> {
                    SQLiteDatabase db = writableDb();
                    db.delete("CollectionSubItem", null, null);
                    db.delete("MakeupCollection", null, null);
                })).subscribeOn(Schedulers.io());
    }

    /** Keeps the collections but hides their looks until a subscription returns. */
    public static Completable restrictMakeupCollection() {
        return Completable.fromAction(() -> writableDb().execSQL("UPDATE Look SET Enabled = ? WHERE Guid IN (SELECT GUID FROM CollectionSubItem)",
                new Object[]{0})).subscribeOn(Schedulers.io());
    }

    /** The server's SKU sets (SkuSet table: the set item's JSON) and their supported patterns (SkuSetPattern table). */
    public static final class SkuSetDao {
        private SkuSetDao() {
        }

        /** Stores a full set list: the sets stored before are dropped. */
        public static Completable saveSkuSets(Collection<?> items) {
            return saveSkuSets(items, false);
        }

        /**
         * Stores the set items of a SkuSetResponse (any Gson model of the set JSON), each with its
         * supported patterns; keepOthers keeps the sets stored before.
         */
        public static Completable saveSkuSets(Collection<?> items, boolean keepOthers) {
            return Completable.fromAction(() -> {
                SQLiteDatabase db = writableDb();
                db.beginTransaction();
                try {
                    if (!keepOthers) {
                        db.delete("SkuSet", null, null);
                        db.delete("SkuSetPattern", null, null);
                    }
                    for (Object item : items) {
                        String json = GSON.toJson(item);
                        SkuSet skuSet = SkuSet.fromJson(json);
                        ContentValues values = new ContentValues();
                        values.put("Guid", skuSet.getGuid());
                        values.put("Type", skuSet.getType());
                        values.put("Data", json);
                        db.insertWithOnConflict("SkuSet", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        db.delete("SkuSetPattern", "SkuSetGuid = ?", new String[]{skuSet.getGuid()});
                        for (SkuSetSupportedPattern pattern : skuSet.getSupportedPatterns()) {
                            putPattern(db, pattern);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }).subscribeOn(Schedulers.io());
        }

        /** The stored sets of the feature type. */
        public static Single<List<SkuSet>> querySkuSets(String type) {
            return Single.fromCallable(() -> {
                List<SkuSet> sets = new ArrayList<>();
                for (String json : queryStrings("SELECT Data FROM SkuSet WHERE Type = ?", String.valueOf(type))) {
                    sets.add(SkuSet.fromJson(json));
                }
                return sets;
            }).subscribeOn(Schedulers.io());
        }

        /** The items of the stored set (empty when it is not stored). */
        public static Single<Collection<SkuSetDetail>> queryDetails(String skuSetId) {
            return Single.<Collection<SkuSetDetail>>fromCallable(() -> {
                String json = queryString("SELECT Data FROM SkuSet WHERE Guid = ?", String.valueOf(skuSetId));
                return json == null ? new ArrayList<SkuSetDetail>() : SkuSet.fromJson(json).getItems();
            }).subscribeOn(Schedulers.io());
        }

        /** The SKUs that the stored sets take. */
        public static Single<Set<String>> getSkuGuids(Collection<String> skuSetIds) {
            return Single.fromCallable(() -> {
                Set<String> skuGuids = new LinkedHashSet<>();
                for (String skuSetId : skuSetIds) {
                    String json = queryString("SELECT Data FROM SkuSet WHERE Guid = ?", String.valueOf(skuSetId));
                    for (SkuSetDetail detail : json == null ? new ArrayList<SkuSetDetail>() : SkuSet.fromJson(json).getItems()) {
                        skuGuids.add(detail.getSkuGuid());
                    }
                }
                return skuGuids;
            }).subscribeOn(Schedulers.io());
        }

        /** The supported patterns of the set, as stored or last updated. */
        public static Single<Collection<SkuSetSupportedPattern>> queryPatterns(String skuSetId) {
            return Single.fromCallable(() -> {
                Collection<SkuSetSupportedPattern> patterns = new ArrayList<>();
                try (Cursor cursor = db().rawQuery("SELECT PatternGuid, Metadata FROM SkuSetPattern WHERE SkuSetGuid = ?",
                        new String[]{String.valueOf(skuSetId)})) {
                    while (cursor.moveToNext()) {
                        Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = GSON.fromJson(cursor.getString(1),
                                new TypeToken<Map<SkuSetSupportedPattern.MetadataKeys, String>>() {
                                }.getType());
                        patterns.add(new SkuSetSupportedPattern.Builder(skuSetId).setGuid(cursor.getString(0)).setMetadata(metadata).build());
                    }
                }
                return patterns;
            }).subscribeOn(Schedulers.io());
        }

        /** Stores the pattern as edited (its ombre and colour references). */
        public static Completable updatePattern(SkuSetSupportedPattern pattern) {
            return Completable.fromAction(() -> putPattern(writableDb(), pattern)).subscribeOn(Schedulers.io());
        }

        /** The pattern's metadata with the edited ombre line offset, ombre range and colour references (JSON). */
        public static Map<SkuSetSupportedPattern.MetadataKeys, String> buildMetadata(SkuSetSupportedPattern pattern,
                String ombreLineOffset, String ombreRange, String colorReferences) {
            Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new java.util.EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
            metadata.putAll(pattern.getMetadata());
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
            return metadata;
        }

        private static void putPattern(SQLiteDatabase db, SkuSetSupportedPattern pattern) {
            ContentValues values = new ContentValues();
            values.put("SkuSetGuid", pattern.getSkuSetGuid());
            values.put("PatternGuid", pattern.getGuid());
            values.put("Metadata", GSON.toJson(pattern.getMetadata()));
            db.insertWithOnConflict("SkuSetPattern", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.toString();
    }

    /** A picture of a SKU (its icon or panel banner), by URL. */
    public static final class Image {
        public final String url;

        public Image(String url) {
            this.url = url;
        }
    }

    private static final java.util.Map<BeautyMode, YMKPrimitiveData.Effect> LAST_EFFECTS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Records the effect the live camera last applied for a feature. */
    public static void putEffect(BeautyMode mode, YMKPrimitiveData.Effect effect) {
        if (effect == null) {
            LAST_EFFECTS.remove(mode);
            return;
        }
        LAST_EFFECTS.put(mode, effect);
    }

    public static Completable updatePaletteInfo(String patternGuid, String paletteGuid, YmkDatabase.PaletteInfos.PaletteInfo info) {
        return savePaletteInfo(patternGuid, paletteGuid, info);
    }

    public static List<YMKPrimitiveData.DetectedColor> copyColors(List<YMKPrimitiveData.DetectedColor> colors) {
        return toColorData(colors);
    }

    @SuppressWarnings("unchecked")
    public static List<YMKPrimitiveData.DetectedColor> toPrimitives(Iterable colors) {
        return toColorData((Iterable<YMKPrimitiveData.DetectedColor>) colors);
    }

    /** A palette the user made (its source is CUSTOM). */
    public static boolean isCustomColor(String paletteGuid) {
        return YMKPrimitiveData.SourceType.CUSTOM.name().equals(queryString("SELECT Source FROM Palette WHERE Guid = ?", String.valueOf(paletteGuid)));
    }

    /** A pattern that goes with more than one palette. */
    public static boolean isSharedPattern(String patternGuid) {
        return queryStrings("SELECT PaletteGuid FROM PatternPalette WHERE PatternGuid = ?", String.valueOf(patternGuid)).size() > 1;
    }

    /** A palette that goes with more than one pattern. */
    public static boolean isSharedPalette(String paletteGuid) {
        return queryStrings("SELECT PatternGuid FROM PatternPalette WHERE PaletteGuid = ?", String.valueOf(paletteGuid)).size() > 1;
    }

    /** Deleting the palette unlinks patterns: warn when it goes with any. */
    public static Single<Boolean> needDeleteWarning(String paletteGuid) {
        return Single.fromCallable(() -> queryString("SELECT PatternGuid FROM PatternPalette WHERE PaletteGuid = ? LIMIT 1",
                String.valueOf(paletteGuid)) != null).subscribeOn(Schedulers.io());
    }

    /** Deleting a SKU's item removes its installed palettes: warn when it has any. */
    public static Single<Boolean> needDeleteWarningForSku(String skuGuid) {
        return Single.fromCallable(() -> !getSkuPaletteIds(skuGuid).isEmpty()).subscribeOn(Schedulers.io());
    }

    /** Deletes the palette (deletable) or the SKU's palettes, with their pattern links; true when a row went. */
    public static Single<Boolean> deleteItem(boolean deletable, String guid) {
        return Single.fromCallable(() -> {
            boolean deleted = false;
            for (String palette : deletable ? java.util.Collections.singletonList(guid) : getSkuPaletteIds(guid)) {
                writableDb().delete("PatternPalette", "PaletteGuid = ?", new String[]{palette});
                deleted |= writableDb().delete("Palette", "Guid = ?", new String[]{palette}) > 0;
            }
            return deleted;
        }).subscribeOn(Schedulers.io());
    }

    /** The feature's pattern guids; the user's own (CUSTOM) ones only with userMade. */
    public static List<String> getPatternNames(BeautyMode beautyMode, boolean userMade) {
        return queryStrings("SELECT Guid FROM Pattern WHERE BeautyMode = ? AND (? OR Source != ?) ORDER BY rowid",
                beautyMode.name(), userMade ? "1" : "0", YMKPrimitiveData.SourceType.CUSTOM.name());
    }

    /** Only patterns that did not come with the app can be deleted. */
    public static Single<Boolean> checkDeletable(String patternGuid) {
        return Single.fromCallable(() -> {
            String source = queryString("SELECT Source FROM Pattern WHERE Guid = ?", String.valueOf(patternGuid));
            return source != null && !YMKPrimitiveData.SourceType.DEFAULT.name().equals(source);
        }).subscribeOn(Schedulers.io());
    }

    /** Deletes the pattern (and, with unlink, its palette links); true when it was installed. */
    public static Single<Boolean> deletePattern(String patternGuid, boolean unlink) {
        return Single.fromCallable(() -> {
            if (unlink) {
                writableDb().delete("PatternPalette", "PatternGuid = ?", new String[]{String.valueOf(patternGuid)});
            }
            return writableDb().delete("Pattern", "Guid = ?", new String[]{String.valueOf(patternGuid)}) > 0;
        }).subscribeOn(Schedulers.io());
    }

    /** The guid of the installed pattern with the image path; null when none. */
    public static String findPatternPath(String imagePath) {
        for (String data : queryStrings("SELECT Data FROM Pattern")) {
            YMKPrimitiveData.PatternData pattern = GSON.fromJson(data, YMKPrimitiveData.PatternData.class);
            if (imagePath != null && imagePath.equals(pattern.getImagePath())) {
                return pattern.getGuid();
            }
        }
        return null;
    }

    /** Keeps the look's "new" badge. */
    public static void saveNewState(YMKPrimitiveData.LookData look, boolean isNew) {
        setNewBadge(look.getGuid(), isNew);
    }

    /**
     * Uninstalls the look (or, with hideOnly, hides it); true when it was a favourite and no shown
     * favourite is left, so the list falls back to the default look.
     */
    public static Single<Boolean> deleteLook(String lookGuid, boolean isFavorite, boolean hideOnly) {
        Completable delete = hideOnly ? Completable.fromAction(() -> setLookEnabled(lookGuid, false)).subscribeOn(Schedulers.io())
                : deleteLooks(java.util.Collections.singletonList(lookGuid));
        return delete.andThen(Single.fromCallable(() -> isFavorite && !hasShownFavorite()));
    }

    /** The makeup collection that holds the look; null when none does. */
    public static String getCollectionGuidOfLook(String lookGuid) {
        return queryString("SELECT CollectionGUID FROM CollectionSubItem WHERE GUID = ?", String.valueOf(lookGuid));
    }

    /** Renames the user's look. */
    public static void setLookName(String lookGuid, String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        writableDb().update("Look", values, "Guid = ?", new String[]{String.valueOf(lookGuid)});
    }

    /** The guids of the feature's patterns. */
    public static List<String> getPatternIds(BeautyMode beautyMode) {
        return queryStrings("SELECT Guid FROM Pattern WHERE BeautyMode = ? ORDER BY rowid", beautyMode.name());
    }

    /** A look only the live camera applies (SupportMode LIVE) is exported as a camera filter under its guid; other looks give "". */
    public static com.google.common.util.concurrent.ListenableFuture<String> getFilterGuid(String lookGuid) {
        String mode = queryString("SELECT SupportMode FROM Look WHERE Guid = ?", String.valueOf(lookGuid));
        return com.google.common.util.concurrent.Futures.immediateFuture(SupportMode.LIVE.name().equals(mode) ? lookGuid : "");
    }

    private static final java.util.Map<BeautyMode, com.pf.makeupcam.camera.FaceContourSource> LAST_SOURCES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The contour source last applied in the live camera for the feature (a null source forgets it). */
    public static void saveSource(BeautyMode mode, com.pf.makeupcam.camera.FaceContourSource source) {
        if (source == null) {
            LAST_SOURCES.remove(mode);
        } else {
            LAST_SOURCES.put(mode, source);
        }
    }

    public static com.pf.makeupcam.camera.FaceContourSource getSource(BeautyMode mode) {
        return LAST_SOURCES.get(mode);
    }

    /** applyPalette without a pattern: the palette's picked colours kept for the session they were picked in. */
    public static Completable updatePalette(YMKPrimitiveData.ColorPrimitive palette, String sessionGuid, BeautyMode beautyMode) {
        return applyPalette(palette, YMKPrimitiveData.PatternData.NONE, sessionGuid, beautyMode);
    }

    /**
     * Stores the template file of a downloaded item folder: each look, pattern and palette element
     * (its attributes are the stored data's fields; "feature" names the feature as SKU types do,
     * a palette's "colors" are hex colours joined by ',', a pattern's "palettes" the palette guids
     * it goes with) becomes a row of its table, from the source. The transaction source only names
     * the insert. A failure is the result's error. The folder may be one of the app's assets
     * ("assets://..."), whose files (the look thumbnails) stay asset paths.
     */
    public static TemplateUtils.Result insertTemplate(String folderPath, String fileName, YMKPrimitiveData.SourceType source, Object transactionSource) {
        TemplateUtils.ProcessResult result = new TemplateUtils.ProcessResult();
        SQLiteDatabase db = writableDb();
        db.beginTransaction();
        try (java.io.InputStream in = AssetUtils.openStream(folderFile(folderPath, fileName))) {
            org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == org.xmlpull.v1.XmlPullParser.START_TAG) {
                    insertElement(db, parser, folderPath, source, result);
                }
            }
            db.setTransactionSuccessful();
            return new TemplateUtils.Result(result, null);
        } catch (Exception e) {
            return new TemplateUtils.Result(result, e);
        } finally {
            db.endTransaction();
        }
    }

    /** The path of the file of the template's folder (a folder of the app's assets keeps its "assets://" form). */
    private static String folderFile(String folderPath, String name) {
        return AssetUtils.isAssetPath(folderPath) ? folderPath + "/" + name : new java.io.File(folderPath, name).getPath();
    }

    private static void insertElement(SQLiteDatabase db, org.xmlpull.v1.XmlPullParser parser, String folderPath,
                                      YMKPrimitiveData.SourceType source, TemplateUtils.ProcessResult result) throws Exception {
        String tag = parser.getName();
        JsonObject data = new JsonObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            data.addProperty(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        String guid = data.has("guid") ? data.get("guid").getAsString() : "";
        if (guid.isEmpty() || !("look".equals(tag) || "pattern".equals(tag) || "palette".equals(tag))) {
            return;
        }
        BeautyMode mode = BeautyMode.valueOfMakeupItemType(data.has("feature") ? data.get("feature").getAsString() : "");
        data.addProperty("beautyMode", mode.name());
        data.addProperty("sourceType", source.name());
        ContentValues values = new ContentValues();
        values.put("Guid", guid);
        values.put("Source", source.name());
        if ("look".equals(tag)) {
            // A look's type attribute that names a LookType (COSTUME, NATURAL...) is its type; else its source gives it.
            values.put("Type", Enums.getIfPresent(LookType.class, data.has("type") ? data.get("type").getAsString() : "")
                    .or(source == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION ? LookType.MAKEUP_COLLECTION
                    : source == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM ? LookType.PREMIUM : LookType.DOWNLOADED).name());
            values.put("SupportMode", data.has("supportMode") ? data.get("supportMode").getAsString() : SupportMode.ALL.name());
            values.put("Name", data.has("name") ? data.get("name").getAsString() : "");
            values.put("Thumbnail", data.has("thumbnail") ? folderFile(folderPath, data.get("thumbnail").getAsString()) : "");
            values.put("Version", data.has("version") ? TemplateConsts.parseVersion(data.get("version").getAsString()) : TemplateUtils.VERSION);
            db.insertWithOnConflict("Look", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The look's effects (its <effect type="BEAUTY_MODE" guid="palette or pattern" intensity="n"/> children) are kept as a saved look's.
            List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && "look".equals(parser.getName())); event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "effect".equals(parser.getName())) {
                    effects.add(new YMKPrimitiveData.Effect(parser.getAttributeValue(null, "guid"), parser.getAttributeValue(null, "type"),
                            Integer.parseInt(parser.getAttributeValue(null, "intensity"))));
                }
            }
            JsonObject look = new JsonObject();
            look.add("effects", GSON.toJsonTree(effects));
            File file = lookFile(guid);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), look.toString().getBytes(StandardCharsets.UTF_8));
            result.getLookInfos().add(new YMKPrimitiveData.LookData(guid, source, values.getAsString("Thumbnail"), TemplateUtils.VERSION));
            return;
        }
        values.put("BeautyMode", mode.name());
        if ("palette".equals(tag)) {
            YMKPrimitiveData.Palette palette = new YMKPrimitiveData.Palette(guid, data.has("type") ? data.get("type").getAsString() : "", source);
            List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
            for (String hex : (data.has("colors") ? data.get("colors").getAsString() : "").split(",")) {
                if (!hex.trim().isEmpty()) {
                    colors.add(new YMKPrimitiveData.DetectedColor(0xFF000000 | Integer.parseInt(hex.trim().replace("#", ""), 16)));
                }
            }
            palette.setColors(colors);
            values.put("ColorCount", colors.size());
            values.put("SkuGuid", data.has("sku") ? data.get("sku").getAsString() : null);
            values.put("Type", palette.getType());
            values.put("Data", GSON.toJson(palette));
            db.insertWithOnConflict("Palette", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            result.getPaletteInfos().add(palette);
            return;
        }
        values.put("ColorCount", data.has("colorCount") ? Integer.parseInt(data.get("colorCount").getAsString()) : 0);
        // The pattern's <mask path="file" position="HIGHLIGHT"/> children are its data's "masks" (getMasks): a one-colour
        // face contour pattern's mask position tells whether it is a highlight or a contour.
        List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && "pattern".equals(parser.getName())); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "mask".equals(parser.getName())) {
                masks.add(new YMKPrimitiveData.Mask(new File(folderPath, String.valueOf(parser.getAttributeValue(null, "path"))).getPath(),
                        Enums.getIfPresent(YMKPrimitiveData.Mask.Position.class, String.valueOf(parser.getAttributeValue(null, "position")))
                                .or(YMKPrimitiveData.Mask.Position.NONE)));
            }
        }
        if (!masks.isEmpty()) {
            data.add("masks", GSON.toJsonTree(masks));
        }
        // A thumbnail named as a file of the template's folder (a SKU's mask_ITEM.png) is that file, as a look's; an
        // address (file:///android_asset/...) stays as it is.
        String thumbnail = data.has("thumbnail") ? data.get("thumbnail").getAsString() : "";
        if (!thumbnail.isEmpty() && android.net.Uri.parse(thumbnail).getScheme() == null && !new File(thumbnail).isAbsolute()) {
            data.addProperty("thumbnail", folderFile(folderPath, thumbnail));
        }
        values.put("Data", data.toString());
        db.insertWithOnConflict("Pattern", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        for (String palette : (data.has("palettes") ? data.get("palettes").getAsString() : "").split(",")) {
            if (!palette.trim().isEmpty()) {
                ContentValues link = new ContentValues();
                link.put("PatternGuid", guid);
                link.put("PaletteGuid", palette.trim());
                db.insertWithOnConflict("PatternPalette", null, link, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        result.getPatternInfos().add(GSON.fromJson(data, YMKPrimitiveData.PatternData.class));
    }

    /** Shows again (enables) the downloaded looks; palettes, patterns and SKUs have no hidden state here, their rows came back with the download. */
    public static Completable unmarkDeleted(List<String> lookGuids, List<String> paletteGuids, List<String> patternGuids, List<String> skuGuids) {
        return Completable.fromAction(() -> {
            for (String guid : lookGuids) {
                setLookEnabled(guid, true);
            }
        }).subscribeOn(Schedulers.io());
    }

    /** The file of a saved look's effects (JSON {"effects": [...]}), by look guid. */
    private static java.io.File lookFile(String lookGuid) {
        return new java.io.File(new java.io.File(com.pf.common.AppContext.get().getFilesDir(), "looks"), lookGuid + ".mklk");
    }

    /**
     * Saves the user's look: its effects (file), its thumbnail (PNG beside it) and its Look row
     * (user-made, shown as new when markSaved); completes with the look's guid.
     */
    public static com.google.common.util.concurrent.ListenableFuture<String> saveTemplate(String lookGuid, String name, android.graphics.Bitmap thumbnail,
            SupportMode supportMode, List<YMKPrimitiveData.Effect> effects, boolean markSaved) {
        com.google.common.util.concurrent.SettableFuture<String> result = com.google.common.util.concurrent.SettableFuture.create();
        Schedulers.io().scheduleDirect(() -> {
            try {
                java.io.File file = lookFile(lookGuid);
                file.getParentFile().mkdirs();
                JsonObject look = new JsonObject();
                look.add("effects", GSON.toJsonTree(effects));
                java.nio.file.Files.write(file.toPath(), look.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                java.io.File image = new java.io.File(file.getParentFile(), lookGuid + ".png");
                try (java.io.OutputStream out = new java.io.FileOutputStream(image)) {
                    thumbnail.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                ContentValues values = new ContentValues();
                values.put("Guid", lookGuid);
                values.put("Type", LookType.USERMADE.name());
                values.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
                values.put("SupportMode", supportMode.name());
                values.put("Name", name);
                values.put("Thumbnail", image.getPath());
                values.put("IsNew", markSaved ? 1 : 0);
                writableDb().insertWithOnConflict("Look", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result.set(lookGuid);
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result;
    }

    /** The effects of a saved look; empty when it has none stored. */
    public static List<YMKPrimitiveData.Effect> getEffectsOfLook(YMKPrimitiveData.LookData look) {
        java.io.File file = lookFile(look.getGuid());
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try {
            JsonObject json = GSON.fromJson(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
            return GSON.fromJson(json.get("effects"), new TypeToken<List<YMKPrimitiveData.Effect>>() {}.getType());
        } catch (java.io.IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The patterns linked to the palette (from the source, when given) whose stored position bits
     * (TemplateConsts.PatternPosition, the data's "position"; a pattern without one fits any) meet
     * one of the positions (none given: all). The sub-palette's index string doesn't narrow the links.
     */
    public static List<String> getPatternIdsByPalette(String paletteGuid, String indexString, List<Integer> positions, YMKPrimitiveData.SourceType source) {
        List<String> result = new ArrayList<>();
        String sourceName = source != null ? source.name() : "";
        for (String guid : queryStrings("SELECT p.Guid FROM PatternPalette l JOIN Pattern p ON p.Guid = l.PatternGuid WHERE l.PaletteGuid = ?"
                + " AND (? = '' OR p.Source = ?) ORDER BY l.rowid", String.valueOf(paletteGuid), sourceName, sourceName)) {
            String data = queryString("SELECT Data FROM Pattern WHERE Guid = ?", guid);
            JsonElement position = data == null ? null : GSON.fromJson(data, JsonObject.class).get("position");
            boolean fits = positions == null || positions.isEmpty() || position == null;
            for (int i = 0; !fits && i < positions.size(); i++) {
                fits = (position.getAsInt() & positions.get(i)) != 0;
            }
            if (fits) {
                result.add(guid);
            }
        }
        return result;
    }

    /**
     * The stored strengths at the sub-palette's indices ("0,2": the first and third colour's); a colour without one
     * (a template's palette stores none) has 50, as FaceContourPanel.buildColorGroups gives it.
     */
    public static List<Integer> getSubColorIntensities(String patternGuid, String paletteGuid, String indexString) {
        List<Integer> all = getIntensities(patternGuid, paletteGuid);
        List<Integer> result = new ArrayList<>();
        for (String index : String.valueOf(indexString).split(",")) {
            int i = index.trim().isEmpty() ? -1 : Integer.parseInt(index.trim());
            if (i >= 0) {
                result.add(i < all.size() ? all.get(i) : 50);
            }
        }
        return result;
    }

    public static List<Integer> getSubPaletteIntensities(String patternGuid, String paletteGuid, String indexString) {
        return getSubColorIntensities(patternGuid, paletteGuid, indexString);
    }

    public static List<Integer> getColorIntensityInDesignPackage(String patternGuid, String paletteGuid, String indexString) {
        return getSubColorIntensities(patternGuid, paletteGuid, indexString);
    }

    /** The size (eye colour lens) stored with the palette for the pattern; -1 when none is. */
    public static int getSize(String patternGuid, String paletteGuid) {
        YmkDatabase.PaletteInfos.PaletteInfo info = getPaletteInfo(patternGuid, paletteGuid);
        return info == YmkDatabase.PaletteInfos.EMPTY ? -1 : info.getIndex();
    }

    /** The colour indices the pattern uses of the palette (stored with it), else the first colorCount ones. */
    public static Single<List<Integer>> getColorIds(String patternGuid, String paletteGuid, int colorCount) {
        return Single.fromCallable(() -> {
            List<Integer> ids = new ArrayList<>();
            String stored = getPaletteInfo(patternGuid, paletteGuid).getColorIndexes();
            for (String id : (stored == null ? "" : stored).split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Integer.parseInt(id.trim()));
                }
            }
            for (int i = 0; ids.isEmpty() && i < colorCount; i++) {
                ids.add(i);
            }
            return ids;
        }).subscribeOn(Schedulers.io());
    }

    /** Stores the (lipstick) style the palette is shown in with the pattern. */
    public static Completable updatePattern(String patternGuid, String paletteGuid, String styleName) {
        JsonObject info = GSON.toJsonTree(getPaletteInfo(patternGuid, paletteGuid)).getAsJsonObject();
        info.addProperty("styleType", styleName);
        return savePaletteInfo(patternGuid, paletteGuid, GSON.fromJson(info, YmkDatabase.PaletteInfos.PaletteInfo.class));
    }

    /** The collage templates (guids) of the event (its EventTemplate rows). */
    public static List<String> getTemplateIdsByEventId(String eventId) {
        return queryStrings("SELECT TemplateGUID FROM EventTemplate WHERE EventId = ? ORDER BY rowid", String.valueOf(eventId));
    }

    /** getPatternIdsByPalette of the whole palette, read in the background. */
    public static Single<List<String>> getPatternIdsSingle(String paletteGuid, List<Integer> positions) {
        return Single.fromCallable(() -> getPatternIdsByPalette(paletteGuid, "", positions, null)).subscribeOn(Schedulers.io());
    }

    /** An accessory style: its masks, each with its colours (the i-th palette linked to the pattern). */
    public static final class StyleData {
        private final List<YMKPrimitiveData.Mask> masks;
        private final List<List<YMKPrimitiveData.DetectedColor>> colors;

        StyleData(List<YMKPrimitiveData.Mask> masks, List<List<YMKPrimitiveData.DetectedColor>> colors) {
            this.masks = masks;
            this.colors = colors;
        }

        public int getMaskCount() {
            return masks.size();
        }

        public YMKPrimitiveData.Mask getMask(int index) {
            return masks.get(index);
        }

        public int size() {
            return masks.size();
        }

        /** The colours of mask i; empty when no palette is linked for it. */
        public List<YMKPrimitiveData.DetectedColor> get(int index) {
            return index < colors.size() ? colors.get(index) : new ArrayList<YMKPrimitiveData.DetectedColor>();
        }

        public int indexOf(YMKPrimitiveData.Mask mask) {
            return masks.indexOf(mask);
        }
    }

    public static StyleData queryStyle(String patternGuid) {
        List<List<YMKPrimitiveData.DetectedColor>> colors = new ArrayList<>();
        for (String palette : queryStrings("SELECT PaletteGuid FROM PatternPalette WHERE PatternGuid = ? ORDER BY rowid", String.valueOf(patternGuid))) {
            colors.add(getColors(getPalette(palette)));
        }
        return new StyleData(getMasks(patternGuid), colors);
    }

    /** A pattern of an accessory feature. */
    public static boolean isAccessoryStyle(String patternGuid) {
        YMKPrimitiveData.PatternData pattern = getPattern(patternGuid);
        return pattern.getBeautyMode() != null && pattern.getBeautyMode().isAccessory();
    }

    /** Moves the palette to another pattern: its stored settings for the old pattern go with it, and it is linked to the new one. */
    public static Completable changePattern(String oldPatternGuid, String paletteGuid, String newPatternGuid) {
        return savePaletteInfo(newPatternGuid, paletteGuid, getPaletteInfo(oldPatternGuid, paletteGuid))
                .andThen(Completable.fromAction(() -> linkPattern(newPatternGuid, paletteGuid)));
    }

    /** The app's string resource named after the pattern (its info name); 0 when there is none. */
    public static int getPatternNameResId(String patternName) {
        android.content.Context context = com.pf.common.AppContext.get();
        return context.getResources().getIdentifier(String.valueOf(patternName).toLowerCase(java.util.Locale.US), "string", context.getPackageName());
    }

    /**
     * Stores a purchased makeup collection (the web store's payload: collectionGUID and its
     * subItems' guid/type/apiType/skuGUID/skuItemGUID) in MakeupCollection and CollectionSubItem.
     */
    public static Completable insertCollection(Object payload) {
        return Completable.fromAction(() -> {
            JsonObject json = GSON.toJsonTree(payload).getAsJsonObject();
            String guid = json.has("collectionGUID") ? json.get("collectionGUID").getAsString() : "";
            SQLiteDatabase db = writableDb();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CollectionGUID", guid);
                values.put("CollectionMeta", json.toString());
                db.insertWithOnConflict("MakeupCollection", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.delete("CollectionSubItem", "CollectionGUID = ?", new String[]{guid});
                for (JsonElement element : json.has("subItems") ? json.getAsJsonArray("subItems") : new com.google.gson.JsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    ContentValues row = new ContentValues();
                    row.put("CollectionGUID", guid);
                    row.put("ApiType", optString(item, "apiType"));
                    row.put("Type", optString(item, "type"));
                    row.put("GUID", optString(item, "guid"));
                    row.put("SkuGUID", optString(item, "skuGUID"));
                    row.put("SkuItemGUID", optString(item, "skuItemGUID"));
                    row.put("CollectionSubItemMeta", item.toString());
                    db.insert("CollectionSubItem", null, row);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }).subscribeOn(Schedulers.io());
    }

    private static String optString(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /** The palette's shade: its guid and colours (the shade finder's item). */
    public static YMKPrimitiveData.ShadeItem getShadeItem(String paletteGuid) {
        return new YMKPrimitiveData.ShadeItem(paletteGuid, getPalette(paletteGuid).getColors());
    }

    /** The look's row, read in the background (the bare guid when not installed). */
    public static Observable<YMKPrimitiveData.Look> queryLook(String lookGuid) {
        return getLook(lookGuid).toObservable();
    }

    /** The look isn't installed (or is hidden). */
    public static boolean needsDownload(YMKPrimitiveData.Look look) {
        return !isLookAvailable(look.getGuid());
    }

    /** The installed look was stored with an older template version than the app's. */
    public static boolean needsUpdate(String lookGuid) {
        String version = queryString("SELECT Version FROM Look WHERE Guid = ?", String.valueOf(lookGuid));
        return version != null && Float.parseFloat(version) < TemplateUtils.VERSION;
    }

    /** Shows the installed looks again (they are up to date). */
    public static void updateLooks(List<String> lookGuids) {
        for (String guid : lookGuids) {
            setLookEnabled(guid, true);
        }
    }

    /** Marks each look it is given as one of the collection (when there is one) and hands on its guid. */
    public static Function<String, Single<String>> lookSource(String collectionGuid, String type) {
        return lookGuid -> Single.fromCallable(() -> {
            if (collectionGuid != null && !collectionGuid.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("Type", LookType.MAKEUP_COLLECTION.name());
                writableDb().update("Look", values, "Guid = ?", new String[]{lookGuid});
            }
            return lookGuid;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The colour index sets of the palette: the distinct stored colour-index strings ("0,1") of its
     * settings for the patterns it goes with (those at the positions, when given); the whole
     * palette ("0,...,n-1") when none is stored.
     */
    public static List<String> getColorIndexSets(String paletteGuid, List<Integer> positions) {
        List<String> sets = new ArrayList<>();
        for (String pattern : getPatternIdsByPalette(paletteGuid, "", positions, null)) {
            String indexes = getPaletteInfo(pattern, paletteGuid).getColorIndexes();
            if (indexes != null && !indexes.isEmpty() && !sets.contains(indexes)) {
                sets.add(indexes);
            }
        }
        int count = getPalette(paletteGuid).getColorCount();
        StringBuilder all = new StringBuilder();
        for (int i = 0; sets.isEmpty() && i < count; i++) {
            all.append(i == 0 ? "" : ",").append(i);
        }
        if (all.length() > 0) {
            sets.add(all.toString());
        }
        return sets;
    }

    public static List<String> getHairColorIndexSets(String paletteGuid) {
        return getColorIndexSets(paletteGuid, null);
    }

    private static List<Integer> parseIndexes(String indexes) {
        List<Integer> result = new ArrayList<>();
        for (String index : String.valueOf(indexes).split(",")) {
            if (index.trim().matches("-?\\d+")) {
                result.add(Integer.parseInt(index.trim()));
            }
        }
        return result;
    }

    /** The colour indices stored for the pattern with the palette (its "colorIndexes"); empty when none are. */
    public static List<Integer> getPrimaryColorIndices(String patternGuid, String paletteGuid) {
        return parseIndexes(getPaletteInfo(patternGuid, paletteGuid).getColorIndexes());
    }

    /** The left and right colour indices stored for the pattern with the palette (its "sourceIndexes": left,right); -1 when not stored. */
    public static int getLeftColorIndex(String patternGuid, String paletteGuid) {
        List<Integer> indexes = parseIndexes(getPaletteInfo(patternGuid, paletteGuid).getSourceIndexes());
        return indexes.isEmpty() ? -1 : indexes.get(0);
    }

    public static int getRightColorIndex(String patternGuid, String paletteGuid) {
        List<Integer> indexes = parseIndexes(getPaletteInfo(patternGuid, paletteGuid).getSourceIndexes());
        return indexes.size() < 2 ? -1 : indexes.get(1);
    }

    /** The stored strengths of the palette's colours (the colour set narrows nothing stored). */
    public static List<Integer> getColorIntensities(String patternGuid, String paletteGuid, String colorSetId) {
        return getIntensities(patternGuid, paletteGuid);
    }

    /** The palette's sub-palettes (colour index sets), read in the background. */
    public static Single<List<String>> getSubPalettes(YMKPrimitiveData.ColorPrimitive palette) {
        return Single.fromCallable(() -> getColorIndexSets(palette.getGuid(), null)).subscribeOn(Schedulers.io());
    }

    /** Whether the palette is installed (true) - read in the background; the second argument asks to fetch a missing one, which only downloads can do. */
    public static Single<Boolean> loadPalette(String paletteGuid, boolean fetch) {
        return Single.fromCallable(() -> isPaletteValid(paletteGuid)).subscribeOn(Schedulers.io());
    }

    /** Stores a copy of the palette with the user's colours as a new CUSTOM palette linked to the pattern; its guid ("" when it could not be stored). */
    public static String createCustomPalette(YMKPrimitiveData.ColorPrimitive palette, YMKPrimitiveData.PatternData pattern, List<YMKPrimitiveData.DetectedColor> colors) {
        String guid = java.util.UUID.randomUUID().toString();
        YMKPrimitiveData.Palette data = new YMKPrimitiveData.Palette(guid, "", YMKPrimitiveData.SourceType.CUSTOM);
        data.setColors(toColorData(colors));
        data.setIntensities(palette.getIntensities());
        ContentValues values = new ContentValues();
        values.put("Guid", guid);
        values.put("BeautyMode", palette.getBeautyMode().name());
        values.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
        values.put("ColorCount", colors.size());
        values.put("SkuGuid", palette.getSkuGuid());
        values.put("Data", GSON.toJson(data));
        if (writableDb().insert("Palette", null, values) == -1) {
            return "";
        }
        linkPattern(pattern.getGuid(), guid);
        return guid;
    }

    private static final java.util.Map<BeautyMode, android.util.Pair<YMKPrimitiveData.Effect, SkuMetadata>> SKU_SET_EFFECTS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** The effect last applied for the feature from a SKU set (putEffect's twin; a null effect forgets it). */
    public static void saveSkuSetEffectParam(BeautyMode mode, YMKPrimitiveData.Effect effect, SkuMetadata skuSet) {
        if (effect == null) {
            SKU_SET_EFFECTS.remove(mode);
        } else {
            SKU_SET_EFFECTS.put(mode, android.util.Pair.create(effect, skuSet));
        }
    }

    /** The pattern's effect as the live camera applies it: the pattern of its feature, from its first colour (index 0). */
    public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.PatternData pattern) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        if (pattern != YMKPrimitiveData.PatternData.NONE && pattern.getBeautyMode() != null) {
            effects.add(new YMKPrimitiveData.Effect(pattern.getGuid(), pattern.getBeautyMode().name(), 0));
        }
        return effects;
    }

    /** Stores a downloaded makeup collection once its download ended; true when it was fully downloaded. */
    public static final class CollectionUpdater {
        private final Object payload;
        private final String lookType;

        CollectionUpdater(Object payload, String lookType) {
            this.payload = payload;
            this.lookType = lookType;
        }

        /** Stores the collection (and marks its looks with the look type, when given); the outcome is whether the download was full. */
        public Single<Boolean> apply(boolean fullyDownloaded) {
            return insertCollection(payload).andThen(Single.fromCallable(() -> {
                if (lookType != null) {
                    JsonObject json = GSON.toJsonTree(payload).getAsJsonObject();
                    ContentValues values = new ContentValues();
                    values.put("Type", lookType);
                    writableDb().update("Look", values, "Guid IN (SELECT GUID FROM CollectionSubItem WHERE CollectionGUID = ?)",
                            new String[]{String.valueOf(optString(json, "collectionGUID"))});
                }
                return fullyDownloaded;
            })).subscribeOn(Schedulers.io());
        }

        /** As apply(fully), for a download result whose fullyDownloaded flag it reads (Gson). */
        public Single<Boolean> apply(Object downloadResult) {
            JsonElement fully = GSON.toJsonTree(downloadResult).getAsJsonObject().get("fullyDownloaded");
            return apply(fully != null && fully.getAsBoolean());
        }
    }

    public static CollectionUpdater createCollectionUpdater(Object payload) {
        return new CollectionUpdater(payload, null);
    }

    /** The collection's looks are stored with the look type. */
    public static CollectionUpdater createLookUpdater(Object payload, String lookType) {
        return new CollectionUpdater(payload, lookType);
    }

    /** updatePalette of an installed palette's data (its colours as picked). */
    public static Completable updatePalette(YMKPrimitiveData.Palette palette, Object sessionGuid, BeautyMode beautyMode) {
        YMKPrimitiveData.ColorPrimitive primitive = getColorPrimitive(palette.getGuid());
        primitive.setColors(new ArrayList<>(palette.getColors()));
        return applyPalette(primitive, YMKPrimitiveData.PatternData.NONE, sessionGuid, beautyMode);
    }

    /** The colour keys of the palette: its colours' guids, in order; read in the background. */
    public static Single<List<String>> queryColorKeys(String paletteGuid) {
        return Single.fromCallable(() -> {
            List<String> keys = new ArrayList<>();
            for (YMKPrimitiveData.DetectedColor color : getPalette(paletteGuid).getColors()) {
                keys.add(color.getColorGuid());
            }
            return keys;
        }).subscribeOn(Schedulers.io());
    }

    /** The palette's colours of the colour key (for the pattern), read in the background. */
    public static Single<List<YMKPrimitiveData.DetectedColor>> queryColors(String patternGuid, String paletteGuid, String colorKey) {
        return Single.fromCallable(() -> {
            List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
            for (YMKPrimitiveData.DetectedColor color : getPalette(paletteGuid).getColors()) {
                if (java.util.Objects.equals(colorKey, color.getColorGuid())) {
                    colors.add(new YMKPrimitiveData.DetectedColor(color));
                }
            }
            return colors;
        }).subscribeOn(Schedulers.io());
    }

    /** A text kept in several languages (JSON: locale or language -> text), or plain text. */
    public static final class LocalizedText {
        private final String text;

        public LocalizedText(String text) {
            this.text = text == null ? "" : text;
        }

        /** The text in the user's locale, else language, else English; plain text as it is. */
        public String getLocaleText() {
            try {
                org.json.JSONObject texts = new org.json.JSONObject(text);
                java.util.Locale locale = java.util.Locale.getDefault();
                for (String key : new String[]{locale.toString(), locale.getLanguage(), "en"}) {
                    if (texts.has(key)) {
                        return texts.optString(key);
                    }
                }
                return "";
            } catch (org.json.JSONException e) {
                return text;
            }
        }
    }

    /** The palette's picked colours kept for the panel (restoreColors without a pattern). */
    public static Completable buildPanelCompletable(String paletteGuid, String skuGuid, List<YMKPrimitiveData.DetectedColor> colors) {
        return restoreColors(paletteGuid, "", colors);
    }
}
