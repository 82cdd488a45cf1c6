/*
 * Gathers frame timing figures and the device make and model in a builder, and sends them as the
 * YMK_Processing_Time event. Chained setters format floats to one decimal and store strings in a
 * shared map. send creates the event, which lays the builder's entries over createBaseParams and
 * attaches the result.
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

public final class ProcessingTime extends CLFlurryEvent {

    public static final class ProcessingTimeBuilder {
        /**
         * Wrapped with Collections.synchronizedMap, so puts from several threads are serialised on
         * the map.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        /**
         * Locale.US symbols force a dot as the decimal separator whatever the device locale; one
         * fractional digit is always printed, so 16f gives "16.0".
         */
        private final DecimalFormat fpsFormat = new DecimalFormat("0.0",
                DecimalFormatSymbols.getInstance(Locale.US));

        public ProcessingTimeBuilder() {
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            // Rounds halves up: 0.25f becomes "0.3", where the default HALF_EVEN would give "0.2".
            fpsFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        public ProcessingTime.ProcessingTimeBuilder setLookGuid(String lookGuid) {
            params.put("look_guid", lookGuid);
            return this;
        }

        public ProcessingTime.ProcessingTimeBuilder setPhotoMode() {
            putMode("photo");
            return this;
        }

        private void putMode(String value) {
            params.put("mode", value);
        }

        private String formatValue(float value) {
            // A shared DecimalFormat is not thread-safe, hence the lock around format.
            synchronized (fpsFormat) {
                return fpsFormat.format(value);
            }
        }

        public ProcessingTime.ProcessingTimeBuilder setFps(float fps) {
            params.put("fps", formatValue(fps));
            return this;
        }

        public ProcessingTime.ProcessingTimeBuilder setResolution(int width, int height) {
            // Width and height go in as plain integers, so 1920 and 1080 become "1920" and "1080".
            params.put("res_width", Integer.toString(width));
            params.put("res_height", Integer.toString(height));
            return this;
        }

        public ProcessingTime.ProcessingTimeBuilder setFacing(boolean isBack) {
            params.put("facing", isBack ? "back" : "front");
            return this;
        }

        public ProcessingTime.ProcessingTimeBuilder setProcessingTime(float t) {
            params.put("processing_time", formatValue(t));
            return this;
        }

        public ProcessingTime.ProcessingTimeBuilder setGpuProcessingTime(float t) {
            params.put("gpu_processing_time", formatValue(t));
            return this;
        }

        public ProcessingTime.ProcessingTimeBuilder setCpuProcessingTime(float t) {
            params.put("cpu_processing_time", formatValue(t));
            return this;
        }

        public void send() {
            (new ProcessingTime(this)).send();
        }
    }
    private ProcessingTime(ProcessingTimeBuilder builder) {
        super("YMK_Processing_Time", "1");

        Map<String,String> params = createBaseParams();
        // Builder entries overwrite any base parameter that has the same key.
        params.putAll(builder.params);
        attachParams(params);
    }


}
