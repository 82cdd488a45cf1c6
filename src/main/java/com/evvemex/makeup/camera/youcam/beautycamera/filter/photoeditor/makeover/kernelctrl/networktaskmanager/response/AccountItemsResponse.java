package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The items the signed-in account owns, one per asked id (as stored in the account item table). */
public final class AccountItemsResponse {
    private final List<Item> items;

    public AccountItemsResponse(List<Item> items) {
        this.items = new ArrayList<>(items);
    }

    public List<Item> getItems() {
        return items;
    }

    /** One owned item: its id and the server's JSON of it. */
    public static final class Item {
        public final String id;
        public final JSONObject json;

        public Item(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }
    }
}
