/*
 * Checks the makeup menu toolbar in two ways. Inside an opened editor, enterMakeupPanel for LOOKS
 * must show a visible looks toolbar and set StatusManager's makeup mode. On its own, a toolbar
 * that was never attached must take hideWithAnimation without being left animating or switching
 * the shared StatusManager off.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edit view's makeup menu opens the looks toolbar. */
@RunWith(RobolectricTestRunner.class)
public class MakeupMenuBottomToolbarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void menuOpensLooksToolbar() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        MakeupMenuBottomToolbar menu = null;
        for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
            // Keeps the last match; null afterwards means the editor never added the menu.
            if (f instanceof MakeupMenuBottomToolbar) menu = (MakeupMenuBottomToolbar) f;
        }
        assertNotNull(menu);
        menu.enterMakeupPanel(MakeupMode.LOOKS, BeautyMode.UNDEFINED);
        // Runs the work queued on the main looper, so whatever enterMakeupPanel posted has
        // finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        boolean looks = false;
        for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
            // Both are needed: a looks toolbar that is added but not visible does not count.
            looks |= f instanceof MakeupLooksBottomToolbar && f.isVisible();
        }
        assertTrue("looks toolbar shown", looks);
        assertEquals(MakeupMode.LOOKS, StatusManager.getInstance().getMakeupMode());
    }

    /** Asked to fade out before it has a view, the toolbar is not left animating and input stays on. */
    @Test
    public void hideWithoutViewLeavesInputOn() {
        // Built without an activity, so it has no view when told to hide.
        MakeupMenuBottomToolbar menu = new MakeupMenuBottomToolbar();
        menu.hideWithAnimation(null);
        assertFalse(menu.isAnimating());
        // StatusManager is a single shared instance, so a hide that switched it off would leave it
        // off afterwards.
        assertTrue(StatusManager.getInstance().isActive());
    }
}
