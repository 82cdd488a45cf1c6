/*
 * Reports a benchmark's GPU and CPU frame rates along with the device manufacturer and model.
 * Callers get a builder from create or getInitialId, set both rates and any push or deeplink
 * source, then call send. send adds the lower rate as min_fps and posts the event. The private
 * constructor copies the builder's map into a new map after a fixed "ver" of "1".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Remark: processing the run benchmark
 */
public final class BenchmarkResultEvent extends CLFlurryEvent {
    public static BenchmarkResultBuilder getInitialId() {
        return new BenchmarkResultBuilder();
    }

    /** A new builder (as getInitialId). */
    public static BenchmarkResultBuilder create() {
        return new BenchmarkResultBuilder();
    }

    private BenchmarkResultEvent(final BenchmarkResultBuilder builder) {
        super("YMK_BENCHMARK_RESULT");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.putAll(builder.params);
        attachParams(params);
    }


    public static final class BenchmarkResultBuilder {
        private final Map<String, String> params = new HashMap<>();
        private float gpuFps, cpuFps;

        public BenchmarkResultBuilder() {
            // -1 marks a rate as unset. send drops the event unless both rates were set to values
            // of zero or more.
            gpuFps = cpuFps = -1;
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
        }

        public BenchmarkResultBuilder setGpuFps(final float gpuFps) {
            this.gpuFps = gpuFps;
            params.put("gpu_fps", Float.toString(gpuFps));
            return this;
        }

        public BenchmarkResultBuilder setCpuFps(final float cpuFps) {
            this.cpuFps = cpuFps;
            params.put("cpu_fps", Float.toString(cpuFps));
            return this;
        }

        public BenchmarkResultBuilder setPushSource(final String source) {
            params.put("push_source", source);
            return this;
        }

        public BenchmarkResultBuilder setDeeplinkSource(final String source) {
            params.put("deeplink_source", source);
            return this;
        }

        public void send() {
            if (gpuFps < 0 || cpuFps < 0)
                return;
            // For gpuFps 30 and cpuFps 12.5, min_fps is "12.5".
            params.put("min_fps", Float.toString(Math.min(gpuFps, cpuFps)));
            new BenchmarkResultEvent(this).send();
        }
    }
}
