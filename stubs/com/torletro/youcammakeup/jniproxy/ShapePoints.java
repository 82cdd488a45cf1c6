package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): six points of a face shape.
 */
public class ShapePoints {
    private final Point[] points = {new Point(), new Point(), new Point(), new Point(), new Point(), new Point()};

    /** One point. */
    public static class Point {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public Point getFirst() {
        return points[0];
    }

    public Point getSecond() {
        return points[1];
    }

    public Point getThird() {
        return points[2];
    }

    public Point getFourth() {
        return points[3];
    }

    public Point getFifth() {
        return points[4];
    }

    public Point getSixth() {
        return points[5];
    }

    public boolean isEqual(ShapePoints other) {
        if (other == null) {
            return false;
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i].x != other.points[i].x || points[i].y != other.points[i].y) {
                return false;
            }
        }
        return true;
    }
}
