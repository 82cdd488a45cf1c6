/*
 * Re-arms the promotion alarm each time a broadcast reaches this receiver.
 * DauPromoteUnit.scheduleNext does nothing once every notification for the current app version has
 * been shown.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class DauPromoteBootReceiver extends BroadcastReceiver {
    private static final String TAG = "DauPromoteBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug(TAG, "onReceive");
        DauPromoteUnit.scheduleNext(TAG);
    }
}
