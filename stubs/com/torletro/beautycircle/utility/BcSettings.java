package com.torletro.beautycircle.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.beautycircle.BcLib;

/**
 * Stands in for outside code: the community SDK's settings store.
 */
public final class BcSettings {
    private BcSettings() {
    }

    public static SharedPreferences getPreferences() {
        return BcLib.getContext().getSharedPreferences("BcSettings", Context.MODE_PRIVATE);
    }

    public static boolean isUmaDisabled() {
        return getPreferences().getBoolean("UmaDisabled", false);
    }
}
