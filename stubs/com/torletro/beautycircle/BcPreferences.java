package com.torletro.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stands in for outside code: the community SDK's preference store (the "BeautyCircle" preference file).
 */
public final class BcPreferences {
    private BcPreferences() {
    }

    public static SharedPreferences get() {
        return BcLib.getContext().getSharedPreferences("BeautyCircle", Context.MODE_PRIVATE);
    }
}
