/*
 * Draws a centered title with a wrapped subtitle under it, at a quarter or three quarters of the
 * width and positioned from the bottom edge. draw derives x and y scale factors from the
 * drawable's bounds against the canvas size, then resizes both paints from them. It keeps these
 * values until the bounds size changes. drawSubtitle builds its StaticLayout once, on the first
 * draw, using the scale in effect then.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.ColorUtils;

public class LabelDrawable extends Drawable
{
    private final String title;
    private final String subtitle;
    private final Paint titlePaint;
    private final TextPaint subtitlePaint;
    private final boolean rightAligned;
    private static final int primaryLineOffset = ColorUtils.getDimensionPixelSize(R.dimen.t182dp);
    private static final int secondaryLineOffset = ColorUtils.getDimensionPixelSize(R.dimen.t160dp);
    private static final int primaryTextSize = ColorUtils.getDimensionPixelSize(R.dimen.t30dp);
    private static final int secondaryTextSize = ColorUtils.getDimensionPixelSize(R.dimen.t13dp);
    private StaticLayout subtitleLayout;
    private float scaleX;
    private float scaleY;
    private int lastWidth;
    private int lastHeight;

    LabelDrawable(String title, String subtitle, boolean rightAligned)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.rightAligned = rightAligned;
        titlePaint = new Paint();
        titlePaint.setColor(Color.parseColor("#8de3ff"));
        titlePaint.setAntiAlias(true);
        titlePaint.setFakeBoldText(true);
        titlePaint.setShadowLayer(ColorUtils.getDimensionPixelSize(R.dimen.t1dp), 0.0f, ColorUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint = new TextPaint();
        subtitlePaint.setColor(Color.WHITE);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setShadowLayer(ColorUtils.getDimensionPixelSize(R.dimen.t1dp), 0.0f, ColorUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas)
    {
        int totalWidth = canvas.getWidth();
        int totalHeight = canvas.getHeight();

        // Scale and text sizes are recomputed only when the bounds size differs from the last one
        // seen; e.g. bounds 540 wide on a 1080-wide canvas give scaleX 0.5, so the title is drawn
        // at half of primaryTextSize.
        if (lastWidth != getBounds().width() || lastHeight != getBounds().height())
        {
            lastWidth = getBounds().width();
            lastHeight = getBounds().height();
            scaleX = getBounds().width() / (float)totalWidth;
            scaleY = getBounds().height() / (float)totalHeight;
            titlePaint.setTextSize(primaryTextSize * scaleX);
            subtitlePaint.setTextSize(secondaryTextSize * scaleX);
        }

        // Baselines are measured up from the canvas bottom by the fixed offsets, then scaled by
        // scaleY.
        int primaryLineY = Math.round((totalHeight - primaryLineOffset) * scaleY);
        int secondaryLineY = Math.round((totalHeight - secondaryLineOffset) * scaleY);

        if (rightAligned)
        {
            // Rounds the quarter point first, then triples it: width 1080 at scale 1 gives 270 * 3
            // = 810, while the left branch gives 270; the centered title paint puts the text's
            // middle at that x.
            int rightAlignX = Math.round(totalWidth / 4.0f * scaleX) * 3;
            canvas.drawText(title, rightAlignX, primaryLineY, titlePaint);
            drawSubtitle(canvas, rightAlignX, secondaryLineY);
        }
        else
        {
            int leftAlignX = Math.round(totalWidth / 4.0f * scaleX);
            canvas.drawText(title, leftAlignX, primaryLineY, titlePaint);
            drawSubtitle(canvas, leftAlignX, secondaryLineY);
        }
    }

    /**
     * True only for the Arabic and Persian language codes of the current locale.
     */
    private static boolean isRtlLanguage()
    {
        return LocaleUtils.getLocale().getLanguage().equals("ar") || LocaleUtils.getLocale().getLanguage().equals("fa");
    }

    private void drawSubtitle(Canvas canvas, int x, int y)
    {
        // Built only once, so its wrap width, half the canvas width less f45dp, times scaleX,
        // keeps the scale from the first draw even if the bounds later change.
        if (subtitleLayout == null)
        {
            subtitleLayout = new StaticLayout(this.subtitle, subtitlePaint,
                    (int) Math.round((canvas.getWidth() * 0.5 - ColorUtils.getDimensionPixelSize(R.dimen.f45dp)) * scaleX),
                    isRtlLanguage() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        }

        // The layout draws from its own origin, so the canvas is moved to (x, y) and restored
        // afterwards; for Arabic or Persian the origin is also shifted left by f15dp.
        canvas.save();
        canvas.translate(isRtlLanguage() ? x - ColorUtils.getDimensionPixelSize(R.dimen.f15dp) : x, y);
        subtitleLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Only the title paint takes the alpha and, below, the color filter; the subtitle is drawn
     * unchanged.
     */
    @Override
    public void setAlpha(int alpha)
    {
        titlePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        titlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
