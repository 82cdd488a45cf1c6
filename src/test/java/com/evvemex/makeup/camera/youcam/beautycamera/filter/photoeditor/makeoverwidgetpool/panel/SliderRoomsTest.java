/*
 * Runs the photo's beauty rooms through the editor under Robolectric with native graphics.
 * openRoom reaches a room from the menu, assertOnScreen checks the control's size and place, a
 * drag or tap changes the value, made() reads the engine's record for the current image, and undo
 * taps the host's undo button. The slider test walks its table of rooms in order inside one
 * activity, so each room starts from what the previous room's undo left behind. The toggle test
 * opens its own activity. After every touch LipstickPanelTest.settle runs before any state is
 * read.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Function;

/**
 * The photo's slider rooms (a bar dragged by touch) and toggle rooms (a switch tapped) open
 * from the makeup menu with their control on screen, their value reaches the engine, and undo takes it back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderRoomsTest {
    /**
     * A new folder for each test; its root goes to openWithPhoto, and JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the room from the menu: its group first when the room is not listed (another group is open). */
    private static View openRoom(EditViewActivity edit, int group, int room) throws Exception {
        try {
            // tapMenu throws an AssertionError when the room's entry is not listed. That error is
            // caught so the group can be opened first and the room tapped again. An error from
            // that second pair is not caught and fails the test.
            LipstickPanelTest.tapMenu(edit, room);
        } catch (AssertionError closed) {
            // For example, the mouth room leaves the mouth group open, so skin smoothing needs the
            // face group tapped first.
            LipstickPanelTest.tapMenu(edit, group);
            LipstickPanelTest.tapMenu(edit, room);
        }
        // Returns the host panel, so callers look for the room's control inside it rather than the
        // whole window.
        return edit.findViewById(R.id.edit_view_host_panel);
    }

    /** The engine's record of the opened photo. */
    private static DataEditCenter made() {
        // Asserting non-null here spares every caller a null check when the engine never made the
        // photo up.
        DataEditCenter made = VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
        assertNotNull("the photo was made up", made);
        return made;
    }

    /** The control is shown, has a size, and the photo stays uncovered. */
    private static void assertOnScreen(EditViewActivity edit, View control) {
        // A view with zero width or height fails even if isShown is true.
        assertTrue(control + " shown", control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        View photo = edit.findViewById(R.id.edit_view_host_image);
        assertTrue("the photo keeps a place", photo.getHeight() > 0);
        // Expects an empty string from over for the photo inside the decor view; any other text
        // becomes the failure's message.
        assertEquals("", EditViewActivityTest.over(edit.getWindow().getDecorView(), photo));
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // at[1] is the control's top in window coordinates. In a 1920-high window, a control at
        // 1800 with height 100 passes, and one at 1850 fails, since 1950 > 1920.
        assertTrue("inside the window", at[1] + control.getHeight() <= edit.getWindow().getDecorView().getHeight());
    }

    private static void undo(EditViewActivity edit) throws Exception {
        edit.findViewById(R.id.edit_view_host_undo).performClick();
        // Lets the undo finish before callers read the bar or the engine.
        LipstickPanelTest.settle();
    }

    @Test
    public void slidersReachTheEngineAndUndo() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        // group, room, the engine's reading, the bar's progress at value 0 (two-way bars: 100)
        Object[][] rooms = {
                {R.string.makeup_mode_mouth, R.string.beautifier_teeth_whitener, (Function<DataEditCenter, Float>) c -> (float) c.getTeethWhitener(), 0},
                {R.string.makeup_mode_face, R.string.beautifier_skin_smoothen, (Function<DataEditCenter, Float>) DataEditCenter::getSkinSmooth, 0},
                {R.string.makeup_mode_face, R.string.beautifier_oil_removal, (Function<DataEditCenter, Float>) DataEditCenter::getShineRemoval, 0},
                {R.string.makeup_mode_face, R.string.beautifier_contour_nose, (Function<DataEditCenter, Float>) c -> (float) c.getContourNose(), 0},
                {R.string.makeup_mode_face, R.string.beautifier_face_reshape, (Function<DataEditCenter, Float>) c -> (float) c.getFaceReshapeIntensity(), 100},
        };
        for (Object[] room : rooms) {
            @SuppressWarnings("unchecked") Function<DataEditCenter, Float> reading = (Function<DataEditCenter, Float>) room[2];
            String name = edit.getString((int) room[1]);
            // Found in two steps: first the seek_bar_unit_1 container, then the unitSeekBar inside
            // it.
            SeekBar bar = openRoom(edit, (int) room[0], (int) room[1]).findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
            assertOnScreen(edit, bar);
            assertTrue(name + " can be dragged", bar.isEnabled());
            int before = bar.getProgress();
            LivePanelTest.drag(bar, 0.5f, 0.9f); // a finger put down mid-bar and lifted near its end
            LipstickPanelTest.settle();
            // If the drag left the progress unchanged, the checks after undo would pass without
            // testing anything.
            assertNotEquals(name, before, bar.getProgress());
            // The engine value is the progress minus the table's offset. With face reshape's
            // offset of 100, progress 140 reads 40; one-way bars read their progress unchanged.
            assertEquals(name, bar.getProgress() - (int) room[3], reading.apply(made()), 0f);
            undo(edit);
            // a value never set (DataEditCenter.NOT_SET) reads as 0, as the panels read it
            assertEquals(name + " undone", before - (int) room[3], Math.max(0, reading.apply(made())), 0f);
            // Undo must move the bar back too, not only the engine's value.
            assertEquals(name + " bar undone", before, bar.getProgress());
        }
    }

    @Test
    public void blemishToggleReachesTheEngineAndUndo() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        View toggle = openRoom(edit, R.string.makeup_mode_face, R.string.beautifier_pimple).findViewById(R.id.switchBtn);
        assertOnScreen(edit, toggle);
        assertTrue("the switch can be tapped", toggle.isClickable());
        toggle.performClick();
        LipstickPanelTest.settle();
        // The switch's activated state is what shows it as on.
        assertTrue("on", toggle.isActivated());
        assertEquals(Boolean.TRUE, made().getBlemishRemoval());
        undo(edit);
        // Accepts both null and FALSE, so an unset flag passes as well as an explicit off.
        assertTrue("undone", !Boolean.TRUE.equals(made().getBlemishRemoval()));
        assertTrue("the switch shows off", !toggle.isActivated());
    }
}
