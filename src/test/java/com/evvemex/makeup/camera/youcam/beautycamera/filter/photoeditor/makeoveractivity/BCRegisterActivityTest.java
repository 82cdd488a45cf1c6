package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BCRegistrationUtils;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** J52: every fifth look download asks a guest to sign up; the sign-up page makes a local account and the held download runs. */
@RunWith(RobolectricTestRunner.class)
public class BCRegisterActivityTest {
    @Test
    public void fifthDownloadOpensSignUpAndRunsAfterRegistration() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountManager.setUserInfo(null, null, false); // a guest: other tests leave an account signed in
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger downloads = new AtomicInteger();
        Runnable download = downloads::incrementAndGet;
        for (int i = 0; i < 5; i++) {
            BCRegistrationUtils.runOrRegister(store, download, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
        }
        assertEquals(4, downloads.get());
        Intent signUp = shadowOf(store).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), signUp.getComponent().getClassName());

        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class, signUp).setup().get();
        register.findViewById(R.id.bc_email_login).performClick();
        Intent page = shadowOf(register).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), page.getComponent().getClassName());
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, page).setup().get();
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("Dana");
        fields.getChildAt(3).performClick(); // Sign up
        assertEquals("a local account", "Dana", AccountManager.getUserInfo().displayName);
        shadowOf(register).receiveResult(page, shadowOf(form).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, downloads.get());
        assertTrue(register.isFinishing());
    }
}
