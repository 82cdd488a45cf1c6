package com.pf.makeupcam.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collections;

/** Stands in for the maker's makeup camera library: focuses a platform (Camera1) camera on a tapped area. */
public class FocusController {
    private Camera camera;

    public FocusController() {
    }

    /** The focus controller of a camera screen. */
    public FocusController(android.content.Context context) {
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /** Focuses on the area (in the camera's -1000..1000 space) when the camera can. */
    public void focus(Rect area, Camera.AutoFocusCallback callback) {
        if (camera == null) {
            return;
        }
        Camera.Parameters p = camera.getParameters();
        if (p.getMaxNumFocusAreas() > 0) {
            p.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(p);
        }
        camera.autoFocus(callback);
    }

    public void release() {
        if (camera != null) {
            camera.cancelAutoFocus();
            camera = null;
        }
    }
}
