/*
 * Captures a still for the AI recommendation flow as a Callable. It sets the capture event type,
 * starts the consultation session timer, then exports the bitmap from the given image holder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.graphics.Bitmap
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.util.concurrent.Callable

class BitmapCaptureCallable(private val imageHolder: LiveMakeupCtrl.ImageHolder?) : Callable<Bitmap> {
    override fun call(): Bitmap = captureBitmap()

    /** Exports the pre-processed image, using the fallback export when the first one yields nothing. */
    fun captureBitmap(): Bitmap {
        EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
        ConsultationModeUnit.SessionTimer.start()

        // A null holder, a null bitmap or a recycled bitmap aborts the call with
        // PreProcessedImageException, but the event type and timer have already been set by then.
        if (imageHolder == null || imageHolder.bitmap == null || imageHolder.bitmap.isRecycled) {
            throw AiRecommendCameraCtrl.PreProcessedImageException("Pre-ProcessImage failed!")
        }
        var bitmap = AiRecommendCameraCtrl.tryExport(imageHolder)
        if (bitmap == null) {
            bitmap = AiRecommendCameraCtrl.exportFallback(imageHolder)
        }
        return bitmap
    }
}
