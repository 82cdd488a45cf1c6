package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import com.torletro.clgpuimage.GpuImageEvents;

import org.webrtc.MediaCodecPfVideoEncoder;

/**
 * Hands the camera's rendered frames to the video call while streaming: frames arrive from the GPU
 * pipeline and go to the frame callback between start (or resume) and pause (or dispose).
 */
public class VideoConsultationStreamingFilter extends com.torletro.clgpuimage.ImageFilter implements GpuImageEvents.Listener<GpuImageEvents.Frame> {

    /** Receives each streamed frame and the size it is to be sent at. */
    public interface FrameCallback {
        void onFrame(GpuImageEvents.Frame frame, int captureWidth, int captureHeight);
    }

    /** Told when streaming starts or stops. */
    public interface StateCallback {
        void onStreamingChanged(boolean streaming);
    }

    private final long timestamp = System.nanoTime();
    private final MediaCodecPfVideoEncoder videoEncoder = new MediaCodecPfVideoEncoder();
    private volatile boolean streaming;
    private volatile int captureWidth = 640;
    private volatile int captureHeight = 368;
    private volatile FrameCallback frameCallback;
    private volatile StateCallback stateCallback;

    /** Identifies this source to the native capturer. */
    public long getTimestamp() {
        return timestamp;
    }

    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    public void setCaptureSize(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    public void prepare() {
        setStreaming(false);
    }

    public void start() {
        setStreaming(true);
    }

    public void pause() {
        setStreaming(false);
    }

    public void resume() {
        setStreaming(true);
    }

    public void dispose() {
        setStreaming(false);
        frameCallback = null;
        stateCallback = null;
    }

    private void setStreaming(boolean on) {
        streaming = on;
        StateCallback callback = stateCallback;
        if (callback != null) {
            callback.onStreamingChanged(on);
        }
    }

    @Override
    public void onFrame(GpuImageEvents.Frame frame) {
        FrameCallback callback = frameCallback;
        if (streaming && callback != null) {
            callback.onFrame(frame, captureWidth, captureHeight);
        }
    }
}
