package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditData;

/**
 * Draws a 2D makeup layer onto a photo: the layer's colour map (in the coordinates of the image it
 * was made for) over the photo, sized by the layer's scale.
 */
public final class AccessoryRenderer {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private AccessoryRenderer() {
    }

    public static void draw(Bitmap bitmap, Bitmap colorMap, EditData.EditLayer layer) {
        if (bitmap == null || colorMap == null || !EditData.isDrawable(layer)) {
            return;
        }
        float scale = layer.scale != null ? layer.scale : 1f;
        RectF target = new RectF(0, 0, colorMap.getWidth() * scale, colorMap.getHeight() * scale);
        new Canvas(bitmap).drawBitmap(colorMap, null, target, PAINT);
    }
}
