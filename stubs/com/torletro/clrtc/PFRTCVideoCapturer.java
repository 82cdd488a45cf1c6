package com.torletro.clrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the real-time video library's capturer (a plain stand-in). It
 * keeps the capture formats it is told instead of handing them to native code.
 */
public final class PFRTCVideoCapturer {
    private static final List<int[]> formats = new ArrayList<>();

    private PFRTCVideoCapturer() {
    }

    public static synchronized void nativeAddSupportedCaptureFormat(long sourceId, int width, int height, int fps, int imageFormat) {
        formats.add(new int[]{width, height, fps, imageFormat});
    }
}
