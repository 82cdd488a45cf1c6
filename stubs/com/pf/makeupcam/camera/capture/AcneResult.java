package com.pf.makeupcam.camera.capture;

/** Stands in for the maker's makeup camera library: the acne counts found on a face. */
public class AcneResult {
    private final int gea;
    private final int blackhead;
    private final int pimple;
    private final int pigmentedMark;

    public AcneResult(int gea, int blackhead, int pimple, int pigmentedMark) {
        this.gea = gea;
        this.blackhead = blackhead;
        this.pimple = pimple;
        this.pigmentedMark = pigmentedMark;
    }

    public int getGea() {
        return gea;
    }

    public int getBlackhead() {
        return blackhead;
    }

    public int getPimple() {
        return pimple;
    }

    public int getPigmentedMark() {
        return pigmentedMark;
    }
}
