/*
 * Adds to fling gesture callbacks an action that can be run and a check whether it is currently
 * allowed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;

public interface AccessibilityActionHandler extends FlingGestureListener {
   void performAction();
   
   boolean canPerformAction();
}
