package com.perfectcorp.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stands in for the maker's rule-based notification library: hears network changes, on which the
 * rules would be checked again; it logs them.
 */
public class NotificationNetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationNetwork", "network changed: " + intent.getAction());
    }
}
