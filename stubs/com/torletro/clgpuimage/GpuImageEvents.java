package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's rendered frames and their listeners.
 */
public final class GpuImageEvents {
    private GpuImageEvents() {
    }

    /** One rendered frame: its pixels, size and time. */
    public static class Frame {
        public final byte[] data;
        public final int width;
        public final int height;
        public final long timestamp;

        public Frame(byte[] data, int width, int height, long timestamp) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
        }
    }

    /** Hears each rendered frame. */
    public interface Listener<T> {
        void onFrame(T frame);
    }
}
