package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.request.FileDownloadRequest;

import java.io.File;

import io.reactivex.Single;

/** Downloads of QR code images. */
public final class QrCodeTasks {
    private QrCodeTasks() {
    }

    /** Downloads the QR code image of a photo (the request's address) into the temporary download folder, named after the request. */
    public static final class PhotoQrCodeTask {
        private final YMKNetworkAPI.PhotoQrCodeRequest request;

        public PhotoQrCodeTask(YMKNetworkAPI.PhotoQrCodeRequest request) {
            this.request = request;
        }

        public Single<File> execute() {
            File file = new File(DownloadFolderHelper.getRootFolderPath() + "/qrcode", request.name + "_" + request.id + ".png");
            file.getParentFile().mkdirs();
            return new FileDownloadRequest().setUri(request.uri).setFile(file).start().map(DownloadCompleteEvent::getFile);
        }
    }
}
