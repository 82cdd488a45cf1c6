package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A picture's file record in the platform's media store: its path, and its tags (the words of the
 * picture's description, separated by commas; the app tags its sample photos so).
 */
public class PhotoMeta {
    static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DESCRIPTION};

    private final long id;
    private final String filePath;
    private final Set<String> tags;

    PhotoMeta(Cursor c) {
        id = c.getLong(0);
        filePath = c.getString(1);
        String description = c.getString(2);
        tags = TextUtils.isEmpty(description) ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(description.trim().split("\\s*,\\s*")));
    }

    public long getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }
}
