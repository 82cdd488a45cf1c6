/*
 * Cuts the area around a detected face out of a bitmap into a new bitmap with a fixed
 * width-to-height ratio. fitRectToAspect can first enlarge the face rectangle: a quarter of its
 * width on each side and half its height above, clamped to the image. It then shrinks or grows one
 * side of the rectangle to reach either 1:1 or 172:211. cropFaceImage copies that source region
 * into a new bitmap of the same size and pixel config.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

public class FaceImageHelper {
    public static Bitmap cropFaceImage(Bitmap originImgBmp, Rect faceRect, UIImageOrientation faceOrientation, boolean bEnlargeFaceArea, boolean keep1a) {
        Log.debug("FaceImageHelper", " getFaceImage with faceRect " + faceRect + " source width " + originImgBmp.getWidth() + " height " + originImgBmp.getHeight() + " bEnlargeFaceArea " + bEnlargeFaceArea);
        // keep1a selects a square crop; otherwise the target ratio is 172 wide to 211 high, about
        // 0.815.
        Rect destRect = keep1a ? fitRectToAspect(faceRect, 211, 211, originImgBmp.getWidth(), originImgBmp.getHeight(), bEnlargeFaceArea) : fitRectToAspect(faceRect, 172, 211, originImgBmp.getWidth(), originImgBmp.getHeight(), bEnlargeFaceArea);
        int faceWidth = destRect.right - destRect.left;
        int faceHeight = destRect.bottom - destRect.top;
        // The destination is exactly the size of the source region, so drawBitmap copies pixels
        // without scaling.
        RectF dstRect = new RectF(0.0f, 0.0f, (float) faceWidth, (float) faceHeight);
        Canvas canvas = new Canvas();
        Bitmap faceBitmap = Bitmaps.createBitmap(faceWidth, faceHeight, originImgBmp.getConfig());
        canvas.setBitmap(faceBitmap);
        canvas.drawBitmap(originImgBmp, destRect, dstRect, new Paint());
        return faceBitmap;
    }

    private static Rect fitRectToAspect(Rect faceRect, int aspectX, int aspectY, int dstWidth, int dstHeight, boolean bEnlargeFaceArea) {
        Rect fitedRect = new Rect(faceRect);
        if (bEnlargeFaceArea) {
            // Example: a 100x120 face at left 200, top 300 becomes left 175, right 325, top 240,
            // with the bottom unchanged at 420. The result is a 150x180 region.
            int leftX = faceRect.left - (faceRect.width() / 4);
            int rightX = (faceRect.width() / 4) + faceRect.right;
            int topY = faceRect.top - (faceRect.height() / 2);
            int bottomY = faceRect.bottom;
            if (leftX <= 0) {
                leftX = 0;
            }
            fitedRect.left = leftX;
            if (rightX >= dstWidth) {
                rightX = dstWidth;
            }
            fitedRect.right = rightX;
            if (topY <= 0) {
                topY = 0;
            }
            fitedRect.top = topY;
            if (bottomY >= dstHeight) {
                bottomY = dstHeight;
            }
            fitedRect.bottom = bottomY;
        }
        int fitedFaceWidth = fitedRect.right - fitedRect.left;
        int fitedFaceHeight = fitedRect.bottom - fitedRect.top;
        float desiredRatio = ((float) aspectX) / ((float) aspectY);
        float faceRatio = ((float) fitedFaceWidth) / ((float) fitedFaceHeight);
        // The first branch runs when the face is wider than desired and either the face ratio is
        // at most 1 or the desired ratio is at least 1. Example with 172:211 and 150x180 (0.833 >
        // 0.815): height becomes 150*211/172 = 184, so the bottom moves from 420 to 424 if that
        // stays inside the image.
        if (!(faceRatio <= desiredRatio) && (!(faceRatio > desiredRatio) || !(faceRatio > 1.0f) || !(desiredRatio < 1.0f))) {
            if (faceRatio > desiredRatio) {
                int imgHeight = (int) (((float) fitedFaceWidth) / desiredRatio);
                if (fitedRect.top + imgHeight < dstHeight) {
                    fitedRect.bottom = fitedRect.top + imgHeight;
                } else {
                    // Growing the height would pass the image bottom, so the width is narrowed to
                    // height*ratio instead and centred on the old width.
                    int imgWidth = (int) (((float) fitedFaceHeight) * desiredRatio);
                    fitedRect.left += (int) (((double) (fitedFaceWidth - imgWidth)) / 2.0d);
                    fitedRect.right = fitedRect.left + imgWidth;
                }
            }
        } else {
            // This runs when the face is at most as wide as desired, or wider than square while
            // the target is narrower than square. Example with 1:1 and 150x180: the width becomes
            // 180 and left moves by (150-180)/2, from 175 to 160, with right at 340.
            int imgWidth2 = (int) (((float) fitedFaceHeight) * desiredRatio);
            if (fitedRect.left + imgWidth2 < dstWidth) {
                fitedRect.left += (int) (((double) (fitedFaceWidth - imgWidth2)) / 2.0d);
                fitedRect.right = fitedRect.left + imgWidth2;
            } else {
                // If the new width would reach the image's right edge, the height is changed to
                // width/ratio instead.
                fitedRect.bottom = fitedRect.top + ((int) (((float) fitedFaceWidth) / desiredRatio));
            }
        }
        return fitedRect;
    }
}
