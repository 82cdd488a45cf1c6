package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** J55: a look's how-to page kept on the device opens in the how-to web viewer, which loads it. */
@RunWith(RobolectricTestRunner.class)
public class LookHowToWebViewActivityTest {
    @Test
    public void howToPageOpensInViewer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity look = Robolectric.buildActivity(Activity.class).setup().get();
        File page = new File(look.getCacheDir(), "howto.html");
        page.createNewFile();
        ConsultationLookHowToUnit.openHowTo(look, page.getPath());
        Intent open = shadowOf(look).getNextStartedActivity();
        assertEquals(LookHowToWebViewActivity.class.getName(), open.getComponent().getClassName());

        LookHowToWebViewActivity viewer = Robolectric.buildActivity(LookHowToWebViewActivity.class, open).setup().get();
        ViewGroup refresh = viewer.findViewById(R.id.web_viewer_ex_refresh);
        WebView web = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof WebView) web = (WebView) refresh.getChildAt(i);
        }
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
    }
}
