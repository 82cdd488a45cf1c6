/*
 * Records one step of an image's editing: its ImageStateInfo, fine-tune tab, a set of session ids
 * inherited from the parent state plus its own, and a SessionStateImpl that retains a PhotoSession
 * and moves it between memory and a dump file. The dump file path is built from the provider's
 * session folder, the image id and the step count. Callers take the session back with
 * getViewEngine or getViewEngineAsync, push it to the file with ensureInMemory, and end it with
 * getDumpFilePath, which leaves nothing restorable.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import com.torletro.youcammakeup.jniproxy.NativeImageLoader;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ResultCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.SessionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.FineTuneToolBar;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class SessionState {
    /**
     * A HashSet, so a selected index already present in the parent is stored once.
     */
    private final Collection<Integer> sessionIds = new HashSet<>();
    private final int count;
    private final ImageStateInfo imageStateInfo;
    private final SessionStateImpl sessionImpl;
    private final FineTuneToolBar.FineTuneTabType fineTuneTab;

    public static Builder newBuilder() {
        return new Builder();
    }

    private SessionState(Builder builder) {
        final StatusProvider statusProvider = builder.statusProvider;
        this.count = builder.count;
        this.imageStateInfo = builder.imageStateInfo;
        final PhotoSession viewEngine = builder.viewEngine;
        final SessionState parentState = builder.parentState;

        // Example: session folder "/s", imageId 7 and count 3 give "/s/7_3"; any negative count
        // gives "/s/7_init", and the builder's default count 0 gives "/s/7_0".
        String filePathBase = statusProvider.getSessionFolder() + "/" + imageStateInfo.imageId;
        final String filePath = count >= 0 ? filePathBase + "_" + count : filePathBase + "_init";
        sessionImpl = new SessionStateImpl(filePath, viewEngine);
        fineTuneTab = builder.fineTuneTab;
        // The ImageStateInfo must carry an EditCenterHolder, since collectSessionIds reads it
        // without a null check.
        collectSessionIds(imageStateInfo, parentState);
    }

    private void collectSessionIds(ImageStateInfo imageStateInfo, SessionState parentState) {
        if (parentState != null) {
            sessionIds.addAll(parentState.sessionIds);
        }
        if (hasEditData(imageStateInfo.getEditCenterData().getDataEditCenter())) {
            // The id added is the state's selectedIndex, so -1 or -2 can land in the set when edit
            // data exists without a selection.
            sessionIds.add(imageStateInfo.selectedIndex);
        }
    }

    private static boolean hasEditData(final DataEditCenter editCenterData) {
        return editCenterData.getEditData() != null;
    }

    public Set<Integer> getSessionIds() {
        return ImmutableSet.copyOf(sessionIds);
    }

    public FineTuneToolBar.FineTuneTabType getFineTuneTab() {
        return fineTuneTab;
    }

    public ImageStateInfo getImageStateInfo() {
        return imageStateInfo;
    }

    public DataEditCenter getEditCenterData() {
        // A missing holder yields a fresh empty DataEditCenter instead of null.
        return imageStateInfo.getEditCenterData() != null ? imageStateInfo.getEditCenterData().getDataEditCenter() : new DataEditCenter();
    }

    public void getViewEngineAsync(ResultCallback<PhotoSession, Void, Void> callback) {
        sessionImpl.getViewEngineAsync(callback);
    }

    public PhotoSession getViewEngine() {
        return sessionImpl.getViewEngine();
    }

    boolean ensureInMemory() {
        // Returns swapIn, which writes the session to the dump file and releases it from memory
        // rather than loading it.
        return sessionImpl.swapIn();
    }

    public String getDumpFilePath() {
        return sessionImpl.takeDumpFilePath();
    }

    @Override
    public String toString() {
        return "count=" + count +
                ", imageStateInfo={ " + imageStateInfo + " }" +
                ", sessionStateImpl={ " + sessionImpl + " }";
    }

    /**
     * MEMORY means only the retained session exists, BOTH means the file was written while the
     * session is still held, FILE means only the file exists, and NONE means neither can be used.
     */
    private static final class SessionStateImpl {
        private enum SwapState {
            FILE, MEMORY, BOTH, NONE
        }

        private final String dumpFilePath;
        private PhotoSession viewEngine;

        private SwapState swapState;

        SessionStateImpl(String dumpFilePath, PhotoSession viewEngine) {
            this.dumpFilePath = dumpFilePath;
            this.viewEngine = viewEngine;
            // The constructor takes its own reference, so the PhotoSession passed in must not be
            // null; swapOut is what releases it.
            viewEngine.retain();
            swapState = SwapState.MEMORY;
        }

        /**
         * Unlike getViewEngine, the session is passed on without an extra retain, and it can be
         * null when the state is BOTH.
         */
        void getViewEngineAsync(ResultCallback<PhotoSession, Void, Void> callback) {
            if (loadFromFile()) {
                callback.onResult(viewEngine);
                return;
            }
            callback.onError(null /* couldn't restore PhotoSession from file */);
        }

        public PhotoSession getViewEngine() {
            if (!loadFromFile() || viewEngine == null /* loadFromFile doesn't ensure viewEngine is not null */)
                return null;
            // Adds one retain for the caller on top of the reference held here.
            viewEngine.retain();
            return viewEngine;
        }

        boolean swapIn() {
            // FILE is already the target state; BOTH only needs the memory copy dropped.
            if (swapState == SwapState.FILE) {
                return true;
            }
            if (swapState == SwapState.BOTH) {
                swapOut();
                return true;
            }
            if (swapState == SwapState.NONE) {
                return false;
            }
            if (viewEngine == null) {
                return false;
            }
            final NativeImageLoader nativeImageLoader = viewEngine.getImageLoader();
            if (nativeImageLoader == null) {
                return false;
            }
            // write the session to the dump file before releasing it from memory; if the write
            // fails, the session stays in memory (MEMORY) instead of being lost
            if (nativeImageLoader.saveToFile(dumpFilePath) != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                // Returns true even when the write failed, so the caller cannot tell a failed
                // write from a completed swap.
                return true;
            }
            // Moving to BOTH first makes swapOut end in FILE instead of NONE.
            swapState = SwapState.BOTH;
            swapOut();
            return true;
        }

        private void swapOut() {
            if (viewEngine != null) {
                viewEngine.release();
                viewEngine = null;
            }
            // Releasing from MEMORY leaves no file behind, so the state becomes NONE and cannot be
            // restored.
            if (swapState == SwapState.MEMORY) {
                swapState = SwapState.NONE;
            } else if (swapState == SwapState.BOTH) {
                swapState = SwapState.FILE;
            }
        }

        /**
         * @return true if PhotoSession was in memory or loaded from file
         */
        private boolean loadFromFile() {
            if (swapState == SwapState.MEMORY) {
                return true;
            }
            if (swapState == SwapState.BOTH) {
                return true;
            }
            if (swapState == SwapState.NONE) {
                return false;
            }
            // Only FILE reaches here; after a successful load the state is MEMORY, so a later
            // swapIn writes the same dump path again.
            viewEngine = SessionHelper.loadSession(dumpFilePath, true);
            if (viewEngine == null) {
                return false;
            }
            swapState = SwapState.MEMORY;
            return true;
        }

        public String takeDumpFilePath() {
            // The in-memory session is released first; from any starting state the result is NONE,
            // so after this the state can't be restored and the file at the returned path is left
            // to the caller.
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY) {
                swapOut();
            }
            swapState = SwapState.NONE;
            return dumpFilePath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState +
                    ", dumpFilePath=" + dumpFilePath;
        }
    }

    public static final class Builder {
        /**
         * The default 0 gives the "_0" suffix; only a negative count gives "_init".
         */
        private int count;
        private ImageStateInfo imageStateInfo;
        private PhotoSession viewEngine;
        private SessionState parentState;
        /**
         * Used when setFineTuneTab is never called.
         */
        private FineTuneToolBar.FineTuneTabType fineTuneTab = FineTuneToolBar.FineTuneTabType.NONE;
        private StatusProvider statusProvider;

        public Builder setStatusProvider(StatusProvider statusProvider) {
            this.statusProvider = statusProvider;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setImageStateInfo(ImageStateInfo imageStateInfo) {
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public Builder setViewEngine(PhotoSession viewEngine) {
            this.viewEngine = viewEngine;
            return this;
        }

        public Builder setParentState(SessionState parentState) {
            this.parentState = parentState;
            return this;
        }

        public Builder setFineTuneTab(FineTuneToolBar.FineTuneTabType fineTuneTab) {
            this.fineTuneTab = fineTuneTab;
            return this;
        }

        /**
         * The statusProvider, imageStateInfo and viewEngine must all be set, since the
         * SessionState constructor dereferences each of them.
         */
        public SessionState build() {
            return new SessionState(this);
        }
    }
}
