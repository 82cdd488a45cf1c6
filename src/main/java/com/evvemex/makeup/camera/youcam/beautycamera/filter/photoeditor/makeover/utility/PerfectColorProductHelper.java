/*
 * Keeps a single shared list of product names fetched from the network. fetchProducts sends a
 * request and, on success, replaces the list on the main thread. On error it only logs and keeps
 * the previous list. Until a fetch succeeds, getProducts returns an immutable empty list.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.common.utility.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.Collections;
import java.util.List;

public class PerfectColorProductHelper {
    /**
     * Starts as an immutable empty list. After a successful fetch it holds the response's own list
     * object, which getProducts returns as is.
     */
    private List<String> products = Collections.emptyList();

    private PerfectColorProductHelper() {
    }

    public static PerfectColorProductHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void fetchProducts() {
        DisposableSingleObserver<ConfigResponse> observer = new DisposableSingleObserver<ConfigResponse>() {
            @Override
            public void onSuccess(ConfigResponse obj) {
                handleResponse(obj);
            }

            public void handleResponse(ConfigResponse response) {
                PerfectColorProductHelper.this.setProducts(response.getProducts());
            }

            @Override
            public void onError(Throwable e) {
                Log.e("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + e);
            }
        };
        // The observer's callbacks run on the main thread, so setProducts writes the field there.
        new NetworkRequests.ProfileRequest().execute().observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * INSTANCE is built when getInstance first touches this holder class, and the JVM's class
     * initialisation runs that only once.
     */
    private static class InstanceHolder {
        private static final PerfectColorProductHelper INSTANCE = new PerfectColorProductHelper();
    }

    private void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        return this.products;
    }
}
