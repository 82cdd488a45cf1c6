package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J04: a business build opens the business launcher; five quick taps open the hidden settings. */
@RunWith(RobolectricTestRunner.class)
public class BusinessLauncherTest {
    /** The application as a business build names itself (the flavour is told from the package name). */
    static class BusinessBuild extends Application {
        BusinessBuild(Application real) { attachBaseContext(real); }
        @Override public String getPackageName() { return super.getPackageName() + ".business"; }
    }

    @Before public void businessBuild() { AppContext.init(new BusinessBuild(RuntimeEnvironment.getApplication()), null); }
    @After public void restore() { AppContext.init(RuntimeEnvironment.getApplication(), null); }

    static Activity businessLauncher() {
        Activity home = Robolectric.buildActivity(LauncherActivity.class, new Intent()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("business launcher shown", home.findViewById(R.id.business_launcher).isShown());
        return home;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void fiveQuickTapsOpenHiddenSettings() {
        Activity home = businessLauncher();
        View hidden = home.findViewById(R.id.btn_hidden_setting);
        for (int i = 0; i < 4; i++) tap(hidden);
        assertNull("four taps open nothing", shadowOf(home).getNextStartedActivity());
        tap(hidden);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
