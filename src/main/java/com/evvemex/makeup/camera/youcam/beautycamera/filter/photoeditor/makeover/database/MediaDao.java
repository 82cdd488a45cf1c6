package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.pf.common.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The photo albums (folders) of the platform's media store, their photos and paths, newest first. */
public class MediaDao {
    private static final String[] COLUMNS = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
    private static final ImageDao IMAGES = new ImageDao();
    private static final String ORDER = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

    /** The albums; with excludeCache, those in the app's external cache folder (as AlbumStore.CACHE_PATHS) are left out. */
    public List<Album> listAlbums(boolean excludeCache) {
        Map<Long, Album> albums = new LinkedHashMap<>();
        try (Cursor c = query(COLUMNS, null, null)) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(3);
                if (excludeCache && isCached(path)) {
                    continue;
                }
                long id = c.getLong(0);
                Album a = albums.get(id);
                // Rows come newest first, so an album's first row is its cover.
                albums.put(id, a == null
                        ? new Album(id, c.getString(1), 1, c.getLong(2), c.getLong(2), path, c.getLong(4) * 1000, false)
                        : new Album(id, a.name, a.count + 1, a.coverMediaId, a.coverPhotoId, a.coverPath, a.lastModified, false));
            }
        }
        return new ArrayList<>(albums.values());
    }

    /** The album, or null when no photo is in it. */
    public Album getAlbum(long albumId) {
        for (Album album : listAlbums(false)) {
            if (album.id == albumId) {
                return album;
            }
        }
        return null;
    }

    /** The album's photos; those of the sample album (id -1) are the photos in its folder (ImageEngineUtils.getSampleFolder()). */
    public long[] getMediaIds(long albumId) {
        boolean sample = albumId == -1L;
        try (Cursor c = query(new String[]{MediaStore.Images.Media._ID}, sample ? MediaStore.Images.Media.DATA + " LIKE ?" : MediaStore.Images.Media.BUCKET_ID + "=?",
                new String[]{sample ? ImageEngineUtils.getSampleFolder() + "/%" : String.valueOf(albumId)})) {
            long[] ids = new long[c == null ? 0 : c.getCount()];
            for (int i = 0; i < ids.length && c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        }
    }

    /** A media record and its photo file are the same media store row, so the ids are the same. */
    public long[] getPhotoIds(long albumId) {
        return getMediaIds(albumId);
    }

    public long getPhotoId(long mediaId) {
        MediaRecord record = IMAGES.getMediaRecord(mediaId);
        return record == null ? -1L : record.getPhotoId();
    }

    /** The photo's file path, or null when there is no such photo. */
    public String getPath(long photoId) {
        PhotoMeta meta = IMAGES.getPhotoMeta(photoId);
        return meta == null ? null : meta.getFilePath();
    }

    private static boolean isCached(String path) {
        File cacheDir = AppContext.get().getExternalCacheDir();
        return path != null && cacheDir != null && path.toLowerCase(Locale.US).startsWith(cacheDir.getPath().toLowerCase(Locale.US));
    }

    private static Cursor query(String[] columns, String selection, String[] args) {
        return AppContext.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, args, ORDER);
    }
}
