package com.torletro.beautycircle.controller.cards.live;

import android.app.Activity;
import android.view.View;

/**
 * Stands in for outside code: the launcher card of upcoming live shows. The schedule comes from
 * the community server, which can't be reached here, so the card has no shows and stays hidden.
 */
public class LiveScheduleCard {
    private final View view;
    private final ShowListener showListener;
    private ClickListener clickListener;
    private boolean active;
    private boolean enabled;

    /** Hears the card being shown. */
    public interface ShowListener {
        void onShow();
    }

    /** Hears taps on the card. */
    public interface ClickListener {
        void onClick();
    }

    public LiveScheduleCard(Activity activity, View view, ShowListener showListener) {
        this.view = view;
        this.showListener = showListener;
        if (view != null) {
            view.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClick();
                }
            });
        }
        updateVisibility();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /** Starts or stops the card's schedule updates. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Lets the card show when the card list names it. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateVisibility();
    }

    /** True when the card is on screen. */
    public boolean isShown() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public View getView() {
        return view;
    }

    /** The card shows only with shows to list, and there are none without the server. */
    private void updateVisibility() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
