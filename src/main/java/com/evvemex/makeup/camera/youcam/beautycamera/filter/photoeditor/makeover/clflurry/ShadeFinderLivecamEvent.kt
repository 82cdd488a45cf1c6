/*
 * Builds and sends the YMK_ShadeFinder_Livecam event. The builder holds a detection time and a
 * match flag. send() writes them into params along with the fixed operation face_detected. The
 * private constructor then lays those params over createBaseParams() and attaches them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry

class ShadeFinderLivecamEvent private constructor(builder: ShadeFinderLivecamEvent.Builder) : CLFlurryEvent("YMK_ShadeFinder_Livecam", "2") {

    init {
        val map = createBaseParams()
        map.putAll(builder.params)
        attachParams(map)
    }

    class Builder {

        val params: MutableMap<String, String> = HashMap()
        private var detectedTime = 0
        private var matchedShade = false

        fun setDetectedTime(detectedTime: Int): Builder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): Builder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            // When setDetectedTime is never called, this sends the text 0.
            params["detected_time"] = detectedTime.toString()
            params["matched_shade"] = CLFlurryEvent.yesNo(matchedShade)
            ShadeFinderLivecamEvent(this).send()
        }
    }

    companion object
}
