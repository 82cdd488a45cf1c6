package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.List;

/** The makeup collections the server offers (read and cached with Gson): one item per collection. */
public final class CollectionListResponse {
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items != null ? items : new ArrayList<Item>();
    }

    public static final class Item {
        public String guid;
    }
}
