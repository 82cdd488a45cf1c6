package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

/**
 * The Gson-mapped reply of the content version service.
 */
public class ContentVersionResponse extends BaseResult {
}
