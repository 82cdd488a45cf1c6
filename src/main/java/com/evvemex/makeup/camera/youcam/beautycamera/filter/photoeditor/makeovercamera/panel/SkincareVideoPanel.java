package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

/**
 * The skin care tab of the video consultation camera on the beauty advisor's side.
 */
public class SkincareVideoPanel extends SkincarePanel {
    @Override
    public String getLiveTag() {
        return "SkincareVideo";
    }
}
