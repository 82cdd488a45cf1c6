package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** J46: a post page opens with its embedded camera page (the camera's category tabs), and its back button leaves it. */
@RunWith(RobolectricTestRunner.class)
public class CameraPostActivityTest {
    @Test
    public void postOpensWithCameraAndBackLeaves() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        CameraActivityTest.home();

        CameraPostActivity post = Robolectric.buildActivity(CameraPostActivity.class,
                new Intent(app, CameraPostActivity.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("post page open", post.isFinishing());
        RecyclerView cameraTabs = post.findViewById(R.id.categoryRecyclerView);
        assertTrue("the embedded camera shows its category tabs", cameraTabs.getChildCount() > 0);

        post.findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back leaves the post", post.isFinishing());
    }
}
