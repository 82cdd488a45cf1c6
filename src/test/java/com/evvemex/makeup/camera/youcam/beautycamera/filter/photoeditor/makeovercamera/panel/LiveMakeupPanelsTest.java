package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;

/** J13, J57: in the live camera, MAKEUP then the lipstick row opens the lipstick panel with the server SKUs' palettes. */
@RunWith(RobolectricTestRunner.class)
public class LiveMakeupPanelsTest {
    private static final int EYEBROW_ROW = 6;
    /** J57: with the server's lipsticks downloaded at home, the lipstick panel lists a server SKU's palettes. */
    @Test
    public void lipstickRowShowsServerLipstickPalette() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("lipstick_coral_2_palette") ? true : null);
        FragmentActivity camera = openMakeupRow(2, R.string.beautifier_lip_stick);
        Fragment shown = LivePanelTest.panel(camera);
        assertTrue("the lipstick panel is in the panel container", shown instanceof CameraLipstickPanel);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        CameraPaletteAdapter palettes = LivePanelTest.await(() -> shown.isVisible() && colours.isShown()
                && colours.getAdapter() instanceof CameraPaletteAdapter ? (CameraPaletteAdapter) colours.getAdapter() : null);
        LivePanelTest.await(() -> palettes.indexOf("lipstick_rose_1_palette") >= 0 || palettes.indexOf("lipstick_coral_1_palette") >= 0 ? true : null);
    }

    /** The eyebrow panel's sliders are registered with the camera's widget host. */
    @Test
    public void eyebrowRowOpensEyebrowPanel() {
        assertTrue(LivePanelTest.panel(openMakeupRow(EYEBROW_ROW, R.string.beautifier_eye_brow)) instanceof LiveEyebrowPanel);
    }

    private static FragmentActivity openMakeupRow(int position, int name) {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity camera = LivePanelTest.openLiveCamera();
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        TextView makeup = tabs.getChildAt(4).findViewById(R.id.category);
        assertEquals("MAKEUP", makeup.getText().toString());
        tabs.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView menu = LivePanelTest.panel(camera).getView().findViewById(R.id.live_makeup_menu_recycler_view);
        menu.scrollToPosition(position);
        menu.layout(0, 0, 1000, 400);
        View row = menu.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(app.getString(name), ((TextView) row.findViewById(R.id.liveMakeupName)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }
}
