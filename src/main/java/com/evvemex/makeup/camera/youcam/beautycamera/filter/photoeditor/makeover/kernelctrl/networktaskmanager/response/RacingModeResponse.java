package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

/**
 * The Gson-mapped racing-mode reply: one item per ad unit queried, each saying whether racing mode
 * is on for it.
 */
public class RacingModeResponse {

    private List<Item> items;

    public List<Item> getItems() {
        return items == null ? Collections.<Item>emptyList() : items;
    }

    /** Racing mode of one ad unit. */
    public static class Item {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
