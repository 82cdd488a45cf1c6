package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

/**
 * States of a one-to-one meeting as reported to the other side.
 */
public final class MeetingStates {

    private MeetingStates() {
    }

    /** One state change: the state's name and when it happened. */
    public static class StateInfo {
        public String state;
        public long timestamp;

        public StateInfo(String state) {
            this.state = state;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
