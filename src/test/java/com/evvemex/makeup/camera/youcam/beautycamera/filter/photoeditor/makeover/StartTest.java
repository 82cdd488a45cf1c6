/*
 * Runs the app under Robolectric with native graphics against the local stub server. One test
 * follows the launcher intent through splash to home, checks the home tiles and saves a
 * screenshot. One stubs the item lookup and zip download and waits for the acne animation to be
 * unpacked. One swaps in an Application subclass that seeds an older version history, then checks
 * the stored GPS choice.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start path as the host runs it: the local server (stubs/server), the application from the manifest, the launcher intent to
 * SplashActivity, its hand-on to LauncherActivity with the home tiles; writes a PNG of the home
 * screen to the file named by -Dstart.png (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Shared package prefix, so expected activity and application class names can be written
     * short.
     */
    private static final String PKG = "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.";

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Loads the activity class named by the intent's component, so the intent must name an
        // explicit component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, and visible attaches the window so views report
        // isShown and can be drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Runs work posted to the main looper, such as the splash handing on to the next activity,
        // before the test inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherIntentOpensHomeWithTiles() throws Exception {
        // Started before anything else so the app's startup requests reach the stub server.
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PKG + "makeover.Globals", app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        assertEquals(PKG + "makeoveractivity.SplashActivity", splash.getClass().getName());
        // Robolectric only records the activity the splash started without launching it, so the
        // test starts it itself next.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PKG + "makeoveractivity.LauncherActivity", next.getComponent().getClassName());

        Activity home = start(next);
        for (int tile : new int[]{R.id.launcherMakeupCamBtn, R.id.launcherNaturalMakeupBtn, R.id.launcherExtra, R.id.launcherSettingButton}) {
            View view = home.findViewById(tile);
            // The failure message names the tile by its resource entry name.
            assertTrue(home.getResources().getResourceEntryName(tile) + " shown", view != null && view.isShown());
        }

        View root = home.getWindow().getDecorView();
        // Uses at least 1x1 because createBitmap rejects a zero width or height, which a decor
        // view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the folder in this path does not exist.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    /** On a device with a front camera the home downloads the acne turn-head animation and unpacks the downloaded archive into its folder. */
    @Test
    public void homeUnpacksTheDownloadedAcneAnimation() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds in memory a zip with one entry, turn_head.json, holding "{}".
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("turn_head.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        LocalServer.start();
        // Answers only a lookup whose names parameter is exactly this item, so a request for any
        // other name gets a 404.
        LocalServer.route("/service/V2/getName", request -> "ymk_acne_turn_head_animation".equals(request.param("names", ""))
                ? LocalServer.Reply.json("{\"status\":\"OK\",\"items\":[{\"name\":\"ymk_acne_turn_head_animation\",\"url\":\""
                        + LocalServer.baseUrl() + "/test/acne_turn_head.zip\"}]}")
                : LocalServer.Reply.status(404, "no such item"));
        LocalServer.route("/test/acne_turn_head.zip", request -> new LocalServer.Reply(200, "application/zip", zip.toByteArray()));
        // Set before home opens, so the home sees a front camera when it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        CameraActivityTest.home();
        File unpacked = new File(DownloadFolderHelper.getAcneAnimationFolder(), "turn_head.json");
        EditViewActivityTest.await(unpacked::isFile); // the animation is unpacked
    }

    /** The application as it starts after an update from 5.15.10: that version in its history, no GPS choice stored. */
    public static class UpdatedFrom5_15 extends Globals {
        /**
         * Seeds the version history before super.onCreate so the app's own startup reads it.
         * commit writes the value before the call returns.
         */
        @Override
        public void onCreate() {
            getSharedPreferences("QuickLaunchPreference", MODE_PRIVATE).edit().putString("VERSION_HISTORIES", "5.15.10").commit();
            super.onCreate();
        }
    }

    /**
     * This test alone runs with the subclass above as its application.
     */
    @Test
    @Config(application = UpdatedFrom5_15.class)
    public void updateFromBefore5_16StoresGpsOff() {
        // A GPS choice must have been stored at startup, and it must be off.
        assertTrue(QuickLaunchPreferenceHelper.hasGpsSetting());
        assertFalse("5.15.10 is older than 5.16.0", QuickLaunchPreferenceHelper.isGpsEnabled());
    }
}
