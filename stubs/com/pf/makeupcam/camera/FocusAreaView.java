package com.pf.makeupcam.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Stands in for the maker's makeup camera library: draws the focus ring where the user tapped, while focusing. */
public class FocusAreaView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x = -1;
    private float y = -1;
    private boolean focusing;

    public FocusAreaView(Context context) {
        this(context, null);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Sets where the ring goes. */
    public void setFocusPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Focusing started: the ring shows. */
    public void onStart() {
        focusing = true;
        invalidate();
    }

    /** Focusing ended: the ring goes. */
    public void onStop() {
        focusing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (focusing && x >= 0) {
            canvas.drawCircle(x, y, 36 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
