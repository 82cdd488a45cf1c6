package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.pf.common.AppContext;
import com.pf.ymk.model.BeautyMode;

import java.io.IOException;

/** Makeup pattern files bundled in the app's assets ("makeup/"), found by pattern id. */
public final class MakeupAssetLookup {
    private static final String FOLDER = "makeup";

    private MakeupAssetLookup() {
    }

    public static final class Asset {
        private final String fileName;
        private final boolean colored;

        Asset(String fileName, boolean colored) {
            this.fileName = fileName;
            this.colored = colored;
        }

        public String getFileName() {
            return fileName;
        }

        /** A wig model that carries its own hair colour. */
        public boolean isColored() {
            return colored;
        }
    }

    /** The bundled file named after the pattern id (any extension); null when none is bundled. */
    public static Asset find(String patternId, BeautyMode mode) {
        try {
            String[] names = AppContext.get().getAssets().list(FOLDER);
            for (String name : names != null ? names : new String[0]) {
                if (name.equals(patternId) || name.startsWith(patternId + ".")) {
                    return new Asset(name, mode == BeautyMode.WIG && name.contains("colored"));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
