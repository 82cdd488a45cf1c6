package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

/** The editor's colour-picker switches: the picker is the console's (SkuDownloader.ConsoleSkuDownloader). */
public final class FeatureConfig {
    public static final Settings settings = new Settings();

    private FeatureConfig() {
    }

    public static final class Settings {
        /** The picker button shows while a console session is active. */
        public boolean isColorPickerEnabled() {
            return SkuDownloader.ConsoleSkuDownloader.isActive();
        }

        /** The console's new picker UI (adjust and upload buttons) replaces the old button. */
        public boolean isNewColorPicker() {
            return isColorPickerEnabled() && SkuDownloader.ConsoleSkuDownloader.isNewUiEnabled();
        }
    }
}
