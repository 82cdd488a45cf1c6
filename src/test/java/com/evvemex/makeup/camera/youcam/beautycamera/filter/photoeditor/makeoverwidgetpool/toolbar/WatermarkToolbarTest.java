package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: in the edit view the user taps a watermark in the watermark toolbar, and the choice is stored. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkToolbarTest {
    @Test
    public void tappedWatermarkIsSavedAsPreference() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class).putExtra("PhotoPath", "/sdcard/photo.jpg");
        // Not made visible: the menu bar's makeup_menu_item layout is still an empty placeholder (J21).
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, intent).create().start().resume().get();
        WatermarkToolbar toolbar = new WatermarkToolbar();
        activity.replacePanel(toolbar).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = toolbar.findView(R.id.watermarkRecyclerView);
        list.scrollToPosition(1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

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
