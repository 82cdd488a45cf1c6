package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.model;

/** The palette part of a makeup template's payload, as the template server sends it. */
public class Palette {
    /** Stands for "the payload has no palette". */
    public static final Palette EMPTY = new Palette();
}
