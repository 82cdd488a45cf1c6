/*
 * Fetches a string value over the network and stores it in ModelInfo on the main thread. A failed
 * request overwrites the stored value with an empty string, so a failure after an earlier success
 * clears that earlier value. Each call sends a new request.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ModelInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.ymk.model.ModelInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

public class ModelSyncHelper {
    public static void fetchModels() {
        DisposableSingleObserver<ModelInfoResponse> observer = new DisposableSingleObserver<ModelInfoResponse>() {
            @Override
            public void onSuccess(ModelInfoResponse obj) {
                handleResponse(obj);
            }

            public void handleResponse(ModelInfoResponse response) {
                ModelInfo.setValue(response.getValue());
            }

            @Override
            public void onError(Throwable e) {
                ModelInfo.setValue("");
            }
        };
        // observeOn moves onSuccess and onError to the main thread, so ModelInfo.setValue is
        // always called there.
        new NetworkRequests.EmptyRequest().execute().observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
