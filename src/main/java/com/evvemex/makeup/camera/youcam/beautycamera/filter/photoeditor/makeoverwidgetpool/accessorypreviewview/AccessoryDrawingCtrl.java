package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.torletro.youcammakeup.jniproxy.AccessoryState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Places one accessory (eyewear, hat, hair band, necklace, an earring) on the photo: its frame in
 * the accessory view, whether it is being edited and its controls shown, and its engine state.
 * One drawer a type, shared by the accessory panels.
 */
public final class AccessoryDrawingCtrl {
    public enum AccessoryType {
        EYE_WEAR, HAT, HAIR_BAND, NECKLACE, LEFT_EARRING, RIGHT_EARRING
    }

    private static final Map<AccessoryType, AccessoryDrawingCtrl> DRAWERS = new EnumMap<>(AccessoryType.class);
    private static AccessoryView view;

    private AccessoryState state = new AccessoryState();
    private RectF frame;
    private boolean active;
    private boolean controlsShown;

    public static List<AccessoryType> getTypes(BeautyMode mode) {
        switch (mode) {
            case EYE_WEAR:
                return Collections.singletonList(AccessoryType.EYE_WEAR);
            case HAT:
                return Collections.singletonList(AccessoryType.HAT);
            case HAIR_BAND:
                return Collections.singletonList(AccessoryType.HAIR_BAND);
            case NECKLACE:
                return Collections.singletonList(AccessoryType.NECKLACE);
            case EARRINGS:
                return java.util.Arrays.asList(AccessoryType.LEFT_EARRING, AccessoryType.RIGHT_EARRING);
            default:
                return Collections.emptyList();
        }
    }

    public static synchronized AccessoryDrawingCtrl get(AccessoryType type) {
        AccessoryDrawingCtrl drawer = DRAWERS.get(type);
        if (drawer == null) {
            drawer = new AccessoryDrawingCtrl();
            DRAWERS.put(type, drawer);
        }
        return drawer;
    }

    /** The drawer of a one-accessory mode (for earrings, the left one). */
    public static AccessoryDrawingCtrl get(BeautyMode mode) {
        return get(getTypes(mode).get(0));
    }

    public static void setView(AccessoryView accessoryView) {
        view = accessoryView;
    }

    /** Keeps the state the engine applied for the type, as its drawer's state. */
    public static void saveState(AccessoryType type, AccessoryState state) {
        get(type).state = state;
    }

    /** Every drawer back to no accessory. */
    public static synchronized void clearAll() {
        for (AccessoryDrawingCtrl drawer : DRAWERS.values()) {
            drawer.state = new AccessoryState();
            drawer.frame = null;
            drawer.active = false;
            drawer.controlsShown = false;
        }
        redraw();
    }

    public static void hide() {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /** The frames (the accessory view's coordinates) shown for placing. */
    public static synchronized List<RectF> getShownFrames() {
        List<RectF> frames = new ArrayList<>();
        for (AccessoryDrawingCtrl drawer : DRAWERS.values()) {
            if (drawer.active && drawer.controlsShown && drawer.frame != null) {
                frames.add(drawer.frame);
            }
        }
        return frames;
    }

    private static void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** An active drawer shows its frame and controls; it starts in the view's default frame. */
    public void setActive(boolean active) {
        this.active = active;
        controlsShown = active;
        if (active && frame == null && view != null) {
            frame = view.defaultFrame();
        }
        redraw();
    }

    public void hideControls() {
        controlsShown = false;
        redraw();
    }

    /** The accessory's state: where its frame lies on the photo, once it has one. */
    public AccessoryState getState() {
        if (frame != null && view != null) {
            state = new AccessoryState(view.toImage(frame));
        }
        return state;
    }

    /** The engine wears the accessory: its frame shows for placing (where it starts, with none yet); its state. */
    public AccessoryState place() {
        setActive(true);
        return getState();
    }

    /** Ends the placing: the drawer stops being edited. */
    public void finish() {
        active = false;
        controlsShown = false;
        redraw();
    }

    /** What the view shows inside this drawer's frame, or null with no frame or view. */
    public Bitmap getTexture() {
        if (view == null || frame == null || frame.width() < 1 || frame.height() < 1) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-frame.left, -frame.top);
        view.draw(canvas);
        return bitmap;
    }
}
