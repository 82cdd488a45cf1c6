/*
 * Holds the brands of a skincare reply; each brand carries its id, a version number and an icon
 * whose url gives the image address.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare;

import java.util.ArrayList;
import java.util.List;

/** Skincare brands (Gson), each kept in the brand cache under its id. */
public final class SkincareBrandList {
    private final List<Brand> brands;

    public SkincareBrandList(List<Brand> brands) {
        // Copies the given list, so later changes to the caller's list don't reach here; a null
        // list throws NullPointerException.
        this.brands = new ArrayList<>(brands);
    }

    public List<Brand> getBrands() {
        return brands;
    }

    public static final class Brand {
        private String id;
        private long version;
        private Icon icon;

        public String getId() {
            return id;
        }

        public long getVersion() {
            return version;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    public static final class Icon {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
