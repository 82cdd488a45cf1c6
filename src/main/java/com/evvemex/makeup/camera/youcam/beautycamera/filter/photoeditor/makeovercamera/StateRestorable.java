/*
 * Contract for restoring an object's state from a Bundle.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.os.Bundle;

public interface StateRestorable {
    public void restoreState(Bundle bundle);
}
