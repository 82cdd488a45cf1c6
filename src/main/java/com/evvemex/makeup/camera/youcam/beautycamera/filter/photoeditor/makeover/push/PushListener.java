package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.NotificationClick;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPushNotificationReceivedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.deeplink.NotificationReceiver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.push.PfPush;
import com.pf.common.push.PushHandler;
import com.pf.common.utility.PreferenceStore;

/**
 * Receives pushed messages: posts each as a notification (with its image as large icon once the
 * image has loaded) unless brand mode or the user's setting filters it, keeps the push token, and
 * reads the push ids back from a tapped notification's intent.
 */
public class PushListener implements PfPush.Listener {
    private static final String EXTRA_NID = "Nid";
    private static final String EXTRA_IID = "initial_id";
    private static final String EXTRA_PROVIDER = "Provider";
    private static final PreferenceStore prefs = new PreferenceStore("PushListener");

    /** Why a received notification was not shown. */
    public enum FilteredReason {
        NONE("none"),
        IN_BRAND_MODE("brand_mode"),
        NOTIFICATION_OFF("notification_off");

        private final String value;

        FilteredReason(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Keeps the token that the push service gave this install; the device-info heartbeat reads it. */
    @Override
    public void onTokenRefreshed(Context context, String token) {
        prefs.putString("PUSH_ID", token);
        QuickLaunchPreferenceHelper.setPushToken("FIREBASE", token);
    }

    @Override
    public void onPushReceived(Context context, PushHandler.PushInfo info) {
        FilteredReason reason = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? FilteredReason.IN_BRAND_MODE
                : !PreferenceHelper.isNotificationEnabled() ? FilteredReason.NOTIFICATION_OFF : FilteredReason.NONE;
        new YMKPushNotificationReceivedEvent(info.getNId(), YMKPushNotificationReceivedEvent.Provider.PUSH, info.getIId(), reason.getValue()).send();
        if (reason != FilteredReason.NONE) {
            return;
        }
        Intent click = new Intent(context, NotificationReceiver.class)
                .putExtra(EXTRA_NID, info.getNId()).putExtra(EXTRA_IID, info.getIId()).putExtra(EXTRA_PROVIDER, info.getProvider());
        if (!TextUtils.isEmpty(info.getLink())) {
            click.setData(Uri.parse(info.getLink()));
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PushIdGenerator.nextId(), click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setAutoCancel(true)
                .setContentTitle(TextUtils.isEmpty(info.getTitle()) ? context.getString(R.string.app_name) : info.getTitle())
                .setContentText(info.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(info.getMessage()))
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = AppContext.getNotificationChannel();
            if (channel != null) {
                builder.setChannelId(channel.getId());
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (TextUtils.isEmpty(info.getImageUrl())) {
            if (manager != null) {
                manager.notify(PushIdGenerator.nextId(), builder.build());
            }
        } else {
            // The image loader must be called on the main thread; its callback posts the notification.
            new Handler(Looper.getMainLooper()).post(new PushImageLoadTask(this, context, info, manager, builder));
        }
    }

    /** The push token of this install, or "" before the push service gave one. */
    public static String getPushId() {
        return prefs.getString("PUSH_ID", "");
    }

    /** A tap on a pushed notification: the click is reported. */
    public static void onNotificationClick(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_NID)) {
            new NotificationClick(getNId(intent), getProvider(intent), getIId(intent)).send();
        }
    }

    /** A screen opened from a pushed notification: the session is attributed to the push. */
    public static void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_NID)) {
            CLFlurryEvent.setPushSource(getIId(intent));
        }
    }

    public static String getProvider(Intent intent) {
        return intent.getStringExtra(EXTRA_PROVIDER);
    }

    public static String getIId(Intent intent) {
        return intent.getStringExtra(EXTRA_IID);
    }

    public static String getNId(Intent intent) {
        return intent.getStringExtra(EXTRA_NID);
    }
}
