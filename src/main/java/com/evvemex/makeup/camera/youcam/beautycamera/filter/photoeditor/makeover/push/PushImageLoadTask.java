/*
 * Starts a Glide bitmap load of the push's image URL and hands the result to a
 * PushImageNotificationTarget. That target reads this task's manager and builder to post the
 * notification with or without the image.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.pf.common.push.PushHandler;

/**
 * Carries the manager and prepared builder so PushImageNotificationTarget can post the notification after
 * run() asks for the push image.
 */
class PushImageLoadTask implements Runnable {
    final PushListener listener;
    final Context context;
    final PushHandler.PushInfo pushInfo;
    final NotificationManager notificationManager;
    final NotificationCompat.Builder builder;

    PushImageLoadTask(PushListener listener, Context context, PushHandler.PushInfo info, NotificationManager notificationManager, NotificationCompat.Builder builder) {
        this.listener = listener;
        this.context = context;
        pushInfo = info;
        this.notificationManager = notificationManager;
        this.builder = builder;
    }

    @Override
    public void run() {
        // The target keeps a reference to this task rather than copies, so the builder passed to
        // the constructor is the one built once the load ends.
        Glide.with(context).asBitmap().load(pushInfo.getImageUrl()).into(new PushImageNotificationTarget(this));
    }
}
