package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.SessionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.FineTuneToolBar;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The edit history (undo/redo stack of SessionState) of one image. The state in force is kept in
 * memory; older and newer states are dumped to files under the provider's session folder.
 */
public class StatusProvider {
    private final long imageId;
    private final String sessionFolder;
    private final List<SessionState> states = new ArrayList<>();
    private int current = -1;
    private int count = -1;

    public StatusProvider(long imageId, String tag) {
        this.imageId = imageId;
        this.sessionFolder = Globals.getFilesDirPath() + "/session" + tag;
        new File(sessionFolder).mkdirs();
    }

    public String getSessionFolder() {
        return sessionFolder;
    }

    public synchronized boolean canUndo() {
        return current > 0;
    }

    public synchronized boolean canRedo() {
        return current < states.size() - 1;
    }

    public synchronized boolean hasState() {
        return current >= 0;
    }

    /** Detection needs an image state to read the image from. */
    public boolean isDetectionBlocked() {
        return getCurrentState() == null;
    }

    public synchronized SessionState getSessionState() {
        return current >= 0 ? states.get(current) : null;
    }

    /** The first state of the history: the image before any edit. */
    public synchronized SessionState getBeforeState() {
        return states.isEmpty() ? null : states.get(0);
    }

    public ImageStateInfo getCurrentState() {
        SessionState state = getSessionState();
        return state != null ? state.getImageStateInfo() : null;
    }

    public boolean saveState(ImageStateInfo info, PhotoSession session, FineTuneToolBar.FineTuneTabType tab) {
        return saveState(info, session, tab, null);
    }

    /**
     * Pushes a new state after the current one, dropping the redo states; each state is an undo
     * step. When reuseCheck says the new state may share the current (non-initial) one's session,
     * it keeps that session (its image) rather than the one given.
     */
    public synchronized boolean saveState(ImageStateInfo info, PhotoSession session, FineTuneToolBar.FineTuneTabType tab,
            BiFunction<ImageStateInfo, ImageStateInfo, Boolean> reuseCheck) {
        if (info == null || session == null) {
            return false;
        }
        while (states.size() > current + 1) {
            discard(states.remove(states.size() - 1));
        }
        SessionState parent = getSessionState();
        PhotoSession kept = session;
        try {
            if (reuseCheck != null && current > 0 && reuseCheck.apply(parent.getImageStateInfo(), info) && parent.getViewEngine() != null) {
                kept = parent.getViewEngine();
            }
        } catch (Exception e) {
            return false;
        }
        if (parent != null && !parent.ensureInMemory()) {
            return false;
        }
        states.add(SessionState.newBuilder().setStatusProvider(this).setCount(count++).setImageStateInfo(info)
                .setViewEngine(kept).setParentState(parent).setFineTuneTab(tab).build());
        current = states.size() - 1;
        return true;
    }

    public ImageStateChangedEvent undo() {
        return move(-1, ImageStateChangedEvent.ActionDirection.UNDO);
    }

    public ImageStateChangedEvent redo() {
        return move(1, ImageStateChangedEvent.ActionDirection.REDO);
    }

    private synchronized ImageStateChangedEvent move(int step, ImageStateChangedEvent.ActionDirection direction) {
        int target = current + step;
        if (target < 0 || target >= states.size()) {
            return null;
        }
        SessionState old = states.get(current);
        old.ensureInMemory();
        current = target;
        return new ImageStateChangedEvent(imageId, old, states.get(current), direction);
    }

    /** Brings the current state's session back into memory; null when it can't be restored. */
    public ImageStateChangedEvent loadImageState() {
        SessionState state = getSessionState();
        PhotoSession session = state != null ? state.getViewEngine() : null;
        if (session == null) {
            return null;
        }
        session.release();
        return new ImageStateChangedEvent(imageId, state, state, ImageStateChangedEvent.ActionDirection.RESTORE);
    }

    public synchronized void clear() {
        for (SessionState state : states) {
            discard(state);
        }
        states.clear();
        current = -1;
        count = -1;
    }

    private static void discard(SessionState state) {
        SessionHelper.deleteFile(state.getDumpFilePath());
    }

    /** A saved picture of the image's current state, in StatusManager.getSnapshotFolder(). */
    public static final class Snapshot {
        private final String fileName;

        public Snapshot(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /** The image with its accessories drawn, the source of an accessory task. */
    public static final class AccessoryStatus {
        private final PhotoSession buffer;

        public AccessoryStatus(PhotoSession buffer) {
            this.buffer = buffer;
        }

        public PhotoSession getBuffer() {
            return buffer;
        }
    }

    private volatile Snapshot snapshot;
    private volatile AccessoryStatus accessoryStatus;

    /** Null until a snapshot is saved. */
    public Snapshot getSnapshot() {
        return snapshot;
    }

    /** Null until accessories are drawn on the image. */
    public AccessoryStatus getAccessoryStatus() {
        return accessoryStatus;
    }

    /** The image has edits (states after the first) not yet saved. */
    public boolean isPendingSave() {
        return canUndo();
    }

    /** Hands out the image of this provider's photo. */
    public final class DataHolder {
        /** The photo's image as kept by the view engine (a session the caller releases); null when none is at hand. */
        public PhotoSession getData() {
            return ViewEngine.getInstance().acquireSession(imageId, 1.0, null);
        }
    }

    public DataHolder getDataHolder() {
        return new DataHolder();
    }
}
