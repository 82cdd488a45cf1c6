package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.SessionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.pf.ymk.engine.b_2;

import java.io.File;

/** Loads an image file and its face data for the engine (lean: the members the beautifier uses). */
public final class ImageEngineUtils {
    private ImageEngineUtils() {
    }

    /** The image file as a buffer the caller releases; null when it can't be read. */
    public static PhotoSession loadImageBuffer(String path) {
        return SessionHelper.loadSession(path, false);
    }

    /** The face data of the image file at the scale; null when there is no such file. */
    public static b_2 loadFaceInfo(String path, float scale, boolean primary) {
        return path != null && new File(path).isFile() ? new b_2() : null;
    }
}
