package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Told of a fling over the camera or a panel, as a direction. SimpleGestureListener turns a
 * gesture detector's fling into one; PositionResolver steps through a list by direction (LEFT is
 * the next item, RIGHT the previous).
 */
public interface FlingGestureListener {
    void onFling(Direction direction);

    enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    /** A gesture listener that reports flings by their main direction. */
    abstract class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements FlingGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            if (Math.abs(dx) >= Math.abs(dy)) {
                onFling(dx < 0 ? Direction.LEFT : Direction.RIGHT);
            } else {
                onFling(dy < 0 ? Direction.UP : Direction.DOWN);
            }
            return true;
        }
    }

    /** Positions for flings through a list that has fixed items at its start and end. */
    final class PositionResolver {
        private final int start;
        private final int end;

        private PositionResolver(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Where a fling starts when nothing is selected; -1 for none. */
        public int getStartPosition(Direction direction, int count) {
            int first = start;
            int last = count - 1 - end;
            if (first > last) {
                return -1;
            }
            return direction == Direction.LEFT ? first : direction == Direction.RIGHT ? last : -1;
        }

        /** The position after the given one in the fling's direction, not wrapped. */
        public int getNextPosition(Direction direction, int count, int position) {
            return direction == Direction.LEFT ? position + 1 : direction == Direction.RIGHT ? position - 1 : position;
        }

        public static final class Builder {
            private int start;
            private int end;

            public Builder setStart(int start) {
                this.start = start;
                return this;
            }

            public Builder setEnd(int end) {
                this.end = end;
                return this;
            }

            public PositionResolver build() {
                return new PositionResolver(start, end);
            }
        }
    }
}
