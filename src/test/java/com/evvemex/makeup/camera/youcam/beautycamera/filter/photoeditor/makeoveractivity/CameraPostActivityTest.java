/*
 * Holds openLink, the routing helper the live-page test also uses. It resolves a view intent
 * through the package manager, runs DeepLinkActivity on it, and returns the intent that page
 * starts. The test opens a post through ActivityNavigator and follows that route to
 * CameraPostActivity. It then checks that the embedded camera's tabs and preview are laid out, and
 * that back finishes the page.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's post link (ybc://post/ID) opens its post page with the embedded camera (preview and category tabs); back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class CameraPostActivityTest {
    /** Opens a community link as the platform does: the app's page for its scheme (the community deep-link page), which hands on to the page it starts. */
    static Intent openLink(Intent view) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Resolution uses the manifest's intent filters, so this checks that the link's scheme is
        // declared for DeepLinkActivity.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);
        // The copy keeps the action, data and extras; setClass makes it explicit so Robolectric
        // builds exactly DeepLinkActivity.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(view).setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)).setup().get();
        // The link page finishes itself during setup once it has started its target.
        assertTrue("the link page closes", deepLink.isFinishing());
        // Null if the link page started nothing.
        return shadowOf(deepLink).getNextStartedActivity();
    }

    @Test
    public void postOpensWithCameraAndBackLeaves() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = CameraActivityTest.home();

        ActivityNavigator.openPost(home, "12"); // as the looks toolbar's how-to link does
        Intent page = openLink(shadowOf(home).getNextStartedActivity());
        assertEquals(CameraPostActivity.class.getName(), page.getComponent().getClassName());
        // The post id "12" must reach the page as the "PostId" string extra.
        assertEquals("12", page.getStringExtra("PostId"));
        CameraPostActivity post = Robolectric.buildActivity(CameraPostActivity.class, page).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("post page open", post.isFinishing());
        RecyclerView cameraTabs = post.findViewById(R.id.categoryRecyclerView);
        // Child views exist only after a layout pass, which visible() and the idle before this
        // line provide.
        assertTrue("the embedded camera shows its category tabs", cameraTabs.getChildCount() > 0);
        assertTrue("and its preview has its place on the page", post.findViewById(R.id.cameraGLSurfaceView).getHeight() > 0);

        post.findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing after the click means the back button calls finish on the post page.
        assertTrue("back leaves the post", post.isFinishing());
    }
}
