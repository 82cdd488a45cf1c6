package com.perfectcorp.rulenotification;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stands in for the maker's rule-based notification library: keeps the rule server settings, the
 * enabled switch and the rules' last-modified time. No rule server is reached; a request is logged.
 */
public final class RuleNotification {
    private RuleNotification() {
    }

    static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("rule_notification", Context.MODE_PRIVATE);
    }

    public static void configure(String server, String key) {
        prefs().edit().putString("server", server).putString("key", key).apply();
    }

    public static long getLastModified() {
        return prefs().getLong("lastModified", 0L);
    }

    public static void setEnabled(boolean enabled) {
        prefs().edit().putBoolean("enabled", enabled).apply();
    }

    public static boolean isEnabled() {
        return prefs().getBoolean("enabled", true);
    }

    /** Records the rules request locally. */
    public static void send(Object request) {
        Log.i("RuleNotification", "rules request (not sent): " + request);
    }
}
