package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.widget.ListView;

/**
 * Stands in for outside code: the community's list of posts by followed users.
 */
public class FollowingPostAdapter extends PfBasePostListAdapter {
    public FollowingPostAdapter(Activity activity, ListView listView, int itemLayout, String category, String query, Callback callback) {
        super(activity, listView, itemLayout, category, query, callback);
    }
}
