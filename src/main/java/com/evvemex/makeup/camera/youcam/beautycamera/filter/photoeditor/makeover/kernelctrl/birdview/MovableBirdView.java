/*
 * Draws a circular magnifier that follows a finger over an image. updatePreview renders into an
 * offscreen square bitmap, in this order: a zoomed crop of the image around the image point (x,
 * y), clipped to a circle, then the feature point markers, then an unclipped zoom ring. onDraw
 * copies that bitmap just above the touch point, moving it below the touch or against an edge when
 * it would leave the view. The source and destination rects and the buffer canvas are reused
 * fields shared by the drawing helpers. setTouchedPoint swaps one point's marker to a small dot,
 * and clearTouchedPoint restores the marker and hides the magnifier.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.birdview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.featurepoints.FeaturePointsDef;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.utility.BitmapValidator;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MovableBirdView extends View {
    /**
     * Source window is the view size divided by this, so at ratio 1 or less the image is shown 1.2
     * times larger.
     */
    private static final float SCALE_FACTOR = 1.2f;
    /**
     * The three sizes below are for a 1080 px wide screen and are scaled by getDensity; at 720 px
     * wide the square is 253 px, the radius 106.7 and the offset 33.3.
     */
    private static final float CIRCLE_DIAMETER_1080 = 380f;
    private static final float CIRCLE_RADIUS_1080 = 160f;
    private static final float VERTICAL_OFFSET_1080 = 50f;
    private static final int WHITE = Color.WHITE;
    private static final int TRANSPARENT = Color.TRANSPARENT;
    /**
     * Square ARGB bitmap of width by height, redrawn by updatePreview and copied to the screen by
     * onDraw.
     */
    private Bitmap buffer;
    private Bitmap zoomBitmap;
    private Bitmap focusFaceBitmap; // focus_face
    private Bitmap focusFaceBlueBitmap; // focus_face_blue
    private Bitmap pointRedBitmap; // point_red_s
    private Bitmap pointBlueBitmap; // point_blue_s
    /**
     * Marker bitmap drawn for each feature point: the blue focus bitmap for points in eyePoints,
     * the plain one otherwise, or a small dot for the touched point.
     */
    private Map<FeaturePointsDef.FeaturePoints, Bitmap> pointBitmaps;
    private Canvas bufferCanvas;
    private int width;
    private int height;
    private float radius;
    /**
     * Vertical gap kept between the touch point and the nearer edge of the magnifier.
     */
    private float offset;
    private PointF touchPoint;
    private Paint bitmapPaint;
    private Paint overlayPaint;
    private Rect dstRect;
    private RectF tempRectF;
    private Rect srcRect;
    private RectF srcRectF;
    /**
     * onDraw shows the magnifier only while this is true; updatePreview sets it and
     * clearTouchedPoint clears it.
     */
    private boolean hasTouch;
    /**
     * Height at the bottom of the view that the magnifier is moved up to stay clear of.
     */
    private int bottomMargin;
    private Path circlePath;
    private FeaturePointsDef.FeaturePoints touchedPoint;
    /**
     * Points whose markers use the blue bitmaps; it holds the two eye centers and four mouth
     * points.
     */
    private List<FeaturePointsDef.FeaturePoints> eyePoints;

    public MovableBirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MovableBirdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Allocates a new Paint on each call and reads CIRCLE_COLOR_ARGB as alpha, red, green, blue.
     */
    private static void drawFilledCircle(Canvas canvas, float x, float y, float radius) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(ImageViewer.CIRCLE_COLOR_ARGB[0], ImageViewer.CIRCLE_COLOR_ARGB[1], ImageViewer.CIRCLE_COLOR_ARGB[2], ImageViewer.CIRCLE_COLOR_ARGB[3]));
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * Screen width over 1080, so a 1440 px wide screen gives 1.333; requireNonNull throws if there
     * is no window manager.
     */
    private static float getDensity(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Objects.requireNonNull(wm).getDefaultDisplay().getMetrics(dm);
        return (float) dm.widthPixels / 1080.0f;
    }

    public final void initialize(Context context) {
        // In the layout editor nothing is loaded, and onDraw returns early to match.
        if (isInEditMode()) return;
        touchPoint = new PointF();
        hasTouch = false;
        zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom);
        float density = getDensity(context);
        // The square side is truncated to an int, while radius and offset keep their fractions.
        width = height = (int) (CIRCLE_DIAMETER_1080 * density);
        radius = CIRCLE_RADIUS_1080 * density;
        offset = VERTICAL_OFFSET_1080 * density;
        buffer = Bitmaps.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        circlePath = new Path();
        // Clip circle is centered in the buffer; at 1080 width it is 30 px inside each edge of the
        // 380 px square.
        circlePath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CCW);
        bitmapPaint = new Paint();
        bitmapPaint.setColor(WHITE);
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Filtering starts off; drawSourceImage turns it on when magnifying and clearTouchedPoint
        // turns it off again.
        bitmapPaint.setAntiAlias(false);
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setFilterBitmap(true);
        dstRect = new Rect(0, 0, width, height);
        tempRectF = new RectF();
        srcRect = new Rect();
        srcRectF = new RectF();
        focusFaceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.focus_face);
        focusFaceBlueBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.focus_face_blue);
        pointRedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.point_red_s);
        pointBlueBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.point_blue_s);
        List<FeaturePointsDef.FeaturePoints> featurePointsList = FeaturePointsDef.getAllPoints();
        Bitmap focusedFaceBitmap;
        eyePoints = new ArrayList<>();
        eyePoints.add(FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER);
        eyePoints.add(FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER);
        eyePoints.add(FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2);
        eyePoints.add(FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1);
        eyePoints.add(FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT);
        eyePoints.add(FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT);
        pointBitmaps = new EnumMap<>(FeaturePointsDef.FeaturePoints.class);
        // Every point from getAllPoints gets its default marker, so later lookups by point find a
        // bitmap.
        for (FeaturePointsDef.FeaturePoints pts : featurePointsList) {
            focusedFaceBitmap = eyePoints.contains(pts) ? focusFaceBlueBitmap : focusFaceBitmap;
            pointBitmaps.put(pts, focusedFaceBitmap);
        }
    }

    public void clearTouchedPoint() {
        hasTouch = false;
        bitmapPaint.setFilterBitmap(false);
        if (null != touchedPoint) {
            // Restores the default marker of the last touched point; touchedPoint itself keeps its
            // value.
            pointBitmaps.put(touchedPoint, eyePoints.contains(touchedPoint) ? focusFaceBlueBitmap : focusFaceBitmap);
        }
        invalidate();
    }

    public void setTouchedPoint(FeaturePointsDef.FeaturePoints touchedPoint) {
        this.touchedPoint = touchedPoint;
        // Only the entry whose key matches is replaced; a null or unmapped point changes no
        // marker.
        for (Map.Entry<FeaturePointsDef.FeaturePoints, Bitmap> entry : pointBitmaps.entrySet()) {
            if (entry.getKey() == this.touchedPoint) {
                entry.setValue(eyePoints.contains(this.touchedPoint) ? pointBlueBitmap : pointRedBitmap);
            }
        }
    }

    public void updatePreview(PointF touch, int x, int y, ImageLoader.ImageBuffer camV, float ratio,
                              Map<FeaturePointsDef.FeaturePoints, List<PointF>> highlightedPoints) {
        // Without an image this returns before anything changes, so the last buffer and hasTouch
        // remain.
        if (null == camV || null == camV.bitmap) return;
        hasTouch = true;
        touchPoint.set(touch);
        // Clearing first leaves the corners outside the circle transparent.
        buffer.eraseColor(TRANSPARENT);
        // The order matters: drawSourceImage saves the canvas and clips it, the points draw inside
        // that clip, and drawZoomRing restores it.
        computeSourceRegion(camV, x, y, ratio, srcRect, srcRectF);
        drawSourceImage(bufferCanvas, camV, ratio, srcRect, srcRectF);
        drawFeaturePoints(bufferCanvas, x, y, srcRect, srcRectF, highlightedPoints);
        drawZoomRing(bufferCanvas);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) return;
        super.onDraw(canvas);
        if (BitmapValidator.isValid(buffer) && hasTouch) {
            // Centers the magnifier on the touch with its bottom offset above it; with width 380,
            // offset 50 and touch (100, 300), left -90 becomes 0 and top -130 moves the magnifier
            // to 350, below the finger.
            float left = touchPoint.x - width / 2f;
            float right = width + left;
            float top = touchPoint.y - height - offset;
            float bottom = touchPoint.y - offset;
            if (left < 0) {
                left = 0;
            } else if (right > getWidth()) {
                left = getWidth() - width;
            }
            if (top < 0) {
                top = touchPoint.y + offset;
                if (top < 0) {
                    top = 0;
                }
            } else if (bottom > getHeight() - bottomMargin) {
                top = getHeight() - height - bottomMargin;
            }
            canvas.drawBitmap(buffer, left, top, null);
        }
    }

    /**
     * Compute src rect and dest rect, both in pixels
     */
    private void computeSourceRegion(ImageLoader.ImageBuffer camV, int x, int y, float ratio, Rect srcRect, RectF srcRectF) {
        // With scale = 1/ratio, the window is width*scale/1.2 image pixels; for width 380 and
        // ratio 2 it is 158.3, and x = 30 gives l = -49.2, so l becomes 0 and dl = 49.2/0.5*1.2 =
        // 118.
        float ww = width;
        float hh = height;
        float scale = 1.0f;
        if (ratio > 1) scale = 1.f / ratio;

        float srcWidth = ww * scale / SCALE_FACTOR;
        float srcHeight = hh * scale / SCALE_FACTOR;
        float centerX = x;
        float centerY = y;

        float l = centerX - srcWidth / 2;
        float t = centerY - srcHeight / 2;
        float dl = 0;
        float dt = 0;

        if (l < 0) {
            // dl moves the destination right by the clipped amount, converted to buffer pixels, so
            // the image edge lines up with the spot it would have had.
            dl = (0 - l) / scale * SCALE_FACTOR;
            l = 0;
        }
        if (t < 0) {
            dt = (0 - t) / scale * SCALE_FACTOR;
            t = 0;
        }
        if ((l + srcWidth) > camV.bitmap.getWidth()) {
            // Trims the source and destination by the same overflow at the 1.2/scale ratio, so the
            // mapping between them keeps one scale.
            ww -= Math.abs((l + srcWidth) - camV.bitmap.getWidth()) * SCALE_FACTOR / scale;
            srcWidth -= Math.abs((l + srcWidth) - camV.bitmap.getWidth());
        }
        if ((t + srcHeight) > camV.bitmap.getHeight()) {
            hh -= Math.abs((t + srcHeight) - camV.bitmap.getHeight()) * SCALE_FACTOR / scale;
            srcHeight -= Math.abs((t + srcHeight) - camV.bitmap.getHeight());
        }

        // Source is in image pixels, truncated to ints; the destination keeps float precision.
        srcRect.left = (int) l;
        srcRect.top = (int) t;
        srcRect.right = (int) (l + srcWidth);
        srcRect.bottom = (int) (t + srcHeight);
        srcRectF.left = dl;
        srcRectF.top = dt;
        srcRectF.right = dl + ww;
        srcRectF.bottom = dt + hh;
    }

    private void drawSourceImage(Canvas canvas, ImageLoader.ImageBuffer camV, float ratio, Rect srcRect, RectF srcRectF) {
        // Filtering turns on when ratio * 1.2 is above 1, with a small margin for float error, and
        // stays on until clearTouchedPoint.
        if (ratio * SCALE_FACTOR > 1.0001f) {
            bitmapPaint.setFilterBitmap(true);
        }
        // This save is matched by the restore in drawZoomRing, so the two must run in pairs.
        canvas.save();
        canvas.clipPath(circlePath, Region.Op.INTERSECT);
        // Black fills the parts of the circle that the image does not cover.
        canvas.drawColor(Color.BLACK);
        if (BitmapValidator.isValid(camV.bitmap)) {
            canvas.drawBitmap(camV.bitmap, srcRect, srcRectF, bitmapPaint);
        }
    }

    private void drawFeaturePoints(Canvas canvas, int x, int y, Rect fromRect, RectF toRect, Map<FeaturePointsDef.FeaturePoints, List<PointF>> highlightedPoints) {
        float ww = width;
        float fromSize = fromRect.right - fromRect.left; // width  = height;
        float toSize = (toRect.right - toRect.left); // width = height
        // Buffer pixels per image pixel, from the rects computeSourceRegion built.
        float scale = toSize / fromSize;
        // A left or top of 0 means the window was clamped. The unclamped origin is rebuilt from
        // the dl/dt shift and the drawn scale, so points line up with the image at any ratio.
        float fromLeft = fromRect.left == 0 ? -toRect.left / scale : fromRect.left;
        float fromTop = fromRect.top == 0 ? -toRect.top / scale : fromRect.top;

        FeaturePointsDef.FeaturePoints[] eyes = new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER};
        // In eye contact mode a filled circle marks each eye center, with the radius from Stylist
        // scaled to the magnifier.
        if (StatusManager.getInstance().getBeautyMode() == BeautyMode.EYE_CONTACT) {
            for (FeaturePointsDef.FeaturePoints eye : eyes) {
                List<PointF> eyeList = highlightedPoints.get(eye);
                if (eyeList != null) {
                    PointF pointF = eyeList.get(0);
                    if (null != pointF) {
                        float cx = (pointF.x - fromLeft) * scale;
                        float cy = (pointF.y - fromTop) * scale;
                        float r = Stylist.getInstance().getEyeContactRadius() * scale;
                        drawFilledCircle(canvas, cx, cy, r);
                    }
                }
            }
        }

        for (Map.Entry<FeaturePointsDef.FeaturePoints, List<PointF>> entry : highlightedPoints.entrySet()) {
            // Only the first point of each list is used; markers are drawn after the circles so
            // they sit on top.
            PointF pointF = entry.getValue().get(0);
            // Points with no marker bitmap are skipped.
            Bitmap toBitmap = pointBitmaps.get(entry.getKey());
            if (BitmapValidator.isValid(toBitmap)) {
                float cx = (pointF.x - fromLeft) * scale;
                float cy = (pointF.y - fromTop) * scale;
                drawCenteredBitmap(canvas, bitmapPaint, cx, cy, toBitmap);
            }
        }
    }

    /**
     * Draws the bitmap at its own size, centered on (cx, cy), reusing tempRectF instead of
     * allocating a rect.
     */
    private void drawCenteredBitmap(Canvas canvas, Paint paint, float cx, float cy, Bitmap bmp) {
        float w = bmp.getWidth();
        float h = bmp.getHeight();
        float l = cx - w / 2;
        float t = cy - h / 2;
        tempRectF.left = l;
        tempRectF.top = t;
        tempRectF.right = tempRectF.left + w;
        tempRectF.bottom = tempRectF.top + h;
        canvas.drawBitmap(bmp, null, tempRectF, paint);
    }

    private void drawZoomRing(Canvas canvas) {
        // Popping the save from drawSourceImage removes the circle clip, so the ring covers the
        // whole square.
        canvas.restore();
        if (BitmapValidator.isValid(zoomBitmap)) {
            canvas.drawBitmap(zoomBitmap, null, dstRect, overlayPaint);
        }
    }
}
