package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

/**
 * Drives the live show card, a header row of the home list: it follows whether the card is in
 * view while the list scrolls and tells its listener once when the user has scrolled the card
 * into sight.
 */
public class LiveShowCardHelper {

    /** Told when the user has scrolled the card into sight. */
    public interface OnCardListener {
        void onCardScrolledIntoView();
    }

    private final View cardView;
    private OnCardListener listener;
    private boolean inView = true;
    private boolean resumed;
    private boolean reported;

    public LiveShowCardHelper(Activity activity, View cardView, int launchCount, ListView listView, OnCardListener listener) {
        this.cardView = cardView;
        this.listener = listener;
    }

    /** The home page is shown again: scrolling is followed from now on. */
    public void resume() {
        resumed = true;
    }

    /** The home page is left or destroyed: nothing is reported any more. */
    public void release() {
        resumed = false;
        listener = null;
    }

    /** The list scrolled: the first time the card shows on screen, the listener is told. */
    public void onListScroll() {
        if (!resumed || reported || !inView || listener == null) {
            return;
        }
        if (cardView.isShown() && cardView.getGlobalVisibleRect(new Rect())) {
            reported = true;
            listener.onCardScrolledIntoView();
        }
    }

    /** The card's row crossed the top of the list: true when it is back in view. */
    public void setCardInView(boolean inView) {
        this.inView = inView;
    }
}
