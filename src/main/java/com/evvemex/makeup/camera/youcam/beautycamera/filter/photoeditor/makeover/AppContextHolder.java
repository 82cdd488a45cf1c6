package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.DatabaseOpenHelper;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's context and its makeup database (ymk.sqlite) for code that has no context at hand,
 * with the background thread that database work and other off-main-thread work runs on.
 */
public final class AppContextHolder {
    private static final String TAG = "AppContextHolder";
    /** The one background thread for database and other off-main-thread work. */
    public static final Scheduler BACKGROUND_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(r -> new Thread(r, "AppBackground")));

    private AppContextHolder() {
    }

    public static Context getContext() {
        return AppContext.get();
    }

    private static DatabaseOpenHelper helper() {
        return DatabaseOpenHelper.Holder.INSTANCE.getHelper();
    }

    public static SQLiteDatabase getWritableDatabase() {
        return helper().getWritableDatabase();
    }

    public static SQLiteDatabase getReadableDatabase() {
        return helper().getReadableDatabase();
    }

    /** The table's name, checked against the database's schema. */
    public static String tableName(SQLiteDatabase db, String name) {
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{name})) {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("no table " + name + " in " + db.getPath());
            }
            return cursor.getString(0);
        }
    }

    /** Logs which database file and version are in use, ahead of a data error report. */
    public static void prepareLogging() {
        SQLiteDatabase db = getReadableDatabase();
        Log.i(TAG, "database " + db.getPath() + " version " + db.getVersion());
    }

    /** Closes and deletes the database; the next use creates it empty. */
    public static void resetDatabase() {
        helper().close();
        helper().reset();
    }

    /** Copies the database file into the app's external files folder. */
    public static void exportDatabase() {
        File folder = getContext().getExternalFilesDir(null);
        try {
            helper().backupTo(folder != null ? folder : getContext().getFilesDir());
        } catch (IOException e) {
            Log.e(TAG, "exportDatabase", e);
        }
    }
}
