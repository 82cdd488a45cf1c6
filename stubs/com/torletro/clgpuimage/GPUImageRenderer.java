package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's renderer (a plain stand-in: it renders
 * nothing). Holds the factory the app sets and the frame rate listener type.
 */
public class GPUImageRenderer {
    private static volatile Factory defaultFactory;

    /** Makes the renderers that the library's views use. */
    public interface Factory {
        GPUImageRenderer create();
    }

    /** Hears the renderer's frame rate. */
    public interface FrameRateListener {
        void onFrameRate(float rate);
    }

    public static void setDefaultFactory(Factory factory) {
        defaultFactory = factory;
    }

    public static Factory getDefaultFactory() {
        return defaultFactory;
    }
}
