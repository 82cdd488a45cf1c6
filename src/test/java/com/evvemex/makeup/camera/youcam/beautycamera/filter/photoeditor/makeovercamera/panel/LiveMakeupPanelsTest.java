package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto.SharePhotoDialogTest;

import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FaceContourSource;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import server.LocalServer;

/** In the live camera, MAKEUP then the lipstick row opens the lipstick panel, whose colour cells show the server SKUs' palettes on screen; the contour row, the contour SKU's palettes, and the highlight row, a Glow palette; the blush row's brand tool, the other blush. */
@RunWith(RobolectricTestRunner.class)
public class LiveMakeupPanelsTest {
    @Test
    public void lipstickRowShowsServerLipstickPalette() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("lipstick_coral_2") ? true : null);
        FragmentActivity camera = LivePanelTest.openLiveCamera();
        Fragment shown = openMakeupRow(camera, 2, R.string.beautifier_lip_stick, CameraLipstickPanel.class);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        CameraPaletteAdapter palettes = LivePanelTest.await(() -> colours.isShown()
                && colours.getAdapter() instanceof CameraPaletteAdapter ? (CameraPaletteAdapter) colours.getAdapter() : null);
        LivePanelTest.await(() -> palettes.indexOf("lipstick_rose_1") >= 0 || palettes.indexOf("lipstick_coral_1") >= 0 ? true : null);
        View cell = LivePanelTest.await(() -> colours.getChildAt(0));
        assertTrue("the palette's first cell is on screen", cell.getWidth() > 0 && cell.getHeight() > 0);
        assertTrue("no teaching mode outside a consultation's meeting", !shown.getView().findViewById(R.id.teaching_mode_switch_button).isShown());

        // A tapped colour reaches the engine; a second one replaces it.
        String first = tapColour(colours, palettes, 2);
        String second = tapColour(colours, palettes, 1); // the one selected on opening
        assertNotEquals(first, second);

        // The brand tool opens the series row of the vendor's two lipsticks; the other one, tapped, lists its
        // colours, and one of them reaches the engine.
        String other = second.startsWith("lipstick_rose") ? "lipstick_coral" : "lipstick_rose";
        CameraPaletteAdapter listed = (CameraPaletteAdapter) LivePanelTest.switchSku(shown, colours, other, other.endsWith("rose") ? "Rose Lipstick" : "Coral Lipstick", 2);
        assertEquals("none and the other lipstick's two colours", 3, listed.getItemCount());
        String applied = tapColour(colours, listed, 2);
        assertTrue(applied.startsWith(other));

        // Opened again, the panel lists the applied colour's lipstick alone (not a lipstick drawn anew at random with
        // the applied colour appended), the applied colour selected.
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(0).performClick(); // EFFECTS
        tabs.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LivePanelTest.await(() -> ((RecyclerView) LivePanelTest.panel(camera).getView().findViewById(R.id.live_makeup_menu_recycler_view))
                .getChildAt(2)).performClick();
        Fragment again = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof CameraLipstickPanel && LivePanelTest.panel(camera) != shown
                && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
        RecyclerView reopened = again.getView().findViewById(R.id.liveColorGridView);
        CameraPaletteAdapter relisted = LivePanelTest.await(() -> reopened.getAdapter() instanceof CameraPaletteAdapter
                && reopened.getAdapter().getItemCount() > 1 ? (CameraPaletteAdapter) reopened.getAdapter() : null);
        assertEquals(Arrays.asList("", other + "_1", other + "_2"), Arrays.asList(relisted.getItem(0).getPalette().getId(),
                relisted.getItem(1).getPalette().getId(), relisted.getItem(2).getPalette().getId()));
        assertEquals(applied, relisted.getItem(relisted.getSelectedPosition()).getPalette().getId());
    }

    /** The live camera takes photos: with its preview running, the lipstick panel opens in the camera layout, its colour row on the camera panel's background. */
    @Test
    public void lipstickPanelTakesTheCameraLayoutInPhotoMode() throws Exception {
        LocalServer.start();
        SharePhotoDialogTest.frontCamera();
        FragmentActivity camera = LivePanelTest.openLiveCamera();
        CameraActivityTest.benchmark(camera, false);
        SurfaceView preview = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (callback != preview) { // the GL view's own renderer thread: none here
                callback.surfaceCreated(holder);
            }
        }
        CameraUiInterface ctrl = ReflectionHelpers.getField(camera, "cameraCtrl");
        LivePanelTest.await(() -> ctrl.isPreviewing() ? true : null);
        Fragment shown = openMakeupRow(camera, 2, R.string.beautifier_lip_stick, CameraLipstickPanel.class);
        assertNull("no video layout's colour picker", shown.getView().findViewById(R.id.color_picker_unit));
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.camera_panel_background),
                ((ColorDrawable) shown.getView().findViewById(R.id.liveColorContainerView).getBackground()).getColor());
    }

    /** A lipstick style list made for the camera, then one made for a video call: each inflates its own mode's cells, both with the style's name. */
    @Test
    public void lipstickStyleListsKeepTheirOwnVideoMode() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "panel").commitNow();
        RecyclerView camera = new RecyclerView(activity);
        camera.setLayoutManager(new LinearLayoutManager(activity));
        camera.setAdapter(new CameraPatternAdapter.LipstickPatternAdapter(fragment, camera, false));
        RecyclerView video = new RecyclerView(activity);
        video.setLayoutManager(new LinearLayoutManager(activity));
        video.setAdapter(new CameraPatternAdapter.LipstickPatternAdapter(fragment, video, true));
        View cell = camera.getAdapter().onCreateViewHolder(camera, 0).itemView;
        assertNotNull("the camera's cell, with its style name", cell.findViewById(R.id.camera_lipstick_pattern_text));
        View videoCell = video.getAdapter().onCreateViewHolder(video, 0).itemView;
        assertNotNull("the video call's cell, with its style name", videoCell.findViewById(R.id.camera_lipstick_pattern_text));
    }

    /** MAKEUP then the contour row opens the contour panel, which lists its SKU's palettes with their colours; a tapped one reaches the engine. */
    @Test
    public void contourRowListsItsPaletteColours() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("face_contour_pattern_sculpt_2") ? true : null);
        Fragment shown = openMakeupRow(LivePanelTest.openLiveCamera(), 8, R.string.beautifier_face_contour, CameraFaceContourPanel.class);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        CameraPaletteAdapter palettes = LivePanelTest.await(() -> colours.getAdapter() instanceof CameraPaletteAdapter
                && colours.getAdapter().getItemCount() > 0 ? (CameraPaletteAdapter) colours.getAdapter() : null);
        // The SKU's header, then each of its palettes, with its colour on its swatch.
        assertEquals("face_contour_pattern_sculpt_2", LivePanelTest.await(() -> palettes.getItemCount() == 4 ? palettes : null).getItem(3).getPalette().getId());
        View swatch = LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(3)).itemView.findViewById(R.id.colorChooser1);
        assertTrue("its swatch is shown", swatch.isShown());

        // A tapped palette reaches the engine as the contour, in its colour.
        colours.findViewHolderForAdapterPosition(3).itemView.performClick();
        FaceContourSource.FaceContourItem contour = LivePanelTest.await(() -> {
            FaceContourSource applied = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);
            return applied != null && applied.getContour() != null
                    && "face_contour_pattern_sculpt_2".equals(applied.getContour().getPaletteGuid()) ? applied.getContour() : null;
        });
        assertEquals(0xFF795548, contour.getColors().get(contour.getColorIndex()).getColor());
    }

    /**
     * MAKEUP then the highlight row opens the highlight panel; the brand tool's series row names the vendor's
     * SKUs, and Glow, tapped by name, lists its palettes; a tapped one-colour Glow palette reaches the engine as the
     * highlight, in its colour.
     */
    @Test
    public void highlightRowAppliesAGlowPalette() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("face_contour_pattern_glow_2") ? true : null);
        Fragment shown = openMakeupRow(LivePanelTest.openLiveCamera(), 9, R.string.beautifier_face_highlight, HighlightPanel.class);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        LivePanelTest.await(() -> colours.getAdapter() instanceof CameraPaletteAdapter && colours.getAdapter().getItemCount() > 1 ? true : null);
        LivePanelTest.switchSku(shown, colours, "face_contour_pattern_glow", "Glow Highlight", 2); // the vendor's Glow and Sculpt
        // None, the SKU's header, then its two palettes: Glow 2 is the last.
        LivePanelTest.await(() -> ((CameraPaletteAdapter) colours.getAdapter()).getItemCount() == 4
                && "face_contour_pattern_glow_2".equals(((CameraPaletteAdapter) colours.getAdapter()).getItem(3).getPalette().getId())
                ? colours.findViewHolderForAdapterPosition(3) : null).itemView.performClick();
        FaceContourSource.FaceContourItem highlight = LivePanelTest.await(() -> {
            FaceContourSource applied = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);
            return applied != null && applied.getHighlight() != null
                    && "face_contour_pattern_glow_2".equals(applied.getHighlight().getPaletteGuid()) ? applied.getHighlight() : null;
        });
        assertEquals(0xFFFFECB3, highlight.getColors().get(highlight.getColorIndex()).getColor()); // skus.json: Glow 2 FFECB3
    }

    /** The blush panel's brand tool opens the series row of the vendor's two blushes; the other one, tapped, lists its colours, and one of them reaches the engine. */
    @Test
    public void blushSeriesRowSwitchesToTheOtherBlush() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs
        LivePanelTest.await(() -> PanelDataCenter.isPaletteValid("blush_peach_2") && PanelDataCenter.isPaletteValid("blush_pink_2") ? true : null);
        Fragment shown = openMakeupRow(LivePanelTest.openLiveCamera(), 1, R.string.beautifier_complexion, CameraBlushPanel.class);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        String current = LivePanelTest.await(() -> colours.getAdapter() instanceof CameraPaletteAdapter && colours.getAdapter().getItemCount() > 1
                ? ((CameraPaletteAdapter) colours.getAdapter()).getItem(1).getPalette().getId() : null);
        String other = current.startsWith("blush_peach") ? "blush_pink" : "blush_peach";
        CameraPaletteAdapter listed = (CameraPaletteAdapter) LivePanelTest.switchSku(shown, colours, other, other.endsWith("pink") ? "Pink Blush" : "Peach Blush", 2);
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(2)).itemView.performClick();
        assertEquals(other + "_2", listed.getItem(2).getPalette().getId());
        // The engine records the blush's SKU and the tapped colour (skus.json: Pink 2 F06292, Peach 2 FF8A65).
        int colour = other.endsWith("pink") ? 0xFFF06292 : 0xFFFF8A65;
        LivePanelTest.await(() -> other.equals(CameraSessionManager.getInstance().getAppliedSkuGuid(BeautyMode.BLUSH))
                && CameraSessionManager.getInstance().getSelectedColor(BeautyMode.BLUSH).getColor() == colour ? true : null);
    }

    /** The makeup menu shows the eyebrow row's red dot until the row's first tap, which takes the dot off the screen. */
    @Test
    public void eyebrowRowRedDotGoesOnItsFirstTap() throws Exception {
        LocalServer.start();
        FragmentActivity camera = LivePanelTest.openLiveCamera();
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(4).performClick(); // MAKEUP
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = LivePanelTest.panel(camera).getView().findViewById(R.id.live_makeup_menu_recycler_view);
        menu.scrollToPosition(6);
        View row = LivePanelTest.await(() -> menu.findViewHolderForAdapterPosition(6)).itemView;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.beautifier_eye_brow), ((TextView) row.findViewById(R.id.liveMakeupName)).getText().toString());
        LivePanelTest.await(() -> redDot(menu, 6) == View.VISIBLE ? true : null);
        menu.findViewHolderForAdapterPosition(6).itemView.performClick();
        LivePanelTest.await(() -> redDot(menu, 6) == View.INVISIBLE ? true : null);
    }

    /** The visibility of the red dot of the menu's row at the position, as laid out; -1 while the row is not. */
    private static int redDot(RecyclerView menu, int position) {
        RecyclerView.ViewHolder row = menu.findViewHolderForAdapterPosition(position);
        return row == null ? -1 : row.itemView.findViewById(R.id.liveMakeupRedDot).getVisibility();
    }

    /** The live camera's MAKEUP tab, then its row at the position (named by the string): the panel of the class that it opens, once shown. */
    private static Fragment openMakeupRow(FragmentActivity camera, int position, int name, Class<? extends Fragment> panelClass) throws Exception {
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        assertEquals("MAKEUP", ((TextView) tabs.getChildAt(4).findViewById(R.id.category)).getText().toString());
        tabs.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = LivePanelTest.panel(camera).getView().findViewById(R.id.live_makeup_menu_recycler_view);
        menu.scrollToPosition(position);
        View row = LivePanelTest.await(() -> menu.findViewHolderForAdapterPosition(position)).itemView;
        assertEquals(RuntimeEnvironment.getApplication().getString(name), ((TextView) row.findViewById(R.id.liveMakeupName)).getText().toString());
        row.performClick();
        return LivePanelTest.await(() -> panelClass.isInstance(LivePanelTest.panel(camera)) && LivePanelTest.panel(camera).isVisible()
                ? LivePanelTest.panel(camera) : null);
    }

    /** Taps the palette's cell at the position and waits until the engine records that palette for lipstick. */
    private static String tapColour(RecyclerView colours, CameraPaletteAdapter palettes, int position) throws Exception {
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(position)).itemView.performClick();
        String guid = palettes.getItem(position).getPalette().getId();
        return LivePanelTest.await(() -> guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)) ? guid : null);
    }
}
