package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraHairCategoryPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The deep link ymk://action/haircam opens the hair camera, which starts in hair mode with the hair colour panel; its series row reaches both dyes. */
@RunWith(RobolectricTestRunner.class)
public class HairCameraActivityTest {
    @Test
    public void hairCamDeepLinkStartsHairCamera() throws Exception {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp"); // a phone screen
        Activity home = CameraActivityTest.home();
        home.onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        // The condition gives null rather than false while waiting. Elsewhere, await's result is
        // the first non-null value the condition returns.
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("hair_dye_blonde_1") ? true : null);
        ActionUrlHelper.startActivityByActionUrl("ymk://action/haircam", home, new Intent());
        // The helper starts the next screen from home, so it is read from home's shadow.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HairCameraActivity.class.getName(), next.getComponent().getClassName());

        Activity camera = CameraActivityTest.start(HairCameraActivity.class, next);
        assertFalse(camera.isFinishing());
        assertNotNull("camera view inflated", camera.findViewById(R.id.cameraGLSurfaceView));
        // With a default of false, only a stored true passes.
        assertTrue("hair-camera launch stored", PreferenceHelper.getBoolean("HAIR_CAM_LAUNCHED", false));

        FragmentActivity hair = (FragmentActivity) camera;
        // Waits until the panel container holds a visible CameraHairCategoryPanel, and returns
        // that fragment.
        Fragment panel = LivePanelTest.await(() -> {
            Fragment shown = hair.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            return shown instanceof CameraHairCategoryPanel && shown.isVisible() ? shown : null;
        });
        assertTrue("the hair panel is shown", panel.getView().isShown());
        RecyclerView colours = panel.getView().findViewById(R.id.liveColorGridView);
        // Waits until the grid has laid out its first cell, so the width check has a real view.
        View cell = LivePanelTest.await(() -> colours.getChildAt(0));
        assertTrue("its colour cells are on screen", colours.getAdapter().getItemCount() > 0 && cell.getWidth() > 0);
        // over lists the shown, non-empty views under the consultation entry whose visible area
        // overlaps the panel. Empty means none of them overlaps it.
        assertEquals("the consultation entry lies above the panel", "", EditViewActivityTest.over(camera.findViewById(R.id.cameraPanelLink), panel.getView()));
        assertFalse("no meeting: no Add to cart under the brand tool", panel.getView().findViewById(R.id.add_to_cart_button).isShown());

        // The colour selected on opening is applied; the SKU's other colour, tapped, reaches the engine.
        ColorAdapter<?, ?> adapter = (ColorAdapter<?, ?>) colours.getAdapter();
        // The guid of the item selected on opening; the next check rejects the none item by its
        // prefix.
        String guid = ((ColorAdapter.ColorItem) adapter.getItem(adapter.getSelectedPosition())).getPalette().getId();
        assertTrue("a real colour is selected on opening", guid.startsWith("hair_dye_"));
        LivePanelTest.await(() -> guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)) ? true : null);
        // Position 0 is none, and the SKU's colours sit at 1 and 2.
        assertEquals("none and the SKU's two colours", 3, adapter.getItemCount());
        // Picks the unselected colour: a selection at 1 gives 2, and one at 2 gives 1.
        int second = adapter.getSelectedPosition() == 1 ? 2 : 1;
        String other = ((ColorAdapter.ColorItem) adapter.getItem(second)).getPalette().getId();
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(second)).itemView.performClick();
        LivePanelTest.await(() -> other.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)) ? true : null);

        // The panel settles: its lists are not reloaded again and again (each reload makes a new two-colour grid adapter).
        RecyclerView twoColours = panel.getView().findViewById(R.id.multiColorGridView);
        // Kept by reference, so the assertion below can test identity rather than equal contents.
        RecyclerView.Adapter<?> grid = twoColours.getAdapter();
        // Twenty rounds of 25 ms real sleep plus 25 ms of looper time, about half a second each.
        // This lets background and delayed work post any reload that would swap the adapter.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertSame("the hair lists are not reloaded without end", grid, twoColours.getAdapter());

        // The brand tool opens the series row: the vendor's two-colour sets, then its two dyes; the other dye, tapped,
        // lists its colours, and one of them reaches the engine.
        String dye = other.startsWith("hair_dye_auburn") ? "Blonde Dye" : "Auburn Dye";
        String dyeGuid = other.startsWith("hair_dye_auburn") ? "hair_dye_blonde" : "hair_dye_auburn";
        ColorAdapter<?, ?> listed = LivePanelTest.switchSku(panel, colours, dyeGuid, dye, 3);
        // Position 2 is the last of the three items the listed adapter is read at.
        String dyed = ((ColorAdapter.ColorItem) listed.getItem(2)).getPalette().getId();
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(2)).itemView.performClick();
        // The engine must report the new dye's colour, not the one tapped earlier.
        LivePanelTest.await(() -> dyed.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)) ? true : null);
    }
}
