package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's filter (a plain stand-in: it draws
 * nothing). It keeps the output size it is told.
 */
public class ImageFilter implements GpuImageRenderer {
    private int outputWidth;
    private int outputHeight;

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }
}
