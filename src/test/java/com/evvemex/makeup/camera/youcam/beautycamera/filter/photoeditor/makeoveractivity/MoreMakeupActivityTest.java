package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** J27: the look store shows the seven built-in categories; tapping the first opens its category page. */
@RunWith(RobolectricTestRunner.class)
public class MoreMakeupActivityTest {
    @Test
    public void builtInCategoriesShownAndOpen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MoreMakeupActivity more = Robolectric.buildActivity(MoreMakeupActivity.class).setup().get();
        ViewGroup list = more.findViewById(R.id.more_makeup_list);
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
            Thread.sleep(20); // seeding runs on the app's background thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, list.getChildCount());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(BeautyTipCategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(20003L, open.getLongExtra("CategoryId", -1L));
    }
}
