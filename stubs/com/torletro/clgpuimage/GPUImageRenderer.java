package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's renderer (a plain stand-in: it renders
 * nothing). Holds the factory the app sets, and the size of the frame it draws into (its view's surface).
 */
public class GPUImageRenderer {
    private static volatile Factory defaultFactory;

    /** Makes the renderers that the library's views use. */
    public interface Factory {
        GPUImageRenderer create();
    }

    public static void setDefaultFactory(Factory factory) {
        defaultFactory = factory;
    }

    /** A renderer from the app's factory, or a plain one. */
    static GPUImageRenderer create() {
        Factory factory = defaultFactory;
        GPUImageRenderer renderer = factory != null ? factory.create() : null;
        return renderer != null ? renderer : new GPUImageRenderer();
    }

    private int frameWidth;
    private int frameHeight;

    /** The output's size: the view's (GPUImageCameraView sets it as it is laid out). */
    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
