package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.util.Size;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CloudBenchmark;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraCtrl;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.utility.CameraUtils;

import java.util.Arrays;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import w.Resolution;

/**
 * Measures what the device's camera and GPU manage before the first live camera: takes the
 * device model's benchmark (CloudBenchmark), or where the table has no row for this device, times
 * the live engine's frame work at the preview size itself; stores the resolution, frame rates and
 * preview options, and returns to the camera (request code 999) with RESULT_OK. RESULT_CANCELED
 * comes back when the user leaves the page (back) or the benchmark fails.
 */
public class GpuBenchmarkActivity extends BaseFragmentActivity {
    private static final String TAG = "GpuBenchmarkActivity";

    /** The frames of the device's own run: a third of a second of a 30 fps preview. */
    private static final int MEASURED_FRAMES = 10;

    /** What opened the benchmark ("TRIGGER_SOURCE" extra, by ordinal). */
    public enum Source {
        CAMERA,
        LAUNCHER
    }

    /** The benchmark of the live makeup camera. */
    public static final class Result {
        public final Resolution resolution;
        public final float cpuFps;
        public final float gpuFps;
        public final String lowResOption;
        public final String highResOption;

        Result(Builder b) {
            resolution = b.resolution;
            cpuFps = b.cpuFps;
            gpuFps = b.gpuFps;
            lowResOption = b.lowResOption;
            highResOption = b.highResOption;
        }

        public static final class Builder {
            private Resolution resolution;
            private float cpuFps;
            private float gpuFps;
            private String lowResOption;
            private String highResOption;

            public Builder setResolution(Resolution resolution) {
                this.resolution = resolution;
                return this;
            }

            public Builder setCpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder setGpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder setLowResOption(String lowResOption) {
                this.lowResOption = lowResOption;
                return this;
            }

            public Builder setHighResOption(String highResOption) {
                this.highResOption = highResOption;
                return this;
            }

            public Result build() {
                return new Result(this);
            }
        }
    }

    /** The benchmark of the skin-care camera: each camera's best preview setting. */
    public static final class Benchmark {
        public final Resolution resolution;
        public final float cpuFps;
        public final float gpuFps;
        public final String frontSetting;
        public final String backSetting;

        Benchmark(Builder b) {
            resolution = b.resolution;
            cpuFps = b.cpuFps;
            gpuFps = b.gpuFps;
            frontSetting = b.frontSetting;
            backSetting = b.backSetting;
        }

        public static final class Builder {
            private Resolution resolution;
            private float cpuFps;
            private float gpuFps;
            private String frontSetting;
            private String backSetting;

            public Builder resolution(Resolution resolution) {
                this.resolution = resolution;
                return this;
            }

            public Builder cpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder gpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder frontSetting(String frontSetting) {
                this.frontSetting = frontSetting;
                return this;
            }

            public Builder backSetting(String backSetting) {
                this.backSetting = backSetting;
                return this;
            }

            public Benchmark build() {
                return new Benchmark(this);
            }
        }
    }

    /** The benchmark of the picture-in-picture camera: preview size, rates and scores. */
    public static final class Params {
        public final Size previewSize;
        public final float cpuFps;
        public final float gpuFps;
        public final int cpuScore;
        public final int gpuScore;

        Params(Builder b) {
            previewSize = b.previewSize;
            cpuFps = b.cpuFps;
            gpuFps = b.gpuFps;
            cpuScore = b.cpuScore;
            gpuScore = b.gpuScore;
        }

        public static final class Builder {
            private Size previewSize;
            private float cpuFps;
            private float gpuFps;
            private int cpuScore;
            private int gpuScore;

            public Builder setPreviewSize(Size previewSize) {
                this.previewSize = previewSize;
                return this;
            }

            public Builder setCpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder setGpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder setCpuScore(int cpuScore) {
                this.cpuScore = cpuScore;
                return this;
            }

            public Builder setGpuScore(int gpuScore) {
                this.gpuScore = gpuScore;
                return this;
            }

            public Params build() {
                return new Params(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpu_benchmark);
        Log.d(TAG, "source " + Source.values()[getIntent().getIntExtra("TRIGGER_SOURCE", Source.CAMERA.ordinal())]);
        addDisposable(Maybe.fromCallable(CloudBenchmark::getResult)
                .map(GpuBenchmarkActivity::save)
                .switchIfEmpty(Maybe.fromCallable(GpuBenchmarkActivity::measure))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> finishWith(RESULT_OK), t -> {
                    Log.e(TAG, "benchmark", t);
                    finishWith(RESULT_CANCELED);
                }));
    }

    private static Result save(CloudBenchmark.BenchmarkResult benchmark) {
        CloudBenchmark.DeviceModel model = benchmark.model;
        QuickLaunchPreferenceHelper.LaunchSettings.setBenchmarkSource(benchmark.source);
        return save(new Resolution(model.res_width, model.res_height), model.cpu_fps, model.fps);
    }

    /**
     * This device's own run, where the table has no row for it: the live engine's reading of
     * frames of the preview size (NV21, mid-grey as a lit face), timed with System.nanoTime. The
     * engine does its frame work on the CPU and its renderer draws nothing, so the one rate
     * measured is both the CPU and the GPU rate.
     */
    private static Result measure() {
        Resolution resolution = QuickLaunchPreferenceHelper.LaunchSettings.getPreviewResolution();
        LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
        frame.width = resolution.getWidth();
        frame.height = resolution.getHeight();
        frame.data = new byte[frame.width * frame.height * 3 / 2];
        Arrays.fill(frame.data, (byte) 128);
        long start = System.nanoTime();
        for (int i = 0; i < MEASURED_FRAMES; i++) {
            LiveMakeupCtrl.readFrame(frame);
        }
        float fps = MEASURED_FRAMES * 1e9f / Math.max(1L, System.nanoTime() - start);
        return save(resolution, fps, fps);
    }

    private static Result save(Resolution resolution, float cpuFps, float gpuFps) {
        float area = resolution.getWidth() * resolution.getHeight();
        Result result = new Result.Builder()
                .setResolution(resolution)
                .setCpuFps(cpuFps)
                .setGpuFps(gpuFps)
                .setLowResOption(CameraUtils.toSettingString(CameraUtils.estimateBenchmark(1, gpuFps, area)))
                .setHighResOption(CameraUtils.toSettingString(CameraUtils.estimateBenchmark(0, gpuFps, area)))
                .build();
        LiveCameraCtrl.saveBenchmarkResult(result);
        QuickLaunchPreferenceHelper.LaunchSettings.setPreviewResolution(resolution);
        QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();
        return result;
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
