/*
 * Sends consultation debug and error messages to one shared LogWriter, chosen when the class
 * loads: a real writer if the consultation-mode launch flag is set, otherwise Logger.NONE.
 * reinitLogger lets a flag turned on later take effect without restarting the app.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import com.torletro.beautycircle.utility.doserver.LogWriter;
import com.torletro.beautycircle.utility.doserver.Logger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public final class ConsultationLogger {
    private static LogWriter logger = createLogger();

    private static LogWriter createLogger() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ?
                Logger.create(AppContext.getContext(), 2) :
                // NONE 等級 logger
                Logger.NONE;
    }

    public static void logDebug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void logDebugWithError(String tag, String message, Throwable error) {
        // The throwable's stack trace is appended after a newline, so the message and the trace go
        // out as one entry.
        logger.debug(tag, message + "\n" + Log.getStackTraceString(error));
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable error) {
        logger.e(tag, message + "\n" + Log.getStackTraceString(error));
    }

    public static void reinitLogger() {
        // 如果原本使用 NONE 等級，所以 flag 一開啟就可以取得正確的等級，而不需要 APP 重啟
        if (logger == Logger.NONE) {
            // Only a NONE writer is replaced, and the flag is not read again here, so an already
            // created writer is kept as is.
            logger = Logger.create(AppContext.getContext(), 2);
        }
    }
}
