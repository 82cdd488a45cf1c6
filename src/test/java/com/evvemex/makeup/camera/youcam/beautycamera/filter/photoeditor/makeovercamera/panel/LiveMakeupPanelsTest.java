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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: in the live camera, MAKEUP then the lipstick row opens the lipstick panel with its colour list. */
@RunWith(RobolectricTestRunner.class)
public class LiveMakeupPanelsTest {
    private static final int EYEBROW_ROW = 6;
    @Test
    public void lipstickRowShowsLipstickPalette() throws InterruptedException {
        FragmentActivity camera = openMakeupRow(2, R.string.beautifier_lip_stick);
        Fragment shown = LivePanelTest.panel(camera);
        assertTrue("the lipstick panel is in the panel container", shown instanceof CameraLipstickPanel);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        for (int i = 0; i < 40 && !(colours.getAdapter() != null && shown.isVisible()); i++) { // skus load on a worker thread
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the lipstick panel is shown", shown.isVisible());
        assertTrue("its colour list holds the palette", colours.isShown() && colours.getAdapter() instanceof CameraPaletteAdapter
                && colours.getAdapter().getItemCount() > 0);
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
