package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Home shows the local server's launcher banner (stubs/server/data/app/banners.json), downloaded and unpacked by the
 * app, over its tiles, and its cards below them.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherBannerTest {
    @Test
    public void homeShowsServerBanner() throws Exception {
        LivePanelTest.showLiveCamTile(); // a 4 GB device: under LowMemoryRestriction the app loads no banners
        FragmentActivity home = (FragmentActivity) CameraActivityTest.home();
        String shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the refresh runs 200 ms after home starts
            shown = shownBanner(home.getSupportFragmentManager().getFragments());
            Thread.sleep(50);
        }
        assertEquals("home_looks", shown);
        // The home list ends in its bottom space, not in a second, dead copy of the tiles.
        ListView list = EditViewActivityTest.find(home.getWindow().getDecorView(), ListView.class);
        assertNull(list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.launcherMakeupCamBtn));
        // The cards slide in below the tiles: the daily horoscope card shows the server's first horoscope
        // (stubs/server/data/community/horoscopes.json), and its See more opens that post.
        Button seeMore = null;
        for (int i = 0; i < 100 && (seeMore == null || !seeMore.isShown()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            View cards = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list).findViewById(R.id.daily_horo_fragment);
            seeMore = cards == null ? null : EditViewActivityTest.find(cards, Button.class);
            Thread.sleep(50);
        }
        seeMore.performClick();
        assertEquals("1001", shadowOf(home).getNextStartedActivity().getStringExtra("PostId"));
    }

    /** The id of a server banner whose fragment's image view has a drawable, or null. */
    private static String shownBanner(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof LauncherBannerRequest.BannerFragment && f.getView() != null && f.getArguments() != null) {
                String id = f.getArguments().getString("BannerFragment_ARG_BANNER_ID");
                ImageView image = (ImageView) f.getView().findViewById(R.id.banner_image);
                if ("home_looks".equals(id) && image.getDrawable() != null) {
                    return id;
                }
            }
            String child = f.isAdded() ? shownBanner(f.getChildFragmentManager().getFragments()) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
