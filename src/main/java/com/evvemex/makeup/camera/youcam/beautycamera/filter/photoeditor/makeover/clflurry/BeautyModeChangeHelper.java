/*
 * Decides whether the current edit counts as changed makeup. hasLookChanges reads the look name,
 * look source and effect name held by EventHelper. When a named look other than "original" is
 * active outside the makeup-cam case, it compares the edit's records with the look's records mode
 * by mode. Otherwise it only asks whether any checked mode has an effect. currentModes uses the
 * edit-center list for the EDIT source and the tracked list for any other source.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

public class BeautyModeChangeHelper {
    private static final Iterable<BeautyMode> lookBeautyModes = DataEditCenter.EDIT_BEAUTY_MODES;
    /**
     * Supported modes minus the excluded ones and minus FACE_ART_LAYER_2. The Guava filters are
     * lazy views, so the source collections are re-read on each iteration.
     */
    private static final Iterable<BeautyMode> trackedBeautyModes = FluentIterable.from(ApplyEffectCtrl.SUPPORTED_MODES)
            .filter(Predicates.not(Predicates.in(ApplyEffectCtrl.EXCLUDED_MODES)))
            .filter(Predicates.not(Predicates.in(Collections.singletonList(BeautyMode.FACE_ART_LAYER_2))));

    public static boolean hasLookChanges(
            final DataEditCenter dataEditCenter,
            final boolean isFromSource) {
            // A non-empty look name other than "original" means a look is loaded. The makeup-cam
            // case instead falls through to hasAnyMode.
            final boolean justUploadToWeb = !TextUtils.isEmpty(EventHelper.getLookName())
                    && !"original".equals(EventHelper.getLookName())
                    && !isMakeupCamSource(isFromSource);
        if (justUploadToWeb) {
            final DataEditCenter lookBeautyModes = DataEditCenter.fromLook(EventHelper.getLookName(), null);
            for (final BeautyMode beautyMode : currentModes()) {
                // Only modes present in the look are compared, so an edit that adds a mode the
                // look lacks still returns false. A null look record is treated as unchanged.
                if (lookBeautyModes.hasEffect(beautyMode)) {
                    if (dataEditCenter.hasEffect(beautyMode)) {
                        final DataEditCenter.DataEditRecord beautyRecord = dataEditCenter.getRecord(beautyMode);
                        final DataEditCenter.DataEditRecord webRecord = lookBeautyModes.getRecord(beautyMode);
                        if (webRecord != null && !webRecord.matches(beautyRecord)) {
                            return true;
                        }
                    } else {
                        // The look has the effect but the current edit does not.
                        return true;
                    }
                }
            }
            return false;
        } else {
            return hasAnyMode(dataEditCenter);
        }
    }

    private static boolean isMakeupCamSource(boolean isFromSource) {
        return isFromSource && EventHelper.getLookSource() == EventHelper.LookSource.MAKEUP_CAM && !TextUtils.isEmpty(EventHelper.getEffectName()) &&
                !"original".equals(EventHelper.getEffectName());
    }

    private static boolean hasAnyMode(final DataEditCenter dataEditCenter) {
        for (final BeautyMode beautyMode : currentModes()) {
            if (dataEditCenter.hasEffect(beautyMode)) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<BeautyMode> currentModes() {
        return EventHelper.getLookSource() == EventHelper.LookSource.EDIT ? lookBeautyModes : trackedBeautyModes;
    }
}
