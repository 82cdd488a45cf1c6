package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;

import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a copy of the app's warnings and errors in a file under the app's files folder (logs/log.txt),
 * so they can be looked at after the fact; the file starts over once it passes 1 MB.
 */
public final class LogBackup implements Log.Printer {
    private static final long MAX_SIZE = 1024 * 1024;
    private static volatile boolean initialized;

    private final File file;
    private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private LogBackup(File file) {
        this.file = file;
    }

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        File dir = new File(context.getFilesDir(), "logs");
        if (dir.isDirectory() || dir.mkdirs()) {
            Log.addPrinter(new LogBackup(new File(dir, "log.txt")));
        }
    }

    @Override
    public synchronized void print(int priority, String tag, String message, Throwable t) {
        if (priority < android.util.Log.WARN) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(file, file.length() < MAX_SIZE))) {
            out.println(format.format(new Date()) + " " + tag + ": " + message);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException ignored) {
            // A log copy that can't be written is dropped.
        }
    }
}
