/*
 * Turns raw touches on look items into either a click or a delayed long press. A down event
 * schedules LookLongPressAction after 250 ms, and an up arriving sooner cancels it and reports a
 * click to the toolbar. A cancel, or a finger leaving the slop-grown bounds, also cancels it. The
 * last event and the touched position are kept for the long-press action to read.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

class LookItemTouchListener implements LooksImageAdapter.OnItemTouchListener {

    final MakeupLooksBottomToolbar toolbar;
    private long downTime;
    MotionEvent lastEvent;
    private long longPressTimeout;

    int touchedPosition;
    private final Runnable longPressRunnable;

    LookItemTouchListener(MakeupLooksBottomToolbar toolbar) {
        this.toolbar = toolbar;
        longPressTimeout = 250L;
        touchedPosition = -1;
        longPressRunnable = new LookLongPressAction(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int position) {
        lastEvent = event;
        touchedPosition = position;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            view.postDelayed(longPressRunnable, longPressTimeout);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up after the timeout does nothing, because the long press has already run; a down
            // at 0 ms and an up at 300 ms gives no click.
            if (System.currentTimeMillis() - downTime < longPressTimeout) {
                view.removeCallbacks(longPressRunnable);
                toolbar.handleLookItemClick(view, position);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || !isInsideView(view, event.getX(), event.getY(),
                ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(longPressRunnable);
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

    // Whether the point lies within the view's bounds grown by the touch slop.
    private boolean isInsideView(View view, float x, float y, float slop) {
        // Coordinates are relative to the view, so its width is right minus left; with a width of
        // 100 and a slop of 8, x passes from -8 up to, but not including, 108.
        float minimum = -slop;
        return x >= minimum && y >= minimum && x < view.getRight() - view.getLeft() + slop
                && y < view.getBottom() - view.getTop() + slop;
    }
}
