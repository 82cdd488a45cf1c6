package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** J33: with an AI recommendation stored (lipstick only), the live camera offers only the recommended category. */
@RunWith(RobolectricTestRunner.class)
public class AiRecommendCategoriesTest {
    @Test
    public void storedRecommendationLimitsCameraCategories() throws Exception {
        Activity home = CameraActivityTest.home();
        QuickLaunchPreferenceHelper.LaunchFlags.setRecommendation(
                "{\"recommendId\":\"r1\",\"products\":[{\"skuType\":\"lipstick\",\"skuGuid\":\"sku1\",\"skuItemGuid\":\"item1\"}]}");
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        Intent next = shadowOf(home).getNextStartedActivity().putExtra("LiveCameraMode", true);

        Activity camera = CameraActivityTest.start(CameraActivity.class, next);
        assertFalse(camera.isFinishing());
        Field field = CameraActivity.class.getDeclaredField("cameraCtrl");
        field.setAccessible(true);
        CameraUiInterface ctrl = (CameraUiInterface) field.get(camera);
        assertEquals(Collections.singletonList(LiveCategoryCtrl.LiveCategory.LIP_COLOR), ctrl.getCategories());
    }
}
