package com.torletro.beautycircle.controller.cards.live;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for outside code: the launcher card of brands' upcoming live shows. The schedule
 * comes from the community server, which can't be reached here, so the card stays hidden.
 */
public class LiveBrandCard {
    private final ViewGroup container;
    private boolean active;

    public LiveBrandCard(Activity activity, ViewGroup container) {
        this.container = container;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Starts or stops the card's schedule updates. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
