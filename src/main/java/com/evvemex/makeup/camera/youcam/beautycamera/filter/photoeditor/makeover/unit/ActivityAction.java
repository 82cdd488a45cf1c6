/*
 * Contract for a reversible step: onApply takes effect and onRevert undoes it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

public interface ActivityAction {
    void onApply();

    void onRevert();
}
