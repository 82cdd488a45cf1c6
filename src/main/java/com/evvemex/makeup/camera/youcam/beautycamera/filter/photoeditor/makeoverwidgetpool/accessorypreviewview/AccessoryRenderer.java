package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditData;

/** Draws a 2D makeup layer's colour map over a photo (lean: the member the beautifier uses). */
public final class AccessoryRenderer {
    private AccessoryRenderer() {
    }

    /** Draws the colour map, sized by the layer's scale, over the bitmap; no colour map draws nothing. */
    public static void draw(Bitmap bitmap, Bitmap colorMap, EditData.EditLayer layer) {
        if (bitmap == null || colorMap == null || layer == null) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        float scale = layer.scale != null ? layer.scale : 1f;
        canvas.scale(scale, scale);
        canvas.drawBitmap(colorMap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
