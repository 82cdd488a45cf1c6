package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ModelInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.ymk.model.ModelInfo;

public class ModelSyncHelper {
    /**
     * Stores the fetched model value in ModelInfo. Any error stores an empty string, so later
     * reads never see an older value.
     */
    public static void fetchModels() {
        io.reactivex.observers.DisposableSingleObserver<ModelInfoResponse> observer = new io.reactivex.observers.DisposableSingleObserver<ModelInfoResponse>() {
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
        new NetworkRequests.EmptyRequest().execute().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
