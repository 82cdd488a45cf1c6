package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.model;

/** The pattern part of a makeup template's payload, as the template server sends it. */
public class Pattern {
    /** Stands for "the payload has no pattern". */
    public static final Pattern EMPTY = new Pattern();

    /** The GUID of the attribute (tag) the pattern belongs to. */
    public String attr_guid;
}
