/*
 * Supplies the makeup look panel with look GUIDs from PanelDataCenter in reversed order.
 * reloadLooks passes the loaded list through LookGuidsMapper.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer

import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.Collections

class MakeupLookPagingSource(panel: PagingPanel, cameraCtrl: LiveCameraViewer) : BasePagingSource<LookEffectItem.BaseLookItem>(panel,cameraCtrl) {
    override fun reloadLooks(): Single<List<String>> {
        return PanelDataCenter.getMakeupLookGuids().map(LookGuidsMapper)
    }

    fun isLookSource(): Boolean = true

    private object LookGuidsMapper : Function<List<String>, List<String>> {
        override fun apply(lookGUIDs: List<String>): List<String> {
            return prepareGuids(lookGUIDs)
        }

        private fun prepareGuids(lookGUIDs: List<String>): List<String> {
            // The list is reversed in place, so the list emitted by getMakeupLookGuids is mutated
            // and returned as is. For example, [A, B, C] becomes [C, B, A].
            Collections.reverse(lookGUIDs)
            return lookGUIDs
        }
    }

}
