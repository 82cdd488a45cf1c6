package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which SKUs were edited in the colour picker and not uploaded since, so that the upload button is
 * offered only for those.
 */
final class UploadStateTracker {
    private static final UploadStateTracker INSTANCE = new UploadStateTracker();

    private final Set<String> edited = Collections.synchronizedSet(new HashSet<>());

    static UploadStateTracker getInstance() {
        return INSTANCE;
    }

    void markEdited(String skuId) {
        edited.add(skuId);
    }

    void markUploaded(String skuId) {
        edited.remove(skuId);
    }

    boolean isEdited(String skuId) {
        return edited.contains(skuId);
    }
}
