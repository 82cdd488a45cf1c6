package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

/** The face being edited changes: where the change comes from. */
public final class FaceChangeController {
    /** SWITCH_FACE_BUTTON: the user picked another face; DETECTION: a new detection chose it. */
    public enum Source {
        SWITCH_FACE_BUTTON, DETECTION
    }

    private FaceChangeController() {
    }
}
