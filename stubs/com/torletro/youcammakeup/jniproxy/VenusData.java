package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): a face's analysis: its shape points (FeatureGroup) and
 * the settings a makeup run reads (one-letter members as the engine's proxy names them).
 */
public class VenusData extends FeatureGroup {
    private ad smoothEye = new ad();
    private t features = new t();
    private s leftEye;
    private s rightEye;
    private u leftBrow;
    private u rightBrow;
    private final ay eyeDepth = new ay();
    private boolean eyeDepthEnabled;
    private boolean changed;
    private int lineWidth;
    private float lineBlur;
    private int lineAlpha;
    private p linePoints;
    private z lineLeft;
    private z lineRight;

    public VenusData() {
    }

    public VenusData(VenusData other) {
        for (int i = 0; i < 6; i++) {
            Point from = other.point(i);
            point(i).set(from.getX(), from.getY());
        }
        smoothEye = new ad(other.smoothEye);
        features = new t(other.features);
        leftEye = other.leftEye;
        rightEye = other.rightEye;
        leftBrow = other.leftBrow;
        rightBrow = other.rightBrow;
        eyeDepth.a(other.eyeDepth.b());
        eyeDepthEnabled = other.eyeDepthEnabled;
        changed = other.changed;
        a(other.lineWidth, other.lineBlur, other.lineAlpha, other.linePoints, other.lineLeft, other.lineRight);
    }

    /** Sets the eye smoothing area, the feature points and the two eyes. */
    public void a(ad smoothEye, t features, s leftEye, s rightEye) {
        this.smoothEye = smoothEye;
        this.features = features;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        changed = true;
    }

    /** Sets the two eyebrows. */
    public void a(u left, u right) {
        leftBrow = left;
        rightBrow = right;
        changed = true;
    }

    /** Reads the two eyebrows into the given ones. */
    public void b(u left, u right) {
        if (leftBrow != null) {
            left.set(leftBrow);
            right.set(rightBrow);
        }
    }

    /** The makeup cache mode of the last run: none (-1) in the stand-in. */
    public int b() {
        return -1;
    }

    public ad c() {
        return smoothEye;
    }

    public t d() {
        return features;
    }

    public s e() {
        return leftEye;
    }

    public s f() {
        return rightEye;
    }

    /** The makeup run's result code: the stand-in reports whether the settings changed. */
    public boolean g() {
        return changed;
    }

    /** The face parameters of the last run: none in the stand-in. */
    public bb k() {
        return null;
    }

    public boolean l() {
        return eyeDepthEnabled;
    }

    public void l(boolean enabled) {
        eyeDepthEnabled = enabled;
    }

    /** Whether the settings changed since the last makeup run. */
    public boolean m() {
        return changed;
    }

    /** Works out the eye depth before it is read (the stand-in keeps it as set). */
    public void n() {
    }

    public boolean o() {
        return linePoints != null;
    }

    public p p() {
        return linePoints;
    }

    public int q() {
        return lineWidth;
    }

    public float r() {
        return lineBlur;
    }

    public int s() {
        return lineAlpha;
    }

    public z t() {
        return lineLeft;
    }

    public z u() {
        return lineRight;
    }

    public boolean v() {
        return leftBrow != null;
    }

    /** Whether a hair dye is in the settings: the stand-in engine dyes no hair. */
    public boolean w() {
        return false;
    }

    /** Whether alignment data is held for the first / second group: none in the stand-in. */
    public boolean y() {
        return false;
    }

    public boolean z() {
        return false;
    }

    public void a(int width, float blur, int alpha, p points, z left, z right) {
        lineWidth = width;
        lineBlur = blur;
        lineAlpha = alpha;
        linePoints = points;
        lineLeft = left;
        lineRight = right;
    }

    public void a(ay depth) {
        eyeDepth.a(depth.b());
        changed = true;
    }

    public void b(ay depth) {
        depth.a(eyeDepth.b());
    }

    /** Fills the face parameters of the last run: none in the stand-in. */
    public void a(bb params) {
    }

    /** Fills the lip parameters of the last run: none in the stand-in. */
    public void a(be params) {
    }

    private Point point(int index) {
        switch (index) {
            case 0: return getFirst();
            case 1: return getSecond();
            case 2: return getThird();
            case 3: return getFourth();
            case 4: return getFifth();
            default: return getSixth();
        }
    }
}
