package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.SeekBar;

/**
 * Colours the colour picker's sliders: the thumb, and a track that shows the range a slider covers
 * (a gradient, a channel from black or white to its colour, the hue circle).
 */
final class SeekBarStyler {
    private SeekBarStyler() {
    }

    /** With update set, the current thumb is recoloured in place instead of re-tinted. */
    static void setThumbColor(SeekBar seekBar, int color, boolean update) {
        Drawable thumb = seekBar.getThumb();
        if (update && thumb != null) {
            thumb.mutate().setTint(color);
            seekBar.invalidate();
        } else {
            seekBar.setThumbTintList(ColorStateList.valueOf(color));
        }
    }

    /** With update set, an existing gradient track takes the new colours instead of a new track. */
    static void setTrackGradient(SeekBar seekBar, int[] colors, boolean update) {
        Drawable track = seekBar.getProgressDrawable();
        if (update && track instanceof GradientDrawable) {
            ((GradientDrawable) track).setColors(colors);
            seekBar.invalidate();
        } else {
            seekBar.setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        }
    }

    /** A subtractive channel (cyan, magenta, yellow): from white to the colour. */
    static void setTrackColor(SeekBar seekBar, int color) {
        setTrackGradient(seekBar, new int[]{Color.WHITE, color}, false);
    }

    /** An additive channel (red, green, blue, value): from black to the colour. */
    static void setChannelTrackColor(SeekBar seekBar, int color) {
        setTrackGradient(seekBar, new int[]{Color.BLACK, color}, false);
    }

    /** A slider around a middle value: one colour all along. */
    static void setCenterTrackColor(SeekBar seekBar, int color) {
        setTrackGradient(seekBar, new int[]{color, color}, false);
    }

    static void setHueTrack(SeekBar seekBar) {
        setTrackGradient(seekBar, new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, false);
    }
}
