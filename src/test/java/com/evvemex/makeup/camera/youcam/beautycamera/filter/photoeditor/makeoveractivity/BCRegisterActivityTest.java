package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfoTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * J52: in the looks store (its link), a guest's fifth look download asks to sign up; the sign-up
 * page makes a local account and the held download runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BCRegisterActivityTest {
    @Test
    public void fifthLookDownloadAsksGuestToSignUpThenRuns() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = CameraActivityTest.home();
        AccountManager.setUserInfo(null, null, false); // a guest: other tests leave an account signed in
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://extra/NATURAL_LOOKS?categoryId=7420059"), home, DeepLinkActivity.class);
        Intent storeIntent = shadowOf(Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get()).getNextStartedActivity();
        assertEquals(ExtraDownloadCategoryActivity.class.getName(), storeIntent.getComponent().getClassName());
        Activity store = CameraActivityTest.start(ExtraDownloadCategoryActivity.class, storeIntent);
        WebView web = IAPInfoTest.webView(store.getWindow().getDecorView());
        String page = LivePanelTest.await(() -> web.getUrl() != null && web.getUrl().startsWith("http") ? web.getUrl() : null);
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // Each look's Download button hands its request to the page's "ymk" bridge, until one asks for a sign-up.
        Matcher download = Pattern.compile("id=\"download_([^\"]+)\" data-request='([^']+)'").matcher(html);
        IAPWebViewActivity.JavascriptBridge ymk = (IAPWebViewActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("ymk");
        List<String> looks = new ArrayList<>();
        while (shadowOf(store).peekNextStartedActivity() == null && download.find()) {
            looks.add(download.group(1));
            ymk.downloadItem(download.group(2));
        }
        assertEquals("the fifth download asks", 5, looks.size());
        assertTrue("the first four are installed", LivePanelTest.await(() -> looks.subList(0, 4).stream().allMatch(PanelDataCenter::isLookAvailable) ? true : null));
        assertFalse(PanelDataCenter.isLookAvailable(looks.get(4)));
        Intent signUp = shadowOf(store).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), signUp.getComponent().getClassName());

        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class, signUp).setup().get();
        register.findViewById(R.id.bc_email_login).performClick();
        Intent form = shadowOf(register).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
        ViewGroup fields = (ViewGroup) ((ViewGroup) registration.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("Dana");
        fields.getChildAt(3).performClick(); // Sign up
        assertEquals("a local account", "Dana", AccountManager.getUserInfo().displayName);
        shadowOf(register).receiveResult(form, shadowOf(registration).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the held download ran", LivePanelTest.await(() -> PanelDataCenter.isLookAvailable(looks.get(4)) ? true : null));
        assertTrue(register.isFinishing());
    }
}
