/*
 * Shows a CustomToast for 1000 ms on a visible activity. The dialog it creates must be showing at
 * once and dismissed after the main looper is advanced 2000 ms.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A custom toast shows over the activity and goes away by itself once its duration has passed. */
@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {
    @Test
    public void toastShowsThenDismissesAfterItsDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        new CustomToast.ToastBuilder().showToast(activity, "Saved", 1000, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // 2000 ms is twice the toast's 1000 ms, so the scheduled dismissal has passed with margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(dialog.isShowing());
    }
}
