package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Completable;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * "Use after download": a store or deep link hands a downloaded template (a look, or a pattern and
 * palette of one feature) to the editor or camera in the intent, which applies it once and clears
 * it; and the flags of the current store visit.
 */
public final class DownloadUseUtils {
    public static final String EXTRA_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
    public static final String EXTRA_USE_AFTER_DOWNLOAD = "EXTRA_KEY_USE_AFTER_DOWNLOAD";

    private static volatile boolean templateUsed;
    private static volatile boolean templateDownloaded;
    private static volatile boolean useFromStore;

    private DownloadUseUtils() {
    }

    /** A template to apply: a look (by its guid), or a feature's pattern and palette. */
    public static class UseTemplate implements Serializable {
        private static final EnumSet<BeautyMode> PATTERN_MODES = EnumSet.of(BeautyMode.EYE_SHADOW,
                BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.FACE_ART,
                BeautyMode.MUSTACHE, BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAT,
                BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.FACE_CONTOUR);

        public final String patternGuid;
        public final String paletteGuid;
        public final MakeupMode makeupMode;
        public BeautyMode beautyMode;
        public boolean isPremium;
        /** The makeup collection the look comes from, or "". */
        public final String collectionId;

        public UseTemplate(String guid, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(guid, "", makeupMode, beautyMode);
        }

        /** A look of a makeup collection. */
        public UseTemplate(String guid, MakeupMode makeupMode, BeautyMode beautyMode, boolean isPremium, String collectionId) {
            this(guid, "", makeupMode, beautyMode, collectionId);
            this.isPremium = isPremium;
        }

        public UseTemplate(String patternGuid, String paletteGuid, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(patternGuid, paletteGuid, makeupMode, beautyMode, "");
        }

        private UseTemplate(String patternGuid, String paletteGuid, MakeupMode makeupMode, BeautyMode beautyMode, String collectionId) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
            this.collectionId = collectionId;
        }

        /** Whether the feature's templates are patterns (the others are palettes of colours). */
        public static boolean isBeautyModeTemplate(BeautyMode mode) {
            return mode != null && PATTERN_MODES.contains(mode);
        }

        public static boolean usesPalette(BeautyMode mode) {
            return !isBeautyModeTemplate(mode);
        }

        /** The id a downloaded template of the feature is known by: its pattern or its palette. */
        public static String buildTemplateId(BeautyMode mode, String patternGuid, String paletteGuid) {
            return isBeautyModeTemplate(mode) ? patternGuid : paletteGuid;
        }
    }

    /** Marks the store intent: what it downloads is to be used on return. */
    public static void setUseAfterDownload(Intent intent, boolean use) {
        intent.putExtra(EXTRA_USE_AFTER_DOWNLOAD, use);
    }

    /** The template the activity was started to apply, or null. */
    public static UseTemplate getUseTemplate(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        Object template = intent == null ? null : intent.getSerializableExtra(EXTRA_TEMPLATE);
        return template instanceof UseTemplate ? (UseTemplate) template : null;
    }

    /** The template was applied: it is not applied again. */
    public static void clearUseTemplate(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            activity.getIntent().removeExtra(EXTRA_TEMPLATE);
        }
    }

    /**
     * Before the activity hands on a new deep link: its template and the store visit's flags are
     * cleared, so nothing from an earlier download is applied with it.
     */
    public static Completable forActivity(Activity activity) {
        return Completable.fromAction(() -> {
            clearUseTemplate(activity);
            templateUsed = false;
            templateDownloaded = false;
            useFromStore = false;
        });
    }

    public static void setTemplateUsed(boolean used) {
        templateUsed = used;
    }

    public static void setTemplateDownloaded(boolean downloaded) {
        templateDownloaded = downloaded;
    }

    public static void setUseFromStore(boolean fromStore) {
        useFromStore = fromStore;
    }
}
