package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's mirror filter (a plain stand-in); it keeps
 * its flip mode.
 */
public class CLMakeupLiveLeftRightFlipFilter extends ImageFilter {
    /** Which orientation the mirror applies to. */
    public enum FLIP_MODE {
        FOR_PORTRAIT_ORIENTATION, FOR_LANDSCAPE_ORIENTATION
    }

    private FLIP_MODE flipMode = FLIP_MODE.FOR_PORTRAIT_ORIENTATION;

    public void setFlipMode(FLIP_MODE flipMode) {
        this.flipMode = flipMode;
    }

    public FLIP_MODE getFlipMode() {
        return flipMode;
    }
}
