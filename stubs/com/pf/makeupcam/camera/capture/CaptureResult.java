package com.pf.makeupcam.camera.capture;

import android.graphics.Bitmap;

import java.util.List;

/** Stands in for the maker's makeup camera library: a captured frame: the original, the analysed and the comparison image, the faces and acne found. */
public class CaptureResult {
    private final Bitmap originalImage;
    private final Bitmap resultImage;
    private final Bitmap compareImage;
    private final List<?> faces;
    private AcneResult acneResult;

    public CaptureResult(Bitmap originalImage, Bitmap resultImage, Bitmap compareImage, List<?> faces, AcneResult acneResult) {
        this.originalImage = originalImage;
        this.resultImage = resultImage;
        this.compareImage = compareImage;
        this.faces = faces;
        this.acneResult = acneResult;
    }

    public Bitmap getOriginalImage() {
        return originalImage;
    }

    public Bitmap getResultImage() {
        return resultImage;
    }

    public Bitmap getCompareImage() {
        return compareImage;
    }

    public List<?> getFaces() {
        return faces;
    }

    public AcneResult getAcneResult() {
        return acneResult;
    }

    /** The acne detection's result for this frame (LiveMakeupCtrl.detectAcne). */
    public void setAcneResult(AcneResult acneResult) {
        this.acneResult = acneResult;
    }
}
