/*
 * Keeps a single shared list of vendors and derives brand-name lists from it. fetchResponses only
 * returns the network Single, observed on the main thread. Callers must pass the vendors to
 * setProducts themselves. Until then both getters return empty lists.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ProductListHelper {
    private List<VendorsResponse.Vendor> products = Collections.emptyList();

    private ProductListHelper() {
    }

    public static ProductListHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static Single<VendorsResponse> fetchResponses() {
        return new NetworkRequests.MakeupListRequest().execute().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stores the given list itself, and a null list makes both getters throw NullPointerException
     * in their loops.
     */
    public void setProducts(List<VendorsResponse.Vendor> products) {
        this.products = products;
    }

    public List<String> getProductNames() {
        List<String> names = new ArrayList<>();
        for (VendorsResponse.Vendor vendor : this.products) {
            // Duplicates are skipped by a linear search, so brands are kept in first-seen order:
            // A, B, A gives [A, B].
            if (!names.contains(vendor.getBrand())) {
                names.add(vendor.getBrand());
            }
        }
        return names;
    }

    public List<String> getEnabledProductNames() {
        List<String> names = new ArrayList<>();
        for (VendorsResponse.Vendor vendor : this.products) {
            // Only vendors flagged luxury are included, and duplicates are kept here: two luxury
            // vendors of brand A give [A, A].
            if (vendor.getLuxury()) {
                names.add(vendor.getBrand());
            }
        }
        return names;
    }

    private static class InstanceHolder {
        private static final ProductListHelper INSTANCE = new ProductListHelper();
    }
}
