/*
 * Lists the effects of a photo edit by going through DataEditCenter.EDIT_BEAUTY_MODES in order.
 * Each mode with a record adds up to two effects, its pattern guid first and then its palette
 * guid, both carrying the mode's name and the record's intensity.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** The templates an edit applies, one effect per pattern and palette of each edited feature. */
public final class EffectUtils {
    private EffectUtils() {
    }

    public static List<YMKPrimitiveData.Effect> getEffects(DataEditCenter center) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        for (BeautyMode mode : DataEditCenter.EDIT_BEAUTY_MODES) {
            DataEditCenter.DataEditRecord record = center.getRecord(mode);
            // Modes the edit has not touched have no record and add nothing.
            if (record == null) {
                continue;
            }
            for (String guid : new String[]{record.getPatternGuid(), record.getPaletteGuid()}) {
                // Guids that are null or empty are skipped, so a record with neither pattern nor
                // palette adds no effect.
                if (!TextUtils.isEmpty(guid)) {
                    effects.add(new YMKPrimitiveData.Effect(guid, mode.name(), record.getIntensity()));
                }
            }
        }
        return effects;
    }
}
