/*
 * Gson model for the vendor list returned by the country request; each vendor has a brand and a
 * luxury flag. getVendors returns the list as read-only, or an empty list if the body set it to
 * null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public class VendorsResponse extends BaseResult {

    private final List<Vendor> vendors = Collections.emptyList();

    public List<Vendor> getVendors() {
        return vendors != null ? Collections.unmodifiableList(vendors) : Collections.emptyList();
    }

    @GsonModel
    public static final class Vendor {
        private final String brand;
        private final boolean luxury;
        Vendor(){
            brand = "";
            luxury = false;
        }

        public String getBrand() {
            return brand;
        }

        public boolean getLuxury() {
            return luxury;
        }
    }
}
