package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry

/**
 * Event whose name is taken from the "event_name" entry of the given map;
 * the remaining entries are sent as its parameters.
 */
class CustomEvent private constructor(builder: CustomEvent.Builder) : CLFlurryEvent(builder.eventMap["event_name"]) {

    /**
     * The superclass constructor has already read the name, so removing the key here only keeps it
     * out of the parameters. This mutates the caller's map.
     */
    init {
        builder.eventMap.remove("event_name")
        attachParams(builder.eventMap)
    }

    class Builder(val eventMap: MutableMap<String, String>) {

        fun send() {
            CustomEvent(this).send()
        }
    }

    companion object
}
