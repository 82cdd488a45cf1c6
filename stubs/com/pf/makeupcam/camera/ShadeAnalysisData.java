package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: a shade reading with its frame check. */
public class ShadeAnalysisData {
    public final ShadeReport report;
    public final ShadeFinderQualityCheck qualityCheck;

    public ShadeAnalysisData(ShadeReport report, ShadeFinderQualityCheck qualityCheck) {
        this.report = report;
        this.qualityCheck = qualityCheck;
    }
}
