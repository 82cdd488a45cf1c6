/*
 * Supplies a BaseSupport configuration to code holding an implementation.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;

public interface ConfigProvider {
    BaseSupport getConfig();
}
