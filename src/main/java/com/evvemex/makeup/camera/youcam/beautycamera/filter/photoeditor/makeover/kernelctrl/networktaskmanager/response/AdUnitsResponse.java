package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

/**
 * The Gson-mapped reply of the ad units service.
 */
public class AdUnitsResponse extends BaseResult {
}
