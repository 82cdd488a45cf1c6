package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.pf.common.utility.Log;

/**
 * Follows whether a headset is plugged in, for the consultation mode's accessibility (spoken)
 * guidance. Registered once, when consultation mode is ready.
 */
public enum HeadsetMonitorHelper {
    INSTANCE;

    private volatile boolean plugged;
    private BroadcastReceiver receiver;

    public synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                plugged = intent.getIntExtra("state", 0) == 1;
                Log.d("HeadsetMonitorHelper", "headset plugged " + plugged);
            }
        };
        // The plug intent is sticky, so the current state arrives at once.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public boolean isPlugged() {
        return plugged;
    }
}
