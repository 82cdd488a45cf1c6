package com.pf.heartbeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the maker's heartbeat library: receives the workers' alarms and runs the due worker
 * on a background thread.
 */
public class HeartbeatReceiver extends BroadcastReceiver {
    static final String ACTION = "com.pf.heartbeat.ALARM";
    static final String EXTRA_TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (type == null) {
            return;
        }
        long alarmTime = System.currentTimeMillis();
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                PfWorkManager.getInstance().run(type, alarmTime);
            } finally {
                if (result != null) result.finish();
            }
        }, "Heartbeat-" + type).start();
    }
}
