/*
 * RxJava consumer that records the shade result's guid pair in a shared Ref holder, so the
 * enclosing code can read it after the stream emits.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref
import kotlin.Pair

/**
 * Stores a non-null [guidAndItemGuid] pair in [ref]
 */
internal class ShadeFinderCameraCtrlUsedSkuConsumer(private val ref: Ref.ObjectRef<Pair<String, String>?>):
        Consumer<Pair<String, String>?> {

    /**
     * Every value is logged, null included.
     */
    override fun accept(guidAndItemGuid: Pair<String, String>?) {
        Log.debug("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - guidAndItemGuid pair is: $guidAndItemGuid")
        // A null pair leaves the stored value in place, so the last non-null pair wins.
        if (guidAndItemGuid != null) {
            ref.element = guidAndItemGuid
            Log.debug("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - used sku guid: ${ref.element?.first} with sku item guid: ${ref.element?.second}")
        }
    }
}
