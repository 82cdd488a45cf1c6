package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the maker's makeup camera library: builds and applies live makeup effects. The
 * native engine is not at hand: applying an effect records it as the mode's state in
 * {@link CameraSessionManager}; nothing is drawn.
 */
public class ApplyEffectCtrl {
    /** The modes the live camera applies. */
    public static final Set<BeautyMode> SUPPORTED_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.LIP_STICK, BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES,
            BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.BLUSH, BeautyMode.SKIN_TONER,
            BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE, BeautyMode.FACE_RESHAPER, BeautyMode.EYE_ENLARGER,
            BeautyMode.SKIN_SMOOTHER));
    /** The modes with an intensity. */
    public static final Set<BeautyMode> INTENSITY_MODES = SUPPORTED_MODES;

    private volatile boolean hairDyeEnabled;

    /** Turns hair dye drawing on or off (the live hair panel turns it on while it is open). */
    public void setHairDyeEnabled(boolean enabled) {
        hairDyeEnabled = enabled;
    }

    public ApplyEffectBuilder newBuilder() {
        return new ApplyEffectBuilder();
    }

    public ApplyEffectBuilder forMode(BeautyMode mode) {
        return newBuilder().setBeautyMode(mode);
    }

    /** An effect to apply to one mode. */
    public static class ApplyEffectRequest {
        final BeautyMode beautyMode;
        final String patternGuid;
        final String paletteGuid;
        final List<?> colors;
        final int intensity;
        final Object source;
        final boolean restoring;
        final List<?> effects;
        final String skuGuid;
        final String sessionId;

        ApplyEffectRequest(ApplyEffectBuilder b) {
            sessionId = b.sessionId;
            skuGuid = b.skuGuid;
            beautyMode = b.beautyMode;
            patternGuid = b.patternGuid;
            paletteGuid = b.paletteGuid;
            colors = b.colors;
            intensity = b.intensity;
            source = b.source;
            restoring = b.restoring;
            effects = b.effects;
        }

        /** The look this request applies, if it applies one. */
        public com.pf.ymk.model.YMKPrimitiveData.Look getLook() {
            return source instanceof com.pf.ymk.model.YMKPrimitiveData.Look ? (com.pf.ymk.model.YMKPrimitiveData.Look) source : null;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        /** A request names the mode it applies to. */
        public boolean isValid() {
            return beautyMode != BeautyMode.UNDEFINED
                    && (sessionId == null || sessionId.equals(CameraSessionManager.getSessionId()));
        }

        /** Applies the effect: records it as its mode's state. */
        public void execute() {
            CameraSessionManager.getInstance().record(this);
        }

        public void apply() {
            execute();
        }
    }

    /** Several requests applied together, in order. */
    public static class MultiRequest extends ApplyEffectRequest {
        private final List<ApplyEffectRequest> requests;

        public MultiRequest(List<ApplyEffectRequest> requests) {
            super(new ApplyEffectBuilder());
            this.requests = new ArrayList<>(requests);
        }

        @Override
        public void execute() {
            for (ApplyEffectRequest r : requests) {
                r.execute();
            }
        }
    }

    /** Builds an effect request. */
    public static class ApplyEffectBuilder {
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String patternGuid = "";
        String paletteGuid = "";
        List<?> colors = Collections.emptyList();
        int intensity = -1;
        Object source;
        boolean restoring;
        List<?> effects = Collections.emptyList();

        /** The template effects of the mode (YMKPrimitiveData.Effect), in order. */
        public ApplyEffectBuilder setEffects(List<?> effects) {
            this.effects = new ArrayList<>(effects);
            return this;
        }

        public com.pf.ymk.model.YMKPrimitiveData.Effect getEffect(int index) {
            return index < effects.size() ? (com.pf.ymk.model.YMKPrimitiveData.Effect) effects.get(index) : null;
        }

        public ApplyEffectBuilder setBeautyMode(BeautyMode mode) {
            beautyMode = mode;
            return this;
        }

        public ApplyEffectBuilder setPatternGuid(String guid) {
            patternGuid = guid;
            return this;
        }

        public ApplyEffectBuilder setPaletteGuid(String guid) {
            paletteGuid = guid;
            return this;
        }

        /** The colours, of the kind the mode takes (detected or makeup colours). */
        public ApplyEffectBuilder setColors(List<?> colors) {
            this.colors = new ArrayList<>(colors);
            return this;
        }

        public ApplyEffectBuilder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        /** The mode's effect source (hair dye, eye shadow, face contour...). */
        public ApplyEffectBuilder setSource(Object source) {
            this.source = source;
            return this;
        }

        /** Whether the effect restores a saved state rather than a new choice. */
        public ApplyEffectBuilder setRestoring(boolean restoring) {
            this.restoring = restoring;
            return this;
        }

        String skuGuid = "";
        String skuSetGuid = "";
        int size = -1;
        boolean sync;

        public ApplyEffectBuilder setSkuGuid(String guid) {
            skuGuid = guid;
            return this;
        }

        public ApplyEffectBuilder setSkuSetGuid(String guid) {
            skuSetGuid = guid;
            return this;
        }

        /** The lens size of eye colour effects. */
        public ApplyEffectBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        /** Whether the effect is synced to a consultation peer. */
        public ApplyEffectBuilder setSync(boolean sync) {
            this.sync = sync;
            return this;
        }

        public ApplyEffectRequest build() {
            return new ApplyEffectRequest(this);
        }

        /** A request that takes the mode's effect off: no pattern, palette or colours. */
        public ApplyEffectRequest buildRemoval() {
            patternGuid = "";
            paletteGuid = "";
            colors = Collections.emptyList();
            source = null;
            return build();
        }

        public ApplyEffectBuilder setMode(BeautyMode mode) {
            return setBeautyMode(mode);
        }

        /** A live eyebrow's shape is its effect source. */
        public ApplyEffectBuilder setEyebrowSetting(EyebrowSetting setting) {
            return setSource(setting);
        }

        String sessionId;

        /** The live session the request is built in: it is stale once another session is held. */
        public ApplyEffectBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }
    }
    /** The supported modes that are not saved in a look (beautify adjustments), left out of look-change tracking. */
    public static final Set<BeautyMode> EXCLUDED_MODES;

    static {
        Set<BeautyMode> excluded = EnumSet.noneOf(BeautyMode.class);
        for (BeautyMode mode : SUPPORTED_MODES) {
            if (!mode.shouldBeSavedToLook()) {
                excluded.add(mode);
            }
        }
        EXCLUDED_MODES = Collections.unmodifiableSet(excluded);
    }

    /** A mode's pattern and palette choice (with eye shadow's layers) that its effect is set up from. */
    public static class ApplyParams {
        final BeautyMode beautyMode;
        final String patternId;
        final String paletteId;
        final List<EyeShadowSource.EyeShadowItem> eyeShadowItems;

        ApplyParams(Builder b) {
            beautyMode = b.beautyMode;
            patternId = b.patternId;
            paletteId = b.paletteId;
            eyeShadowItems = b.eyeShadowItems;
        }

        /** The effect source the choice sets up: eye shadow's layers, else the choice itself. */
        public Object getSource() {
            return beautyMode == BeautyMode.EYE_SHADOW ? new EyeShadowSource(eyeShadowItems) : this;
        }

        public static class Builder {
            BeautyMode beautyMode = BeautyMode.UNDEFINED;
            String patternId = "";
            String paletteId = "";
            List<EyeShadowSource.EyeShadowItem> eyeShadowItems = Collections.emptyList();

            public Builder setBeautyMode(BeautyMode mode) {
                beautyMode = mode;
                return this;
            }

            public Builder setPatternId(String id) {
                patternId = id;
                return this;
            }

            public Builder setPaletteId(String id) {
                paletteId = id;
                return this;
            }

            public Builder setEyeShadowItems(List<EyeShadowSource.EyeShadowItem> items) {
                eyeShadowItems = new ArrayList<>(items);
                return this;
            }

            public ApplyParams build() {
                return new ApplyParams(this);
            }
        }
    }
}
