package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the points of one
 * face part, read in order by b(), c(), d()...
 */
public class EnginePoints {
    private final EnginePoint[] points;

    EnginePoints(int count) {
        points = new EnginePoint[count];
        for (int i = 0; i < count; i++) {
            points[i] = new EnginePoint();
        }
    }

    /** Copies the other part's coordinates into this one. */
    void set(EnginePoints other) {
        for (int i = 0; i < points.length; i++) {
            points[i].a(other.points[i].b());
            points[i].b(other.points[i].c());
        }
    }

    boolean isEqual(EnginePoints other) {
        if (other == null) {
            return false;
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i].b() != other.points[i].b() || points[i].c() != other.points[i].c()) {
                return false;
            }
        }
        return true;
    }

    static <T extends EnginePoints> T copy(T to, T from) {
        to.set(from);
        return to;
    }

    public EnginePoint b() {
        return points[0];
    }

    public EnginePoint c() {
        return points[1];
    }

    public EnginePoint d() {
        return points[2];
    }

    public EnginePoint e() {
        return points[3];
    }

    public EnginePoint f() {
        return points[4];
    }

    public EnginePoint g() {
        return points[5];
    }

    public EnginePoint h() {
        return points[6];
    }

    public EnginePoint i() {
        return points[7];
    }

    public EnginePoint j() {
        return points[8];
    }

    public EnginePoint k() {
        return points[9];
    }

    public EnginePoint l() {
        return points[10];
    }

    public EnginePoint m() {
        return points[11];
    }

    public EnginePoint n() {
        return points[12];
    }

    public EnginePoint o() {
        return points[13];
    }

    public EnginePoint p() {
        return points[14];
    }

    public EnginePoint q() {
        return points[15];
    }
}
