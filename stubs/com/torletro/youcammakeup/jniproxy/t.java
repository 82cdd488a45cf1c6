package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): a face's feature
 * points, part by part; b()/c() are the eyebrows, a(part)/b(part) set a part (b: the second of a pair).
 */
public class t extends FaceResult {
    private u b = new u();
    private u c = new u();
    private x d = new x();
    private x e = new x();
    private w_2 f = new w_2();
    private w_2 g = new w_2();
    private af h = new af();
    private af i = new af();
    private ab j = new ab();
    private aa k = new aa();
    private v l = new v();
    private y m = new y();

    public t() {
    }

    /** A deep copy. */
    public t(t o) {
        b = EnginePoints.copy(new u(), o.b);
        c = EnginePoints.copy(new u(), o.c);
        d = EnginePoints.copy(new x(), o.d);
        e = EnginePoints.copy(new x(), o.e);
        f = EnginePoints.copy(new w_2(), o.f);
        g = EnginePoints.copy(new w_2(), o.g);
        h = EnginePoints.copy(new af(), o.h);
        i = EnginePoints.copy(new af(), o.i);
        j = EnginePoints.copy(new ab(), o.j);
        k = EnginePoints.copy(new aa(), o.k);
        l = EnginePoints.copy(new v(), o.l);
        m = EnginePoints.copy(new y(), o.m);
        setFirst(o.getFirst());
        setSecond(o.getSecond());
    }

    /** Whether every part has the same points. */
    public boolean b(t o) {
        return o != null && b.isEqual(o.b) && c.isEqual(o.c) && d.isEqual(o.d) && e.isEqual(o.e) && f.isEqual(o.f)
                && g.isEqual(o.g) && h.isEqual(o.h) && i.isEqual(o.i) && j.isEqual(o.j) && k.isEqual(o.k)
                && l.isEqual(o.l) && m.isEqual(o.m);
    }

    public u b() {
        return b;
    }

    public u c() {
        return c;
    }

    public x d() {
        return d;
    }

    public x e() {
        return e;
    }

    public w_2 f() {
        return f;
    }

    public w_2 g() {
        return g;
    }

    public af h() {
        return h;
    }

    public af i() {
        return i;
    }

    public ab j() {
        return j;
    }

    public aa k() {
        return k;
    }

    public v l() {
        return l;
    }

    public y m() {
        return m;
    }

    public void a(u p) {
        b = p;
    }

    public void b(u p) {
        c = p;
    }

    public void a(x p) {
        d = p;
    }

    public void b(x p) {
        e = p;
    }

    public void a(w_2 p) {
        f = p;
    }

    public void b(w_2 p) {
        g = p;
    }

    public void a(af p) {
        h = p;
    }

    public void b(af p) {
        i = p;
    }

    public void a(ab p) {
        j = p;
    }

    public void a(aa p) {
        k = p;
    }

    public void a(v p) {
        l = p;
    }

    public void a(y p) {
        m = p;
    }
}
