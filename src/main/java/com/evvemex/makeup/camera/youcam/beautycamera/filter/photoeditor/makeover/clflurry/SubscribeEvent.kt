/*
 * Sends the YMK_Popup_Subscribe event with the purchase result and id given to the builder. It
 * also sends a source kept in the companion object, which updateSource sets for every later send
 * until it is replaced.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry

class SubscribeEvent(builder: SubscribeEvent.Builder) : CLFlurryEvent("YMK_Popup_Subscribe", "2") {

    init {
        val map = createBaseParams()
        map.putAll(builder.params)
        attachParams(map)
    }

    class Builder(private val purchaseSuccess: String, private val purchaseId: String?) {

        val params: MutableMap<String, String?> = HashMap()

        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            // This stays null until updateSource has been called once.
            params["source"] = source
            SubscribeEvent(this).send()
        }
    }

    companion object {

        private var source: String? = null

        @JvmStatic
        fun updateSource(source: String) {
            this.source = source
        }
    }
}
