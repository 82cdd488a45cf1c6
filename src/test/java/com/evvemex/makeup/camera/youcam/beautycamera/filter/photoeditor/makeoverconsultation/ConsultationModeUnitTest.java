/*
 * Asks ConsultationModeUnit to enter consultation mode for a brand while the activation server
 * cannot be reached. The returned stream must fail, and no consultation mode, activation or expiry
 * time may be recorded.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;

/** Activating a brand while the activation server cannot be reached is refused; nothing is stored. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationModeUnitTest {
    @Test
    public void activationWithServerUnreachableIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TestObserver<Void> result = ConsultationModeUnit.enterConsultationModeWithBrand(activity, "brand-1").test();
        // Each round waits up to 100 ms for the observer to terminate and idles the main looper so
        // posted work can run; 50 rounds bound the wait to about 5 s.
        for (int i = 0; i < 50 && !result.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        result.assertNotComplete();
        // Exactly one error, with no completion, is what a refusal looks like here.
        assertTrue(result.errorCount() == 1);
        assertFalse(LaunchFlags.isConsultationMode());
        assertFalse(ConsultationModeUnit.isActivated());
        assertTrue(LaunchFlags.getExpiredTime() == 0L);
    }
}
