/*
 * Checks that the consultation secret page shows the brand setting and expiry time stored through
 * LaunchFlags in its two text views. The values are stored first, then the activity is built and
 * the main looper drained before the views are read.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The secret page shows the stored brand id and the trial expiry. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationSecretPageActivityTest {
    @Test
    public void showsStoredBrandAndTrialExpiry() throws Exception {
        // One day ahead, since 86,400,000 ms is 24 hours, so the expiry lies in the future.
        long validUntil = System.currentTimeMillis() + 86_400_000L;
        // Both values are stored before the activity is built, so the page finds them when it
        // starts.
        LaunchFlags.setBrandSetting(new JSONObject().put("brandId", "brand-7"));
        LaunchFlags.setValidUntil(validUntil);

        ConsultationSecretPageActivity page = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        // Runs the tasks queued on the main thread, so text set by posted work is in place before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("brand-7", ((TextView) page.findViewById(R.id.consultationBrandID)).getText().toString());
        String expected = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(validUntil);
        String shown = ((TextView) page.findViewById(R.id.consultationExpiredDate)).getText().toString();
        // Compares only the leading ten characters, the length of a yyyy/MM/dd date such as
        // 2024/01/31, so anything shown after the date is ignored. A text shorter than ten
        // characters throws instead of failing the assertion.
        assertEquals(expected, shown.substring(0, 10));
    }
}
