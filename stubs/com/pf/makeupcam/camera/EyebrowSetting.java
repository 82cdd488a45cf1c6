package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: the shape settings of a live eyebrow. */
public class EyebrowSetting {
    public final int thickness;
    public final int offset;
    public final int positionX;
    public final int positionY;
    public final int shapeIntensity;
    public final int blur;
    public final int angle;

    EyebrowSetting(Builder b) {
        thickness = b.thickness;
        offset = b.offset;
        positionX = b.positionX;
        positionY = b.positionY;
        shapeIntensity = b.shapeIntensity;
        blur = b.blur;
        angle = b.angle;
    }

    /** Builds eyebrow settings. */
    public static class Builder {
        int thickness;
        int offset;
        int positionX;
        int positionY;
        int shapeIntensity;
        int blur;
        int angle;

        public Builder setThickness(int v) {
            thickness = v;
            return this;
        }

        public Builder setOffset(int v) {
            offset = v;
            return this;
        }

        public Builder setPositionX(int v) {
            positionX = v;
            return this;
        }

        public Builder setPositionY(int v) {
            positionY = v;
            return this;
        }

        public Builder setShapeIntensity(int v) {
            shapeIntensity = v;
            return this;
        }

        public Builder setBlur(int v) {
            blur = v;
            return this;
        }

        public Builder setAngle(int v) {
            angle = v;
            return this;
        }

        public EyebrowSetting build() {
            return new EyebrowSetting(this);
        }
    }
}
