/*
 * Checks that CallingHistoryActivity's list shows past calls: a guest's call comes from an intent
 * extra, and a signed-in customer's calls come from LocalServer. Both tests find a row by its
 * formatted date text, so the date patterns here must match what the rows print. The signed-in
 * account in AccountManager is shared static state. The guest test clears it first. The server
 * test signs up a local account, asks the server for a call id and only then lists the advisers
 * called, because the adviser list is read after the call exists.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.CallingHistoryActivity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.google.gson.Gson;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import server.LocalServer;

/** The call history lists a guest's past call, and a signed-in customer's calls with an adviser from the consultation server. */
@RunWith(RobolectricTestRunner.class)
public class CallingHistoryFragmentTest {
    /**
     * Starts the activity through setup and visible, then drains the main looper before and after
     * an explicit layout pass, so posted adapter work has run and rows exist for
     * findViewsWithText.
     */
    private static RecyclerView laidOutList(Intent intent, Class<? extends CallingHistoryActivity> type) {
        CallingHistoryActivity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.bc_flexible_recyclerview);
        // A measure spec of 0 is UNSPECIFIED with size 0; the layout call that follows fixes the
        // real 480x1600 bounds in which rows are placed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void guestCallIsListedWithItsDate() {
        AccountManager.setUserInfo(null, null, false); // a guest: other tests leave an account signed in
        // A fixed instant in milliseconds, used both in the extra and in the expected text, so the
        // assertion does not depend on the clock.
        long callTime = 1_700_000_000_000L;
        Intent intent = new Intent().putExtra("CustomerInfo", "%7B%22customerId%22%3A5%2C%22user%22%3A%7B%22id%22%3A5%7D%7D")
                .putExtra("GuestCallHistory", "%7B%22callTime%22%3A" + callTime + "%7D");
        RecyclerView list = laidOutList(intent, CallingHistoryActivity.class);
        assertTrue("pulling the list down refreshes it", list.getParent() instanceof SwipeRefreshLayout);
        // Locale.US pins the month abbreviations and the AM/PM marker, so the expected string is
        // the same whatever the machine's locale.
        String date = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(callTime);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, date, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match: the guest's call is listed once, not repeated.
        assertEquals(1, found.size());
    }

    @Test
    public void signedInCustomerSeesServerCallsWithTheAdviser() throws Exception {
        LocalServer.start();
        AccountManager.signUpLocal("Dana", "dana@mail.example");
        Future<DoNetworkCall.GetCallIdResponse> call = DoNetworkCall.getCallId().toFuture(); // the customer's call, kept by the server
        // The supplier yields null while the future is pending and the call id once it completes;
        // the call must exist on the server before the advisers are listed.
        assertNotNull(LivePanelTest.await(() -> call.isDone() ? call.get().getCallId() : null));
        Future<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>> called = DoNetworkUser.listCalledBA(AccountManager.getUserId(), 1, null, false).toFuture();
        List<DoNetworkUser.BAInfo> advisers = LivePanelTest.await(() -> called.isDone() ? called.get().getResult() : null);
        assertEquals("the adviser who took the call", 1, advisers.size());

        // The adviser is passed as Gson JSON, URL-encoded as UTF-8, in the BAInfo extra.
        Intent intent = new Intent().putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(advisers.get(0)), "UTF-8"));
        CallingHistoryActivity activity = Robolectric.buildActivity(CallingHistoryActivity.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.bc_flexible_recyclerview);
        // Only the day is matched, not the time, since the call was just made through the server.
        String today = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(System.currentTimeMillis());
        // The server's reply arrives asynchronously, so each poll lays the list out again and
        // returns null until some row shows today's date.
        ArrayList<View> found = LivePanelTest.await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            ArrayList<View> rows = new ArrayList<>();
            list.findViewsWithText(rows, today, View.FIND_VIEWS_WITH_TEXT);
            return rows.isEmpty() ? null : rows;
        });
        assertFalse("today's call is listed", found.isEmpty());
    }
}
