package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Tags;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the pages of the community's daily horoscope card, one a horoscope
 * post: its title, its text and a "See more" button that tells the listener and opens the post.
 */
public class HoroscopeAdapter extends PagerAdapter {
    private final List<Post> horoscopes = new ArrayList<>();
    private boolean trackVisible;
    private Listener listener;

    /** Hears taps on the card. */
    public interface Listener {
        void onRelatedPostClick(Tags.RelatedPosts post);

        void onSeeMoreClick(Post post);
    }

    /** Turns on the tracking of which page is visible. */
    public void setTrackVisible(boolean trackVisible) {
        this.trackVisible = trackVisible;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The card's horoscopes, in page order. */
    public void setHoroscopes(List<Post> posts) {
        horoscopes.clear();
        if (posts != null) {
            horoscopes.addAll(posts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return horoscopes.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Post post = horoscopes.get(position);
        final Context context = container.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(post.title);
        page.addView(title);
        TextView text = new TextView(context);
        text.setText(post.content);
        page.addView(text);
        Button seeMore = new Button(context);
        seeMore.setText("See more");
        seeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSeeMoreClick(post);
                }
                if (context instanceof Activity && post.postId != null) {
                    Intents.openPost((Activity) context, String.valueOf(post.postId), "horoscope");
                }
            }
        });
        page.addView(seeMore);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
