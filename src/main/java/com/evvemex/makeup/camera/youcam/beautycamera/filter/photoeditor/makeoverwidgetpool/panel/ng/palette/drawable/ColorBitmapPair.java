/*
 * Draws two bitmaps side by side, each scaled to fill its half of the bounds, with one shared
 * Paint so alpha and colour filter act on both.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.palette.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Swatch background of a two-colour palette (e.g. a two-tone hair dye): the first colour's texture
 * fills the left half, the second's the right half.
 */
public class ColorBitmapPair extends Drawable {
    private final Bitmap first;
    private final Bitmap second;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmaps as they are scaled into each half.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ColorBitmapPair(Bitmap first, Bitmap second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Integer division gives an odd pixel to the right: bounds 0 to 101 give middle 50, a left
        // half 50 wide and a right half 51.
        int middle = b.left + b.width() / 2;
        drawHalf(canvas, first, new Rect(b.left, b.top, middle, b.bottom));
        drawHalf(canvas, second, new Rect(middle, b.top, b.right, b.bottom));
    }

    private void drawHalf(Canvas canvas, Bitmap bitmap, Rect dst) {
        // A null or recycled bitmap leaves its half blank instead of failing the draw.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since a half can stay blank and the paint alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
