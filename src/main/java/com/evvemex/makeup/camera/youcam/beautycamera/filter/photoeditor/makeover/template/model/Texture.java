package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.model;

/** The texture part of a makeup template's payload, as the template server sends it. */
public class Texture {
    /** Stands for "the payload has no texture". */
    public static final Texture EMPTY = new Texture();
}
