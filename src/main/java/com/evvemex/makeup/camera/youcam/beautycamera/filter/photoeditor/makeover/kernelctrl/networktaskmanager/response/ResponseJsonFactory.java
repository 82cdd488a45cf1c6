package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson instance that the Gson-mapped replies are read with.
 */
public final class ResponseJsonFactory {

    public static final Gson INSTANCE = new GsonBuilder().create();

    private ResponseJsonFactory() {
    }
}
