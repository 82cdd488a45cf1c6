package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye;

import android.net.Uri;

import com.pf.ymk.model.BeautyMode;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The how-to tutorial links of the makeup features, by tutorial key: a panel shows its help button
 * only when its key has a link. Constants name the keys that panels ask for directly.
 */
public enum TutorialHelper {
    HAIR_DYE("hair_dye"),
    HAIR_DYE_FINE_TUNE("hair_dye_fine_tune");

    private static final Map<String, Uri> TUTORIALS = new ConcurrentHashMap<>();

    private final String key;

    TutorialHelper(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The tutorial key of a beauty mode's panel. */
    public static String getTag(BeautyMode mode) {
        return mode.name().toLowerCase(Locale.US);
    }

    public static boolean hasTutorial(String key) {
        return key != null && TUTORIALS.containsKey(key);
    }

    public static Uri getTutorialUri(String key) {
        return key == null ? null : TUTORIALS.get(key);
    }

    /** The links known so far, read off the caller's thread. */
    public static Single<Map<String, Uri>> preload() {
        return Single.fromCallable(() -> (Map<String, Uri>) new java.util.HashMap<>(TUTORIALS))
                .subscribeOn(Schedulers.io());
    }

    public static void clearMap() {
        TUTORIALS.clear();
    }
}
