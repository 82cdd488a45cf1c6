package com.torletro.beautycircle.controller.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Tags;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the pages of the community's daily horoscope card.
 */
public class HoroscopeAdapter extends PagerAdapter {
    private final List<Post> horoscopes = new ArrayList<>();
    private boolean trackVisible;

    /** Hears taps on the card. */
    public interface Listener {
        void onRelatedPostClick(Tags.RelatedPosts post);

        void onSeeMoreClick(Post post);
    }

    /** Turns on the tracking of which page is visible. */
    public void setTrackVisible(boolean trackVisible) {
        this.trackVisible = trackVisible;
    }

    @Override
    public int getCount() {
        return horoscopes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
