/*
 * Immutable holder of five int settings made through its Builder. Any value whose setter was not
 * called is -1, and DEFAULT has all five at -1.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

public class LayoutConfig {
    public static LayoutConfig DEFAULT = new Builder().build();
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;
    public final int fourthValue;
    public final int fifthValue;

    public static class Builder {
        /**
         * Each value stays -1 unless its setter is called before build.
         */
        private int firstValue = -1;
        private int secondValue = -1;
        private int thirdValue = -1;
        private int fourthValue = -1;
        private int fifthValue = -1;

        /**
         * build copies the builder's current values into a new config, so later setter calls on
         * the same builder leave configs already built unchanged.
         */
        public LayoutConfig build() {
            return new LayoutConfig(this);
        }

        public Builder setFirstValue(int firstValue) {
            this.firstValue = firstValue;
            return this;
        }

        public Builder setSecondValue(int secondValue) {
            this.secondValue = secondValue;
            return this;
        }

        public Builder setThirdValue(int thirdValue) {
            this.thirdValue = thirdValue;
            return this;
        }

        public Builder setFourthValue(int fourthValue) {
            this.fourthValue = fourthValue;
            return this;
        }

        public Builder setFifthValue(int fifthValue) {
            this.fifthValue = fifthValue;
            return this;
        }
    }

    /**
     * Private, so instances come only from Builder.build or DEFAULT.
     */
    private LayoutConfig(Builder builder) {
        this.firstValue = builder.firstValue;
        this.secondValue = builder.secondValue;
        this.thirdValue = builder.thirdValue;
        this.fourthValue = builder.fourthValue;
        this.fifthValue = builder.fifthValue;
    }
}
