/*
 * Handles a tap on a push notification. It lets the push and promotion units record the click,
 * then forwards the tap's data URI and all of its extras to DeepLinkActivity in a new task. On the
 * China store build it also sends a "click" heartbeat, built from
 * CnNotificationHeartbeat.HeartbeatPayload. That heartbeat runs on the io scheduler and both of
 * its results are discarded, so a failed report never holds up the launch.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.CnNotificationHeartbeat;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push.PushListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau.DauPromoteUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.DeepLinkActivity;
import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatReporter;

import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("NotificationReceiver", "onReceive");
        PushListener.onNotificationClick(intent);
        DauPromoteUnit.handleClick(intent);
        ignoreIntent(intent);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        // putExtras(intent) copies the incoming extras so the deep-link screen sees the same
        // notification fields.
        context.startActivity(new Intent(context.getApplicationContext(), DeepLinkActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(intent.getData())
                .putExtras(intent));

        if (StoreProvider.CURRENT.isChina()) {
            // Filtered reason NONE marks this click as not filtered. The provider and both ids are
            // read back from the same intent the receiver was given.
            HeartbeatReporter.report(new CnNotificationHeartbeat.HeartbeatPayload("click")
                    .setFilteredReason(PushListener.FilteredReason.NONE.getValue())
                    .setProvider(PushListener.getProvider(intent))
                    .setIId(PushListener.getIId(intent))
                    .setNId(PushListener.getNId(intent))
                    .toMap())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        }
    }

    // No-op.
    private static void ignoreIntent(Intent intent) {
    }
}
