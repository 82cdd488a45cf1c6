package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

/**
 * Stands in for the engine variant that carries its own classifier model (outside code, not
 * rebuilt): the classifier file of a version lives beside the other models.
 */
public class VenusCadeModel extends Venus {

    public String getClassifierModelPath(String version) {
        return VenusModelFile.getFilesSubPath(com.pf.common.AppContext.get(), "venus_model_6/" + version);
    }
}
