package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveMakeupMenuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EffectsPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import server.LocalServer;

/** The home page's makeup-camera tile starts CameraActivity, whose controller shows the category tabs and their panels. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Splash then home, as the launcher icon runs it in a new process (no brand of an earlier test held in memory); returns the home page. */
    public static Activity home() {
        LocalServer.start();
        try {
            ConsultationModeTest.newProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity splash = start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return start(LauncherActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The GPU benchmark page that a camera starts on its first open, run as the system runs it: the camera pauses and
     * stops under the page, the page measures the device (or the user backs out of it at once), and its result comes
     * back to the camera, which starts and, unless it left on it, resumes again. Returns the page's result code.
     */
    public static int benchmark(Activity camera, boolean backOut) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals("the benchmark page opens", GpuBenchmarkActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(camera).getNextStartedActivity(); // the same page
        ActivityController<?> below = ReflectionHelpers.getField(shadowOf(camera), "controller");
        below.pause().stop();
        ActivityController<GpuBenchmarkActivity> page = Robolectric.buildActivity(GpuBenchmarkActivity.class, started.intent).create().start().resume();
        if (backOut) {
            page.get().onBackPressed(); // the back key, before the run's result is taken
        } else {
            LivePanelTest.await(() -> page.get().isFinishing() ? page : null);
        }
        int result = shadowOf(page.get()).getResultCode();
        Intent data = shadowOf(page.get()).getResultIntent();
        page.pause().stop().destroy();
        below.restart();
        shadowOf(camera).receiveResult(started.intent, result, data);
        if (!camera.isFinishing()) { // the system resumes no finished activity
            below.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** On a fresh install the camera's first open measures the device on the benchmark page and stays; the next open has no page. */
    @Test
    public void firstOpenMeasuresTheDeviceOnce() throws Exception {
        Activity home = home();
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity camera = start(CameraActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, benchmark(camera, false));
        assertFalse("the camera stays", camera.isFinishing());
        assertTrue("a measured rate is stored", QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps() > 0);

        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity again = start(CameraActivity.class, shadowOf(home).getNextStartedActivity());
        assertNull("no benchmark page on the next open", shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    /** A user who backs out of the benchmark page gets the camera's cancelled path, back to home. */
    @Test
    public void backingOutOfTheBenchmarkLeavesTheCamera() throws Exception {
        Activity home = home();
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity camera = start(CameraActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, benchmark(camera, true));
        assertTrue("the camera leaves", camera.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void makeupCamTileStartsCameraWithController() {
        Activity home = home();
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("the tile starts an activity", next);
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity camera = start(CameraActivity.class, next);
        assertFalse(camera.isFinishing());
        assertNotNull("camera view inflated", camera.findViewById(R.id.cameraGLSurfaceView));
        assertTrue("opens on the makeup menu", LivePanelTest.panel(camera) instanceof LiveMakeupMenuPanel);
        View advisor = camera.findViewById(R.id.cameraPanelLink);
        assertTrue("the advisor link shows", advisor.isShown());
        assertEquals("nothing over the advisor link", "", EditViewActivityTest.over(LivePanelTest.panel(camera).getView(), advisor));
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        assertEquals("EFFECTS", ((TextView) tabs.getChildAt(0).findViewById(R.id.category)).getText().toString());
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the effects panel is shown", LivePanelTest.panel(camera) instanceof EffectsPanel && LivePanelTest.panel(camera).isVisible());
    }
}
