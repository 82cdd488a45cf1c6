/*
 * Robolectric tests that open a photo in the edit activity, go through the makeup menu into the
 * Face and Hair rooms, tap items in each room's horizontal list, move its seek bars, and then read
 * back the record the engine holds for the current image. The helpers are used in a fixed order:
 * room opens a room through LipstickPanelTest.tapMenu, strip waits for the list and lays it out,
 * LipstickPanelTest.tapColour taps an item, drag replays a user's bar gesture, and made or
 * assertColour read the result. Steps that change state end in LipstickPanelTest.settle, so queued
 * work has finished before the next read. One test drives TouchDispatcher directly without an
 * activity, and the hair style test reuses EyeRoomsTest's drag and insidePhoto on the wig overlay.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TouchDispatcher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.wigpreviewview.WigPreviewManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The opened photo's Face and Hair rooms list their colours and styles side by side on screen; a tapped
 * colour or style and the intensity bars reach the engine (blush, foundation, hair colour and its fine-tune
 * dialog; contour; face art; hair style).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so the photo keeps its place over the hair style room's panel
public class FaceRoomsTest {
    /**
     * Each test gets a new empty folder, and its root is passed to
     * EditViewActivityTest.openWithPhoto.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The makeup the engine stand-in last drew on the opened photo. */
    private static DataEditCenter made() {
        // Looked up by the current image id, so the result follows whichever photo StatusManager
        // has open; a null fails here with a message instead of as a NullPointerException in the
        // caller.
        DataEditCenter made = VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
        assertNotNull("the photo was made up", made);
        return made;
    }

    /** Opens the room of the group (0: the group already open). */
    private static View room(EditViewActivity edit, int group, int room) throws Exception {
        // A zero group skips the group tap, because tapping the entry of a group that is already
        // open closes it, as the first menu tap in the other tests shows.
        if (group != 0) {
            LipstickPanelTest.tapMenu(edit, group);
        }
        LipstickPanelTest.tapMenu(edit, room);
        // Returns the host container rather than one fragment's view, so later lookups search the
        // whole panel area, including after a tab switch.
        return edit.findViewById(R.id.edit_view_host_panel);
    }

    /** The panel's strip, shown and laid out on a 720 px wide screen: its 56 dp items all side by side. */
    private static RecyclerView strip(View panel, int id) throws Exception {
        RecyclerView strip = panel.findViewById(id);
        // Waits for an attached adapter with at least one item, so the checks below never pass on
        // an empty strip.
        EditViewActivityTest.await(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() > 0);
        assertTrue("the strip shows", strip.isShown());
        // RecyclerView lays out only the children that reach into the 720 px width; at density 1.5
        // an item is 84 px, so 8 whole items and part of a ninth are laid out, and a longer list
        // fails the child-count check.
        strip.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 720, 120);
        assertEquals("every item on screen", strip.getAdapter().getItemCount(), strip.getChildCount());
        for (int i = 0; i < strip.getChildCount(); i++) {
            // The expected width is 56 dp rounded to whole pixels: 56 × 1.5 = 84 px, and 56 ×
            // 2.625 = 147 px.
            assertEquals(Math.round(56 * strip.getResources().getDisplayMetrics().density), strip.getChildAt(i).getWidth());
        }
        return strip;
    }

    /** The pattern (style) of the strip's item. */
    private static String pattern(RecyclerView strip, int position) {
        // The cast requires a strip backed by BaseFragmentListAdapter, and the value returned is
        // the pattern's id, which the tests compare with the records' pattern guids.
        return ((BaseFragmentListAdapter<?, ?>) strip.getAdapter()).getItem(position).getPattern().getId();
    }

    /** Drags the panel's bar to the value as a user does. */
    private static void drag(View panel, int bar, int progress) throws Exception {
        // The bar is found inside the unit container of the given id, so callers choose the first
        // or second bar by passing R.id.seek_bar_unit_1 or R.id.seek_bar_unit_2.
        SeekBar seekBar = panel.findViewById(bar).findViewById(R.id.unitSeekBar);
        assertTrue("the bar shows", seekBar.isShown());
        // The listener calls follow the order of a real drag: start, a progress change flagged as
        // coming from the user, then stop; setProgress only moves the bar's own value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        LipstickPanelTest.settle(); // the finger moves a while before it lifts
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // A second settle lets the work queued by the stop finish before the caller reads the
        // record.
        LipstickPanelTest.settle();
    }

    /** The engine's colour of the feature: the tapped colour at the bar's intensity. */
    private static void assertColour(BeautyMode mode, int colour, int intensity) {
        // Only the first detected colour is checked, compared as hex text so that a failure shows
        // readable ARGB values such as ff336699.
        YMKPrimitiveData.DetectedColor made = made().getRecord(mode).getColors().get(0);
        assertEquals(mode.name(), Integer.toHexString(colour), Integer.toHexString(made.getColor()));
        assertEquals(mode.name(), intensity, made.getIntensity());
    }

    @Test
    public void colourRoomsApplyTappedColourAtBarIntensity() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        // Blush, foundation, hair colour: each room's store colours, the last one tapped, and its intensity bar.
        int[][] rooms = {{R.string.makeup_mode_face, R.string.beautifier_complexion, R.id.seek_bar_unit_1},
                {0, R.string.beautifier_skin_whiten, R.id.seek_bar_unit_1},
                {R.string.makeup_mode_hair, R.string.beautifier_hair_color, R.id.seek_bar_unit_2}};
        // modes matches rooms index by index; each row of rooms is the group to tap (0 keeps the
        // face group open for foundation), the room's name, and the bar that sets the colour's
        // intensity, which for hair colour is the second bar.
        BeautyMode[] modes = {BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.HAIR_DYE};
        // panel and colour outlive the loop, so the fine-tune checks below work on the last row:
        // the hair colour room and its tapped colour.
        View panel = null;
        int colour = 0;
        for (int i = 0; i < rooms.length; i++) {
            panel = room(edit, rooms[i][0], rooms[i][1]);
            RecyclerView colours = strip(panel, R.id.colorGridView);
            // The last position is the item count minus one; with six items it is 5.
            int last = colours.getAdapter().getItemCount() - 1;
            LipstickPanelTest.tapColour(colours, last);
            if (modes[i] == BeautyMode.BLUSH) { // a first colour with the bar unmoved: the default intensity, 35
                assertEquals(35, made().getRecord(BeautyMode.BLUSH).getIntensity());
                assertEquals(35, ((SeekBar) panel.findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar)).getProgress());
            }
            // The bar is dragged after the tap, so the expected 70 comes from the bar and not from
            // the default that the blush check above reads.
            drag(panel, rooms[i][2], 70);
            colour = LipstickPanelTest.colourAt(colours, last);
            assertColour(modes[i], colour, 70);
        }

        // The hair colour's fine-tune dialog hides the room's lists while open; Apply draws the dye again.
        DataEditCenter before = made();
        panel.findViewById(R.id.editingManualButton).performClick();
        LipstickPanelTest.settle();
        // getLatestDialog returns the dialog shown most recently, so this relies on the fine-tune
        // dialog being the last one opened by the click.
        Dialog fineTune = ShadowDialog.getLatestDialog();
        assertTrue(fineTune.isShowing());
        assertFalse(panel.findViewById(R.id.hairDyePanel).isShown());
        fineTune.findViewById(R.id.editingActionBarApplyButton).performClick();
        LipstickPanelTest.settle();
        assertFalse(fineTune.isShowing());
        assertTrue(panel.findViewById(R.id.hairDyePanel).isShown());
        // assertNotSame compares object identity, so Apply must leave a new DataEditCenter for the
        // image, and the next check requires its dye to keep the tapped colour at 70.
        assertNotSame(before, made());
        assertColour(BeautyMode.HAIR_DYE, colour, 70);
    }

    /** The fine-tune dialog's touch dispatcher: a move held back while a touch is deferred reaches the listeners when the held touches are replayed. */
    @Test
    public void deferredMoveReachesListenersOnReplay() {
        // The dispatcher is a shared instance, so the listener is removed before the asserts; a
        // failing assert then cannot leave it registered for later tests.
        TouchDispatcher dispatcher = TouchDispatcher.getInstance();
        // A two-element array lets the lambda record x and y, since a lambda cannot assign a local
        // variable.
        float[] moved = new float[2];
        TouchDispatcher.MoveListener listener = (x, y) -> { moved[0] = x; moved[1] = y; };
        dispatcher.addMoveListener(listener);
        // The down goes in with false and the move to (30, 40) with true; the asserts require the
        // move's coordinates to have reached the listener only once processPendingTouches(true)
        // has run.
        dispatcher.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0), false);
        dispatcher.handleTouch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 40, 0), true);
        dispatcher.processPendingTouches(true);
        dispatcher.removeMoveListener(listener);
        assertEquals(30f, moved[0], 0f);
        assertEquals(40f, moved[1], 0f);
    }

    @Test
    public void contourRoomAppliesPatternAndBothBars() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        View panel = room(edit, R.string.makeup_mode_face, R.string.beautifier_face_contour);
        RecyclerView patterns = strip(panel, R.id.patternRecyclerView);
        // One tap on position 1 must set the same pattern on both the highlight record and the
        // contour record.
        LipstickPanelTest.tapColour(patterns, 1);
        assertEquals(pattern(patterns, 1), made().getHighlightRecord().getPatternGuid());
        assertEquals(pattern(patterns, 1), made().getContourRecord().getPatternGuid());

        // The colour tab brings in the palette strip; strip is called only to wait for it and lay
        // it out before the bars are dragged.
        panel.findViewById(R.id.room_tab_color).performClick();
        LipstickPanelTest.settle();
        strip(panel, R.id.paletteRecyclerView);
        // The first bar sets the highlight's intensity and the second the contour's; the values 70
        // and 30 differ, so bars swapped between the records would fail the checks.
        drag(panel, R.id.seek_bar_unit_1, 70);
        drag(panel, R.id.seek_bar_unit_2, 30);
        DataEditCenter.DataEditRecord highlight = made().getHighlightRecord();
        DataEditCenter.DataEditRecord contour = made().getContourRecord();
        // Each record's colour is read at the record's own colour index, not at 0, so the check
        // follows the colour that the record marks as in use.
        assertEquals(70, highlight.getColors().get(highlight.getColorIndex()).getIntensity());
        assertEquals(30, contour.getColors().get(contour.getColorIndex()).getIntensity());
    }

    @Test
    public void faceArtWearsTappedPatterns() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        RecyclerView patterns = strip(room(edit, R.string.makeup_mode_face, R.string.beautifier_face_art), R.id.patternRecyclerView);
        LipstickPanelTest.tapColour(patterns, 2);
        LipstickPanelTest.tapColour(patterns, 1);
        // The list must hold both patterns in tap order, 2 then 1, so a second tap adds a pattern
        // instead of replacing the first.
        assertEquals(Arrays.asList(pattern(patterns, 2), pattern(patterns, 1)), made().getRecord(BeautyMode.FACE_ART).getSavedPatterns());
    }

    @Test
    public void hairStyleAppliesStyleColourAndIntensity() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        View panel = room(edit, R.string.makeup_mode_hair, R.string.beautifier_hair_style);
        RecyclerView styles = strip(panel, R.id.patternGridView);
        LipstickPanelTest.tapColour(styles, 0);
        assertEquals("none takes the wig off", "", made().getRecord(BeautyMode.WIG).getPatternGuid());
        LipstickPanelTest.tapColour(styles, 1);
        assertEquals(pattern(styles, 1), made().getRecord(BeautyMode.WIG).getPatternGuid());
        assertTrue("the store style's thumbnail: its SKU's mask file", new File(((BaseFragmentListAdapter<?, ?>) styles.getAdapter()).getItem(1).getThumbnail()).isFile());

        panel.findViewById(R.id.room_tab_color).performClick();
        LipstickPanelTest.settle();
        RecyclerView colours = strip(panel, R.id.colorGridView);
        LipstickPanelTest.tapColour(colours, 0);
        drag(panel, R.id.seek_bar_unit_1, 30);
        DataEditCenter.DataEditRecord wig = made().getRecord(BeautyMode.WIG);
        assertEquals(((ColorAdapter<?, ?>) colours.getAdapter()).getItem(0).getPalette().getId(), wig.getPaletteGuid());
        assertEquals("progress 30 is strength 70", 70, wig.getIntensity());
        // The wig's frame shows over the photo; dragged, it moves the wig the engine draws (its warp data).
        View wigView = edit.findViewById(R.id.edit_view_host_photo_overlay).findViewById(R.id.wigView);
        // The warp data is kept from before the drag, which moves 12 px right and 8 px down from
        // the overlay's centre, so the last check can see the move reach the engine's record.
        String warp = wig.getWarpData();
        EyeRoomsTest.drag(edit, wigView, wigView.getWidth() / 2f, wigView.getHeight() / 2f, 12, 8);
        // The preview state is the wig frame in the overlay's own coordinates, which insidePhoto
        // shifts to screen coordinates before comparing it with the photo.
        assertTrue("the frame over the photo", EyeRoomsTest.insidePhoto(edit, wigView, WigPreviewManager.getInstance().getPreviewState()));
        assertNotEquals(warp, made().getRecord(BeautyMode.WIG).getWarpData());
    }
}
