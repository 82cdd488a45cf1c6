package com.perfectcorp.rulenotification;

import android.util.Log;

/**
 * Stands in for the maker's rule-based notification library: its entry point. It keeps the push
 * listener that rule notifications would be handed to; without a rule server none arrive.
 */
public final class RuledNotificationUnit {
    private static Object pushListener;

    private RuledNotificationUnit() {
    }

    public static void init() {
        Log.d("RuledNotificationUnit", "init, enabled " + RuleNotification.isEnabled());
    }

    public static void setPushListener(Object listener) {
        pushListener = listener;
    }

    public static void setEnabled(boolean enabled) {
        RuleNotification.setEnabled(enabled);
    }
}
