package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.selfie;

import com.torletro.clgpuimage.IBeautyFilter2;

import java.util.Locale;

/**
 * The live camera's colour effects (EffectUtility's .pdadj files): an effect's group, named by its
 * file's prefix (scenery_, food_, artistic_; the others are filters), and its display name.
 */
public final class EffectManager {
    private static final EffectManager INSTANCE = new EffectManager();

    /** An effect: its live path, its group and the filter effect it runs. */
    public static final class EffectInfo {
        public String label;
        public Definition definition;
        public Effect effect;
    }

    /** An effect's group. */
    public static final class Definition {
        public String name;
    }

    /** The filter side of an effect: an effect file runs in the filter's default mode. */
    public static final class Effect {
        public IBeautyFilter2.EffectMode getEffectMode() {
            return IBeautyFilter2.EffectMode.DEFAULT;
        }
    }

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    public EffectInfo getEffectInfo(String livePath) {
        EffectInfo info = new EffectInfo();
        info.label = livePath;
        info.definition = new Definition();
        String file = fileName(livePath);
        int prefixEnd = file.indexOf('_');
        info.definition.name = prefixEnd > 0 ? capitalize(file.substring(0, prefixEnd)) : "Filter";
        info.effect = new Effect();
        return info;
    }

    /** The effect's name from its file (food_cake.pdadj: "Cake"); withGroup puts the group first ("Food Cake"). */
    public static String getDisplayName(EffectInfo info, boolean withGroup) {
        String file = fileName(info.label);
        String name = capitalize(file.substring(file.indexOf('_') + 1));
        return withGroup && info.definition != null ? info.definition.name + " " + name : name;
    }

    private static String fileName(String path) {
        String file = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(0, dot) : file;
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }
}
