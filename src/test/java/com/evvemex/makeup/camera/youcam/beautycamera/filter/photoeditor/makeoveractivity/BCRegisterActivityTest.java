/*
 * Follows a guest through the look download limit to a local sign-up. An edited photo's Looks
 * panel opens the premium collection col_gala, its five looks are tapped in turn, and the fifth
 * tap starts BCRegisterActivity instead of downloading. The test checks the register page's
 * visible options, then e-mail sign-up opens RegistrationActivity, whose form is filled by child
 * position. Its result code is handed back to the register page. The held fifth download must then
 * complete, and the register page must finish.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.MakeupLooksBottomToolbarTest;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * In the opened photo's Looks room, a guest's fifth look download (the premium tab's
 * collection, tapped look by look) asks to sign up; the sign-up page (outside China: e-mail and
 * Facebook only) makes a local account and the held download runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BCRegisterActivityTest {
    /**
     * A fresh folder for each test holds the opened photo and is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fifthLookDownloadAsksGuestToSignUpThenRuns() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        AccountManager.setUserInfo(null, null, false); // a guest: other tests leave an account signed in
        View bar = MakeupLooksBottomToolbarTest.openLooks(edit);
        bar.findViewById(R.id.lookTypeSwitcherPremiumButton).performClick();
        RecyclerView list = bar.findViewById(R.id.makeupLooksGridView);
        // Waits until the premium adapter is bound and places col_gala at position 1 before
        // tapping it.
        EditViewActivityTest.await(() -> list.getAdapter() instanceof LooksImageAdapter
                && ((LooksImageAdapter<?>) list.getAdapter()).getPositionOf("col_gala") == 1);
        MakeupLooksBottomToolbarTest.tapLook(list, "col_gala"); // opens onto its five looks

        // Each tapped look downloads, until the fifth asks for a sign-up.
        List<String> looks = Arrays.asList("look_evening", "look_day", "look_office", "look_party", "look_soft");
        for (String look : looks) {
            // peek leaves any started intent queued, so this proves no sign-up was asked for
            // before each tap, while the later getNextStartedActivity takes it.
            assertNull("no sign-up before " + look, shadowOf(edit).peekNextStartedActivity());
            MakeupLooksBottomToolbarTest.tapLook(list, look);
        }
        // The ternary returns null while any of the first four looks is missing, which keeps the
        // await waiting.
        assertTrue("the first four are installed", LivePanelTest.await(() -> looks.subList(0, 4).stream().allMatch(PanelDataCenter::isLookAvailable) ? true : null));
        assertFalse(PanelDataCenter.isLookAvailable(looks.get(4)));
        Intent signUp = shadowOf(edit).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), signUp.getComponent().getClassName());

        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class, signUp).setup().get();
        // All four WeChat and Weibo views must be hidden.
        for (int id : new int[]{R.id.bc_weibo_login, R.id.bc_weibo_more, R.id.bc_wechat_login, R.id.bc_wechat_more}) {
            assertFalse("outside China no WeChat or Weibo sign-up", register.findViewById(id).isShown());
        }
        assertTrue("e-mail and Facebook sign-up", register.findViewById(R.id.bc_email_login).isShown() && register.findViewById(R.id.bc_fb_login).isShown());
        register.findViewById(R.id.bc_email_login).performClick();
        Intent form = shadowOf(register).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
        // The form is read by position under the content view: child 1 is the name field and child
        // 3 the sign-up button, so reordering that layout breaks these lines.
        ViewGroup fields = (ViewGroup) ((ViewGroup) registration.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("Dana");
        fields.getChildAt(3).performClick(); // Sign up
        assertEquals("a local account", "Dana", AccountManager.getUserInfo().displayName);
        MakeupLooksBottomToolbarTest.layOut(list); // the edit view, shown again, lays its rows out
        // The registration's own result code is delivered to the register page as the answer to
        // the form intent, which is what lets the held download run.
        shadowOf(register).receiveResult(form, shadowOf(registration).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the held download ran", LivePanelTest.await(() -> PanelDataCenter.isLookAvailable(looks.get(4)) ? true : null));
        // After that result, the register page finishes itself.
        assertTrue(register.isFinishing());
    }
}
