package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

/** A loading indicator shown while a query runs; closed when the query ends. */
public interface LoadingHandle {
    void close();
}
