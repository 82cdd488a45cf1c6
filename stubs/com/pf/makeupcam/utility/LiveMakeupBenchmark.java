package com.pf.makeupcam.utility;

import android.hardware.Camera;

import com.pf.pfcamera.camera.PreviewSize;

import java.util.List;

/**
 * Stands in for the maker's makeup camera library: picks the camera preview size for live makeup.
 * The frame rate is estimated from the device's measured rate at VGA, scaled by the pixel count.
 */
public final class LiveMakeupBenchmark {
    static final float VGA_AREA = 640 * 480;

    private LiveMakeupBenchmark() {
    }

    /** The video sizes the recorder can encode. */
    public enum EncodingProfile {
        VGA(640, 480), HD(1280, 720), FULL_HD(1920, 1080);

        public final int width;
        public final int height;

        EncodingProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** A chosen preview size with its estimated frame rate and video bit rate; fps below 0 means no size fits. */
    public static final class Result {
        public final PreviewSize previewSize;
        public final float fps;
        public final int bitRate;

        Result(PreviewSize previewSize, float fps) {
            this.previewSize = previewSize;
            this.fps = fps;
            this.bitRate = Math.round(previewSize.width * previewSize.height * Math.max(fps, 0f) * 0.15f);
        }
    }

    static float estimateFps(float vgaFps, float area, float fpsLimit) {
        float fps = area > 0 ? vgaFps * VGA_AREA / area : -1f;
        return fpsLimit > 0 ? Math.min(fps, fpsLimit) : fps;
    }

    /**
     * The largest supported size of at most maxArea pixels, with its estimated frame rate; the
     * smallest size (fps -1) when none is that small.
     */
    public static Result selectPreviewSize(List<Camera.Size> sizes, float vgaFps, float maxArea, float fpsLimit) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = s;
            }
            if (area <= maxArea && (best == null || area > best.width * best.height)) {
                best = s;
            }
        }
        if (best == null) {
            return new Result(new PreviewSize(smallest.width, smallest.height), -1f);
        }
        return new Result(new PreviewSize(best.width, best.height), estimateFps(vgaFps, best.width * best.height, fpsLimit));
    }
}
