package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

/**
 * Prepares the face engine's models early (off the main thread), so the first camera or editor
 * use finds them ready.
 */
public final class VenusModelInitializer {

    private VenusModelInitializer() {
    }

    public static void initialize() {
        VenusModelFile.getVenusModel();
        VenusModelFile.setHairDyeLiveModelPath();
    }
}
