package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.Log;

/**
 * onResourceReady posts the outer builder's notification with the bitmap as large icon, and onLoadFailed posts it
 * without one. Nothing is posted when the manager is null.
 */
class PushImageNotificationTarget extends SimpleTarget<Bitmap> {
    final PushImageLoadTask outer;

    PushImageNotificationTarget(PushImageLoadTask task) {
        super();
        outer = task;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        Log.info("PushListener", "PushListener load image succeed");
        if (outer.notificationManager != null) {
            outer.notificationManager.notify(PushIdGenerator.nextId(), outer.builder.setLargeIcon(bitmap).build());
        }
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        Log.e("PushListener", "PushListener load image failed");
        if (outer.notificationManager != null) {
            outer.notificationManager.notify(PushIdGenerator.nextId(), outer.builder.build());
        }
    }
}
