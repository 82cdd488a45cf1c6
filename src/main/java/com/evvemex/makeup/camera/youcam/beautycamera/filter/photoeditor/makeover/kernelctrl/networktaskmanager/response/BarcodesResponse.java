/*
 * Gson model for a barcode lookup: a message and a list of Barcode entries. Each entry ties a
 * barcode to a SKU GUID, a SKU item GUID and a type.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public class BarcodesResponse extends BaseResult {
    private final String message;
    private final List<Barcode> barcodes;

    /**
     * Gson uses this no-arg constructor, so any field missing from the body keeps its empty
     * default instead of becoming null.
     */
    public BarcodesResponse(){
        message = "";
        barcodes = Collections.emptyList();
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }

    @GsonModel
    public static final class Barcode{
        public final String barcode;
        public final String skuGUID;
        public final String skuItemGUID;
        public final String type;

        private Barcode(){
            barcode = "";
            skuGUID = "";
            skuItemGUID = "";
            type = "";
        }
    }
}
