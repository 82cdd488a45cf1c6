/*
 * Robolectric test of the Mouth room, and home of helpers the other room tests share: tapMenu
 * finds a menu row by its visible text and taps it, tapColour taps a list position, colourAt reads
 * a listed palette's first colour, and settle drains the main looper. The test opens a photo, taps
 * two lipstick colours around a bar change, and checks the engine's lipstick record after each tap
 * and after undo, redo and reset. Each helper that taps ends in settle, so a caller can read
 * engine state as soon as it returns.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.ymk.model.BeautyMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** In the opened photo's Mouth room a store lipstick colour and intensity go to the engine; a second colour tapped replaces it at the bar's intensity; undo and redo step between them; reset returns to the photo as opened. */
@RunWith(RobolectricTestRunner.class)
public class LipstickPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Taps the makeup menu's item of the name (a group or a room). */
    public static void tapMenu(EditViewActivity edit, int name) throws Exception {
        // The menu is measured 2000 px wide, wider than the 720 px used for lists, so more rows
        // are laid out as children; only laid-out rows are searched, and a name beyond them ends
        // in the AssertionError.
        RecyclerView menu = edit.findViewById(R.id.edit_view_host_bottom_bar).findViewById(R.id.makeupMenu);
        String text = edit.getString(name);
        menu.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 2000, 200);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // A row matches if it or any descendant TextView shows exactly the name; the first
            // match in child order wins, so of two rows with the same text the earlier one is
            // tapped.
            if (hasText(row, text)) {
                EditViewActivityTest.tapTarget(row).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares the String with the view's CharSequence, which may be styled text
        // rather than a String, where equals would fail on the type alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void tapColour(RecyclerView colors, int position) throws Exception {
        // Scrolling first makes sure a view holder exists for the position after the layout below;
        // otherwise findViewHolderForAdapterPosition returns null for an item outside the 720 px
        // and the tap throws.
        colors.scrollToPosition(position);
        colors.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        colors.layout(0, 0, 720, 120);
        EditViewActivityTest.tapTarget(colors.findViewHolderForAdapterPosition(position).itemView).performClick();
        settle();
    }

    /** The colour of the listed palette at the position. */
    public static int colourAt(RecyclerView colors, int position) {
        // Only the palette's first colour is read, so for a lipstick of several colours the checks
        // compare it with the record's first colour.
        return ((ColorAdapter<?, ?>) colors.getAdapter()).getItem(position).getPalette().getData().getColors().get(0).getColor();
    }

    /** Lets the panel's and the engine's background steps finish, and a moment pass before the next tap. */
    public static void settle() throws Exception {
        // Ten rounds of idling with a 50 ms real sleep between them, 500 ms in all, let work
        // finished on other threads post back to the looper and run; idleFor then moves the looper
        // clock on 600 ms, so posts delayed by up to that much also run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The engine stand-in holds the opened photo's lipstick: the colour and intensity. */
    private static void assertLipstick(int colour, int intensity) {
        DataEditCenter made = VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
        assertNotNull("the photo was made up", made);
        DataEditCenter.DataEditRecord lipstick = made.getRecord(BeautyMode.LIP_STICK);
        assertNotNull("with a lipstick", lipstick);
        assertEquals(Integer.toHexString(colour), Integer.toHexString(lipstick.getColors().get(0).getColor()));
        assertEquals(intensity, lipstick.getIntensity());
    }

    @Test
    public void lipstickColourAndIntensityUndoRedo() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        tapMenu(edit, R.string.makeup_mode_mouth); // the first room's group is open: it closes
        // The second tap opens the mouth group again, so its lipstick room's entry is shown.
        tapMenu(edit, R.string.makeup_mode_mouth);
        tapMenu(edit, R.string.beautifier_lip_stick);
        View panel = edit.findViewById(R.id.edit_view_host_panel);
        RecyclerView colors = panel.findViewById(R.id.colorGridView);
        EditViewActivityTest.await(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() > 2);

        // A store lipstick's two colours (the home downloaded them; 0 is none): a colour tapped after the bar is set takes the bar's intensity.
        tapColour(colors, 1);
        SeekBar intensity = panel.findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        // No settle follows the listener calls, so the record must already hold 80 when
        // assertLipstick runs.
        intensity.setProgress(80);
        shadowOf(intensity).getOnSeekBarChangeListener().onProgressChanged(intensity, 80, true);
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        assertLipstick(colourAt(colors, 1), 80);

        tapColour(colors, 2);
        assertLipstick(colourAt(colors, 2), 80);
        assertEquals("the bar keeps its value", 80, intensity.getProgress());

        // Undo must restore colour 1 with the intensity still 80, since the bar change belongs to
        // the state of colour 1; redo then returns colour 2.
        edit.findViewById(R.id.edit_view_host_undo).performClick();
        settle();
        assertLipstick(colourAt(colors, 1), 80);
        edit.findViewById(R.id.edit_view_host_redo).performClick();
        settle();
        assertLipstick(colourAt(colors, 2), 80);
        // After reset getAppliedMakeup must still return a record set, or the check below throws,
        // but that set must hold no lipstick record.
        edit.findViewById(R.id.edit_view_host_reset).performClick();
        settle();
        assertNull("reset: the photo as opened", VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId()).getRecord(BeautyMode.LIP_STICK));
    }
}
