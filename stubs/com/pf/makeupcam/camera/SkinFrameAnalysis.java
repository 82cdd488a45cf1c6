package com.pf.makeupcam.camera;

import android.graphics.Color;

import com.pf.makeupcam.camera.capture.AcneResult;

/**
 * Stands in for the maker's skin-analysis engine, which is native and can't be had: a plain reading
 * of a camera frame (NV21), computed from its pixels. The "face" is the frame's lit region (luma at
 * least {@link #FACE_LUMA}); its share of the frame gives the distance, the offset of its centre from
 * the frame's centre gives the head's turn, its mean brightness the lighting. Blemishes are dark
 * spots (luma below {@link #SPOT_LUMA}) inside the face: each connected spot counts once, dark red
 * ones (V of NV21 high) as pimples, the darkest as blackheads, the rest as pigmented marks. The
 * skin scores fall with the share of spot pixels, and the face's mean colour is the shade finder's
 * skin reading. No face shape, age model or texture is read.
 */
final class SkinFrameAnalysis {
    static final int FACE_LUMA = 100;
    static final int SPOT_LUMA = 70;
    private static final int BLACKHEAD_LUMA = 30;
    private static final int RED_V = 160;

    final int width;
    final int height;
    int faceLeft = Integer.MAX_VALUE;
    int faceTop = Integer.MAX_VALUE;
    int faceRight = -1;
    int faceBottom = -1;
    int facePixels;
    long faceLumaSum;
    long faceXSum;
    long faceVSum;
    long faceUSum;
    int pimples;
    int blackheads;
    int pigmentedMarks;
    int spotPixels;

    private SkinFrameAnalysis(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads the frame: the lit region's box, size, centre and brightness, and the dark spots inside its box. */
    static SkinFrameAnalysis of(LiveMakeupCtrl.FrameData frame) {
        SkinFrameAnalysis a = new SkinFrameAnalysis(frame.width, frame.height);
        byte[] data = frame.data;
        for (int y = 0; y < frame.height; y++) {
            for (int x = 0; x < frame.width; x++) {
                int luma = data[y * frame.width + x] & 0xFF;
                if (luma >= FACE_LUMA) {
                    a.facePixels++;
                    a.faceLumaSum += luma;
                    a.faceXSum += x;
                    int chroma = frame.width * frame.height + (y / 2) * frame.width + (x / 2) * 2;
                    if (chroma + 1 < data.length) {
                        a.faceVSum += data[chroma] & 0xFF;
                        a.faceUSum += data[chroma + 1] & 0xFF;
                    }
                    a.faceLeft = Math.min(a.faceLeft, x);
                    a.faceRight = Math.max(a.faceRight, x + 1);
                    a.faceTop = Math.min(a.faceTop, y);
                    a.faceBottom = Math.max(a.faceBottom, y + 1);
                }
            }
        }
        if (a.hasFace()) {
            a.countSpots(data);
        }
        return a;
    }

    boolean hasFace() {
        return facePixels * 20 >= width * height;
    }

    /** The lit region's share of the frame, 0..1. */
    float coverage() {
        return facePixels / (float) (width * height);
    }

    /** The head's turn in degrees: -45 (lit region at the left edge) to 45 (at the right edge). */
    float turnAngle() {
        if (facePixels == 0) {
            return 0f;
        }
        float centre = faceXSum / (float) facePixels + 0.5f;
        return (centre - width / 2f) / (width / 2f) * 45f;
    }

    int meanFaceLuma() {
        return facePixels == 0 ? 0 : (int) (faceLumaSum / facePixels);
    }

    /** The face's mean colour (opaque RGB, from the mean luma and chroma of its pixels): the shade finder's skin reading. */
    int faceColor() {
        if (facePixels == 0) {
            return Color.BLACK;
        }
        float luma = faceLumaSum / (float) facePixels;
        float v = faceVSum / (float) facePixels - 128;
        float u = faceUSum / (float) facePixels - 128;
        int r = clamp(luma + 1.402f * v);
        int g = clamp(luma - 0.344f * u - 0.714f * v);
        int b = clamp(luma + 1.772f * u);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The engine's check of a frame: face found, distance (1 far, 2 too close, 3 fit), frontal, lighting (0 dark, 1 dim, 2 fine). */
    SkinCare.SkinCareCheckResult check() {
        SkinCare.SkinCareCheckResult result = new SkinCare.SkinCareCheckResult();
        result.m_is_face_detected = hasFace();
        if (!result.m_is_face_detected) {
            return result;
        }
        float share = coverage();
        result.m_face_area_quality = share < 0.1f ? 1 : share > 0.9f ? 2 : 3;
        result.m_face_frontal_quality = Math.abs(turnAngle()) < 10f ? 2 : 1;
        int luma = meanFaceLuma();
        result.m_lighting_quality = luma < 120 ? 0 : luma < 150 ? 1 : 2;
        result.m_naked_eye_quality = 1;
        return result;
    }

    /** The acne found: each kind's spot count, and the grade (0-4) from their sum. */
    AcneResult acne() {
        int spots = pimples + blackheads + pigmentedMarks;
        int gea = spots == 0 ? 0 : spots <= 2 ? 1 : spots <= 5 ? 2 : spots <= 10 ? 3 : 4;
        return new AcneResult(gea, blackheads, pimples, pigmentedMarks);
    }

    /** The skin report: scores (0-100) fall with the share of spot pixels in the face; skin age rises with it. */
    SkinCare.SkinAnalysisReport report() {
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        int boxArea = Math.max(1, (faceRight - faceLeft) * (faceBottom - faceTop));
        int blemish = Math.min(100, Math.round(spotPixels * 1000f / boxArea));
        int light = meanFaceLuma() * 100 / 255;
        report.spot_report = Math.max(0, 100 - blemish);
        report.texture_report = Math.max(0, 100 - blemish / 2);
        report.wrinkle_report = Math.max(0, 100 - blackheads * 5);
        report.dark_circle_report = Math.min(100, light);
        report.total_score = (report.spot_report + report.texture_report + report.wrinkle_report + report.dark_circle_report) / 4;
        report.skin_age = 20 + (100 - report.total_score) / 2;
        return report;
    }

    private void countSpots(byte[] data) {
        boolean[] seen = new boolean[width * height];
        int[] stack = new int[width * height];
        int chroma = width * height;
        for (int y = faceTop; y < faceBottom; y++) {
            for (int x = faceLeft; x < faceRight; x++) {
                int at = y * width + x;
                if (seen[at] || (data[at] & 0xFF) >= SPOT_LUMA) {
                    continue;
                }
                int size = 0;
                int darkest = 255;
                int maxV = 0;
                int top = 0;
                stack[top++] = at;
                seen[at] = true;
                while (top > 0) {
                    int p = stack[--top];
                    int px = p % width;
                    int py = p / width;
                    size++;
                    darkest = Math.min(darkest, data[p] & 0xFF);
                    int v = chroma + (py / 2) * width + (px / 2) * 2;
                    if (v < data.length) {
                        maxV = Math.max(maxV, data[v] & 0xFF);
                    }
                    int[] next = {p - 1, p + 1, p - width, p + width};
                    for (int i = 0; i < 4; i++) {
                        int q = next[i];
                        int qx = q % width;
                        int qy = q / width;
                        if (q < 0 || q >= chroma || (i < 2 && qy != py) || qx < faceLeft || qx >= faceRight
                                || qy < faceTop || qy >= faceBottom || seen[q] || (data[q] & 0xFF) >= SPOT_LUMA) {
                            continue;
                        }
                        seen[q] = true;
                        stack[top++] = q;
                    }
                }
                spotPixels += size;
                if (maxV >= RED_V) {
                    pimples++;
                } else if (darkest < BLACKHEAD_LUMA) {
                    blackheads++;
                } else {
                    pigmentedMarks++;
                }
            }
        }
    }
}
