package com.perfectcorp.rulenotification;

/** Stands in for the maker's rule-based notification library: records when the last session ran. */
public final class RuleNotificationManager {
    private RuleNotificationManager() {
    }

    public static void setLastSessionTime(long time) {
        RuleNotification.prefs().edit().putLong("lastSessionTime", time).apply();
    }
}
