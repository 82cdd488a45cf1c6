package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.google.common.io.Files;
import com.pf.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * One server answer kept as a JSON file in the app's files (json_cache/name.json). It needs an
 * update when the file is missing or older than a day, as the other cached answers (ItemSource).
 */
public final class JsonFileCache {
    private static final long LIFETIME = TimeUnit.DAYS.toMillis(1);

    private final File file;
    private JSONObject json;

    public JsonFileCache(String name) {
        this.file = new File(new File(AppContext.get().getFilesDir(), "json_cache"), name + ".json");
    }

    public boolean needsUpdate() {
        return !file.exists() || System.currentTimeMillis() - file.lastModified() >= LIFETIME;
    }

    /** The cached object, or null when there is none or it doesn't parse. */
    public synchronized JSONObject getJson() {
        if (json == null && file.exists()) {
            try {
                json = new JSONObject(Files.asCharSource(file, StandardCharsets.UTF_8).read());
            } catch (IOException | JSONException e) {
                return null;
            }
        }
        return json;
    }

    public synchronized void setJson(JSONObject json) {
        this.json = json;
    }

    /** Writes the object set last to the file. */
    public synchronized void save() {
        if (json == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            Files.asCharSink(file, StandardCharsets.UTF_8).write(json.toString());
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + file, e);
        }
    }
}
