/*
 * Walks a guest's full one-on-one flow against the local server. Home's tile opens the customer
 * page, the call button sends a guest to registration, and the registration result is fed back
 * into the paused page. The page then loads the account's balance, and a second call tap opens the
 * call screen with the server's meeting. A later visit through the same tile shows the history and
 * recents tabs. Each step waits with LivePanelTest.await, because the server's answers arrive on
 * other threads. The page's lifecycle is driven by hand through its controller.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.perfectcorp.model.network.account.UserInfo;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.utility.AccountManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;

/**
 * A guest taps the home page's one-on-one tile, gets the customer page with the
 * server's brand, signs up at the call button and calls: the call screen opens with the server's
 * call and the page shows the new account's balance, in its bottom bar too; back through the tile,
 * the customer who has called gets the history and recents tabs, and the adviser's call history
 * from the recents tab.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUserActivityTest {
    /**
     * Depth-first search that returns the first view of the given type whose text equals text; a
     * null text matches any view of that type. A non-null text is checked through a cast to
     * TextView, so it needs a TextView type. Returns null when nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tileOpensBrandPageAndSignedUpCallReachesCallScreen() throws Exception {
        // Starts the local server that answers the brand, account, balance and meeting requests
        // used below.
        LocalServer.start();
        // Null user info makes the app start as a guest.
        AccountManager.setUserInfo(null, null, false);
        QuickLaunchPreferenceHelper.setDeviceInfo(2_000_000); // a 2 GHz device runs the one-on-one service
        Activity home = CameraActivityTest.home();
        home.onWindowFocusChanged(true); // the home window gets the focus, as on a device
        View tile = home.findViewById(R.id.one_on_one);
        assertEquals("the adviser tile is a BA's only", View.GONE, home.findViewById(R.id.one_on_one_ba).getVisibility());
        // The tile is made visible later, so its visibility is polled before it is tapped.
        LivePanelTest.await(() -> tile.getVisibility() == View.VISIBLE ? tile : null);

        tile.performClick();
        Intent next = LivePanelTest.await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(VideoConsultationUserActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept, so the page can later be paused, stopped, restarted and resumed
        // around registration.
        ActivityController<VideoConsultationUserActivity> pageLife = Robolectric.buildActivity(VideoConsultationUserActivity.class, next).setup().visible();
        VideoConsultationUserActivity page = pageLife.get();
        // Waits until the price text is filled, which shows the brand has loaded, and then returns
        // the call button.
        View call = LivePanelTest.await(() -> {
            TextView price = page.findViewById(R.id.coinPerMin);
            return price != null && price.getText().length() > 0 ? page.findViewById(R.id.btnCall) : null;
        });
        assertTrue("the server's brand price", ((TextView) page.findViewById(R.id.coinPerMin)).getText().toString().contains("10"));
        assertEquals("a guest's first call is free", View.VISIBLE, page.findViewById(R.id.freePrompt).getVisibility());

        call.performClick();
        // A guest's call tap starts RegistrationActivity instead of a call.
        Intent signIn = LivePanelTest.await(() -> shadowOf(page).getNextStartedActivity());
        assertEquals(RegistrationActivity.class.getName(), signIn.getComponent().getClassName());
        // Pauses and stops the page, as when the registration screen covers it; restart and resume
        // below bring it back.
        pageLife.pause().stop();
        ActivityController<RegistrationActivity> signUp = Robolectric.buildActivity(RegistrationActivity.class, signIn).setup().visible();
        View form = signUp.get().getWindow().getDecorView();
        // Types into the first text field of the form, then taps the first button labelled "Sign
        // up".
        find(form, EditText.class, null).setText("Dana");
        find(form, Button.class, "Sign up").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("signed in with a local account", AccountManager.getUserId());
        // Delivers the registration screen's result code to the page as the result of its start,
        // with no data.
        shadowOf(page).receiveResult(signIn, shadowOf(signUp.get()).getResultCode(), null);
        pageLife.restart().resume();

        // Waits until the account's credit has arrived from the server.
        UserInfo.Credit balance = LivePanelTest.await(() -> AccountManager.getUserInfo().credit);
        assertEquals("the new account's balance from the server", "120", balance.credit);
        LivePanelTest.await(() -> page.findViewById(R.id.balancePrompt).getVisibility() == View.VISIBLE ? true : null);
        TextView bottomBalance = page.findViewById(R.id.balance);
        LivePanelTest.await(() -> "120".contentEquals(bottomBalance.getText()) ? true : null); // the signed-in page's bottom bar
        assertEquals(View.VISIBLE, page.findViewById(R.id.balanceArea).getVisibility());
        // The signed-in load builds the tab again: the wall's new call button gets its listener once the wall has its brand
        // again, and the wall asks the server for the account's balance after its brand (a tap before the answer is refused).
        Field credit = CallingBrandWallFragment.class.getDeclaredField("creditBalance");
        // creditBalance is private, so it is read through reflection; getLong needs the field to
        // be a long or narrower primitive.
        credit.setAccessible(true);
        Object wall = page.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CallingBrandWallFragment).findFirst().get();
        // The call tap is made only once the balance reads 120 and the new button has a listener.
        LivePanelTest.await(() -> credit.getLong(wall) == 120 && page.findViewById(R.id.btnCall).hasOnClickListeners() ? true : null);
        page.findViewById(R.id.btnCall).performClick();
        Intent callScreen;
        // If no call screen starts in time, the latest dialog's message, the last 40 log lines and
        // the latest toast are added to the error, which keeps the timeout as its cause.
        try {
            callScreen = LivePanelTest.await(() -> shadowOf(page).getNextStartedActivity());
        } catch (AssertionError e) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            // Skips all but the last 40 entries: with 100 logs it skips 60, and with fewer than 40
            // it skips none.
            ShadowLog.getLogs().stream().skip(Math.max(0, ShadowLog.getLogs().size() - 40)).forEach(log -> System.err.println(log.tag + ": " + log.msg + " " + log.throwable));
            throw new AssertionError("no call screen; dialog: " + (message == null ? dialog : message.getText()) + ", toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
        assertEquals(VideoConsultationActivity.class.getName(), callScreen.getComponent().getClassName());
        MeetingInfo meeting = callScreen.getParcelableExtra("MEETING_INFO");
        // The meeting carries the signed-in user's id and the brand "101" from the server.
        assertEquals(AccountManager.getUserId().longValue(), meeting.userId);
        assertEquals("101", meeting.brandId);

        VideoConsultationActivity screen = CameraActivityTest.start(VideoConsultationActivity.class, callScreen);
        assertFalse("the call screen stays", screen.isFinishing());
        assertNotNull("with its camera buttons", screen.findViewById(R.id.back_button));

        // a customer who has called comes back through the tile: the page has the history and recents tabs
        tile.performClick();
        // The second tap reuses the same tile on the home activity.
        Intent again = LivePanelTest.await(() -> shadowOf(home).getNextStartedActivity());
        VideoConsultationUserActivity back = Robolectric.buildActivity(VideoConsultationUserActivity.class, again).setup().visible().get();
        TabLayout tabs = back.findViewById(R.id.tabLayout);
        // Waits for two tabs, which only a customer who has called gets.
        LivePanelTest.await(() -> tabs.getTabCount() == 2 ? true : null);
        shadowOf(Looper.getMainLooper()).idle(); // the tab bar's layout pass sets the recents badge
        // Index 1 is the recents tab.
        assertEquals(back.getString(R.string.recents_call), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // Polls until the recents list shows the server's adviser entry.
        TextView adviser = LivePanelTest.await(() -> find(back.getWindow().getDecorView(), TextView.class, "Adviser Ann"));
        adviser.performClick();
        // Read without polling, so tapping the entry starts the history screen synchronously.
        Intent history = shadowOf(back).getNextStartedActivity();
        assertEquals(CallingHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertTrue("with the adviser", history.getStringExtra("BAInfo").contains("Adviser"));
    }
}
