/*
 * Callable that turns a frame's raw data into a bitmap, writes it as a JPEG to the exporter's
 * output path and returns that file, running wherever the caller schedules it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.graphics.Bitmap
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter
import com.pf.common.utility.GraphicsUtils
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.io.File
import java.util.concurrent.Callable

/**
 * Saves the [frame] as a JPEG file and returns that [File]
 */
internal class ShadeFinderCameraCtrlSaveBitmapCallable(private val frame: LiveMakeupCtrl.FrameData)
    : Callable<File> {

    override fun call(): File {
        // Width and height come from the frame, so its data must match them.
        val bitmap = GraphicsUtils.createBitmap(frame.data, frame.width, frame.height)

        val path = Exporter.getOutputFilePath()
        GraphicsUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path)

        // The File is built from the same path the bitmap was written to.
        return File(path)
    }
}
