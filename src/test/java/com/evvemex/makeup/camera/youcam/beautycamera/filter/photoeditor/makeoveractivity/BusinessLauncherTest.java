/*
 * Runs LauncherActivity under a wrapped Application whose package name ends in ".business".
 * AppContext is pointed at that wrapper before each test and back at Robolectric's application
 * after it. Each test taps views and reads what the shadows record: started intents or the latest
 * dialog. The contact tests depend on LocalServer and on the "ymk.server.url" system property.
 * Because the request finishes on another thread, they poll by sleeping briefly and idling the
 * main looper.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.LocalServer;

/** A business build opens the business launcher; five quick taps open the hidden settings; the contact link opens the init reply's contact page, or the contact dialog when the init call fails. */
@RunWith(RobolectricTestRunner.class)
public class BusinessLauncherTest {
    /** The application as a business build names itself (the flavour is told from the package name). */
    static class BusinessBuild extends Application {
        /**
         * attachBaseContext delegates every Context call to the real application, so resources and
         * services still come from Robolectric.
         */
        BusinessBuild(Application real) { attachBaseContext(real); }
        /**
         * For example, a package "p" is reported as "p.business".
         */
        @Override public String getPackageName() { return super.getPackageName() + ".business"; }
    }

    @Before public void businessBuild() {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before any activity is built, so the launcher gets the wrapped application from its
        // first use of AppContext.
        AppContext.init(new BusinessBuild(RuntimeEnvironment.getApplication()), null);
    }
    @After public void restore() {
        // Restores the plain application so later tests, here or in other classes, do not inherit
        // the business package name.
        AppContext.init(RuntimeEnvironment.getApplication(), null);
        // Undoes any "/offline" suffix a test has set and points the property back at the local
        // server.
        System.setProperty("ymk.server.url", LocalServer.baseUrl());
    }

    static Activity businessLauncher() {
        // visible() attaches the window so isShown() can be true; the idle runs posted main-thread
        // work before the check.
        Activity home = Robolectric.buildActivity(LauncherActivity.class, new Intent()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("business launcher shown", home.findViewById(R.id.business_launcher).isShown());
        return home;
    }

    private static void tap(View view) {
        // An ACTION_DOWN and an ACTION_UP at the same instant, at (1, 1), make one tap that goes
        // through the view's touch handling rather than performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void fiveQuickTapsOpenHiddenSettings() {
        Activity home = businessLauncher();
        View hidden = home.findViewById(R.id.btn_hidden_setting);
        // Four taps must start nothing; only the fifth is expected to start SettingActivity and
        // finish the launcher.
        for (int i = 0; i < 4; i++) tap(hidden);
        assertNull("four taps open nothing", shadowOf(home).getNextStartedActivity());
        tap(hidden);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private static void tapContactLink(Activity home) {
        TextView contact = home.findViewById(R.id.title_contact);
        // Reads the clickable spans across the whole text. Exactly one is required, and its
        // onClick is called directly instead of touching the text.
        ClickableSpan[] links = ((Spanned) contact.getText()).getSpans(0, contact.length(), ClickableSpan.class);
        assertEquals("one contact link", 1, links.length);
        links[0].onClick(contact);
    }

    @Test
    public void contactLinkOpensTheInitReplysContactPage() throws Exception {
        Activity home = businessLauncher();
        tapContactLink(home);
        Intent page = null;
        // Up to 100 rounds of 20 ms (about 2 s). Each idle delivers work posted from the request
        // thread; if nothing starts, page stays null and the next assertion throws.
        for (int i = 0; i < 100 && page == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            page = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The expected page lives on the local server itself, so the init reply must name a
        // contact page under its base URL.
        assertEquals(LocalServer.baseUrl() + "/app/contact.html", page.getDataString());
    }

    @Test
    public void contactLinkWithoutDomainShowsContactDialog() throws Exception {
        Activity home = businessLauncher();
        // Set only after the launcher is up, so just the request started by the tap goes to the
        // failing address.
        System.setProperty("ymk.server.url", LocalServer.baseUrl() + "/offline"); // the init call fails
        tapContactLink(home);
        // Up to 50 rounds of 20 ms (about 1 s), stopping as soon as any dialog exists.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("contact dialog shown when the domain lookup fails", dialog != null && dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Both texts are turned into plain strings, so styling spans on either side do not affect
        // the comparison.
        assertEquals(ConsultationModeUnit.getContactMessage().toString(), message.getText().toString());
    }
}
