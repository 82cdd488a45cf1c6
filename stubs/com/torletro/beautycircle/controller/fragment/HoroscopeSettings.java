package com.torletro.beautycircle.controller.fragment;

import com.torletro.beautycircle.BcPreferences;

/**
 * Stands in for outside code: the daily horoscope card's settings.
 */
public final class HoroscopeSettings {
    private HoroscopeSettings() {
    }

    public static boolean isDisabled() {
        return BcPreferences.get().getBoolean("HoroscopeDisabled", false);
    }

    /** When the horoscope was last shown, in milliseconds. */
    public static long getLastTime() {
        return BcPreferences.get().getLong("HoroscopeLastTime", 0L);
    }
}
