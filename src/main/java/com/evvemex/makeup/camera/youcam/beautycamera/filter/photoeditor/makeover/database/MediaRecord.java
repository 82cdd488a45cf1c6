package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

/** A picture of the platform's media store as the library lists it: its album, size and rotation. */
public class MediaRecord {
    static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};

    private final long id;
    private final long albumId;
    private final int width;
    private final int height;
    private final int degrees;

    MediaRecord(Cursor c) {
        id = c.getLong(0);
        albumId = c.getLong(1);
        width = c.getInt(2);
        height = c.getInt(3);
        degrees = c.getInt(4);
    }

    public long getId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    /** The id of the picture's file record ({@link PhotoMeta}): the same media store row. */
    public long getPhotoId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public UIImageOrientation getOrientation() {
        switch (((degrees % 360) + 360) % 360) {
            case 90: return UIImageOrientation.ImageRotate90;
            case 180: return UIImageOrientation.ImageRotate180;
            case 270: return UIImageOrientation.ImageRotate270;
            default: return UIImageOrientation.ImageRotate0;
        }
    }
}
