/*
 * Collects camera frame-rate measurements in a builder and sends them as the YMK_MakeupCam_FPS
 * event. Each setter writes one or two string entries into the builder's map and returns the
 * builder for chaining. send wraps the builder in a new event, whose constructor starts from
 * createBaseParams and copies the builder's entries over it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.os.Build;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MakeupCamFpsEvent extends CLFlurryEvent {
    public static final class FpsEventBuilder {
        /**
         * A synchronized map, so setters called from different threads do not corrupt it.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        /**
         * US symbols keep the decimal point a dot on devices whose locale uses a comma; the "0.0"
         * pattern gives one decimal, so 7f becomes "7.0".
         */
        private final DecimalFormat fpsFormat = new DecimalFormat("0.0",
                DecimalFormatSymbols.getInstance(Locale.US));

        public FpsEventBuilder() {
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 12.25f formats as "12.3"
            // rather than "12.2".
            fpsFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        public MakeupCamFpsEvent.FpsEventBuilder setLookGuid(String lookGuid) {
            params.put("look_guid", lookGuid);
            return this;
        }

        public MakeupCamFpsEvent.FpsEventBuilder setPhotoMode() {
            putMode("photo");
            return this;
        }

        private void putMode(String value) {
            params.put("mode", value);
        }

        private String formatValue(float value) {
            // DecimalFormat is not thread-safe, so every use is locked on the format instance.
            synchronized (fpsFormat) {
                return fpsFormat.format(value);
            }
        }

        public MakeupCamFpsEvent.FpsEventBuilder setFps(float fps) {
            params.put("fps", formatValue(fps));
            return this;
        }

        public MakeupCamFpsEvent.FpsEventBuilder setResolution(int width, int height) {
            params.put("res_width", Integer.toString(width));
            params.put("res_height", Integer.toString(height));
            return this;
        }

        public MakeupCamFpsEvent.FpsEventBuilder setFacing(boolean isBack) {
            params.put("facing", isBack ? "back" : "front");
            return this;
        }

        public MakeupCamFpsEvent.FpsEventBuilder setProcessingTime(float t) {
            params.put("processing_time", formatValue(t));
            return this;
        }

        public MakeupCamFpsEvent.FpsEventBuilder setGpuProcessingTime(float t) {
            params.put("gpu_processing_time", formatValue(t));
            return this;
        }

        public MakeupCamFpsEvent.FpsEventBuilder setCpuProcessingTime(float t) {
            params.put("cpu_processing_time", formatValue(t));
            return this;
        }

        public void send() {
            (new MakeupCamFpsEvent(this)).send();
        }
    }
    private MakeupCamFpsEvent(MakeupCamFpsEvent.FpsEventBuilder builder) {
        super("YMK_MakeupCam_FPS", "4");

        Map<String,String> params = createBaseParams();
        // Copied after the base params, so a builder key with the same name replaces the base
        // value.
        params.putAll(builder.params);
        attachParams(params);
    }

}
