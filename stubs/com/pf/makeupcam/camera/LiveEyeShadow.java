package com.pf.makeupcam.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stands in for the maker's makeup camera library: the live engine's eye shadow: its layers. */
public class LiveEyeShadow {
    private final List<Layer> layers;

    public LiveEyeShadow(List<Layer> layers) {
        this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
    }

    public List<Layer> getLayers() {
        return layers;
    }

    /** One layer: colour and intensity, with its shimmer. */
    public static class Layer {
        private final int color;
        private final int intensity;
        private final int shimmerColor;
        private final int shimmerIntensity;
        private final int shimmerDensity;

        public Layer(int color, int intensity, int shimmerColor, int shimmerIntensity, int shimmerDensity) {
            this.color = color;
            this.intensity = intensity;
            this.shimmerColor = shimmerColor;
            this.shimmerIntensity = shimmerIntensity;
            this.shimmerDensity = shimmerDensity;
        }

        public int getColor() {
            return color;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getShimmerColor() {
            return shimmerColor;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public int getShimmerDensity() {
            return shimmerDensity;
        }
    }
}
