package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.lipstick;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Lipstick finishes: a finish (palette) keeps its values per style (pattern) in its Data JSON under "PaletteInfos", as PanelDataCenter stores them. */
public final class LipstickDao {
    private static final Gson GSON = new Gson();

    private LipstickDao() {
    }

    /** The finish's values for the style; a finish with none stored gives empty Details. */
    public static LipstickEntry.Details query(SQLiteDatabase db, String styleId, String finishId) {
        try (Cursor cursor = db.rawQuery("SELECT Data FROM Palette WHERE Guid = ?", new String[]{String.valueOf(finishId)})) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                JsonObject infos = GSON.fromJson(cursor.getString(0), JsonObject.class).getAsJsonObject("PaletteInfos");
                JsonElement info = infos == null ? null : infos.get(String.valueOf(styleId));
                if (info != null) {
                    return GSON.fromJson(info, LipstickEntry.Details.class);
                }
            }
        }
        return new LipstickEntry.Details();
    }
}
