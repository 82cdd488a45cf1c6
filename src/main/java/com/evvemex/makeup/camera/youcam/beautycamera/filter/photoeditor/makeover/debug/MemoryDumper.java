package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug;

import android.os.Debug;

import com.google.gson.Gson;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * Debug aid: logs the memory in use and, when its config asks for it, writes a heap dump to the
 * config's folder.
 */
public final class MemoryDumper {
    public static final MemoryDumper INSTANCE = new MemoryDumper();
    private static final String TAG = "MemoryDumper";
    private volatile Config config = new Config();

    private MemoryDumper() {
    }

    /** The settings read from MemoryConfig.json. */
    public static final class Config {
        public boolean dumpHeap;
        public String folder;
    }

    /** Reads a config file; null when it can't be read or parsed. */
    public static Config loadConfig(File file) {
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, Config.class);
        } catch (Exception e) {
            Log.w(TAG, "loadConfig " + file, e);
            return null;
        }
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /** Dumps under a generic label. */
    public static void dump() {
        INSTANCE.dump(TAG, "dump");
    }

    public void dump(String tag, String label) {
        Runtime rt = Runtime.getRuntime();
        Log.i(tag, label + ": java " + (rt.totalMemory() - rt.freeMemory()) + "/" + rt.maxMemory()
                + ", native " + Debug.getNativeHeapAllocatedSize());
        Config c = config;
        if (c != null && c.dumpHeap && c.folder != null) {
            try {
                Debug.dumpHprofData(new File(c.folder, label + "_" + System.currentTimeMillis() + ".hprof").getPath());
            } catch (Exception e) {
                Log.w(tag, "dumpHprofData", e);
            }
        }
    }
}
