package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import com.pf.makeupcam.camera.ShadeReport
import com.pf.makeupcam.camera.SkinCare

/**
 * Copies the analyzed shade report and skin check result and passes them to [callback]
 */
internal class ShadeFinderCameraCtrlAnalysisListener(private val callback: ShadeFinderCameraCtrl.ShadeAnalysisCallback?)
    : ShadeReport.Listener {

    override fun onReport(report: ShadeReport, result: SkinCare.SkinCareCheckResult, frame: LiveMakeupCtrl.FrameData) {
        // The copies are made in onReport itself; the logging and the callback run inside the
        // posted Runnable.
        val shadeReport = ShadeReport(report)
        val skinCareQualityCheck = SkinCare.SkinCareCheckResult(result)
        AppContext.post(Runnable {
            // Masks off the top byte before formatting, e.g. 0xFF123456 prints as 123456. %02X
            // pads only to two digits, so 0x000012 prints as 12.
            val hexSkin = String.format("%1\$02X", shadeReport.skin_color and 0xFFFFFF)
            val hexPantone = String.format("%1\$02X", shadeReport.pantone_color and 0xFFFFFF)
            Log.debug("ShadeFinderCameraCtrl", "skin_color=$hexSkin" + ", pantone_color=" + hexPantone +
                    ", imatch_color_name_1st=" + shadeReport.imatch_color_name_1st +
                    ", imatch_color_name_2nd=" + shadeReport.imatch_color_name_2nd)
            val shadeFinderQualityCheck = ShadeFinderQualityCheck(skinCareQualityCheck, true)
            // The !! requires callback to be non-null by the time the Runnable runs.
            callback!!.onAnalyze(ShadeAnalysisData(shadeReport, shadeFinderQualityCheck), shadeFinderQualityCheck, frame)
        })
    }
}
