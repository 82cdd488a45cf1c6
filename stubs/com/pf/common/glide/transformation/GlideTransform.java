package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stands in for the maker's Glide transformation: rounds the corners, with a radius of the given
 * ratio times half the shorter side (1 gives a circle or stadium).
 */
public class GlideTransform extends BitmapTransformation {
    private static final byte[] ID = "com.pf.common.glide.transformation.GlideTransform".getBytes(StandardCharsets.UTF_8);
    private final double ratio;

    public GlideTransform(double ratio) {
        this.ratio = ratio;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        Bitmap out = pool.get(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = (float) (ratio * Math.min(w, h) / 2);
        new Canvas(out).drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        return out;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        digest.update(ID);
        digest.update(ByteBuffer.allocate(8).putDouble(ratio).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideTransform && Double.compare(((GlideTransform) o).ratio, ratio) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * GlideTransform.class.hashCode() + Double.hashCode(ratio);
    }
}
