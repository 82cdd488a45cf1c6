/*
 * Sends debug lines both to the Android log and to a LogWriter created from the app context when
 * the class loads, but only while the static enabled flag is true.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.torletro.beautycircle.utility.doserver.LogWriter;
import com.torletro.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public class DebugLogger {
    private static LogWriter logger = createLogger();
    private static boolean enabled = false;

    private static LogWriter createLogger() {
        return Logger.create(AppContext.get(), 3);
    }

    public static void logDebug(String subFeature, String line) {
        if (!enabled) {
            return;
        }
        Log.i(subFeature, line);
        logger.write(subFeature, line);
    }
}
