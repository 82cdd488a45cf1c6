package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import android.graphics.Rect;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.torletro.youcammakeup.jniproxy.VenusData;

/** The render state that the beautifier draws the current photo with, and the tasks that draw it. */
public final class BeautifierEditCenter {
    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();
    private volatile EditStateCallback editState = new EditStateCallback(new VenusData(), new EditData());
    private final Rect faceRect = new Rect();
    private volatile boolean faceEditEnabled = true;

    private BeautifierEditCenter() {
    }

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    public EditStateCallback getEditState() {
        return editState;
    }

    /** Takes the state (a copy; null: an empty one); with render, the photo is drawn with it at once. */
    public void setEditState(EditStateCallback state, boolean render) {
        editState = new EditStateCallback(state);
        if (render) {
            runTask(BeautifierTaskInfo.builder().withPreview().withViewUpdate().build());
        }
    }

    /** For a new photo: nothing from the previous one carries over. */
    public void reset() {
        setEditState(null, false);
    }

    /** While off, the face is taken as set (setFacePoints) and not edited by the user. */
    public void setFaceEditEnabled(boolean enabled) {
        faceEditEnabled = enabled;
    }

    /** Sets the face the render is for; with render, the photo is drawn at once. */
    public void setFacePoints(int x, int y, int width, int height, boolean render, BeautifierTaskInfo taskInfo) {
        synchronized (faceRect) {
            faceRect.set(x, y, x + width, y + height);
        }
        if (render) {
            runTask(taskInfo);
        }
    }

    public void runTask(BeautifierTaskInfo taskInfo) {
        BeautifierManager.getInstance().applyBeautifierTask(new EditStateCallback(editState), taskInfo);
    }

    private volatile boolean faceApplied;

    /** Whether the selected face's data has been handed to the engine. */
    public void setFaceApplied(boolean applied) {
        faceApplied = applied;
    }

    public boolean isFaceApplied() {
        return faceApplied;
    }

    private com.torletro.youcammakeup.jniproxy.FaceFeatures alignData;
    private com.torletro.youcammakeup.jniproxy.FaceInfo poseInfo;
    private com.torletro.youcammakeup.jniproxy.FaceInfo.FaceAttributes attributes;

    /** The face to edit: its box, alignment points, pose and attributes; with render the task runs at once (setFacePoints). */
    public void setFaceInfo(android.graphics.Rect face, com.torletro.youcammakeup.jniproxy.FaceFeatures align, com.torletro.youcammakeup.jniproxy.FaceInfo pose,
            com.torletro.youcammakeup.jniproxy.FaceInfo.FaceAttributes attrs, boolean render, BeautifierTaskInfo taskInfo) {
        alignData = align;
        poseInfo = pose;
        attributes = attrs;
        setFacePoints(face.left, face.top, face.width(), face.height(), render, taskInfo);
    }

    public com.torletro.youcammakeup.jniproxy.FaceFeatures getAlignData() {
        return alignData;
    }

    public com.torletro.youcammakeup.jniproxy.FaceInfo getPoseInfo() {
        return poseInfo;
    }

    public com.torletro.youcammakeup.jniproxy.FaceInfo.FaceAttributes getAttributes() {
        return attributes;
    }
}
