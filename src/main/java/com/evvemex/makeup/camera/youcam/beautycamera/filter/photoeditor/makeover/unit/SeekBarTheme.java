package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.base.Supplier;

/** The colour a seek bar's progress and thumb take. */
public final class SeekBarTheme {
    final int color;

    private SeekBarTheme(int color) {
        this.color = color;
    }

    /** The theme of the activity's mode when asked: white on the accessibility (U mode) panels, else the seek bar pink. */
    public static Supplier<SeekBarTheme> of(Activity activity) {
        return () -> new SeekBarTheme(ContextCompat.getColor(activity,
                ConsultationModeUnit.isAccessibilityMode() ? R.color.white : R.color.seek_bar_progress));
    }
}
