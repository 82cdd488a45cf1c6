package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AccountItemsResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The items the signed-in account owns (table AccountItem: id and the server's JSON of the item). */
public final class AccountItemDao {
    private AccountItemDao() {
    }

    /** The stored items among the ids; ids with no stored item are left out. */
    public static List<AccountItemsResponse.Item> query(SQLiteDatabase db, Collection<String> ids) {
        List<AccountItemsResponse.Item> items = new ArrayList<>();
        for (String id : ids) {
            try (Cursor c = db.query("AccountItem", new String[]{"Item"}, "Id=?", new String[]{id}, null, null, null)) {
                if (c.moveToFirst()) {
                    items.add(new AccountItemsResponse.Item(id, new JSONObject(c.getString(0))));
                }
            } catch (JSONException e) {
                // An unreadable row counts as not stored.
            }
        }
        return items;
    }

    public static void insert(SQLiteDatabase db, AccountItemsResponse.Item item) {
        ContentValues values = new ContentValues();
        values.put("Id", item.id);
        values.put("Item", item.json.toString());
        db.insertWithOnConflict("AccountItem", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void clear(SQLiteDatabase db) {
        db.delete("AccountItem", null, null);
    }
}
