package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torletro.beautycircle.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for outside code: the community's paged post list adapter. Pages come from the
 * community server, which can't be reached here, so a load adds no posts and ends the paging.
 */
public class PfBasePostListAdapter extends BaseAdapter {
    /** Follow state of the post creators the list shows, by user id. */
    public final Map<Long, Boolean> followStates = new HashMap<>();
    /** Ids of the posts shown since the last impression report. */
    public final Set<Long> shownPostIds = new LinkedHashSet<>();
    /** Set when the list must reload on the next resume. */
    public boolean needRefresh;
    protected final Activity activity;
    protected final int itemLayout;
    private final Callback callback;
    private final List<Post> posts = new ArrayList<>();
    private boolean enabled;
    private boolean hasMore = true;

    /** Hears the list's paging. */
    public interface Callback {
        void onPageLoaded(int postCount, boolean hasMore);
    }

    public PfBasePostListAdapter(Activity activity, ListView listView, int itemLayout, String category, String query, Callback callback) {
        this.activity = activity;
        this.itemLayout = itemLayout;
        this.callback = callback;
        if (listView != null) {
            listView.setAdapter(this);
        }
    }

    /** Turns the list on or off; an off list loads nothing. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts the list: loads the first page when on. */
    public void start() {
        if (posts.isEmpty()) {
            loadPosts();
        }
    }

    public boolean hasMore() {
        return enabled && hasMore;
    }

    /** Asks the community server for the next page; with no server the paging ends. */
    public void loadPosts() {
        if (!enabled) {
            return;
        }
        hasMore = false;
        needRefresh = false;
        notifyDataSetChanged();
        if (callback != null) {
            callback.onPageLoaded(posts.size(), false);
        }
    }

    public void clearPosts() {
        posts.clear();
        shownPostIds.clear();
        hasMore = true;
        notifyDataSetChanged();
    }

    /** Reloads from the first page. */
    public void reload() {
        clearPosts();
        loadPosts();
    }

    public void setFollowState(Long userId, Boolean follow) {
        followStates.put(userId, follow);
    }

    /** Redraws the posts, e.g. after a follow change. */
    public void refreshPosts() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = posts.get(position).postId;
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(itemLayout, parent, false);
        Long id = posts.get(position).postId;
        if (id != null) {
            shownPostIds.add(id);
        }
        return view;
    }
}
