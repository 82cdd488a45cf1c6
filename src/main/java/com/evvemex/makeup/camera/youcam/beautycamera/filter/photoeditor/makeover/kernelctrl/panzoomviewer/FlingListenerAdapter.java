package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer;

/** A PanZoomViewer fling listener to subclass with the fling handling. */
public abstract class FlingListenerAdapter implements PanZoomViewer.FlingListener {
}
