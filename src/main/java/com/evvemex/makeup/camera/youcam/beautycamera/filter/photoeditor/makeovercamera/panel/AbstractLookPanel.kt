package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer
import io.reactivex.Single

/**
 * Source of the looks that a [CameraPanelFragment] lists on the live camera.
 */
abstract class AbstractLookPanel<T : LookEffectItem.BaseLookItem>(val panel: CameraPanelFragment, val cameraCtrl: LiveCameraViewer) {
    /** True when only the favourite looks are listed. */
    open val isFavoriteOnly: Boolean get() = false

    abstract fun loadLooks(): Single<List<T>>
}
