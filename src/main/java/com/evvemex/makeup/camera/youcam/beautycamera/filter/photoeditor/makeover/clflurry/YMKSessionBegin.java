/*
 * Two constructors build the same session-begin event. One adds the location's coordinates; the
 * other adds a failure reason in their place.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.location.Location;

import java.util.Locale;
import java.util.Map;

/** A brand-mode session's start: where the device is, or why the location could not be had. */
public class YMKSessionBegin extends CLFlurryEvent {
    public YMKSessionBegin(Location location) {
        super("YMK_Session_Begin", "1");
        Map<String, String> params = createBaseParams();
        // Coordinates are sent as String.valueOf of the doubles, for example 25.5 becomes "25.5".
        // The location must not be null.
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        attachParams(params);
    }

    public YMKSessionBegin(FailReason reason) {
        super("YMK_Session_Begin", "1");
        Map<String, String> params = createBaseParams();
        // REQUEST_TIMEOUT is sent as "request_timeout".
        params.put("fail_reason", reason.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public enum FailReason {
        REQUEST_TIMEOUT
    }
}
