/*
 * Draws a hue sweep under a white-to-transparent radial fade and turns touches into
 * full-brightness colours. onSizeChanged builds both shaders once the size is known, onDraw places
 * the marker from the shared hsv array, and onTouchEvent fills that array from the finger's angle
 * and distance, then redraws and notifies the listener.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colour picker's hue and saturation wheel: the angle picks the hue, the distance from the
 * centre the saturation; a ring marks the current colour.
 */
public class ColorWheelView extends View {
    /** Hears colours picked on the wheel; trackStop is set when the finger leaves it. */
    public interface OnColorChangedListener {
        void onColorChanged(int color, boolean fromUser, boolean trackStop);
    }

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees, saturation from 0 to 1, then value; saturation 0 keeps the marker at the
     * centre until a colour arrives.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private OnColorChangedListener listener;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Moves the marker to the colour's hue and saturation; the brightness is kept apart. */
    public void setColor(int color) {
        // Only hue and saturation move the marker; the value stored here is not drawn, and touches
        // always report value 1.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f;
        float cy = h / 2f;
        // SweepGradient starts at three o'clock and runs clockwise on screen, so the hues are
        // listed backwards to make hue grow counterclockwise: green sits 120 degrees
        // counterclockwise from red, where the marker for hue 120 lands.
        int[] hues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        wheelPaint.setShader(new SweepGradient(cx, cy, hues, null));
        // RadialGradient rejects a radius that is not positive, so a zero-sized view still gets 1
        // pixel.
        float radius = Math.max(1f, Math.min(cx, cy));
        saturationPaint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, wheelPaint);
        canvas.drawCircle(cx, cy, radius, saturationPaint);
        // Screen y grows downward, so the hue is negated to turn counterclockwise; hue 90 at
        // saturation 1 puts the marker straight above the centre, on the rim.
        double angle = Math.toRadians(-hsv[0]);
        float distance = hsv[1] * radius;
        canvas.drawCircle(cx + (float) (Math.cos(angle) * distance), cy + (float) (Math.sin(angle) * distance),
                markerPaint.getStrokeWidth() * 3, markerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancelled gesture reports the last colour as a stopped track without moving the
        // marker, so the listener still sees the drag end.
        if (action == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onColorChanged(Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}), true, true);
            }
            return true;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
        // dy is negated for the same downward y axis: a touch straight below the centre gives -90,
        // which is stored as 270.
        float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
        hsv[0] = hue < 0 ? hue + 360f : hue;
        // A touch outside the rim but inside the view clamps to full saturation; the exact centre
        // gives 0, which is white.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        invalidate();
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}), true, action == MotionEvent.ACTION_UP);
        }
        return true;
    }
}
