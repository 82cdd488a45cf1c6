package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

/** The app's built-in makeup items: patterns bundled in the assets (MakeupAssetLookup), by guid and mode. */
public final class BuiltInItems {

    private BuiltInItems() {
    }

    public static final class Item {
        private final String name;

        Item(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The bundled item of the guid for the mode, named by its file (without extension); null when none is bundled. */
    public static Item find(String guid, BeautyMode mode) {
        MakeupAssetLookup.Asset asset = MakeupAssetLookup.find(guid, mode);
        if (asset == null) {
            return null;
        }
        String fileName = asset.getFileName();
        int dot = fileName.lastIndexOf('.');
        return new Item(dot > 0 ? fileName.substring(0, dot) : fileName);
    }

    /** The patterns of the list that are built in (bundled) for the mode, in order. */
    public static List<SkuUnit.Pattern2> filter(BeautyMode mode, List<?> patterns) {
        List<SkuUnit.Pattern2> builtIn = new ArrayList<>();
        for (Object item : patterns) {
            SkuUnit.Pattern2 pattern = (SkuUnit.Pattern2) item;
            if (pattern.isCustom() || find(pattern.getId(), mode) != null) {
                builtIn.add(pattern);
            }
        }
        return builtIn;
    }
}
