package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: the shade finder's reading of a face: skin colour and best matches. */
public class ShadeReport {
    public int skin_color;
    public int pantone_color;
    public String imatch_color_name_1st;
    public String imatch_color_name_2nd;

    public ShadeReport() {
    }

    public ShadeReport(ShadeReport other) {
        skin_color = other.skin_color;
        pantone_color = other.pantone_color;
        imatch_color_name_1st = other.imatch_color_name_1st;
        imatch_color_name_2nd = other.imatch_color_name_2nd;
    }

    /** Told each reading, with the frame's fitness and the frame. */
    public interface Listener {
        void onReport(ShadeReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.FrameData frame);
    }
}
