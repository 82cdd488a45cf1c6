package com.torletro.beautycircle.service.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.torletro.beautycircle.BcPreferences;

/**
 * Stands in for outside code: the community SDK's notification of a live show on air. Shows come
 * from the community server, which can't be reached here, so there is no show to announce and
 * a run only records when it happened.
 */
public class OnGoingLiveNotificationService extends JobIntentService {
    public static Intent createIntent(Context context, int liveCount) {
        return new Intent(context, OnGoingLiveNotificationService.class).putExtra("LiveCount", liveCount);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        BcPreferences.get().edit().putLong("OnGoingLiveLastCheck", System.currentTimeMillis()).apply();
    }
}
