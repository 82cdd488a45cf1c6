/*
 * Declares an empty interface with no methods or constants, usable only as a type tag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

public interface FeedbackActivityMarker
{
}
