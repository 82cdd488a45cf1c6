package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

/**
 * What the call's message channel asks of the call screen: show or hide a short note, and whether
 * the adviser's teach mode is on.
 */
public interface VideoConsultationUIControl {

    void showNote(int stringRes);

    void hideNote();

    boolean isTeachMode();
}
