/*
 * Maps a camera index to a triple for an Rx map step: the index itself, a string resource for the
 * lens facing, and the flattened text of that camera's parameters.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.hardware.Camera
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.pf.makeupcam.utility.CameraUtils
import io.reactivex.functions.Function

internal object CameraInfoMapper : Function<Int, Triple<Int, Int, String>> {
    override fun apply(`object`: Int): Triple<Int, Int, String> = describeCamera(`object`) { it.flatten() }

    /**
     * Opening the camera throws if it is already in use. The finally block releases any opened
     * camera even when reading the info or parameters throws, and the exception still reaches the
     * caller.
     */
    private inline fun  describeCamera(cameraIndex: Int,
                               crossinline cameraDescriptor: (Camera.Parameters) -> String): Triple<Int, Int, String> {
        var camera: Camera? = null
        try {
            val cameraInfo = CameraUtils.getCameraInfo(cameraIndex)
            camera = Camera.open(cameraIndex)
            return Triple(cameraIndex,
                    when (cameraInfo.facing) {
                        Camera.CameraInfo.CAMERA_FACING_BACK -> R.string.test_setting_back_camera
                        Camera.CameraInfo.CAMERA_FACING_FRONT -> R.string.test_setting_front_camera
                        else -> R.string.unknown
                    },
                    cameraDescriptor(camera!!.parameters))

        } finally {
            camera?.release()

        }
    }

}
