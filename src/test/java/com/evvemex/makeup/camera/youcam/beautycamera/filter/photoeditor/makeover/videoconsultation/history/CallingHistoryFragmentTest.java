package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.BAChatMenuActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.CallingHistoryActivity;

import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/** J44: the call history lists a past call; opened from the launcher tile (no target) it lays out. */
@RunWith(RobolectricTestRunner.class)
public class CallingHistoryFragmentTest {
    private static RecyclerView laidOutList(Intent intent, Class<? extends CallingHistoryActivity> type) {
        CallingHistoryActivity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.bc_flexible_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void guestCallIsListedWithItsDate() {
        AccountManager.setUserInfo(null, null, false); // a guest: other tests leave an account signed in
        long callTime = 1_700_000_000_000L;
        Intent intent = new Intent().putExtra("CustomerInfo", "%7B%22customerId%22%3A5%2C%22user%22%3A%7B%22id%22%3A5%7D%7D")
                .putExtra("GuestCallHistory", "%7B%22callTime%22%3A" + callTime + "%7D");
        RecyclerView list = laidOutList(intent, CallingHistoryActivity.class);
        String date = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(callTime);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, date, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void launcherTileHistoryWithoutTargetLaysOut() {
        RecyclerView list = laidOutList(new Intent(), BAChatMenuActivity.class);
        assertFalse(list.getAdapter().getItemCount() > 0 && list.getChildCount() == 0);
    }
}
