package com.pf.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stands in for the maker's common-library application holder: keeps the Application given at
 * start, posts work to the main thread and makes the default notification channel.
 */
public final class AppContext {
    private static final String DEFAULT_CHANNEL_ID = "default";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile Application application;

    private AppContext() {
    }

    /**
     * Keeps the application. The native libraries named (the makeup engines) are not loaded:
     * those engines are stand-ins here.
     */
    public static void init(Application app, List<String> libraries) {
        application = app;
    }

    public static Application get() {
        if (application == null) {
            throw new IllegalStateException("AppContext.init not called");
        }
        return application;
    }

    public static Application getContext() {
        return get();
    }

    public static Application getApplication() {
        return get();
    }

    public static Application getInstance() {
        return get();
    }

    public static boolean isDebug() {
        return (get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggable() {
        return isDebug();
    }

    public static boolean isTestMode() {
        return ActivityManager.isRunningInTestHarness();
    }

    public static boolean isMainProcess() {
        String process = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
        return process == null || process.equals(get().getPackageName());
    }

    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    public static void postToMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    /** Runs at once when called on the main thread, else posts. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    /** The activity that a context wraps, or null. */
    public static Activity from(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity toActivity(Context context) {
        return from(context);
    }

    /** The app's default notification channel, made on first use (null before Android O). */
    public static NotificationChannel getDefaultNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager nm = (NotificationManager) get().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(DEFAULT_CHANNEL_ID);
        if (channel == null) {
            CharSequence name = get().getApplicationInfo().loadLabel(get().getPackageManager());
            channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }
        return channel;
    }

    public static NotificationChannel getNotificationChannel() {
        return getDefaultNotificationChannel();
    }
}
