/*
 * Stores a one-lipstick recommendation, opens the live camera from the launcher's makeup camera
 * button and checks the effect. The first test writes the JSON straight into LaunchFlags and reads
 * the camera's private cameraCtrl to compare its categories. The second stores it through
 * AiRecommendHelper and polls the shared CameraSessionManager for the applied lipstick. In both
 * tests the recommendation must be stored before the button is tapped.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** With an AI recommendation stored (lipstick only), the live camera offers only the recommended category. */
@RunWith(RobolectricTestRunner.class)
public class AiRecommendCategoriesTest {
    @Test
    public void storedRecommendationLimitsCameraCategories() throws Exception {
        Activity home = CameraActivityTest.home();
        QuickLaunchPreferenceHelper.LaunchFlags.setRecommendation(
                "{\"recommendId\":\"r1\",\"products\":[{\"skuType\":\"lipstick\",\"skuGuid\":\"sku1\",\"skuItemGuid\":\"item1\"}]}");
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        // The launcher's intent is reused with LiveCameraMode added, since putExtra returns the
        // same intent.
        Intent next = shadowOf(home).getNextStartedActivity().putExtra("LiveCameraMode", true);

        Activity camera = CameraActivityTest.start(CameraActivity.class, next);
        assertFalse(camera.isFinishing());
        Field field = CameraActivity.class.getDeclaredField("cameraCtrl");
        field.setAccessible(true);
        CameraUiInterface ctrl = (CameraUiInterface) field.get(camera);
        // A singleton list equals only a list holding LIP_COLOR alone, so any extra category fails
        // the check.
        assertEquals(Collections.singletonList(LiveCategoryCtrl.LiveCategory.LIP_COLOR), ctrl.getCategories());
    }

    /** A recommendation stored by the program (saveRecommendation): the live camera's start applies its lipstick to the makeup session. */
    @Test
    public void storedRecommendationAppliedOnLiveCameraStart() throws Exception {
        Activity home = CameraActivityTest.home();
        ConsultationModeUnit.AiRecommendHelper.saveRecommendation(
                "{\"recommendId\":\"r1\",\"products\":[{\"skuType\":\"lipstick\",\"skuGuid\":\"sku1\",\"skuItemGuid\":\"item1\"}]}");
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        Intent next = shadowOf(home).getNextStartedActivity().putExtra("LiveCameraMode", true);
        CameraSessionManager session = CameraSessionManager.getInstance();
        // Resetting the mode first means a lipstick already held in the shared session cannot
        // satisfy the poll below.
        session.resetMode(BeautyMode.LIP_STICK);

        CameraActivityTest.start(CameraActivity.class, next);
        // Up to 40 polls of 50 ms, two seconds in all, for the style to appear; the palette is
        // checked afterwards because it is set before the style.
        for (int i = 0; i < 40 && !(session.getSource(BeautyMode.LIP_STICK) instanceof YMKPrimitiveData.LipstickStyle); i++) {
            Thread.sleep(50);  // applied on the io scheduler, the palette before the style
        }
        assertEquals("the recommended lipstick's palette", "item1", session.getPaletteGuid(BeautyMode.LIP_STICK));
        assertTrue(session.getSource(BeautyMode.LIP_STICK) instanceof YMKPrimitiveData.LipstickStyle);
    }
}
