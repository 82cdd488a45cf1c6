/*
 * Starts each settings page straight from an explicit intent through start, which runs the
 * activity to visible and drains the main looper. It checks where taps lead through next, which
 * takes the next started intent and returns its class name. The notification and privacy tests go
 * through the network layer. They poll with short sleeps and looper idles until the round trip
 * shows in a preference or in a setting read back from the server. findSwitch walks a view tree
 * depth first and returns the first Switch it meets.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

import com.torletro.beautycircle.model.network.NetworkUser;
import com.perfectcorp.model.network.account.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;

import com.torletro.beautycircle.model.UserSetting;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.LocalServer;

/** The settings pages as the user reaches them: home -> settings hub -> about / notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private static <T extends Activity> T start(Class<T> type) {
        // setup() runs create, start and resume, visible() attaches the window, and the idle that
        // follows runs whatever was posted during startup.
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String next(Activity activity) {
        // Asserts that a start happened before its component is read, so a missing start fails
        // with a message and not a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent.getComponent().getClassName();
    }

    @Test
    public void homeSettingButtonOpensSettingsHub() {
        LauncherActivity home = start(LauncherActivity.class);
        // Clears the starts from home's own startup, so next reads the one that comes from the
        // setting button.
        shadowOf(home).clearNextStartedActivities();
        // performClick returns true only when a click listener ran, so this also asserts that the
        // button is wired.
        assertTrue(home.findViewById(R.id.launcherSettingButton).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingActivity.class.getName(), next(home));
    }

    @Test
    public void aboutHiddenTapsOpenTestSettingsAndTermsOpenWebViewer() {
        AboutActivity about = start(AboutActivity.class);
        View hidden = about.findViewById(R.id.launcherTestSettingBtn);
        // Five ACTION_DOWN events, each with the same down and event time, are sent straight to
        // the hidden view, with no ACTION_UP between them; after the fifth, next must be
        // TestSettingActivity.
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            hidden.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertEquals(TestSettingActivity.class.getName(), next(about));
        // Cleared so that the terms check reads the web viewer's intent and not the test settings
        // one.
        shadowOf(about).clearNextStartedActivities();

        about.findViewById(R.id.termsOfServiceBtn).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewerExActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("RedirectUrl").contains("terms"));
    }

    @Test
    public void aboutShowsLatestVersionRowOnlyWhenNewer() {
        QuickLaunchPreferenceHelper.setLatestVersion("1.0.0"); // the server's latest version, as the init answer stores it
        AboutActivity same = start(AboutActivity.class);
        // With the stored latest version equal to the running one, the row is GONE.
        assertEquals("no row for the running version", View.GONE, same.findViewById(R.id.latestVersionBtn).getVisibility());

        QuickLaunchPreferenceHelper.setLatestVersion("1.2.0");
        // A newer stored version, "1.2.0", must make the row visible, with exactly one view whose
        // text holds it.
        AboutActivity older = start(AboutActivity.class);
        View row = older.findViewById(R.id.latestVersionBtn);
        assertEquals(View.VISIBLE, row.getVisibility());
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case.
        row.findViewsWithText(found, "1.2.0", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** Turning push off is sent to the server as the phone's config, then stored. */
    @Test
    public void notificationSwitchIsSentToServerThenStored() throws Exception {
        LocalServer.start();
        File configs = LocalServer.store("phone-config.json");
        // The stored phone-config.json is deleted first, so the file read at the end holds only
        // what this test sends.
        configs.delete();
        // Push starts enabled, so the switch starts checked and the click turns it off.
        PreferenceHelper.setPushNotificationEnabled(true);
        NotificationSettingsActivity page = start(NotificationSettingsActivity.class);
        Switch toggle = findSwitch(page.getWindow().getDecorView());
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Polls at most 500 times at 20 ms (about 10 s) until the preference reads false; it
        // changes only once the server has taken the config, so that change marks the end of the
        // round trip.
        for (int i = 0; i < 500 && PreferenceHelper.isPushNotificationEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("stored once the server took it", PreferenceHelper.isPushNotificationEnabled());
        assertFalse(toggle.isChecked());
        String sent = new String(Files.readAllBytes(configs.toPath()), StandardCharsets.UTF_8);
        // The sent config carries "on" as the string "False", not as a JSON boolean.
        assertTrue(sent, sent.contains("\"on\":\"False\""));
    }

    @Test
    public void privacySwitchesLoadAndSaveTheUsersServerSettings() throws Exception {
        // Seeds user 42's server setting before the page loads; the checks below expect
        // auto-follow on and message requests off.
        NetworkUser.updateSetting("42", true, null);
        UserInfo user = new UserInfo();
        user.id = 42L;
        // Signs in user 42 with a token, so the page has a signed-in user whose id matches the
        // seeded setting.
        AccountManager.setUserInfo("token-42", user, false);

        PrivacySettingsActivity page = start(PrivacySettingsActivity.class);
        ViewGroup rows = page.findViewById(R.id.item_notify_linearLayout);
        // Waits for both rows, for at most about 5 s.
        for (int i = 0; i < 250 && rows.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("message-request and auto-follow rows", 2, rows.getChildCount());
        Switch messageRequest = findSwitch(rows.getChildAt(0));
        assertFalse(messageRequest.isChecked());
        assertTrue("auto-follow loaded from the server setting", findSwitch(rows.getChildAt(1)).isChecked());

        // The click saves the change; the setting is then fetched back for user 42, and the
        // one-element array lets the anonymous callback hand its result to the test.
        messageRequest.performClick();
        UserSetting[] saved = new UserSetting[1];
        NetworkUser.getUserSetting(42L).addCallback(new PromisedTask.SimpleCallback<UserSetting>() {
            @Override
            protected void onDone(UserSetting setting) {
                saved[0] = setting;
            }
        });
        for (int i = 0; i < 250 && saved[0] == null; i++) { // the setting is read back in the background
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message-request switch started unchecked, so after one click the saved
        // messageNotFollowed must be TRUE.
        assertEquals(Boolean.TRUE, saved[0].messageNotFollowed);
    }

    /**
     * Depth first, parent before children, and the first Switch found wins; a leaf view that is
     * not a Switch, or a tree with none, gives null.
     */
    private static Switch findSwitch(View view) {
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
