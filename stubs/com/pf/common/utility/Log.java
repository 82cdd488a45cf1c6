package com.pf.common.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's common-library logger: writes through android.util.Log at a settable
 * level and hands each line to the added printers. The message parts are joined; a trailing
 * Throwable is logged with its stack trace.
 */
public final class Log {
    /** Receives each line that passes the level. */
    public interface Printer {
        void print(int priority, String tag, String message, Throwable t);
    }

    /** Printers that callers can add. */
    public enum Printers implements Printer {
        /** Keeps warnings and errors for crash reports; no crash reporter runs here. */
        CRASHLYTICS {
            @Override
            public void print(int priority, String tag, String message, Throwable t) {
            }
        }
    }

    private static final CopyOnWriteArrayList<Printer> printers = new CopyOnWriteArrayList<>();
    private static volatile int logLevel = android.util.Log.VERBOSE;
    private static volatile boolean debuggable = true;

    private Log() {
    }

    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void addPrinter(Printer printer) {
        printers.addIfAbsent(printer);
    }

    /** Logs each activity lifecycle step at debug level. */
    public static void traceActivityLifecycles(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { d("ActivityLifecycle", a, " onCreate"); }
            @Override public void onActivityStarted(Activity a) { d("ActivityLifecycle", a, " onStart"); }
            @Override public void onActivityResumed(Activity a) { d("ActivityLifecycle", a, " onResume"); }
            @Override public void onActivityPaused(Activity a) { d("ActivityLifecycle", a, " onPause"); }
            @Override public void onActivityStopped(Activity a) { d("ActivityLifecycle", a, " onStop"); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { d("ActivityLifecycle", a, " onSaveInstanceState"); }
            @Override public void onActivityDestroyed(Activity a) { d("ActivityLifecycle", a, " onDestroy"); }
        });
    }

    private static void write(int priority, String tag, Object[] parts) {
        if (priority < logLevel || (!debuggable && priority < android.util.Log.INFO)) {
            return;
        }
        Throwable t = null;
        StringBuilder sb = new StringBuilder();
        int n = parts == null ? 0 : parts.length;
        if (n > 0 && parts[n - 1] instanceof Throwable) {
            t = (Throwable) parts[--n];
        }
        for (int i = 0; i < n; i++) {
            sb.append(parts[i]);
        }
        String message = sb.toString();
        String tg = tag == null ? "Log" : tag;
        android.util.Log.println(priority, tg, t == null ? message : message + '\n' + android.util.Log.getStackTraceString(t));
        for (Printer p : printers) {
            p.print(priority, tg, message, t);
        }
    }

    public static void v(String tag, Object... parts) { write(android.util.Log.VERBOSE, tag, parts); }
    public static void verbose(String tag, Object... parts) { write(android.util.Log.VERBOSE, tag, parts); }
    public static void d(String tag, Object... parts) { write(android.util.Log.DEBUG, tag, parts); }
    /** Logs the calling method's name: a trace line. */
    public static void d() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        write(android.util.Log.DEBUG, caller.getClassName(), new Object[] {caller.getMethodName()});
    }
    public static void debug(String tag, Object... parts) { write(android.util.Log.DEBUG, tag, parts); }
    public static void trace(String tag, Object... parts) { write(android.util.Log.DEBUG, tag, parts); }
    public static void debugTrace(String tag, Object... parts) { write(android.util.Log.DEBUG, tag, parts); }
    public static void i(String tag, Object... parts) { write(android.util.Log.INFO, tag, parts); }
    public static void info(String tag, Object... parts) { write(android.util.Log.INFO, tag, parts); }
    public static void w(String tag, Object... parts) { write(android.util.Log.WARN, tag, parts); }
    public static void warn(String tag, Object... parts) { write(android.util.Log.WARN, tag, parts); }
    public static void e(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void error(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void logError(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void logException(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void exception(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void report(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void reportError(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void bug(String tag, Object... parts) { write(android.util.Log.ERROR, tag, parts); }
    public static void fatal(String tag, Object... parts) { write(android.util.Log.ASSERT, tag, parts); }
    public static void wtf(String tag, Object... parts) { write(android.util.Log.ASSERT, tag, parts); }

    /** Logs the parts under the tag "Log" at debug level. */
    public static void log(Object... parts) { write(android.util.Log.DEBUG, null, parts); }
    public static void logObjects(Object... parts) { write(android.util.Log.DEBUG, null, parts); }

    public static void printStackTrace(Throwable t) { write(android.util.Log.ERROR, null, new Object[] {t}); }

    public static String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }
}
