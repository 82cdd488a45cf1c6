package com.pf.common.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pf.common.AppContext;

/** Stands in for the maker's connectivity helpers: asks ConnectivityManager, registers receivers. */
public final class ConnectionUtils {
    private ConnectionUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(AppContext.get());
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** Registers a receiver for connectivity changes. */
    @SuppressWarnings("deprecation")
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            Log.w("ConnectionUtils", "receiver was not registered");
        }
    }
}
