/*
 * Maps each bitmap in an RxJava stream to an Android Pair with the BITMAP export format, so later
 * steps get the image tagged with that format.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.graphics.Bitmap
import android.util.Pair
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter
import io.reactivex.functions.Function

/** Pairs the bitmap with [Exporter.ExportFormat.BITMAP]. */
internal object BitmapExportPairer : Function<Bitmap, Pair<Bitmap, Exporter.ExportFormat>> {
    override fun apply(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportFormat> = pairWithExportType(bitmap)

    fun pairWithExportType(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportFormat> =
        Pair(bitmap, Exporter.ExportFormat.BITMAP)
}
