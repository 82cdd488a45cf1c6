package com.torletro.beautycircle.service.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BcPreferences;

/**
 * Stands in for outside code: the community SDK's service that keeps the local reminders of
 * upcoming live shows. The community server can't be reached here, so an update finds no shows
 * and only records when it ran.
 */
public class LocalNotificationServices extends JobIntentService {
    public static final String ACTION_REQUEST = "com.torletro.beautycircle.service.notification.REQUEST";

    /** Asks the service to refresh the reminders; force skips the once-a-day limit. */
    public static void update(boolean force) {
        Context context = BcLib.getContext();
        long last = BcPreferences.get().getLong("LocalNotificationLastUpdate", 0L);
        if (force || System.currentTimeMillis() - last > 24L * 60 * 60 * 1000) {
            enqueueWork(context, LocalNotificationServices.class, 1001,
                    new Intent(ACTION_REQUEST).setClass(context, LocalNotificationServices.class));
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (ACTION_REQUEST.equals(intent.getAction())) {
            BcPreferences.get().edit().putLong("LocalNotificationLastUpdate", System.currentTimeMillis()).apply();
        }
    }
}
