package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J45: a look link tapped on the brand wall opens DeepLinkActivity, told to finish on back. */
@RunWith(RobolectricTestRunner.class)
public class BrandWallActivityTest {
    @Test
    public void appSchemeLookLinkOpensDeepLinkActivity() {
        // Attached, not created: the wall's camera layout is not in res/ (NEEDS in notes), so onCreate cannot run.
        BrandWallActivity wall = Robolectric.buildActivity(BrandWallActivity.class,
                new Intent().putExtra("RedirectUrl", "https://brand.invalid/wall")).get();

        Uri look = Uri.parse(wall.getString(R.string.appscheme) + "://" + wall.getString(R.string.host_makeupcam) + "/look-1");
        assertTrue(wall.handleDeepLink(look));

        Intent next = shadowOf(wall).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(look, next.getData());
        assertTrue(next.getBooleanExtra(wall.getString(R.string.BACK_TARGET_FINISH), false));
    }
}
