package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

/** Tells the panels that an image's state in force changed: from which state, to which, and how. */
public class ImageStateChangedEvent {
    /** How the state came in force. */
    public enum ActionDirection {
        APPLY, FACE_CHANGED, APPLY_AFTER_FACE_CHANGED, UNDO, REDO, RESTORE
    }

    private final long imageId;
    private final SessionState oldState;
    private final SessionState sessionState;
    private final ActionDirection direction;

    public ImageStateChangedEvent(long imageId, SessionState oldState, SessionState sessionState, ActionDirection direction) {
        this.imageId = imageId;
        this.oldState = oldState;
        this.sessionState = sessionState;
        this.direction = direction;
    }

    public long getImageId() {
        return imageId;
    }

    public SessionState getOldState() {
        return oldState;
    }

    /** The state now in force. */
    public SessionState getSessionState() {
        return sessionState;
    }

    public ActionDirection getDirection() {
        return direction;
    }

    /** True when an earlier state came back (undo, redo, reload), so panels reload from it. */
    public boolean isStateRestored() {
        return direction == ActionDirection.UNDO || direction == ActionDirection.REDO || direction == ActionDirection.RESTORE;
    }

    /** True when the face changed, so every feature is applied anew. */
    public boolean isForced() {
        return direction == ActionDirection.FACE_CHANGED || direction == ActionDirection.APPLY_AFTER_FACE_CHANGED;
    }
}
