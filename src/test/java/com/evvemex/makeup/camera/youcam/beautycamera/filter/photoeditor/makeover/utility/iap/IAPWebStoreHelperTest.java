/*
 * Sends an "iap_info" web action for two products through IAPWebStoreHelper and checks what its
 * listener hears. The billing test hook marks one SKU as bought; the listener appends the action
 * name and then the request model, so a single call fills indexes 0 and 1.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.perfectcorp.billing.IabConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The store page asks for item info; only the SKU the billing test hook bought reads as owned. */
@RunWith(RobolectricTestRunner.class)
public class IAPWebStoreHelperTest {
    private final List<Object> events = new ArrayList<>();
    /**
     * Each callback adds two entries, where and then model; the data argument is ignored.
     */
    private final IAPWebStoreHelper.ActionListener listener = (data, where, model) -> { events.add(where); events.add(model); };

    /**
     * Removes the listener and clears the test purchase, so this static state does not carry into
     * later tests.
     */
    @After
    public void tearDown() {
        IAPWebStoreHelper.removeListener(listener);
        IabConfig.clear();
    }

    @Test
    public void iapInfoMarksOnlyTheTestPurchaseAsOwned() {
        IabConfig.setTestPurchase("sku.bought");
        IAPWebStoreHelper.addListener(listener);
        Uri uri = Uri.parse("ymk://iap_info").buildUpon().appendQueryParameter("eid", "e1")
                .appendQueryParameter("ids", "[{\"pid\":\"sku.free\",\"price\":\"1\"},{\"pid\":\"sku.bought\",\"price\":\"2\"}]").build();

        // Only the action name, the URI and an IAPUtils are given; the first and last arguments
        // are null.
        IAPWebStoreHelper.handleWebAction(null, "iap_info", uri, new IAPUtils(), null);

        assertEquals("iap_info", events.get(0));
        IAPStruct.IapInfoRequest info = (IAPStruct.IapInfoRequest) events.get(1);
        assertEquals("e1", info.eid);
        assertEquals("sku.free", info.payload.get(0).pid);
        assertFalse(info.payload.get(0).purchase);
        assertEquals("sku.bought", info.payload.get(1).pid);
        assertTrue(info.payload.get(1).purchase);
    }
}
