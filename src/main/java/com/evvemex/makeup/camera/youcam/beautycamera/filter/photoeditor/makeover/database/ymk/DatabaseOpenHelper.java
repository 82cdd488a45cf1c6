/*
 * Owns the content database file. The SCHEMA statements create every table on first open, and a
 * version change drops all listed tables and creates them again empty. One shared helper lives in
 * Holder.INSTANCE. Around a restore, backupTo checkpoints and copies the file, reset deletes it,
 * and reopen opens it again on a background thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * Opens the app's content database (templates, events, makeup collections) and holds its schema;
 * can back the file up and reopen it after a restore.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "ymk.sqlite";
    /**
     * Raising this runs onUpgrade on existing installs, which wipes every table in TABLES.
     */
    private static final int VERSION = 6;

    private static final String[] SCHEMA = {
            "CREATE TABLE EventTemplate (EventId TEXT NOT NULL, TemplateGUID TEXT NOT NULL)",
            "CREATE TABLE MakeupCollection (CollectionGUID TEXT PRIMARY KEY, CollectionMeta TEXT, is_read INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE CollectionSubItem (CollectionGUID TEXT NOT NULL, ApiType TEXT, Type TEXT, GUID TEXT, SkuGUID TEXT, SkuItemGUID TEXT,"
                    + " CollectionSubItemMeta TEXT)",
            "CREATE TABLE MakeupItemMetadata (Id INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Metadata TEXT NOT NULL)",
            "CREATE TABLE MakeupCategory (Id INTEGER PRIMARY KEY, Category TEXT NOT NULL)",
            "CREATE TABLE Film (CategoryId INTEGER NOT NULL, Position INTEGER NOT NULL, Film TEXT NOT NULL, PRIMARY KEY (CategoryId, Position))",
            "CREATE TABLE FilmCategory (Position INTEGER PRIMARY KEY, Category TEXT NOT NULL)",
            "CREATE TABLE Pattern (Guid TEXT PRIMARY KEY, BeautyMode TEXT NOT NULL, Source TEXT NOT NULL, ColorCount INTEGER NOT NULL DEFAULT 0, Data TEXT NOT NULL)",
            "CREATE TABLE Palette (Guid TEXT PRIMARY KEY, BeautyMode TEXT NOT NULL, Source TEXT NOT NULL, ColorCount INTEGER NOT NULL DEFAULT 0, SkuGuid TEXT, Type TEXT, Style TEXT, Data TEXT NOT NULL)",
            "CREATE TABLE PatternPalette (PatternGuid TEXT NOT NULL, PaletteGuid TEXT NOT NULL, PRIMARY KEY (PatternGuid, PaletteGuid))",
            "CREATE TABLE Look (Guid TEXT PRIMARY KEY, Type TEXT NOT NULL, Source TEXT NOT NULL, SupportMode TEXT NOT NULL, Name TEXT, Thumbnail TEXT, Version REAL NOT NULL DEFAULT 0,"
                    + " Enabled INTEGER NOT NULL DEFAULT 1, IsNew INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE FavoriteLook (LookGuid TEXT PRIMARY KEY, Time INTEGER NOT NULL)",
            "CREATE TABLE SkuList (ListId TEXT NOT NULL, SkuGuid TEXT NOT NULL, PRIMARY KEY (ListId, SkuGuid))",
            "CREATE TABLE SkuMetadata (Guid TEXT NOT NULL, BrandGuid TEXT NOT NULL, Locale TEXT, Status TEXT, AutoDownloaded INTEGER NOT NULL DEFAULT 0,"
                    + " Metadata TEXT NOT NULL, PRIMARY KEY (Guid, BrandGuid))",
            "CREATE TABLE SkuDownloadConfig (Guid TEXT NOT NULL, BrandGuid TEXT NOT NULL, Metadata TEXT NOT NULL, PRIMARY KEY (Guid, BrandGuid))",
            "CREATE TABLE SkuSet (Guid TEXT PRIMARY KEY, Type TEXT NOT NULL, Data TEXT NOT NULL)",
            "CREATE TABLE SkuSetPattern (SkuSetGuid TEXT NOT NULL, PatternGuid TEXT NOT NULL, Metadata TEXT NOT NULL, PRIMARY KEY (SkuSetGuid, PatternGuid))",
            "CREATE TABLE AccountItem (Id TEXT PRIMARY KEY, Item TEXT NOT NULL)",
    };

    /**
     * Must name every table that SCHEMA creates. A table missing here would survive an upgrade,
     * and the CREATE TABLE in onCreate would then fail because the table already exists.
     */
    private static final String[] TABLES = {"EventTemplate", "MakeupCollection", "CollectionSubItem", "MakeupItemMetadata", "MakeupCategory", "Film", "FilmCategory",
            "Pattern", "Palette", "PatternPalette", "Look", "FavoriteLook", "SkuList", "SkuMetadata", "SkuDownloadConfig", "SkuSet", "SkuSetPattern", "AccountItem"};

    /** The process-wide helper. */
    public enum Holder {
        INSTANCE;

        /**
         * Built when INSTANCE is first used, from AppContext.get(), so that first use has to come
         * after AppContext can return a context. Building a SQLiteOpenHelper does not open the
         * file yet.
         */
        private final DatabaseOpenHelper helper = new DatabaseOpenHelper(AppContext.get());

        public DatabaseOpenHelper getHelper() {
            return helper;
        }
    }

    private final Context context;

    DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        // Kept to find the database file's path for backupTo and reset.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs in order, and no statement uses IF NOT EXISTS. Running this against tables that
        // already exist throws.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both versions: going from 5 to 6, or from 1 to 6, drops every table and rebuilds
        // it empty, with no data carried over.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Copies the database file into the folder under its own name. */
    public void backupTo(File folder) throws IOException {
        try (Cursor cursor = getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            cursor.moveToFirst();
        }
        // Copies to folder/ymk.sqlite and overwrites any file already there; journal files are not
        // copied.
        Files.copy(context.getDatabasePath(getDatabaseName()), new File(folder, getDatabaseName()));
    }

    /** Deletes the closed database with its journal, so a restored file replaces it whole. */
    public void reset() {
        // Uses the same path that backupTo copies from.
        SQLiteDatabase.deleteDatabase(context.getDatabasePath(getDatabaseName()));
    }

    /** Opens the database again in the background. */
    public ListenableFuture<SQLiteDatabase> reopen() {
        // getWritableDatabase runs on a pool thread, creating or upgrading the schema if needed.
        // The future completes with the open database, or fails with what that call threw.
        ListenableFutureTask<SQLiteDatabase> task = ListenableFutureTask.create(this::getWritableDatabase);
        // Runs on AsyncTask's shared pool so that opening the database does not block the calling
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }
}
