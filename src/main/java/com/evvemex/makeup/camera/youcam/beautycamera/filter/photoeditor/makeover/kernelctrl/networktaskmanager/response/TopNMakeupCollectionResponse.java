package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

/**
 * The Gson-mapped reply listing the top makeup collections, kept as is in the response cache.
 */
public class TopNMakeupCollectionResponse extends BaseResult {
}
