/*
 * A text span that grows each covered line's font metrics by the vertical amount on both sides. It
 * also reserves a fixed leading margin of the horizontal amount and draws nothing in it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool;

import android.graphics.Paint;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;

/**
 * Pads the lines of the text it covers: a vertical padding above and below each line, a horizontal
 * one before it.
 */
public class PaddingSpan implements LineHeightSpan, LeadingMarginSpan {
    private final int vertical;
    private final int horizontal;

    public PaddingSpan(int vertical, int horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        fm.top -= vertical;
        fm.ascent -= vertical;
        fm.descent += vertical;
        fm.bottom += vertical;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The same margin applies to a paragraph's first line and to its later lines.
        return horizontal;
    }

    /**
     * The margin stays blank; only its width counts.
     */
    @Override
    public void drawLeadingMargin(android.graphics.Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, android.text.Layout layout) {
    }
}
