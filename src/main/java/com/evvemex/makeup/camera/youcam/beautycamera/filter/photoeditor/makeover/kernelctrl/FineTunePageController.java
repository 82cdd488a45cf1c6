package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

/** The fine-tune page of the editor opens and closes: which of the two. */
public final class FineTunePageController {
    public enum Source {
        OPEN, CLOSE
    }

    private FineTunePageController() {
    }
}
