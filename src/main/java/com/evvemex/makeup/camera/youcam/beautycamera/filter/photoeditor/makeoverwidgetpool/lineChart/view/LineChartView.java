/*
 * Maps chart-unit points to pixels through the current viewport and the plot rectangle, then draws
 * the axes first and the lines over them. setLineChartData clears the selection and, unless
 * calculation is turned off, fits both viewports to the data's bounds; both viewport setters copy
 * their argument. The two inner renderers read the view's data, viewport, padding and animation
 * progress directly, and their draw methods assume data is non-null, which onDraw checks. A tap
 * release hit-tests points within 24 dp in line order, then point order, and reports the first
 * hit, or a miss, to the listener.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.listener.OnValueSelectListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.AxisValue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.ChartAxis;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.LineChartData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.LineData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.PointValue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.SelectedValue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.ValueShape;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.Viewport;

import java.util.List;

/**
 * Draws line charts (the skin-score and acne charts of the skin diary): filled lines with points over
 * an x axis of labelled slots and y grid lines, with tap selection of a point. No zoom or scroll gestures.
 */
public class LineChartView extends View {
    /**
     * The default renderer; setChartRenderer(null) falls back to it.
     */
    private final ChartRenderer chartRenderer = new ChartRenderer();
    private final AxesRenderer axesRenderer = new AxesRenderer();
    /**
     * The renderer onDraw uses; getChartRenderer returns this one, which need not be the default.
     */
    private ChartRenderer activeRenderer = chartRenderer;
    private LineChartData data;
    private OnValueSelectListener listener;
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled;
    private boolean scrollEnabled;
    /**
     * Starts as a unit square, so the pixel mapping has a nonzero width and height before any data
     * arrives.
     */
    private Viewport maximumViewport = new Viewport(0, 1, 1, 0);
    /**
     * Drawing and hit-testing map through this viewport only.
     */
    private Viewport currentViewport = new Viewport(0, 1, 1, 0);
    /**
     * Order is left, top, right, bottom.
     */
    private final int[] chartPadding = new int[4];
    private SelectedValue selectedValue;
    /**
     * At 1 points sit at their values; at 0 every point is drawn on the viewport's bottom.
     */
    private float animationProgress = 1f;
    private ValueAnimator animator;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueTouchListener(OnValueSelectListener listener) {
        this.listener = listener;
    }

    public void setViewportCalculationEnabled(boolean enabled) {
        viewportCalculationEnabled = enabled;
    }

    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public ChartRenderer getChartRenderer() {
        return activeRenderer;
    }

    public void setChartRenderer(ChartRenderer renderer) {
        activeRenderer = renderer != null ? renderer : chartRenderer;
        invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return axesRenderer;
    }

    /** Room in pixels around the plot, kept besides the room for the axis labels. */
    public void setChartPadding(int left, int top, int right, int bottom) {
        chartPadding[0] = left;
        chartPadding[1] = top;
        chartPadding[2] = right;
        chartPadding[3] = bottom;
        invalidate();
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        // The old selection's indices refer to the previous lines, so it is dropped.
        selectedValue = null;
        // With calculation off the viewports are left as they were, so callers must set them to
        // fit new data.
        if (viewportCalculationEnabled && data != null) {
            calculateViewport();
        }
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    public void setMaximumViewport(Viewport viewport) {
        maximumViewport = new Viewport(viewport);
        invalidate();
    }

    public Viewport getMaximumViewport() {
        return maximumViewport;
    }

    public void setCurrentViewport(Viewport viewport) {
        currentViewport = new Viewport(viewport);
        invalidate();
    }

    public Viewport getCurrentViewport() {
        return currentViewport;
    }

    /** Selects a point and tells the listener, as a tap on it would. */
    public void selectValue(SelectedValue value) {
        setSelectValue(value);
        // pointOf is checked again, so the listener hears only of an in-range point; unlike a tap,
        // this marks the point whatever valueSelectionEnabled says.
        PointValue point = pointOf(value);
        if (point != null && listener != null) {
            listener.onValueSelected(value.getFirstIndex(), value.getSecondIndex(), point);
        }
    }

    /** Marks a point selected without telling the listener; an index out of range clears the mark. */
    public void setSelectValue(SelectedValue value) {
        selectedValue = pointOf(value) != null ? value : null;
        invalidate();
    }

    /** Lets the lines grow from the bottom of the viewport to their values. */
    public void animateData() {
        // Cancelling first keeps two animators from writing progress at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(a -> {
            animationProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private PointValue pointOf(SelectedValue value) {
        // Null value, missing data or a line index out of range all yield null.
        if (value == null || data == null || value.getFirstIndex() < 0 || value.getFirstIndex() >= data.getLines().size()) {
            return null;
        }
        List<PointValue> points = data.getLines().get(value.getFirstIndex()).getValues();
        return value.getSecondIndex() >= 0 && value.getSecondIndex() < points.size() ? points.get(value.getSecondIndex()) : null;
    }

    private void calculateViewport() {
        // The extremes start inverted, so the first point seen sets all four edges.
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = Float.MAX_VALUE, top = -Float.MAX_VALUE;
        for (LineData line : data.getLines()) {
            for (PointValue p : line.getValues()) {
                left = Math.min(left, p.getX());
                right = Math.max(right, p.getX());
                bottom = Math.min(bottom, p.getY());
                top = Math.max(top, p.getY());
            }
        }
        // When no line has any point, left is still above right, and the old viewports are kept.
        if (left > right) {
            return;
        }
        // A single point gives zero width and height, which the pixel mapping handles by centring.
        maximumViewport = new Viewport(left, top, right, bottom);
        currentViewport = new Viewport(maximumViewport);
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float plotLeft() {
        // The y labels are measured on every call, so changing the y axis moves the plot's left
        // edge.
        return getPaddingLeft() + chartPadding[0] + axesRenderer.labelWidth(data == null ? null : data.getAxisY());
    }

    private float plotRight() {
        return getWidth() - getPaddingRight() - chartPadding[2];
    }

    private float plotTop() {
        return getPaddingTop() + chartPadding[1] + dp(8);
    }

    private float plotBottom() {
        ChartAxis axisX = data == null ? null : data.getAxisX();
        // Reserves two x-axis text heights below the plot; labels are drawn 1.5 text heights down,
        // so with a 24 px text size 48 px are kept and each baseline sits 36 px below the axis.
        return getHeight() - getPaddingBottom() - chartPadding[3] - (axisX == null ? 0 : sp(axisX.getTextSize()) * 2);
    }

    private float toPixelX(float x) {
        float w = currentViewport.width();
        // The fraction of the viewport width scales the plot width: viewport 0..6 on a plot from
        // 100 to 700 px maps x = 3 to 400 px. A zero-width viewport puts every x in the centre.
        return plotLeft() + (w == 0 ? 0.5f : (x - currentViewport.left) / w) * (plotRight() - plotLeft());
    }

    private float toPixelY(float y) {
        float h = currentViewport.height();
        // Scales the distance above the viewport bottom by the animation progress: in a 0..100
        // viewport at progress 0.5, y = 80 is drawn as 40.
        float shown = currentViewport.bottom + (y - currentViewport.bottom) * animationProgress;
        // Pixel y grows downward, so the fraction is subtracted from the plot bottom; a
        // zero-height viewport centres every y.
        return plotBottom() - (h == 0 ? 0.5f : (shown - currentViewport.bottom) / h) * (plotBottom() - plotTop());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact height is honoured; any other mode, AT_MOST included, gets 200 dp.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : (int) dp(200);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        // Axes go first so the lines and points are drawn over the grid.
        axesRenderer.draw(canvas);
        activeRenderer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without data or a listener, touches get the default View handling and the selection
        // never changes.
        if (data == null || listener == null) {
            return super.onTouchEvent(event);
        }
        // Only the release hit-tests; returning true for the other actions, the down event
        // included, keeps the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchRadius = dp(24);
            for (int l = 0; l < data.getLines().size(); l++) {
                List<PointValue> points = data.getLines().get(l).getValues();
                for (int i = 0; i < points.size(); i++) {
                    PointValue p = points.get(i);
                    // Uses the animated y, so during the grow animation a tap hits a point where
                    // it is currently drawn.
                    if (Math.hypot(toPixelX(p.getX()) - event.getX(), toPixelY(p.getY()) - event.getY()) <= touchRadius) {
                        SelectedValue value = new SelectedValue(l, i, SelectedValue.SelectedValueType.LINE);
                        // With selection disabled the listener is still told, but no point is
                        // marked.
                        if (valueSelectionEnabled) {
                            selectedValue = value;
                            invalidate();
                        }
                        listener.onValueSelected(l, i, p);
                        return true;
                    }
                }
            }
            // A miss clears the mark even when selection is disabled.
            selectedValue = null;
            invalidate();
            listener.onValueDeselected();
        }
        return true;
    }

    /** Draws the lines: the filled area, the line and its points, the selected point enlarged. */
    public class ChartRenderer {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        void draw(Canvas canvas) {
            for (int l = 0; l < data.getLines().size(); l++) {
                LineData line = data.getLines().get(l);
                List<PointValue> points = line.getValues();
                // An empty line is skipped because the path needs a first point to start from.
                if (points.isEmpty()) {
                    continue;
                }
                path.reset();
                for (int i = 0; i < points.size(); i++) {
                    float x = toPixelX(points.get(i).getX());
                    float y = toPixelY(points.get(i).getY());
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else if (line.isCubic()) {
                        float px = toPixelX(points.get(i - 1).getX());
                        float py = toPixelY(points.get(i - 1).getY());
                        // From (0, 100) to (40, 60) the control points are (20, 100) and (20, 60).
                        path.cubicTo((px + x) / 2, py, (px + x) / 2, y, x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                // The stroke is drawn before the fill adds its closing segments to the same path;
                // otherwise it would also trace the drop to the bottom and the base.
                if (line.hasLines()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(line.getStrokeWidth()));
                    paint.setColor(line.getColor());
                    canvas.drawPath(path, paint);
                }
                if (line.isFilled()) {
                    // Closes the shape down to the plot's bottom edge under the last point, then
                    // under the first.
                    path.lineTo(toPixelX(points.get(points.size() - 1).getX()), plotBottom());
                    path.lineTo(toPixelX(points.get(0).getX()), plotBottom());
                    path.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line.getAreaColor());
                    // Called after setColor, so it replaces the area colour's own alpha.
                    paint.setAlpha(line.getAreaTransparency());
                    canvas.drawPath(path, paint);
                }
                // Points are painted last so they sit above the fill and the line.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getPointColor());
                for (int i = 0; i < points.size(); i++) {
                    boolean selected = selectedValue != null && selectedValue.getFirstIndex() == l && selectedValue.getSecondIndex() == i;
                    // A selected point is drawn even when the line hides its points.
                    if (line.hasPoints() || selected) {
                        float radius = dp(line.getPointRadius()) * (selected ? 1.5f : 1f);
                        float x = toPixelX(points.get(i).getX());
                        float y = toPixelY(points.get(i).getY());
                        if (line.getShape() == ValueShape.SQUARE) {
                            canvas.drawRect(x - radius, y - radius, x + radius, y + radius, paint);
                        } else {
                            canvas.drawCircle(x, y, radius, paint);
                        }
                    }
                }
            }
        }
    }

    /** Draws the x axis (line and slot labels, one label highlighted) and the y grid lines with labels. */
    public class AxesRenderer {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int highlightIndex = -1;

        /** Index into the x axis values of the label drawn bold; -1 for none. */
        public void setHighlightIndex(int index) {
            highlightIndex = index;
            invalidate();
        }

        /**
         * The room is the larger of maxLabelChars widths of "0" and the widest label, plus a 4 dp
         * gap: with "0" 10 px wide, 3 chars and a widest label of 28 px, the result is 30 px plus
         * 4 dp. A null axis takes no room.
         */
        float labelWidth(ChartAxis axis) {
            if (axis == null) {
                return 0;
            }
            paint.setTextSize(sp(axis.getTextSize()));
            float width = paint.measureText("0") * axis.getMaxLabelChars();
            for (AxisValue value : axis.getValues()) {
                width = Math.max(width, paint.measureText(value.getLabel()));
            }
            return width + dp(4);
        }

        void draw(Canvas canvas) {
            ChartAxis axisY = data.getAxisY();
            if (axisY != null) {
                paint.setTextSize(sp(axisY.getTextSize()));
                paint.setTextAlign(Paint.Align.RIGHT);
                for (AxisValue value : axisY.getValues()) {
                    // Grid lines and labels use the unanimated mapping, so they stay still while
                    // the lines grow.
                    float y = toPixelYFixed(value.getValue());
                    paint.setColor(axisY.getLineColor());
                    // A fully transparent line colour skips the grid line, but the label is still
                    // drawn.
                    if (Color.alpha(axisY.getLineColor()) != 0) {
                        canvas.drawLine(plotLeft(), y, plotRight(), y, paint);
                    }
                    paint.setColor(axisY.getTextColor());
                    // Right-aligned 4 dp left of the plot; adding a third of the text size lowers
                    // the baseline so the text sits roughly centred on the grid line.
                    canvas.drawText(value.getLabel(), plotLeft() - dp(4), y + paint.getTextSize() / 3, paint);
                }
            }
            ChartAxis axisX = data.getAxisX();
            if (axisX != null) {
                paint.setColor(axisX.getLineColor());
                canvas.drawLine(plotLeft(), plotBottom(), plotRight(), plotBottom(), paint);
                paint.setTextSize(sp(axisX.getTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(axisX.getTextColor());
                List<AxisValue> values = axisX.getValues();
                for (int i = 0; i < values.size(); i++) {
                    float x = toPixelX(values.get(i).getValue());
                    paint.setTextSize(sp(axisX.getTextSize()));
                    // highlightIndex counts positions in the values list, not x values.
                    paint.setTypeface(i == highlightIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    canvas.drawText(values.get(i).getLabel(), x, plotBottom() + paint.getTextSize() * 1.5f, paint);
                }
                // The paint is shared with the y labels, so the typeface is reset for the next
                // draw.
                paint.setTypeface(Typeface.DEFAULT);
            }
        }

        /**
         * The same mapping as toPixelY but without the animation progress.
         */
        private float toPixelYFixed(float y) {
            float h = currentViewport.height();
            return plotBottom() - (h == 0 ? 0.5f : (y - currentViewport.bottom) / h) * (plotBottom() - plotTop());
        }
    }
}
