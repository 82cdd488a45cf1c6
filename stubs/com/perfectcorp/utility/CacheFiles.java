package com.perfectcorp.utility;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Stands in for the maker's utility library: small text files kept in the app's cache or files folder by key. */
public final class CacheFiles {
    private CacheFiles() {
    }

    private static File file(boolean persistent, String key) {
        Context c = ActivityThread.currentApplication();
        File dir = new File(persistent ? c.getFilesDir() : c.getCacheDir(), "cachefiles");
        dir.mkdirs();
        return new File(dir, key);
    }

    /** The stored text, or null when there is none. */
    public static String read(boolean persistent, String key) {
        File f = file(persistent, key);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Log.w("CacheFiles", "read " + key, e);
            return null;
        }
    }

    public static void write(boolean persistent, String text, String key) {
        try {
            Files.write(file(persistent, key).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("CacheFiles", "write " + key, e);
        }
    }
}
