package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Palette rows of the makeup database (Palette table). */
public final class PaletteDao {
    private PaletteDao() {
    }

    /** What a product line shows for a palette: its colour number (a hair colour palette is named by it). */
    public static final class PaletteInfo {
        public final String colorNumber;

        PaletteInfo(String colorNumber) {
            this.colorNumber = colorNumber;
        }
    }

    public static final class Lookup {
        private Lookup() {
        }

        /** The palette's info (its name in the stored Data); null when the palette is not installed. */
        public static PaletteInfo getPaletteInfo(SQLiteDatabase db, String paletteGuid) {
            try (Cursor cursor = db.rawQuery("SELECT Data FROM Palette WHERE Guid = ?", new String[]{String.valueOf(paletteGuid)})) {
                if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                    return null;
                }
                JsonElement name = new Gson().fromJson(cursor.getString(0), JsonObject.class).get("name");
                return new PaletteInfo(name == null || name.isJsonNull() ? "" : name.getAsString());
            }
        }
    }
}
