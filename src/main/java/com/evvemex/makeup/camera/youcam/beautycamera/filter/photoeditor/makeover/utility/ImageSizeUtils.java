package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.graphics.Point;
import android.graphics.RectF;

/** Auxiliary class to work with image size. */
public class ImageSizeUtils {

    /**
     * Returns the largest size with the view's aspect ratio that fits inside the image, in image
     * pixels. Both scales stay at most 1, so the image size is never exceeded. A 1000x500 image in
     * a 100x100 view gives ratios 10 and 5, so 500x500.
     */
    public static Point scaleToFit(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {

        float widthScale = 1.0f;
        float heightScale = 1.0f;

        // Calculate the scale ratios.
        float horizontalRatio = (float) imageWidth / viewWidth;
        float verticalRatio = (float) imageHeight / viewHeight;

        // Shrink the height if the horizontal ratio is smaller than the vertical one. Otherwise,
        // shrink the width.
        if (horizontalRatio < verticalRatio) {
            heightScale = horizontalRatio / verticalRatio;
        }
        else if (verticalRatio < horizontalRatio) {
            widthScale = verticalRatio / horizontalRatio;
        }

        // Calculate destination size.
        int scaledWidth = Math.round(imageWidth * widthScale);
        int scaledHeight = Math.round(imageHeight * heightScale);

        return new Point(scaledWidth, scaledHeight);
    }

    /**
     * Centers that size in image coordinates. The example above gives left 250, top 0, right 750,
     * bottom 500.
     */
    public static RectF centerFitRect(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        Point pt = scaleToFit(imageWidth, imageHeight, viewWidth, viewHeight);
        // Center the scaled size inside the image bounds.
        float left = Math.round((imageWidth - pt.x) / 2.0f);
        float top = Math.round((imageHeight - pt.y) / 2.0f);
        return new RectF(left, top, left + pt.x, top + pt.y);
    }
}
