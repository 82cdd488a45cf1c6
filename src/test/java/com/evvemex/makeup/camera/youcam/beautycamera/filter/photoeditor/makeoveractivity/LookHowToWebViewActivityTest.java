/*
 * Drives the app from home through a brand activation by link into a photo's Looks room, applies
 * brand-b's look_day, taps it a second time and follows the started intent into
 * LookHowToWebViewActivity. The viewer's WebView is found among the refresh layout's children, and
 * its last loaded URL must be a file on the device whose text contains "Fresh Day". Each wait goes
 * through a polling helper, so the steps stay in order: the look must be listed before it is
 * tapped, and applied before the second tap.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.MakeupLooksBottomToolbarTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A consultation brand's look with a how-to (brand-b's look_day), applied in the photo's Looks room and tapped
 * again, opens its how-to page, downloaded on the brand's activation, in the how-to web viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class LookHowToWebViewActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void brandLookTappedAgainOpensItsHowToPage() throws Exception {
        // External storage is marked mounted before anything starts, since the how-to page is
        // checked below as a file on the device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivityTest.home();
        ConsultationModeTest.activateByLink("brand-b");
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        View bar = MakeupLooksBottomToolbarTest.openLooks(edit);
        RecyclerView looks = bar.findViewById(R.id.makeupLooksGridView);
        // Waits until the grid's adapter is the looks adapter and lists look_day; a tap before
        // that would find no position for the look.
        EditViewActivityTest.await(() -> looks.getAdapter() instanceof LooksImageAdapter
                && ((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf("look_day") >= 0);
        MakeupLooksBottomToolbarTest.tapLook(looks, "look_day");
        // Polls the makeup applied to the current image until its look id is look_day, so the
        // second tap lands on a look that is already applied.
        EditViewActivityTest.await(() -> {
            DataEditCenter applied = VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
            return applied != null && "look_day".equals(applied.getLookGuid());
        });
        MakeupLooksBottomToolbarTest.tapLook(looks, "look_day"); // the applied look, tapped again
        // The viewer's start can come later than the tap, so the intent is polled for rather than
        // read once.
        Intent open = LivePanelTest.await(() -> ConsultationModeTest.nextStarted(LookHowToWebViewActivity.class));

        LookHowToWebViewActivity viewer = Robolectric.buildActivity(LookHowToWebViewActivity.class, open).setup().get();
        ViewGroup refresh = viewer.findViewById(R.id.web_viewer_ex_refresh);
        WebView web = null;
        // Only direct children of the refresh layout are checked, and the last WebView among them
        // is kept.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof WebView) web = (WebView) refresh.getChildAt(i);
        }
        // The scheme is checked before the path is read, because only a file URI's path names a
        // file on disk.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("the page kept on the device", "file", page.getScheme());
        // The page is read from the URI's path as UTF-8 and must contain the look's "Fresh Day"
        // text.
        assertTrue(new String(Files.readAllBytes(new File(page.getPath()).toPath()), "UTF-8").contains("Fresh Day"));
    }
}
