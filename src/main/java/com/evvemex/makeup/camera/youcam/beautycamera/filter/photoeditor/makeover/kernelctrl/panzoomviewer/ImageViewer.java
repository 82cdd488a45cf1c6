package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.EngineItem;

import java.util.ArrayList;
import java.util.List;

/** The edit view's image: shows the current image state of the image being edited, with its faces. */
public class ImageViewer extends ImageView {
    /** Colour (A, R, G, B) of the circles drawn on the image. */
    public static final int[] CIRCLE_COLOR_ARGB = {255, 255, 255, 255};
    public final ViewerInfo viewState = new ViewerInfo();
    private SessionState shownState;
    private final SettableFuture<Boolean> ready = SettableFuture.create();

    /** Shows each state that comes in force (apply, undo, redo). */
    private final StatusManager.ImageStateChangedListener stateListener = event -> reloadBuffer(ImageLoader.BufferName.curView);

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StatusManager.getInstance().addImageStateListener(stateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        StatusManager.getInstance().removeImageStateListener(stateListener);
        super.onDetachedFromWindow();
    }

    /** A point in view coordinates. */
    public static class ViewPoint {
        public float x;
        public float y;
    }

    /** The faces found in the shown image and the one being edited. */
    public static class ViewerInfo {
        /** FIT: the whole image fits the view; ZOOMED: the user has zoomed or panned. */
        public enum ViewState {
            FIT, ZOOMED
        }

        private final List<EngineItem> faces = new ArrayList<>();
        private int selectedFaceIndex = -1;

        public synchronized void setFaces(List<EngineItem> items) {
            faces.clear();
            if (items != null) {
                faces.addAll(items);
            }
        }

        public synchronized List<EngineItem> getFaces() {
            return new ArrayList<>(faces);
        }

        public void setSelectedFaceIndex(int index) {
            selectedFaceIndex = index;
        }

        public int getSelectedFaceIndex() {
            return selectedFaceIndex;
        }
    }

    /** Shows the current state's image, unless it is already shown and no reload is asked for. */
    public void loadBuffer(ImageLoader.BufferName name, ImageLoader.LoadOptions options) {
        SessionState state = StatusManager.getInstance().getCurrentProvider().getSessionState();
        if (state == null || (state == shownState && !options.forceReload)) {
            return;
        }
        PhotoSession session = state.getViewEngine();
        if (session == null) {
            return;
        }
        setImageBitmap(session.getBitmap());
        session.release();
        shownState = state;
        ready.set(true);
        StatusManager.getInstance().dispatchBuffer(name);
    }

    /** Completes when the viewer shows an image for the first time. */
    public ListenableFuture<Boolean> getReadyFuture() {
        return ready;
    }

    /** The image state that the viewer shows, or null before it shows one. */
    public ImageStateInfo getImageInfo() {
        return shownState != null ? shownState.getImageStateInfo() : null;
    }

    public void reloadBuffer(ImageLoader.BufferName name) {
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.forceReload = true;
        loadBuffer(name, options);
    }

    private volatile boolean wigEditing;

    /** On while the wig panel places a wig over the shown image. */
    public void setWigEditing(boolean editing) {
        wigEditing = editing;
    }

    /** How the image first fits the view: wholly inside it, or covering it (touching it from outside). */
    public enum FitOption {
        TOUCH_FROM_INSIDE, TOUCH_FROM_OUTSIDE
    }

    /** The viewer's start options. */
    public static class InitOptions {
        public FitOption fitOption = FitOption.TOUCH_FROM_INSIDE;
    }
}
