/*
 * Wraps a VideoConsultationStreamingFilter in a small state machine and exposes the filter as the
 * video stream source. Callers drive it through start, pause and dispose; each transition is
 * logged, records the new Status and then calls the filter's matching method. Frames start flowing
 * only after two start calls, the first preparing and the second starting, and a paused stream
 * resumes on the next start.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import android.graphics.ImageFormat;

import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.clgpuimage.GpuImageEvents;
import com.torletro.clrtc.PFRTCVideoCapturer;
import com.torletro.clrtc.VideoStreamSource;

import org.webrtc.MediaCodecPfVideoEncoder;

/**
 * Drives the streaming filter through its prepare, start, pause, resume and dispose states.
 */
public final class VideoConsultationStreamingCtrl implements VideoStreamSource {

    private Status status;
    /**
     * Also handed out as the frame listener and encoder source, so every call reaches this one
     * filter.
     */
    private final VideoConsultationStreamingFilter filter = new VideoConsultationStreamingFilter();

    public VideoConsultationStreamingCtrl() {
        reset();

        // Registers a 640x368, 30 fps NV21 capture format with the native capturer, keyed by the
        // filter's timestamp.
        configureCaptureFormat();
    }

    private void configureCaptureFormat() {
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(
            getTimestamp(),
            640,
            368,
            30,
            ImageFormat.NV21
        );
    }

    /**
     * Only rewinds the status to UNKNOWN and does not touch the filter; after dispose, this lets
     * start prepare again.
     */
    public void reset() {
        status = Status.UNKNOWN;
    }

    private void startStreaming() {
        if (status != Status.PREPARING) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getInstance().d("VideoConsultationStreamingCtrl", "startStreaming");

        status = Status.START;
        filter.start();
    }

    private void prepareStreaming() {
        if (status != Status.UNKNOWN) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getInstance().d("VideoConsultationStreamingCtrl", "prepareStreaming");

        status = Status.PREPARING;
        filter.prepare();
    }

    /**
     * Has no state guard of its own; pause calls it only from START or RESUME.
     */
    private void pauseStreaming() {
        DoNetworkManager.getInstance().d("VideoConsultationStreamingCtrl", "pauseStreaming");

        status = Status.PAUSE;
        filter.pause();
    }

    private void resumeStreaming() {
        DoNetworkManager.getInstance().d("VideoConsultationStreamingCtrl", "resumeStreaming");

        status = Status.RESUME;
        filter.resume();
    }

    private void disposeStreaming() {
        DoNetworkManager.getInstance().d("VideoConsultationStreamingCtrl", "disposeStreaming");

        status = Status.DISPOSE;
        filter.dispose();
    }

    public VideoConsultationStreamingFilter getFilter() {
        return filter;
    }

    public GpuImageEvents.Listener<? super GpuImageEvents.Frame> getFrameSource() {
        return filter;
    }

    public void setFrameCallback(VideoConsultationStreamingFilter.FrameCallback frameCallback) {
        filter.setFrameCallback(frameCallback);
    }

    public void setStateCallback(VideoConsultationStreamingFilter.StateCallback callback) {
        filter.setStateCallback(callback);
    }

    @Override
    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return filter.getVideoEncoder();
    }

    /**
     * Each status moves as follows: UNKNOWN goes to PREPARING (prepare), PREPARING goes to START
     * (start) and PAUSE goes to RESUME (resume), while START, RESUME and DISPOSE stay as they are.
     */
    public void start() {
        if (status == Status.UNKNOWN) {
            prepareStreaming();
        } else if (status == Status.PREPARING) {
            startStreaming();
        } else if (status == Status.PAUSE) {
            resumeStreaming();
        } else if (status == Status.START || status == Status.RESUME) {
            // already streaming
        } else if (status == Status.DISPOSE) {
            // disposed streams are not restarted
        } else {
            throw new IllegalStateException("status:" + status + " is illegal");
        }
    }

    public void pause() {
        // Pausing before streaming starts, or after dispose, is ignored.
        if (status == Status.RESUME || status == Status.START) {
            pauseStreaming();
        }
    }

    @Override
    public long getTimestamp() {
        return filter.getTimestamp();
    }

    public void setCaptureSize(int width, int height) {
        filter.setCaptureSize(width, height);
    }

    @Override
    public void onFormatChanged(int width, int height, int format) {
    }

    @Override
    public void dispose() {
        disposeStreaming();
    }

    public enum Status {
        START,
        PAUSE,
        RESUME,
        DISPOSE,
        UNKNOWN,
        PREPARING
    }
}
