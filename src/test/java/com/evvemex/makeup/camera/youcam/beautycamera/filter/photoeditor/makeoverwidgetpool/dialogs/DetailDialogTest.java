package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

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

/** J25: after a lipstick is applied to the opened photo, DETAIL shows the look's detail with the applied product. */
@RunWith(RobolectricTestRunner.class)
public class DetailDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void detailShowsAppliedLipstick() throws Exception {
        LipstickPanelTest.installLipsticks(tmp.newFolder("lipstick"));
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        RecyclerView colors = edit.findViewById(R.id.edit_view_host_panel).findViewById(R.id.colorGridView);
        EditViewActivityTest.await(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() > 2);
        LipstickPanelTest.tapColour(colors, 1);

        edit.findViewById(R.id.edit_view_host_detail).performClick();
        LipstickPanelTest.settle();
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof DetailDialog ? shown : dialog;
        }
        assertNotNull("DETAIL opens the look's detail", dialog);
        assertTrue(dialog.isShowing());
        RecyclerView products = dialog.findViewById(R.id.look_details);
        DetailAdapter adapter = (DetailAdapter) products.getAdapter();
        assertTrue("the applied lipstick is listed", adapter.getItemCount() > 0 && adapter.hasDetailSection());
    }
}
