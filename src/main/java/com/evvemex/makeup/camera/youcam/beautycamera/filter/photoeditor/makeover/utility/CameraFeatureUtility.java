package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

/** The camera's optional features. */
public final class CameraFeatureUtility {
    private CameraFeatureUtility() {
    }

    /** The camera's colour picker: on while a console session is active (FeatureConfig). */
    public static final class ColorPicker {
        private ColorPicker() {
        }

        public static boolean isEnabled() {
            return FeatureConfig.settings.isColorPickerEnabled();
        }
    }
}
