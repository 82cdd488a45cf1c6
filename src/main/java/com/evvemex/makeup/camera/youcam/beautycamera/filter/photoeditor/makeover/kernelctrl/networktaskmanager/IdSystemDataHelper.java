package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.IdsLookupResponse;
import com.pf.common.network.NetworkTaskManager;

import java.util.Collections;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The brand's id system (its own product ids looked up against the SKUs) fetched from the id
 * lookup service before the consultation mode starts.
 */
public final class IdSystemDataHelper {

    private IdSystemDataHelper() {
    }

    public static Single<IdsLookupResponse> query(String idSystemId, NetworkTaskManager.TaskPriority priority) {
        return RequestBuilderHelper.fetchIds(Collections.singleton(idSystemId))
                .setPriority(priority)
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io());
    }
}
