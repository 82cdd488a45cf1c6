package com.perfectcorp.rulenotification;

/** Stands in for the maker's rule-based notification library: records when the user left the app. */
public final class RuleNotificationUtils {
    private RuleNotificationUtils() {
    }

    public static void setAppLeaveTime(long time) {
        RuleNotification.prefs().edit().putLong("appLeaveTime", time).apply();
    }
}
