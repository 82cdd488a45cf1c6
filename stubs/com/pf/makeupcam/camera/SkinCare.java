package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: the skin care engine's results, as plain fields. */
public final class SkinCare {
    private SkinCare() {
    }

    /** How fit a camera frame is for skin analysis (quality levels as the engine grades them). */
    public static class SkinCareCheckResult {
        public boolean m_is_face_detected;
        public int m_face_area_quality;
        public int m_face_frontal_quality;
        public int m_lighting_quality;
        public int m_naked_eye_quality;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            m_is_face_detected = other.m_is_face_detected;
            m_face_area_quality = other.m_face_area_quality;
            m_face_frontal_quality = other.m_face_frontal_quality;
            m_lighting_quality = other.m_lighting_quality;
            m_naked_eye_quality = other.m_naked_eye_quality;
        }
    }

    /** A skin analysis: skin age, total score and the part scores. */
    public static class SkinAnalysisReport {
        public int skin_age;
        public int total_score;
        public int spot_report;
        public int wrinkle_report;
        public int texture_report;
        public int dark_circle_report;
    }
}
