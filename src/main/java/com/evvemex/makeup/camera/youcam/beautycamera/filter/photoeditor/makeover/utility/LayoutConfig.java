package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

public class LayoutConfig {
    /**
     * DEFAULT has every value at -1, because the Builder starts each field at -1 and no setter is
     * called.
     */
    public static LayoutConfig DEFAULT = new Builder().build();
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;
    public final int fourthValue;
    public final int fifthValue;

    public static class Builder {
        /**
         * -1 is what a field keeps when its setter is never called.
         */
        private int firstValue = -1;
        private int secondValue = -1;
        private int thirdValue = -1;
        private int fourthValue = -1;
        private int fifthValue = -1;

        /**
         * Each build copies the builder's current fields, so setter calls made later do not change
         * configs already built.
         */
        public LayoutConfig build() {
            return new LayoutConfig(this);
        }

        public Builder setFirstValue(int firstValue2) {
            this.firstValue = firstValue2;
            return this;
        }

        public Builder setSecondValue(int secondValue2) {
            this.secondValue = secondValue2;
            return this;
        }

        public Builder setThirdValue(int thirdValue2) {
            this.thirdValue = thirdValue2;
            return this;
        }

        public Builder setFourthValue(int fourthValue2) {
            this.fourthValue = fourthValue2;
            return this;
        }

        public Builder setFifthValue(int fifthValue2) {
            this.fifthValue = fifthValue2;
            return this;
        }
    }

    private LayoutConfig(Builder builder) {
        this.firstValue = builder.firstValue;
        this.secondValue = builder.secondValue;
        this.thirdValue = builder.thirdValue;
        this.fourthValue = builder.fourthValue;
        this.fifthValue = builder.fifthValue;
    }
}
