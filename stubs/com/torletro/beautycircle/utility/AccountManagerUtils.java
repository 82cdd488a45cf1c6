package com.torletro.beautycircle.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stands in for outside code: the community SDK's account user data, kept in a preference file
 * in place of the system account.
 */
public final class AccountManagerUtils {
    /** The user data key of the signed-in account's token. */
    public static final String KEY_ACCOUNT_TOKEN = "AccountToken";

    private AccountManagerUtils() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("BcAccountUserData", Context.MODE_PRIVATE);
    }

    public static String getUserData(Context context, String key) {
        return store(context).getString(key, null);
    }

    /** Stores value under key; a null value removes the key. */
    public static void setUserData(Context context, String key, String value) {
        if (value == null) {
            store(context).edit().remove(key).apply();
        } else {
            store(context).edit().putString(key, value).apply();
        }
    }
}
