package com.torletro.beautycircle.utility.doserver;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for outside code: makes the one-on-one server library's log writers. Level 0 logs
 * errors only, 1 adds writes, 2 and up add debug lines; all go to android.util.Log.
 */
public final class Logger implements LogWriter {
    /** Writes nothing. */
    public static final LogWriter NONE = new Logger(-1);

    private final int level;

    private Logger(int level) {
        this.level = level;
    }

    public static LogWriter create(Context context, int level) {
        return new Logger(level);
    }

    @Override
    public void debug(String tag, String message) {
        if (level >= 2) {
            Log.d(tag, String.valueOf(message));
        }
    }

    @Override
    public void e(String tag, String message) {
        if (level >= 0) {
            Log.e(tag, String.valueOf(message));
        }
    }

    @Override
    public void write(String tag, String line) {
        if (level >= 1) {
            Log.i(tag, String.valueOf(line));
        }
    }
}
