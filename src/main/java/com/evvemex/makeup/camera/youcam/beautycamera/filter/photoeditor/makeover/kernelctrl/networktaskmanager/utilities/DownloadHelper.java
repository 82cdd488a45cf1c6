package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.request.FileDownloadRequest;

import java.io.File;

import io.reactivex.Single;

/**
 * Downloads of single asset files (brand watermarks and logos, look how-to pages) into the
 * download folder.
 */
public final class DownloadHelper {

    private DownloadHelper() {
    }

    /** One asset: its address is kept in a folder named after the request. */
    public static final class FileTask {
        private final YMKNetworkAPI.AssetRequest request;

        public FileTask(YMKNetworkAPI.AssetRequest request) {
            this.request = request;
        }

        /** Downloads on the network task manager when subscribed; gives the file written. */
        public Single<File> start() {
            File file = new File(DownloadFolderHelper.getDownloadFolder() + "/" + request.name,
                    DownloadFolderHelper.getDownloadKey(request.uri));
            return Single.defer(() -> new FileDownloadRequest().setUri(request.uri).setDestination(file)
                    .submit(NetworkTaskManagerProvider.getTaskManager()).toSingle())
                    .map(DownloadCompleteEvent::getFile);
        }
    }
}
