package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J42: the one-on-one page opens; its balance page fails as the unreachable server does. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUserActivityTest {
    @Test
    public void pageStartsAndBalanceTapReportsServerUnavailable() {
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.tabLayout));

        activity.findViewById(R.id.balanceArea).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        String text = message != null ? message.getText().toString() : String.valueOf(shadowOf(dialog).getTitle());
        assertTrue(text, text.contains(activity.getString(R.string.network_server_not_available)));
    }
}
