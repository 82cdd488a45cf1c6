/*
 * Opens the editor on a photo, taps the lipstick colour at position 2 and records the intensity
 * bar's progress, then presses DETAIL. The DetailDialog must be shown, with its product list wider
 * than half the window and holding a detail section. Its intensity row must read the recorded
 * progress as a percentage. The editing helpers come from EditViewActivityTest and
 * LipstickPanelTest.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.DetailAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** After a store lipstick colour is tapped on the opened photo, DETAIL shows the look's detail with the applied product at the bar's intensity. */
@RunWith(RobolectricTestRunner.class)
public class DetailDialogTest {
    /**
     * TemporaryFolder gives each run a fresh directory, which is passed to openWithPhoto and
     * deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void detailShowsAppliedLipstick() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        View panel = edit.findViewById(R.id.edit_view_host_panel);
        RecyclerView colors = panel.findViewById(R.id.colorGridView);
        // More than two colours are needed so that position 2, tapped next, exists.
        EditViewActivityTest.await(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() > 2);
        LipstickPanelTest.tapColour(colors, 2);
        // The bar is read before DETAIL, so the dialog's text can be compared with the intensity
        // in force when the colour was applied.
        int bar = ((SeekBar) panel.findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar)).getProgress();

        edit.findViewById(R.id.edit_view_host_detail).performClick();
        LipstickPanelTest.settle();
        Dialog dialog = null;
        // The loop keeps the last shown dialog that is a DetailDialog and skips any other dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof DetailDialog ? shown : dialog;
        }
        assertNotNull("DETAIL opens the look's detail", dialog);
        assertTrue(dialog.isShowing());
        RecyclerView products = dialog.findViewById(R.id.look_details);
        DetailAdapter adapter = (DetailAdapter) products.getAdapter();
        assertTrue("the product list has its place in the page", products.getWidth() > edit.getWindow().getDecorView().getWidth() / 2 && products.getHeight() > 0);
        assertTrue("the applied lipstick is listed", adapter.getItemCount() > 0 && adapter.hasDetailSection());
        // An explicit 720x2000 measure and layout binds the rows, so the intensity text view can
        // be found inside the list.
        products.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        products.layout(0, 0, 720, 2000);
        TextView shown = products.findViewById(R.id.details_intensity);
        assertTrue("a colour tapped with no drag takes the bar's intensity", bar > 0);
        // The row shows the progress followed by a percent sign; progress 50, for example, reads
        // 50%.
        assertEquals(bar + "%", shown.getText().toString());
    }
}
