/*
 * Carries a panel's starting selection as final fields copied from a Builder, so a built selection
 * never changes; the builder stays usable, and each build takes the values set up to that call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

/** What a makeup panel starts with selected: SKU, palette, pattern and colour indexes (-1: none) and its state. */
public final class PanelSelection {
    public final int skuIndex;
    public final int paletteIndex;
    public final int patternIndex;
    public final int colorIndex;
    public final int state;

    private PanelSelection(Builder builder) {
        skuIndex = builder.skuIndex;
        paletteIndex = builder.paletteIndex;
        patternIndex = builder.patternIndex;
        colorIndex = builder.colorIndex;
        state = builder.state;
    }

    public static final class Builder {
        private int skuIndex = -1;
        private int paletteIndex = -1;
        private int patternIndex = -1;
        private int colorIndex = -1;
        /**
         * Unlike the indexes, state starts at 0 when it is never set.
         */
        private int state;

        /**
         * Setters return the same builder for chaining: new
         * Builder().skuIndex(2).colorIndex(0).build() gives SKU 2 and colour 0, with palette and
         * pattern at -1 and state 0.
         */
        public Builder skuIndex(int index) {
            skuIndex = index;
            return this;
        }

        public Builder paletteIndex(int index) {
            paletteIndex = index;
            return this;
        }

        public Builder patternIndex(int index) {
            patternIndex = index;
            return this;
        }

        public Builder colorIndex(int index) {
            colorIndex = index;
            return this;
        }

        public Builder state(int state) {
            this.state = state;
            return this;
        }

        public PanelSelection build() {
            return new PanelSelection(this);
        }
    }
}
