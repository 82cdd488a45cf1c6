/*
 * Forwards each non-null broadcast, with all its extras, to DauPromoteService as JobIntentService
 * work, then reports RESULT_OK. The service is named by component within this app's package.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // JobIntentService expects one fixed job id for all work sent to a given service, so every
        // enqueue to it must reuse this id.
        JobIntentService.enqueueWork(context, new ComponentName(context.getPackageName(), DauPromoteService.class.getName()), 1004, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
