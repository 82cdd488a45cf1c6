package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

/**
 * The reply to a brand payload request: its status only.
 */
public class PayloadResponse extends BaseResult {
}
