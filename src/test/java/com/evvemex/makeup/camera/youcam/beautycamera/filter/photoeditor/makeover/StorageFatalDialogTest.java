/*
 * Checks that ActionSelectActivity, resumed with external storage removed, shows an alert dialog
 * with the app's no-storage message.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ActionSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** An activity resumed without writable external storage shows the fatal storage dialog. */
@RunWith(RobolectricTestRunner.class)
public class StorageFatalDialogTest {
    @Test
    public void resumeWithoutStorageShowsFatalDialog() {
        // Set before the activity is built so its resume sees storage as removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionSelectActivity.class).putExtra("RedirectUrl", "ymk://action_trylooks");
        Robolectric.buildActivity(ActionSelectActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog most recently created under Robolectric. The check fails if none was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Compares against the string resource so the test doesn't depend on the wording.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_error_no_external_storage),
                shadowOf(dialog).getMessage().toString());
    }
}
