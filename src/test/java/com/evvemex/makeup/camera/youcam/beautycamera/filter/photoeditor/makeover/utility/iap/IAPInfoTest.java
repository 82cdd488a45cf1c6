package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pf.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The purchase state: free until a purchase is stored, and free again when it is cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IAPInfoTest {
    @Test
    public void onlyAStoredPurchaseMakesTheUserPremium() {
        AppContext.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        IAPInfo info = IAPInfo.getInstance();

        assertFalse(info.isPremium());
        assertTrue(info.isPurchaseEnabled());
        assertTrue(IAPInfo.sAdEnableChecker.isAdEnabled());

        info.setPurchase("license", "signed data");
        assertTrue(info.isPremium());
        assertTrue(info.isSkuItemPurchased());
        assertFalse(info.isPurchaseEnabled());
        assertFalse(IAPInfo.sAdEnableChecker.isAdEnabled());

        info.setPurchase(null, null);
        assertFalse(info.isPremium());
        assertTrue(IAPInfo.sAdEnableChecker.isAdEnabled());
    }
}
