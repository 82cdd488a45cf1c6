package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** J13, J57: in the live camera, MAKEUP then the lipstick row opens the lipstick panel, whose colour cells show the server SKUs' palettes on screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveMakeupPanelsTest {
    @Test
    public void lipstickRowShowsServerLipstickPalette() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("lipstick_coral_2_palette") ? true : null);
        FragmentActivity camera = LivePanelTest.openLiveCamera();
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        assertEquals("MAKEUP", ((TextView) tabs.getChildAt(4).findViewById(R.id.category)).getText().toString());
        tabs.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = LivePanelTest.panel(camera).getView().findViewById(R.id.live_makeup_menu_recycler_view);
        View row = menu.getChildAt(2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.beautifier_lip_stick),
                ((TextView) row.findViewById(R.id.liveMakeupName)).getText().toString());
        row.performClick();

        Fragment shown = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof CameraLipstickPanel
                && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        CameraPaletteAdapter palettes = LivePanelTest.await(() -> colours.isShown()
                && colours.getAdapter() instanceof CameraPaletteAdapter ? (CameraPaletteAdapter) colours.getAdapter() : null);
        LivePanelTest.await(() -> palettes.indexOf("lipstick_rose_1_palette") >= 0 || palettes.indexOf("lipstick_coral_1_palette") >= 0 ? true : null);
        View cell = LivePanelTest.await(() -> colours.getChildAt(0));
        assertTrue("the palette's first cell is on screen", cell.getWidth() > 0 && cell.getHeight() > 0);
    }
}
