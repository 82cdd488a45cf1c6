/*
 * Runs when the promotion alarm fires. It accepts only intents carrying DauPromoteUnit's marker,
 * takes the next unshown notification in sequence and records it as shown. It then posts the
 * notification with a tap action that opens DeepLinkActivity at the notification's deeplink. A
 * received event goes to analytics whether or not the post happens; posting is skipped in brand
 * mode or when notifications are off in preferences. Finally it stores the current time as the
 * last show time and schedules the next alarm from it, so each run arms the next until the
 * sequence runs out.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPushNotificationReceivedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push.PushIdGenerator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push.PushListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.DeepLinkActivity;
import com.pf.common.AppContext;

public class DauPromoteService extends PfSafeJobIntentService {
    private static final String TAG = "DauPromoteService";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "DauPromoteService::onHandleWork in");
        final Context context = Globals.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.d(TAG, "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }
        // Intents without the marker extra set in DauPromoteUnit.scheduleAlarm are dropped here,
        // before any stored state changes.
        if (!DauPromoteUnit.isDauIntent(intent)) {
            return;
        }
        DauPromoteUnit.Notification notification = DauPromoteUnit.nextNotification();
        // Null means all constants were shown for this app version. Returning here skips
        // scheduleNext, so no further alarm is armed.
        if (notification == null) {
            Log.d(TAG, "DauPromoteService::onHandleWork in");
            return;
        }
        // The index is saved before filtering, so a suppressed notification still counts as shown.
        // For example, B is offered next even if A was filtered out.
        DauPromoteUnit.saveShowIndex(notification.ordinal());
        // Copying the alarm intent's extras carries its marker onto the launch intent.
        // putNotificationExtras then adds the constant's name, which handleClick reads on tap, and
        // sets the deeplink as data.
        Intent launchIntent = new Intent(context, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.putNotificationExtras(launchIntent, notification);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(notification.contentRes);
        final PushListener.FilteredReason filteredReason = filterReason();
        new YMKPushNotificationReceivedEvent(
                null,
                YMKPushNotificationReceivedEvent.Provider.APP,
                notification.initialId,
                filteredReason.getValue()
        ).send();
        // Filtering skips only the post. The analytics event above and the rescheduling below
        // still run.
        if (filteredReason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_stat_notification)
                            .setAutoCancel(true)
                            .setLights(15085698, 1000, 1000)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(title))
                            .setContentText(title)
                            .setContentIntent(pendingIntent)
                            .setTicker(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = AppContext.getNotificationChannel();
                if (channel != null) {
                    builder.setChannelId(channel.getId());
                }
            }
            int notificationId = PushIdGenerator.nextId();
            notificationManager.notify(notificationId, builder.build());
        }
        // Recording first matters, because scheduleNext counts four days from this saved time.
        // Swapping the calls would base the next alarm on the previous show.
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleNext(TAG);
    }

    /**
     * Brand mode is checked before the notification setting, so it is the reason reported when
     * both apply.
     */
    private static PushListener.FilteredReason filterReason() {
        final boolean isBrandMode = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        if (isBrandMode) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        }
        if (!PreferenceHelper.isNotificationEnabled()) {
            return PushListener.FilteredReason.NOTIFICATION_OFF;
        }
        return PushListener.FilteredReason.NONE;
    }
}
