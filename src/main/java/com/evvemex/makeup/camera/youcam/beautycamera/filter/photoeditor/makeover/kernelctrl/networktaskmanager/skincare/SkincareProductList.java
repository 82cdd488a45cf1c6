package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare;

import java.util.ArrayList;
import java.util.List;

/** Skincare products (Gson), each kept in the product cache under its id. */
public final class SkincareProductList {
    private final List<Product> products;

    public SkincareProductList(List<Product> products) {
        this.products = new ArrayList<>(products);
    }

    public List<Product> getProducts() {
        return products;
    }

    public static final class Product {
        private String id;
        private long version;

        public String getId() {
            return id;
        }

        public long getVersion() {
            return version;
        }
    }
}
