/*
 * Drives the watermark toolbar through the editor and checks both where the choice is stored and
 * what the saved photo shows. pickWatermark opens the toolbar, lays its list out so the rows
 * exist, taps one position and closes it. save clears the media scanner's record, taps Save and
 * decodes the scanned file. The costume test saves the same edited photo twice, once with
 * watermark 1 and once with entry 0, and compares the pixels in and around the bounds from
 * computeDefaultBounds. The last test works directly on WatermarkSettings' static state and resets
 * it at the end.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * In the edit view of a picked photo the user opens the watermark toolbar and taps a watermark, and the choice is stored;
 * with a costume look applied, the saved photo carries the watermark.
 */
@RunWith(RobolectricTestRunner.class)
public class WatermarkToolbarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tappedWatermarkIsSavedAsPreference() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        // Lets the opened photo finish loading before the watermark button is tapped.
        LipstickPanelTest.settle();
        edit.findViewById(R.id.edit_view_host_watermark).performClick();
        LipstickPanelTest.settle();
        assertTrue("the watermark toolbar takes the panel slot",
                edit.getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel) instanceof WatermarkToolbar);

        RecyclerView list = edit.findViewById(R.id.watermarkRecyclerView);
        // A RecyclerView has no view holders until it is measured and laid out; 720 by 200 leaves
        // room for position 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 200);
        // Position 0 is the "none" entry, as noneEntrySkipsTheWatermarkDraw shows, so position 1
        // is a real watermark.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        LipstickPanelTest.settle();

        assertEquals(1, PreferenceHelper.getWatermarkIndex());
    }

    /** Opens the watermark toolbar, taps the watermark at the position and closes the toolbar. */
    private static void pickWatermark(EditViewActivity edit, int position) throws Exception {
        edit.findViewById(R.id.edit_view_host_watermark).performClick();
        LipstickPanelTest.settle();
        RecyclerView list = edit.findViewById(R.id.watermarkRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        LipstickPanelTest.settle();
        // Closes the toolbar so the next step sees the editor's own bars again.
        edit.findViewById(R.id.watermarkToolBarCloseBtn).performClick();
        LipstickPanelTest.settle();
    }

    /** Taps the edit view's Save and reads the photo written to the gallery. */
    private static Bitmap save(EditViewActivity edit) throws Exception {
        // Clears the paths of earlier saves, so the wait below is met by this save only.
        ShadowMediaScannerConnection.reset();
        edit.findViewById(R.id.edit_view_host_save).performClick();
        EditViewActivityTest.await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        LipstickPanelTest.settle();
        // Decodes the first scanned path, which after the reset belongs to this save.
        return BitmapFactory.decodeFile(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    }

    /**
     * Watermark 1 picked, a costume look downloaded from the looks store and applied from the Costume tab: the saved
     * photo differs, in the watermark's corner only, from the one saved after "none" is picked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void costumeLookSaveDrawsThePickedWatermark() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        LipstickPanelTest.settle();
        // The watermark is picked before the look is applied.
        pickWatermark(edit, 1);
        View bar = MakeupLooksBottomToolbarTest.openLooks(edit);
        MakeupLooksBottomToolbarTest.downloadFromStore(edit, bar, "look_carnival");
        bar.findViewById(R.id.lookTypeSwitcherCostumeButton).performClick();
        RecyclerView looks = bar.findViewById(R.id.makeupLooksGridView);
        EditViewActivityTest.await(() -> looks.getAdapter() instanceof LooksImageAdapter
                && ((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf("look_carnival") >= 0);
        MakeupLooksBottomToolbarTest.tapLook(looks, "look_carnival");
        // The confirmation to replace edits may not appear, so it is accepted only when it is
        // showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Waits until the draw is no longer skipped, so the first save carries the mark.
        EditViewActivityTest.await(() -> !WatermarkToolbar.WatermarkSettings.shouldSkipDraw());
        Bitmap marked = save(edit);
        // Picks "none" and saves the same edited photo again, so only the watermark differs
        // between the two bitmaps.
        pickWatermark(edit, 0);
        Bitmap plain = save(edit);

        // Only the width is compared; the loops below read both bitmaps at the marked bitmap's
        // coordinates.
        assertEquals(plain.getWidth(), marked.getWidth());
        Rect mark = new Rect();
        // Bounds computed for the saved bitmap's size and rounded outward to whole pixels.
        WatermarkToolbar.WatermarkSettings.computeDefaultBounds(new RectF(0, 0, marked.getWidth(), marked.getHeight())).roundOut(mark);
        int inside = 0;
        for (int y = 0; y < marked.getHeight(); y++) {
            for (int x = 0; x < marked.getWidth(); x++) {
                boolean differs = marked.getPixel(x, y) != plain.getPixel(x, y);
                if (mark.contains(x, y)) {
                    inside += differs ? 1 : 0;
                } else if (!new Rect(mark.left - 16, mark.top - 16, mark.right + 16, mark.bottom + 16).contains(x, y)) {
                    assertFalse("equal away from the watermark at " + x + "," + y, differs); // JPEG blocks may blur its edge
                }
            }
        }
        // More than a quarter of the mark's pixels must differ; for example, a 200 by 100 mark
        // needs over 5000.
        assertTrue("the watermark's corner differs: " + inside + " of " + mark.width() * mark.height(), inside > mark.width() * mark.height() / 4);
    }

    @Test
    public void noneEntrySkipsTheWatermarkDraw() {
        WatermarkToolbar.WatermarkSettings.setEnabled(true);
        WatermarkToolbar.WatermarkSettings.setSelectedIndex(1);
        // With drawing enabled and a non-zero index, the draw runs.
        assertFalse(WatermarkToolbar.WatermarkSettings.shouldSkipDraw());

        WatermarkToolbar.WatermarkSettings.setSelectedIndex(0);
        // Index 0 skips the draw even while drawing is enabled.
        assertTrue(WatermarkToolbar.WatermarkSettings.shouldSkipDraw());
        // Resets the static settings so later tests start from their defaults.
        WatermarkToolbar.WatermarkSettings.reset();
    }
}
