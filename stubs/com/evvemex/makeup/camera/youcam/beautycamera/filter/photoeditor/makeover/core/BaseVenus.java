package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

/**
 * Stands in for the native face engine's base object (outside code, not rebuilt): it holds no
 * engine, so initialize and release have nothing to set up or free.
 */
public class BaseVenus {

    public void initialize() {
    }

    public void release() {
    }
}
