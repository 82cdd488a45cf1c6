package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;

/**
 * Describes one beautify task for the beautifier: what it is to do (render the preview, apply the
 * makeup, record history, update the view, make a final result to save, hand back a result
 * buffer) and, once it has run, whether it succeeded and the result buffer.
 */
public class BeautifierTaskInfo {
    /** Which engine buffer the result buffer is copied from. */
    public enum ResultBufferType {
        VENUS, ACCESSORY
    }

    private final boolean history;
    private final boolean preview;
    private final boolean makeup;
    private final boolean save;
    private final boolean resultBuffer;
    private final boolean viewUpdate;
    private final boolean watermark;
    private final ResultBufferType resultBufferType;
    private final boolean eyebrowUpdate;
    private final boolean alignment;
    private final boolean errorReport;
    /** The face the task edits (-1: the selected one). */
    private final int faceIndex;
    private final java.util.EnumSet<Option> options;

    /** What else a task asks of the engine. */
    public enum Option {
        FACE_CHANGE, DETECTION, STYLE, RETOUCHER, RESHAPE_FACE, RESET_SHOWN_IMAGE, UPDATE_STATE, HAIR_DYE, WIG, MODE, PALETTE, LOOK,
        FORCE_REFRESH, UPDATE_CACHE, FINAL
    }
    private boolean makeupResult;
    private boolean success;
    private PhotoSession result;

    private BeautifierTaskInfo(Builder b) {
        history = b.history;
        preview = b.preview;
        makeup = b.makeup;
        save = b.save;
        resultBuffer = b.resultBuffer;
        viewUpdate = b.viewUpdate;
        watermark = b.watermark;
        resultBufferType = b.resultBufferType;
        eyebrowUpdate = b.eyebrowUpdate;
        alignment = b.alignment;
        errorReport = b.errorReport;
        faceIndex = b.faceIndex;
        options = java.util.EnumSet.copyOf(b.options);
        patternId = b.patternId;
        source = b.source;
        lookGuid = b.lookGuid;
    }

    /** The pattern the task renders (the eyeliner of a two-stage eyebrow task), the look source and the look it applies. */
    private String patternId;
    private String source;
    private String lookGuid;

    public String getPatternId() {
        return patternId;
    }

    public String getSource() {
        return source;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    /** A preview followed by the final render. */
    public boolean isDualStage() {
        return preview && has(Option.FINAL);
    }

    /** The task is not tied to one face: it edits the selected face of the whole photo. */
    public boolean isGlobal() {
        return faceIndex < 0;
    }

    /** A look was applied: the look list scrolls to it. */
    public boolean shouldScroll() {
        return has(Option.LOOK);
    }

    /** A copy of the task's description, without its outcome. */
    public BeautifierTaskInfo(BeautifierTaskInfo other) {
        history = other.history;
        preview = other.preview;
        makeup = other.makeup;
        save = other.save;
        resultBuffer = other.resultBuffer;
        viewUpdate = other.viewUpdate;
        watermark = other.watermark;
        resultBufferType = other.resultBufferType;
        eyebrowUpdate = other.eyebrowUpdate;
        alignment = other.alignment;
        errorReport = other.errorReport;
        faceIndex = other.faceIndex;
        options = java.util.EnumSet.copyOf(other.options);
        patternId = other.patternId;
        source = other.source;
        lookGuid = other.lookGuid;
    }

    public boolean has(Option option) {
        return options.contains(option);
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean shouldSaveHistory() {
        return history;
    }

    /** The task moves the eyebrow: the face's parameters go back to VenusHelper. */
    public boolean isEyebrowUpdate() {
        return eyebrowUpdate;
    }

    /** The face's points are re-aligned to the image before the makeup run. */
    public boolean needsAlignment() {
        return alignment;
    }

    /** A failure of the export is reported rather than passed over. */
    public boolean reportsErrors() {
        return errorReport;
    }

    /** The engine's makeup result of the run. */
    public void setMakeupResult(boolean makeupResult) {
        this.makeupResult = makeupResult;
    }

    public boolean isForSaving() {
        return save;
    }

    public boolean needsResultBuffer() {
        return resultBuffer;
    }

    public boolean shouldUpdateViewEngine() {
        return viewUpdate;
    }

    public boolean allowsWatermark() {
        return watermark;
    }

    public ResultBufferType getResultBufferType() {
        return resultBufferType;
    }

    public boolean isSuccessful() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public PhotoSession getResultBuffer() {
        return result;
    }

    public void setResultBuffer(PhotoSession result) {
        this.result = result;
    }

    /** Sets up a task description step by step; every part starts off. */
    public static class Builder {
        private boolean history;
        private boolean preview;
        private boolean makeup;
        private boolean save;
        private boolean resultBuffer;
        private boolean viewUpdate;
        private boolean watermark;
        private ResultBufferType resultBufferType = ResultBufferType.VENUS;
        private boolean eyebrowUpdate;
        private boolean alignment;
        private boolean errorReport;
        private int faceIndex = -1;
        private final java.util.EnumSet<Option> options = java.util.EnumSet.noneOf(Option.class);

        private String patternId;
        private String source;
        private String lookGuid;

        private boolean venus;

        /** Applies the look's makeup (withMakeup). */
        public Builder applyMakeup() {
            return withMakeup();
        }

        /** Whether the face engine (Venus) renders the look. */
        public Builder useVenus(boolean venus) {
            this.venus = venus;
            return this;
        }

        public Builder patternId(String patternId) {
            this.patternId = patternId;
            return this;
        }

        /** Where the applied look comes from (e.g. "default_original_looks"). */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder withLookId(String lookGuid) {
            return lookGuid(lookGuid);
        }

        public Builder lookGuid(String lookGuid) {
            this.lookGuid = lookGuid;
            return lookTask();
        }

        private Builder with(Option option) {
            options.add(option);
            return this;
        }

        /** The face the photo is edited for was switched: every edit is applied to the new face. */
        public Builder withFaceChange() {
            return with(Option.FACE_CHANGE);
        }

        public Builder withDetection() {
            return with(Option.DETECTION);
        }

        public Builder withStyle() {
            return with(Option.STYLE);
        }

        public Builder withRetoucher() {
            return with(Option.RETOUCHER);
        }

        public Builder reshapeFace() {
            return with(Option.RESHAPE_FACE);
        }

        public Builder resetShownImage() {
            return with(Option.RESET_SHOWN_IMAGE);
        }

        public Builder updateState() {
            return with(Option.UPDATE_STATE);
        }

        public Builder withHairDye() {
            return with(Option.HAIR_DYE);
        }

        public Builder setWig() {
            return with(Option.WIG);
        }

        /** The feature's mode (pattern) changed. */
        public Builder withMode() {
            return with(Option.MODE);
        }

        public Builder withPalette() {
            return with(Option.PALETTE);
        }

        /** Applies a whole look. */
        public Builder lookTask() {
            return with(Option.LOOK);
        }

        public Builder forceRefresh() {
            return with(Option.FORCE_REFRESH);
        }

        public Builder updateCache() {
            return with(Option.UPDATE_CACHE);
        }

        /** The last step of an edit (the panel closes after it). */
        public Builder setFinal() {
            return with(Option.FINAL);
        }

        /** An edit applied to the photo as usual: with makeup, kept in the history and shown. */
        public Builder withDefaults() {
            return withMakeup().withHistory().withViewUpdate();
        }

        /** Clears every option set so far. */
        public Builder reset() {
            history = preview = makeup = save = resultBuffer = viewUpdate = watermark = false;
            eyebrowUpdate = alignment = errorReport = false;
            resultBufferType = ResultBufferType.VENUS;
            faceIndex = -1;
            patternId = source = lookGuid = null;
            options.clear();
            return this;
        }

        public Builder setFaceIndex(int faceIndex) {
            this.faceIndex = faceIndex;
            return this;
        }

        public Builder setHidePreview() {
            preview = false;
            return this;
        }

        public Builder withEyebrowUpdate() {
            eyebrowUpdate = true;
            return this;
        }

        public Builder withAlignment() {
            alignment = true;
            return this;
        }

        public Builder withErrorReport() {
            errorReport = true;
            return this;
        }

        public Builder withHistory() {
            history = true;
            return this;
        }

        public Builder withPreview() {
            preview = true;
            return this;
        }

        public Builder withMakeup() {
            makeup = true;
            return this;
        }

        public Builder withSave() {
            save = true;
            return this;
        }

        public Builder withResultBuffer() {
            resultBuffer = true;
            return this;
        }

        public Builder withResultBuffer(ResultBufferType type) {
            resultBufferType = type;
            return withResultBuffer();
        }

        public Builder withViewUpdate() {
            viewUpdate = true;
            return this;
        }

        public Builder withWatermark() {
            watermark = true;
            return this;
        }

        public BeautifierTaskInfo build() {
            return new BeautifierTaskInfo(this);
        }
    }
}
