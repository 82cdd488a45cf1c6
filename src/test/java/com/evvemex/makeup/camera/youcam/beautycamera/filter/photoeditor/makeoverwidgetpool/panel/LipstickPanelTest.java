package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** J20/J23: in the opened photo's Mouth room a lipstick colour and intensity go to the engine; a second colour replaces it; undo and redo step between them. */
@RunWith(RobolectricTestRunner.class)
public class LipstickPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Two downloaded lipstick palettes (red, pink) and their pattern, stored as the SKU download stores its template. */
    public static void installLipsticks(File folder) throws Exception {
        Files.write(new File(folder, "template.xml").toPath(), ("<template><palette guid=\"t_red\" feature=\"lipstick\" colors=\"#C0203A\" />"
                + "<palette guid=\"t_pink\" feature=\"lipstick\" colors=\"#E060A0\" />"
                + "<pattern guid=\"t_gloss\" feature=\"lipstick\" colorCount=\"1\" palettes=\"t_red,t_pink\" /></template>").getBytes(StandardCharsets.UTF_8));
        PanelDataCenter.insertTemplate(folder.getPath(), "template.xml", YMKPrimitiveData.SourceType.DOWNLOAD, null);
    }

    /** Taps the makeup menu's item of the name (a group or a room). */
    public static void tapMenu(EditViewActivity edit, int name) throws Exception {
        RecyclerView menu = edit.findViewById(R.id.edit_view_host_bottom_bar).findViewById(R.id.makeupMenu);
        String text = edit.getString(name);
        menu.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 2000, 200);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (hasText(row, text)) {
                EditViewActivityTest.tapTarget(row).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static boolean hasText(View view, String text) {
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
        colors.scrollToPosition(position);
        colors.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        colors.layout(0, 0, 720, 120);
        EditViewActivityTest.tapTarget(colors.findViewHolderForAdapterPosition(position).itemView).performClick();
        settle();
    }

    /** Lets the panel's and the engine's background steps finish, and a moment pass before the next tap. */
    public static void settle() throws Exception {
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
        // The database outlives a test: SKUs that other tests' homes stored would open the panel on one of theirs.
        SkuManager2.getInstance().clearAll();
        installLipsticks(tmp.newFolder("lipstick"));
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        tapMenu(edit, R.string.makeup_mode_mouth); // the first room's group is open: it closes
        tapMenu(edit, R.string.makeup_mode_mouth);
        tapMenu(edit, R.string.beautifier_lip_stick);
        View panel = edit.findViewById(R.id.edit_view_host_panel);
        RecyclerView colors = panel.findViewById(R.id.colorGridView);
        EditViewActivityTest.await(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() > 2);

        // The palettes by guid: other tests' installed SKU palettes are listed before them.
        tapColour(colors, ((ColorAdapter<?, ?>) colors.getAdapter()).positionOfId("t_red"));
        SeekBar intensity = panel.findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        intensity.setProgress(80);
        shadowOf(intensity).getOnSeekBarChangeListener().onProgressChanged(intensity, 80, true);
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        assertLipstick(0xFFC0203A, 80);

        tapColour(colors, ((ColorAdapter<?, ?>) colors.getAdapter()).positionOfId("t_pink"));
        assertLipstick(0xFFE060A0, 80);

        edit.findViewById(R.id.edit_view_host_undo).performClick();
        settle();
        assertLipstick(0xFFC0203A, 80);
        edit.findViewById(R.id.edit_view_host_redo).performClick();
        settle();
        assertLipstick(0xFFE060A0, 80);
    }
}
