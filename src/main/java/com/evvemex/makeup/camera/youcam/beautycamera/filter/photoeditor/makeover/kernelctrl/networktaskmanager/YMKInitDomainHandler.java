package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;

/**
 * Keeps the latest response of the init service for the rest of the process.
 */
public final class YMKInitDomainHandler {

    private static volatile DomainResponse response;

    private YMKInitDomainHandler() {
    }

    /** The latest init response, or null before the first one arrives. */
    public static DomainResponse getResponse() {
        return response;
    }

    static void setResponse(DomainResponse newResponse) {
        response = newResponse;
    }
}
