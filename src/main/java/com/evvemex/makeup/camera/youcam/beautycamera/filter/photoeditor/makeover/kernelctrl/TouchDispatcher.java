/*
 * Acts as the app-wide touch handler: handleTouch sorts each MotionEvent by action, follows a
 * single pointer and passes its coordinates to the registered down, move, up, hover or release
 * listeners. Down, move and up events can instead be deferred. A deferred event is stored as a
 * copy until processPendingTouches either replays the copies as ordinary events or drops them,
 * recycling them in both cases. The tracked pointer id, the last touch position and the last hover
 * position are shared by all handlers and decide which events are passed on. Listener lists are
 * changed and walked only while the instance lock is held.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

// implements TouchHandler, forward incoming touch up/down/move event
// to TouchDispatcher listeners

public class TouchDispatcher implements TouchHandler
{
    /**
     * A random id created once when the class is loaded, and the same for every caller during that
     * process.
     */
    public static UUID instanceId = UUID.randomUUID();

    public static interface DownListener {
        public void    onDown    (float x, float y);
    }
    public static interface MoveListener {
        public void    onMove    (float x, float y);
    }
    public static interface UpListener {
        public void    onUp      (float x, float y);
    }
    public static interface HoverListener {
        public void    onHover      (float x, float y);
    }
    public static interface ReleaseListener {
        public void    onRelease      (float x, float y);
    }

    /**
     * Each list holds distinct listeners in the order they were added; the lists are filled in the
     * private constructor and never replaced.
     */
    private ArrayList<DownListener>    downListeners    = null;
    private ArrayList<MoveListener>    moveListeners    = null;
    private ArrayList<UpListener>      upListeners      = null;
    private ArrayList<HoverListener>   hoverListeners   = null;
    private ArrayList<ReleaseListener> releaseListeners = null;

    /**
     * Created on the first deferred event and set back to null after each processPendingTouches
     * call, so null means nothing is queued.
     */
    private LinkedList<MotionEvent>    pendingEvents    = null;

    /**
     * Position of the tracked pointer as last recorded; a move to the same position is not passed
     * on.
     */
    private float                      currentX = 0f;
    private float                      currentY = 0f;
    /**
     * Id of the pointer being followed, set on each handled down; later move, hover and up events
     * are matched against it.
     */
    private int                        pointerId = 0;
    private View                       view;
    /**
     * Last hover position, kept apart from the touch position so that hover deduplication does not
     * interfere with touch moves.
     */
    private float                      lastX = 0f;
    private float                      lastY = 0f;

    // singleton : lazy holder

    private static class InstanceHolder
    {
        /**
         * The JVM initialises this holder class on the first getInstance call, so the single
         * dispatcher is built once, lazily, without explicit locking.
         */
        private static final TouchDispatcher instance = new TouchDispatcher();
    }

    private TouchDispatcher()
    {
        downListeners    = new ArrayList<>();
        moveListeners    = new ArrayList<>();
        upListeners      = new ArrayList<>();
        hoverListeners   = new ArrayList<>();
        releaseListeners = new ArrayList<>();
    }

    public static TouchDispatcher getInstance()
    {
        return TouchDispatcher.InstanceHolder.instance;
    }

    // add/remove listeners

    // add in a difference order is still dispatched in insertion order
    // I.e. it's not a stack!

    public void    addDownListener(DownListener   listener)
    {
        synchronized(this) {
            // Membership uses equals, so adding an equal listener twice keeps one entry, and that
            // listener is notified once.
            if (!downListeners.contains(listener)) {
                downListeners.add(listener);
            }
        }
    }
    public void removeDownListener(DownListener   listener)
    {
        synchronized(this) {
            // Removing a listener that was never added does nothing.
            if (downListeners.contains(listener)) {
                downListeners.remove(listener);
            }
        }
    }

    public void    addUpListener(UpListener   listener)
    {
        synchronized(this) {
            if (!upListeners.contains(listener)) {
                upListeners.add(listener);
            }
        }
    }
    public void removeUpListener(UpListener   listener)
    {
        synchronized(this) {
            if (upListeners.contains(listener)) {
                upListeners.remove(listener);
            }
        }
    }

    public void    addMoveListener(MoveListener   listener)
    {
        synchronized(this) {
            if (!moveListeners.contains(listener)) {
                moveListeners.add(listener);
            }
        }
    }
    public void removeMoveListener(MoveListener   listener)
    {
        synchronized(this) {
            if (moveListeners.contains(listener)) {
                moveListeners.remove(listener);
            }
        }
    }

    // listener notifications

    private void notifyDown(float touchX, float touchY)
    {
        synchronized(this) {
            // Listeners run while this list is being iterated, so a callback must not add or
            // remove a down listener on the same thread, or the loop throws
            // ConcurrentModificationException.
            for (DownListener listener : downListeners) {
                listener.onDown(touchX, touchY);
            }
        }
    }


    private void notifyHover(float touchX, float touchY)
    {
        synchronized(this) {
        for (HoverListener listener : hoverListeners) {
            listener.onHover(touchX, touchY);
        }
        }
    }

    private void notifyRelease(float touchX, float touchY)
    {
        synchronized(this) {
        for (ReleaseListener listener : releaseListeners) {
            listener.onRelease(touchX, touchY);
        }
        }
    }

    private void notifyMove(float touchX, float touchY)
    {
        synchronized(this) {
            for (MoveListener listener : moveListeners) {
                listener.onMove(touchX, touchY);
            }
        }
    }

    private void notifyUp(float touchX, float touchY)
    {
        synchronized(this) {
            for (UpListener listener : upListeners) {
                listener.onUp(touchX, touchY);
            }
        }
    }

    //------------------------------------------------

    private void handleActionDown(MotionEvent motionEvent, Boolean deferral)
    {
        int actionIndex = motionEvent.getActionIndex();
        // The down pointer becomes the tracked one, and its position is recorded even when the
        // event is deferred, so a later replay records the same values and then notifies.
        pointerId = motionEvent.getPointerId(actionIndex);
        if (motionEvent.getPointerCount() > actionIndex) {
            currentX  = motionEvent.getX(actionIndex);
            currentY  = motionEvent.getY(actionIndex);

            if (deferral) {
                if (pendingEvents == null)
                    pendingEvents = new LinkedList<>();

                // A copy is stored because the framework may recycle the original event after the
                // touch callback returns.
                pendingEvents.add(MotionEvent.obtain(motionEvent));
            } else {
                notifyDown(currentX, currentY);
            }
        }
    }
    private void handlePointerDown(MotionEvent motionEvent, Boolean deferral) {
        // Only a pointer at index 0 takes over tracking. For example, with one finger down, a
        // second finger at index 1 is ignored and the first finger stays tracked.
        if (motionEvent.getActionIndex() != 0)
            return;

        int actionIndex = motionEvent.getActionIndex();
        pointerId = motionEvent.getPointerId(actionIndex);
        if (motionEvent.getPointerCount() > actionIndex) {
            currentX = motionEvent.getX(actionIndex);
            currentY = motionEvent.getY(actionIndex);

            if (deferral) {
                if (pendingEvents == null)
                    pendingEvents = new LinkedList<>();

                pendingEvents.add(MotionEvent.obtain(motionEvent));
            } else {
                notifyDown(currentX, currentY);
            }
        }
    }

    private void handleHoverMove(MotionEvent motionEvent) {
        // findPointerIndex returns -1 when the tracked id is not in this event, and the event is
        // then skipped.
        int pointerIndex = motionEvent.findPointerIndex(pointerId);
        if (pointerIndex != -1 && motionEvent.getPointerCount() > pointerIndex) {
            float newHoverX = motionEvent.getX(pointerIndex);
            float newHoverY = motionEvent.getY(pointerIndex);
            // Hover events are never deferred, and a hover at the same place as the last one is
            // dropped.
            if (newHoverX != lastX || newHoverY != lastY) {
                lastX = newHoverX;
                lastY = newHoverY;

                notifyHover(lastX, lastY);
            }
        }
    }

    private void handleHoverExit(MotionEvent motionEvent) {
        int pointerIndex = motionEvent.findPointerIndex(pointerId);
        if (pointerIndex != -1 && motionEvent.getPointerCount() > pointerIndex) {
            lastX = motionEvent.getX(pointerIndex);
            lastY = motionEvent.getY(pointerIndex);

            // Release listeners always get the exit position, even when it equals the last hover
            // position.
            notifyRelease(lastX, lastY);
        }
    }

    private void handleMove(MotionEvent motionEvent, Boolean deferral)
    {
        // only handle currently tracked pointer, ignore others
        int pointerIndex = motionEvent.findPointerIndex(pointerId);

        if (pointerIndex != -1 && motionEvent.getPointerCount() > pointerIndex) {

            // Example: with currentX at 10, a move to 10 is dropped. A deferred move to 12 leaves
            // currentX at 10, so its replay compares 12 with 10, notifies and stores 12.
            float newX = motionEvent.getX(pointerIndex);
            float newY = motionEvent.getY(pointerIndex);

            // suppressed move events if the value of the move event is not changed
            if (newX != currentX || newY != currentY) {

                // A deferred move keeps the position unchanged, so its replay still differs and
                // reaches the listeners.
                if (deferral) {
                    if (pendingEvents == null)
                        pendingEvents = new LinkedList<>();

                    pendingEvents.add(MotionEvent.obtain(motionEvent));
                } else {
                    currentX = newX;
                    currentY = newY;

                    notifyMove(currentX, currentY);
                }
            }
        }
    }

    private void handleUp(MotionEvent motionEvent, Boolean deferral)
    {
        int actionIndex = motionEvent.getActionIndex();
        // Only the tracked pointer's lift is handled, so when a second, untracked finger rises as
        // ACTION_POINTER_UP, nothing happens.
        if ((motionEvent.getPointerId(actionIndex) == pointerId) && (motionEvent.getPointerCount() > actionIndex)) {

            currentX = motionEvent.getX(actionIndex);
            currentY = motionEvent.getY(actionIndex);

            if (deferral) {
                if (pendingEvents == null)
                    pendingEvents = new LinkedList<>();

                pendingEvents.add(MotionEvent.obtain(motionEvent));
            } else {
                notifyUp(currentX, currentY);
            }

            // After a mouse button is released the cursor is
            // still over the view, so a hover is reported at that point. This happens even when
            // the up itself is deferred.
            if (motionEvent.getToolType(actionIndex) == MotionEvent.TOOL_TYPE_MOUSE) {
                lastX = currentX;
                lastY = currentY;

                // When the up is deferred and later replayed, this branch runs again, so hover
                // listeners are notified both when the up is deferred and when it is replayed.
                notifyHover(lastX, lastY);
            }
        }
    }

    // TouchHandler

    @Override
    public void    handleTouch(MotionEvent motionEvent, Boolean deferrable)
    {
        // The deferrable flag is unboxed for down, move and up events, so it must not be null for
        // them; other actions, including cancel, are ignored.
        switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            handleActionDown(motionEvent, deferrable);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only handled when the new pointer is the first one.
            handlePointerDown(motionEvent, deferrable);
            break;
        case MotionEvent.ACTION_MOVE:
            handleMove(motionEvent, deferrable);
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            handleUp(motionEvent, deferrable);
            break;
        case MotionEvent.ACTION_HOVER_MOVE:
        case MotionEvent.ACTION_HOVER_ENTER:
            handleHoverMove(motionEvent);
            break;
        case MotionEvent.ACTION_HOVER_EXIT:
            handleHoverExit(motionEvent);
            break;
        default:
            break;
        }
    }

    @Override
    public void assignView(View view)
    {
        this.view = view;
    }

    @Override
    public void    processPendingTouches(Boolean dispatch)
    {
        // Replays pass false for deferral, so no handler adds to the queue during the loop and its
        // size stays fixed. Passing false for dispatch drops the queued events without notifying
        // anyone, although down and up positions were already recorded when those events were
        // queued.
        if (pendingEvents != null && pendingEvents.size() > 0)
        {
            for (int i = 0; i < pendingEvents.size(); i++) {
                if (dispatch) {
                    handleTouch(pendingEvents.get(i), false);
                }

                // recycle the MotionEvent obtained when it was deferred
                pendingEvents.get(i).recycle();
            }
        }

        pendingEvents = null;
    }
}
