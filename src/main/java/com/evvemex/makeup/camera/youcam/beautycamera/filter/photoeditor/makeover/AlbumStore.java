/*
 * Lazily creates and caches process-wide objects: one database helper, one readable and one
 * writable SQLite handle opened from it, five data-access objects, and the develop directory path.
 * Every getter is static synchronized, so all of them share the class lock and concurrent first
 * calls build each object only once. The two database getters go through getDbHelper, so the
 * helper is created on whichever of them runs first. A static initializer records the external
 * cache directory in lower case, and nothing here is ever released or reset.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.DatabaseHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.FileDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ImageDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.SettingDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ThumbnailDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DevelopSetting;

import java.io.File;
import java.util.Locale;

public class AlbumStore
{
    /** {@link MediaStore.Images.Media} */
    public static final Uri IMAGE_URI        = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /** {@link MediaStore.Images.Thumbnails} */
    public static final Uri THUMBNAIL_URI    = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    public static final String ONE =  String.valueOf(1);

    /** Supported image file extensions */
    public static final String[] IMAGE_EXTENSIONS = new String[] {".jpg", ".jpeg", ".png"};

    /** Lower-cased external cache directory path, empty if unavailable. */
    public static String[] CACHE_PATHS;

    static
    {
        File cacheDir = null;
        // Any Throwable from Globals or getExternalCacheDir leaves cacheDir null, so loading this
        // class cannot fail here.
        try { cacheDir = Globals.getInstance().getExternalCacheDir(); } catch (Throwable t) {/* do nothing */}
        if (cacheDir != null)
        {
            // Locale.US keeps the lower-casing the same whatever the device locale is, so a
            // Turkish locale does not turn "I" into a dotless "ı".
            CACHE_PATHS = new String[] { cacheDir.getPath().toLowerCase(Locale.US) };
        }
        else
        {
            // An empty array rather than null lets callers loop over CACHE_PATHS without a null
            // check.
            CACHE_PATHS = new String[0];
        }
    }

    /**
     * Each of these fields starts null and is set by its own getter on first call; they are read
     * and written only inside the synchronized getters.
     */
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    private static ImageDao imageStore;
    private static ThumbnailDao thumbnailStore;
    private static FileDao fileStore;
    private static SettingDao settingStore;
    private static MediaDao mediaStore;

    private static String developDirectory;

    private static synchronized DatabaseHelper getDbHelper()
    {
        if (dbHelper == null)
        {
            Globals globals = Globals.getInstance();
            // The Globals instance is passed as the helper's context, and this one helper serves
            // both the readable and the writable handle.
            dbHelper = new DatabaseHelper(globals);
        }
        return dbHelper;
    }

    public static synchronized SQLiteDatabase getReadableDatabase()
    {
        if (readableDb == null)
        {
            // The readable handle is cached on its own field, apart from the writable one, so each
            // is opened at most once.
            readableDb = getDbHelper().getReadableDatabase();
        }
        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDatabase()
    {
        if (writableDb == null)
        {
            writableDb = getDbHelper().getWritableDatabase();
        }
        return writableDb;
    }

    public static synchronized ImageDao getImageStore()
    {
        if (imageStore == null)
        {
            imageStore = new ImageDao();
        }
        return imageStore;
    }

    public static synchronized ThumbnailDao getThumbnailStore()
    {
        if (thumbnailStore == null)
        {
            thumbnailStore = new ThumbnailDao();
        }
        return thumbnailStore;
    }

    public static synchronized FileDao getFileStore()
    {
        if (fileStore == null)
        {
            fileStore = new FileDao();
        }
        return fileStore;
    }

    public static synchronized SettingDao getSettingStore()
    {
        if (settingStore == null)
        {
            settingStore = new SettingDao();
        }
        return settingStore;
    }

    public static synchronized MediaDao getMediaStore()
    {
        if (mediaStore == null)
        {
            mediaStore = new MediaDao();
        }
        return mediaStore;
    }

    public static synchronized String getDevelopDirectory()
    {
        if (developDirectory == null)
        {
            // The directory is read once and then reused. If getDirectory returns null, the field
            // stays null and the next call asks DevelopSetting again.
            developDirectory = DevelopSetting.getInstance().getDirectory();
        }
        return developDirectory;
    }
}
