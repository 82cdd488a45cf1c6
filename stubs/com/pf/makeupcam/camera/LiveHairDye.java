package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: the live engine's hair dye, as its source describes it. */
public class LiveHairDye {
    private final HairDyeSource source;

    public LiveHairDye(HairDyeSource source) {
        this.source = source;
    }

    public HairDyeSource getSource() {
        return source;
    }
}
