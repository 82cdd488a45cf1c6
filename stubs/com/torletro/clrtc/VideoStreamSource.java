package com.torletro.clrtc;

import com.torletro.clgpuimage.GpuImageEvents;

import org.webrtc.MediaCodecPfVideoEncoder;

/**
 * Stands in for outside code: the real-time video library's source of frames to stream.
 */
public interface VideoStreamSource {
    GpuImageEvents.Listener<? super GpuImageEvents.Frame> getFrameSource();

    MediaCodecPfVideoEncoder getVideoEncoder();

    long getTimestamp();

    void onFormatChanged(int width, int height, int format);

    void dispose();
}
