/*
 * Supplies billing identifiers: the pro SKU, switched to a static test SKU by the billing test
 * mode, and a generic key decoded from a string resource.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

public class IapSkuIds {

    /** Returns the pro SKU, or a static test SKU when a billing test mode is set. */
    public static String getSkuForTestStatus() {
        String skuId = "ymk_pro_version";
        // Only modes 1 and 2 change the SKU; every other mode keeps the pro SKU.
        switch (IapBaseItem.getBillingTestMode()) {
            case 1:
                skuId = "android.test.cancel";
                break;
            case 2:
                skuId = "android.test.refunded";
                break;
            default:
                break;
        }
        return skuId;
    }

    /**
     * Decodes the iap_key_generic string resource with KeyCipher.DEFAULT_KEY and returns the
     * result as is.
     */
    public static String getGenericKey() {
        return com.perfectcorp.billing.KeyCipher.decode(
                Globals.getInstance().getString(R.string.iap_key_generic), com.perfectcorp.billing.KeyCipher.DEFAULT_KEY
        );
    }
}
