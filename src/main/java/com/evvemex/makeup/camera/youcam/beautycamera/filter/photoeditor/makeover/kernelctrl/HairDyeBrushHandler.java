package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

/**
 * The brush of the hair dye fine-tune: it adds hair area to the dye mask or erases it, at one of
 * five sizes, and holds the fine-tune's apply action while the fine-tune is shown.
 */
public final class HairDyeBrushHandler {
    /** Adds hair area (ADD) or erases it (DEL). */
    public enum BrushMode {
        ADD_BRUSH_STATE, DEL_BRUSH_STATE
    }

    /** The brush diameters of the size buttons, in pixels of the screen, smallest first. */
    public static final int[] BRUSH_SIZES = {10, 20, 30, 40, 50};

    private static final HairDyeBrushHandler INSTANCE = new HairDyeBrushHandler();
    private BrushMode brushMode = BrushMode.DEL_BRUSH_STATE;
    private int brushSize = BRUSH_SIZES[2];
    private boolean sizePreview;
    private boolean shown;
    private Runnable onApply;

    public static HairDyeBrushHandler getInstance() {
        return INSTANCE;
    }

    /** Starts a fine-tune with the eraser at the middle size. */
    public void initialize() {
        brushMode = BrushMode.DEL_BRUSH_STATE;
        brushSize = BRUSH_SIZES[2];
    }

    public void show() {
        shown = true;
    }

    public void setBrushMode(BrushMode mode) {
        brushMode = mode;
    }

    /** With showPreview, the new size is shown on the photo. */
    public void setBrushSize(int size, boolean showPreview) {
        brushSize = size;
        sizePreview = showPreview;
    }

    /** The fine-tune's apply action (run after a confirm). */
    public void setOnApply(Runnable onApply) {
        this.onApply = onApply;
    }

    /** Hides the brush and lets go of the fine-tune's apply action. */
    public void release() {
        shown = false;
        onApply = null;
    }
}
