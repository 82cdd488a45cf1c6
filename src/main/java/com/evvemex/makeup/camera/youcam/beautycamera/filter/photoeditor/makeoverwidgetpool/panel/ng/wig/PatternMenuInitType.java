/*
 * Plain enum of six constants with no fields or behaviour of its own.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.wig;

enum PatternMenuInitType
{
    INIT,
    INIT_AND_USE_MAKEUP_SETTING,
    CHANGE_SKU,
    UPDATE_UI,
    UNDO_REDO,
    APPLY_INPLACE_DOWNLOAD,
}
