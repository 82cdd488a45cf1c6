/*
 * Declares a final class with no fields or methods.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

public final class ShadeFinderSwitchMap {
}
