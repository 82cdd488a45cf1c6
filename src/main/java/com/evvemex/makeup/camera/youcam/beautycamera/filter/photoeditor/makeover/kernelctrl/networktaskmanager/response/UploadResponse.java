package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

/**
 * The Gson-mapped reply of an upload: the address of the uploaded file.
 */
public class UploadResponse {

    private String url;

    public String getUrl() {
        return url;
    }
}
