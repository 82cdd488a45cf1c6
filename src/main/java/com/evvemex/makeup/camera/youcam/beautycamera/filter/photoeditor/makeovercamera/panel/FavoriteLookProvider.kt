/*
 * Supplies the favorite-only look list to the shared look panel base. It loads the favorite GUIDs
 * and turns them into look items in reversed order through LookGuidMapper.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer
import io.reactivex.Single

/**
 * Provider which provides live camera favorite look effect
 */
internal class FavoriteLookProvider(panel: CameraPanelFragment, cameraCtrl: LiveCameraViewer) : AbstractLookPanel<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {
    override val isFavoriteOnly get() = true
    override fun loadLooks(): Single<List<LookEffectItem.BaseLookItem>> = PanelDataCenter.getMakeupCamFavoriteLookGuids().map(LookGuidMapper.instance)
}
