/*
 * Static helpers run SQL over two tables of the caller's open database, with fixed table and
 * column names and bound arguments. SkuMetadataDao reads every row through query, which rebuilds a
 * SkuMetadata from the stored JSON and applies the row's status and auto-download flag; the list
 * readers then keep only available SKUs. insert and update both build their columns through
 * values, so the two store the same fields. DownloadConfig keeps one JSON per guid and brand.
 * Every brand guid passes through brand(), so a null brand and "" address the same rows.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SKU tables of the ymk database: SkuMetadata (each downloaded SKU's JSON by guid and brand,
 * with its download status and auto-download flag) and SkuDownloadConfig (the JSON of a SKU as it
 * was before an update replaced it).
 */
final class ConsultationSession {

    /**
     * Holds only nested helpers and static methods; it is never instantiated.
     */
    private ConsultationSession() {
    }

    static final class SkuMetadataDao {
        private static final String TABLE = "SkuMetadata";

        private SkuMetadataDao() {
        }

        /** The SKU of the locale that is valid now (of any brand; the first stored wins). */
        static SkuMetadata getValidSkuMetadata(SQLiteDatabase db, String guid, long now, String locale) {
            // The locale goes through String.valueOf, the same way values() stores it, so a null
            // locale matches rows written with the text "null". The query has no ORDER BY, so
            // "first" is whatever order SQLite returns, and the brand is not constrained.
            for (SkuMetadata sku : query(db, "Guid = ? AND Locale = ?", new String[]{guid, String.valueOf(locale)})) {
                if (isValid(sku, now)) {
                    return sku;
                }
            }
            return null;
        }

        /** The SKU's valid rows of the locale: of every brand when allBrands, else the activated brand's (brandless outside consultation). */
        static Collection<SkuMetadata> getValidSkuMetadataList(SQLiteDatabase db, String guid, long now, boolean allBrands, String locale) {
            List<SkuMetadata> result = new ArrayList<>();
            String where = allBrands ? "Guid = ? AND Locale = ?" : "Guid = ? AND Locale = ? AND BrandGuid = ?";
            // The brand comes from the launch flags; a null brand id becomes "" through brand(),
            // so outside consultation only rows stored without a brand match.
            String[] args = allBrands ? new String[]{guid, String.valueOf(locale)} : new String[]{guid, String.valueOf(locale), brand(QuickLaunchPreferenceHelper.LaunchFlags.getBrandId())};
            for (SkuMetadata sku : query(db, where, args)) {
                if (isValid(sku, now)) {
                    result.add(sku);
                }
            }
            return result;
        }

        static Collection<String> getSkuGuids(SQLiteDatabase db, String locale) {
            List<String> guids = new ArrayList<>();
            // distinct is true, so a guid stored for several brands appears once. No availability
            // check is made here, so deleted or expired SKUs are listed too.
            try (Cursor cursor = db.query(true, TABLE, new String[]{"Guid"}, "Locale = ?", new String[]{String.valueOf(locale)}, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    guids.add(cursor.getString(0));
                }
            }
            return guids;
        }

        static Boolean deleteAll(SQLiteDatabase db) {
            // Clears only SkuMetadata; SkuDownloadConfig rows are left as they are. The result is
            // true whatever number of rows was deleted.
            db.delete(TABLE, null, null);
            return true;
        }

        /** The stored SKU of the guid and brand (null: none). */
        static SkuInfo getItem(SQLiteDatabase db, String guid, String brandGuid) {
            List<SkuMetadata> skus = query(db, "Guid = ? AND BrandGuid = ?", new String[]{guid, brand(brandGuid)});
            // Only the first matching row is used, and the SkuInfo's JSON is rebuilt from the
            // parsed metadata by toJson rather than taken from the stored text.
            return skus.isEmpty() ? null : new SkuInfo(skus.get(0).toJson(), skus.get(0));
        }

        static void insert(SQLiteDatabase db, SkuMetadata sku, String brandGuid, JSONObject json, String status) {
            // With CONFLICT_REPLACE, a row that clashes with a unique constraint is deleted and
            // the new one inserted. AutoDownloaded is not among the values, so the replaced row's
            // flag is not carried over.
            db.insertWithOnConflict(TABLE, null, values(sku, brandGuid, json, status), SQLiteDatabase.CONFLICT_REPLACE);
        }

        static void update(SQLiteDatabase db, SkuMetadata sku, String brandGuid, JSONObject json, String status) {
            // Matches on guid and brand only, and AutoDownloaded is left untouched; when no row
            // matches, nothing is written and no row is added.
            db.update(TABLE, values(sku, brandGuid, json, status), "Guid = ? AND BrandGuid = ?", new String[]{sku.getGuid(), brand(brandGuid)});
        }

        static void markAutoDownloaded(SQLiteDatabase db, Collection<String> guids) {
            ContentValues values = new ContentValues();
            values.put("AutoDownloaded", 1);
            for (String guid : guids) {
                // One UPDATE per guid, across every brand and locale of that guid. It writes 1,
                // which query reads back as true because it is non-zero; an empty collection
                // changes nothing.
                db.update(TABLE, values, "Guid = ?", new String[]{guid});
            }
        }

        private static ContentValues values(SkuMetadata sku, String brandGuid, JSONObject json, String status) {
            ContentValues values = new ContentValues();
            values.put("Guid", sku.getGuid());
            values.put("BrandGuid", brand(brandGuid));
            values.put("Locale", String.valueOf(sku.getLocale()));
            values.put("Status", status);
            values.put("Metadata", json.toString());
            return values;
        }

        /** Not deleted, and now within the SKU's start and end dates (SkuMetadata.isAvailable reads the clock). */
        private static boolean isValid(SkuMetadata sku, long now) {
            return sku.isAvailable();
        }

        /** The rows' SKUs, each with its stored status (none stored: the server's) and auto-download flag. */
        private static List<SkuMetadata> query(SQLiteDatabase db, String where, String[] args) {
            List<SkuMetadata> skus = new ArrayList<>();
            try (Cursor cursor = db.query(TABLE, new String[]{"Metadata", "Locale", "Status", "AutoDownloaded"}, where, args, null, null, null)) {
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    // putOpt skips a null value, so a row with no stored status keeps the status
                    // inside its JSON; a stored status overwrites it.
                    json.putOpt("status", cursor.getString(2));
                    SkuMetadata sku = new SkuMetadata(json, cursor.getString(1));
                    sku.setAutoDownloaded(cursor.getInt(3) != 0);
                    skus.add(sku);
                }
            } catch (JSONException e) {
                // A malformed Metadata text fails the whole read with an unchecked exception; the
                // cursor is already closed by the try-with-resources. DownloadConfig.query instead
                // returns null in this case.
                throw new IllegalStateException(e);
            }
            return skus;
        }
    }

    static final class DownloadConfig {
        private static final String TABLE = "SkuDownloadConfig";

        private DownloadConfig() {
        }

        static JSONObject query(SQLiteDatabase db, String guid, String brandGuid) {
            try (Cursor cursor = db.query(TABLE, new String[]{"Metadata"}, "Guid = ? AND BrandGuid = ?", new String[]{guid, brand(brandGuid)}, null, null, null)) {
                // Only the first row is read; no row gives null.
                return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
            } catch (JSONException e) {
                // Unreadable JSON also gives null, so a caller cannot tell a missing config from a
                // corrupt one.
                return null;
            }
        }

        static void insert(SQLiteDatabase db, SkuMetadata sku, String brandGuid, JSONObject json) {
            ContentValues values = new ContentValues();
            values.put("Guid", sku.getGuid());
            values.put("BrandGuid", brand(brandGuid));
            values.put("Metadata", json.toString());
            // A row clashing with a unique constraint is replaced, so the latest saved JSON for a
            // guid and brand is the one kept.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static String brand(String brandGuid) {
        // Every reader and writer passes the brand through here; for example, getItem(db, g, null)
        // finds the row that insert(db, sku, null, …) wrote under "".
        return brandGuid != null ? brandGuid : "";
    }
}
