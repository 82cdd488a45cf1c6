package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: in the edit view of a picked photo the user opens the watermark toolbar and taps a watermark, and the choice is stored. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkToolbarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tappedWatermarkIsSavedAsPreference() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        LipstickPanelTest.settle();
        edit.findViewById(R.id.edit_view_host_watermark).performClick();
        LipstickPanelTest.settle();
        assertTrue("the watermark toolbar takes the panel slot",
                edit.getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel) instanceof WatermarkToolbar);

        RecyclerView list = edit.findViewById(R.id.watermarkRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 200);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        LipstickPanelTest.settle();

        assertEquals(1, PreferenceHelper.getWatermarkIndex());
    }

    @Test
    public void noneEntrySkipsTheWatermarkDraw() {
        WatermarkToolbar.WatermarkSettings.setEnabled(true);
        WatermarkToolbar.WatermarkSettings.setSelectedIndex(1);
        assertFalse(WatermarkToolbar.WatermarkSettings.shouldSkipDraw());

        WatermarkToolbar.WatermarkSettings.setSelectedIndex(0);
        assertTrue(WatermarkToolbar.WatermarkSettings.shouldSkipDraw());
        WatermarkToolbar.WatermarkSettings.reset();
    }
}
