package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import com.pf.ymk.engine.EngineItem;
import com.torletro.youcammakeup.jniproxy.FeatureGroup;
import com.torletro.youcammakeup.jniproxy.ShapePoints;
import com.torletro.youcammakeup.jniproxy.VenusData;

import java.util.ArrayList;
import java.util.List;

/**
 * Works between the app and the face engine (Venus): hands out copies of the engine's face
 * data so that stored image states never share it with the engine.
 */
public final class VenusHelper {
    private static final VenusHelper INSTANCE = new VenusHelper();

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    public static VenusData copyVenusData(VenusData data) {
        return data != null ? new VenusData(data) : null;
    }

    public static List<EngineItem> copyEngineItems(List<EngineItem> items) {
        List<EngineItem> copies = new ArrayList<>();
        if (items != null) {
            for (EngineItem item : items) {
                copies.add(item != null ? new EngineItem(item) : null);
            }
        }
        return copies;
    }

    public static FeatureGroup copy(FeatureGroup group) {
        if (group == null) {
            return null;
        }
        FeatureGroup copy = new FeatureGroup();
        copyPoint(group.getFirst(), copy.getFirst());
        copyPoint(group.getSecond(), copy.getSecond());
        copyPoint(group.getThird(), copy.getThird());
        copyPoint(group.getFourth(), copy.getFourth());
        copyPoint(group.getFifth(), copy.getFifth());
        copyPoint(group.getSixth(), copy.getSixth());
        return copy;
    }

    private static void copyPoint(ShapePoints.Point from, ShapePoints.Point to) {
        to.set(from.getX(), from.getY());
    }
}
