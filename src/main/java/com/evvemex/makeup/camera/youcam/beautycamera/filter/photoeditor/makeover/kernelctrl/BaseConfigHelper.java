/*
 * Holds one JSON settings file in the config folder under the external storage root. A subclass
 * passes the file name, and the constructor reads the file straight away. Settings live in the
 * in-memory object: the typed getters read it, falling back to a default when a key is absent, and
 * the setters change only memory until save writes the whole object back. load, save and
 * deleteFile keep the in-memory object and the file in step.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.os.Environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Base of the debug configuration files kept in a folder on external storage: their folders, and
 * a JSON object read from and written to one file.
 */
public abstract class BaseConfigHelper {

    public static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MakeupCam/";
    public static final String CONFIG_FOLDER = ROOT_FOLDER + "config/";
    /**
     * This is the same path string as CONFIG_FOLDER.
     */
    public static final String configFolderPath = CONFIG_FOLDER;
    public static final String dataFolderPath = ROOT_FOLDER + "data/";

    private final File file;
    protected JsonObject json = new JsonObject();

    protected BaseConfigHelper(String fileName) {
        file = new File(CONFIG_FOLDER, fileName);
        // The file is read here, inside the base constructor, before any subclass constructor code
        // runs.
        load();
    }

    public boolean hasConfigFile() {
        return file.isFile();
    }

    /** Re-reads the file; a missing or broken file leaves every setting at its default. */
    public void load() {
        // The object is reset first, so a missing, unreadable or malformed file leaves every
        // getter on its default.
        json = new JsonObject();
        if (!hasConfigFile()) {
            return;
        }
        try {
            JsonElement element = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A top-level array or primitive is ignored, which keeps the empty object.
            if (element.isJsonObject()) {
                json = element.getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            Log.w("BaseConfigHelper", "cannot read " + file, e);
        }
    }

    public boolean save() {
        try {
            // Missing folders are created; if that fails, the write below throws an IOException
            // and save returns false.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.w("BaseConfigHelper", "cannot write " + file, e);
            return false;
        }
    }

    public boolean deleteFile() {
        // The in-memory settings are cleared even when the file can't be deleted.
        json = new JsonObject();
        return file.delete();
    }

    protected boolean getBoolean(String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    protected int getInt(String key, int def) {
        // def is used only when the key is absent; a value that can't be read as an int throws
        // instead.
        return json.has(key) ? json.get(key).getAsInt() : def;
    }

    protected float getFloat(String key, float def) {
        return json.has(key) ? json.get(key).getAsFloat() : def;
    }

    protected String getString(String key, String def) {
        return json.has(key) ? json.get(key).getAsString() : def;
    }

    protected void set(String key, boolean value) {
        // Setters change memory only; call save to keep the change in the file.
        json.addProperty(key, value);
    }

    protected void set(String key, Number value) {
        json.addProperty(key, value);
    }

    protected void set(String key, String value) {
        json.addProperty(key, value);
    }
}
