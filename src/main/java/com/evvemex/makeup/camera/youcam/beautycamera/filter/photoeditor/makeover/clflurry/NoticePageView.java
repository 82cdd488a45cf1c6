/*
 * Builds the YMK_PageView_Notice event with no parameters of its own.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

public class NoticePageView extends CLFlurryEvent {

    public NoticePageView() {
        super("YMK_PageView_Notice");
    }

}
