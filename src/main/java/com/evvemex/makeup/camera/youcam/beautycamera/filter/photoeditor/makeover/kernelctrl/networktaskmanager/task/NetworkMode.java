package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task;

/** The networks a download may use: any (DEFAULT), or Wi-Fi only. */
public enum NetworkMode {
    DEFAULT, WIFI_ONLY
}
