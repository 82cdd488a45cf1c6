package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

/**
 * Panel options of the live preview camera: whether it opens in makeup mode and whether its
 * panels animate (LivePreviewActivity passes the subscription state). Cleared when the camera stops.
 */
final class CameraPanel {
    private static boolean inMakeupMode;
    private static boolean animation;

    private CameraPanel() {
    }

    static synchronized void setPanelState(boolean inMakeupMode, boolean animation) {
        CameraPanel.inMakeupMode = inMakeupMode;
        CameraPanel.animation = animation;
    }

    static synchronized void resetPanel() {
        inMakeupMode = false;
        animation = false;
    }
}
