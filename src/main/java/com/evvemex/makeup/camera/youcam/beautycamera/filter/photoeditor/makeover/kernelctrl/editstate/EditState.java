/*
 * Declares a deprecated interface whose only member, Snapshot, is a plain holder of viewer state:
 * sizes, zoom, rotation, orientation, pan and reference points, a matrix, develop settings and a
 * timestamp.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.editstate;

import android.graphics.Matrix;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DevelopSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;

@Deprecated
public interface EditState {
    /**
     * Only public fields and no logic; a field stays zero or null until a caller sets it, and
     * nothing checks that the fields agree.
     */
    public static class Snapshot {
        public ImageViewer.ViewerInfo.ViewState viewState;
        public int previewWidth;
        public int previewHeight;
        public int maxWidth;
        public int maxHeight;
        public int sourceWidth;
        public int sourceHeight;
        public int cropWidth;
        public int cropHeight;
        public float zoomScale;
        public float rotationAngle;
        public UIImageOrientation orientation;
        public ImageViewer.ViewPoint panOffset;
        public ImageViewer.ViewPoint centerPoint;
        public ImageViewer.ViewPoint originPoint;
        public Matrix matrix;
        public DevelopSetting developSetting;
        public long timestamp;
    }
}
