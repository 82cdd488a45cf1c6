package com.torletro.beautycircle.controller.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stands in for outside code: a community tab page built around a pull-to-refresh list.
 */
public class ScrollablePage extends LauncherPage {
    protected View scrollableView;
    protected View footerView;
    protected ListAdapter listAdapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected boolean listInitialized;

    /**
     * Finds the page's list and pull-to-refresh layout in root and adds the given header and
     * footer layouts (either may be null) to the list.
     */
    protected void initList(LayoutInflater inflater, View root, Integer headerLayout, Integer footerLayout) {
        scrollableView = find(root, ListView.class);
        swipeRefreshLayout = find(root, SwipeRefreshLayout.class);
        if (swipeRefreshLayout == null) {
            swipeRefreshLayout = new SwipeRefreshLayout(root.getContext());
        }
        swipeRefreshLayout.setOnRefreshListener(this::onRetry);
        if (scrollableView instanceof ListView) {
            ListView list = (ListView) scrollableView;
            if (headerLayout != null) {
                list.addHeaderView(inflater.inflate(headerLayout, list, false));
            }
            if (footerLayout != null) {
                footerView = inflater.inflate(footerLayout, list, false);
                list.addFooterView(footerView);
            }
        }
        if (footerView == null) {
            footerView = new View(root.getContext());
        }
        onListCreated();
    }

    /** Runs once the list, header and footer exist. */
    protected void onListCreated() {
    }

    /** The user pulled to refresh, or the page asks for its content again. */
    protected void onRetry() {
        setRefreshing(false);
    }

    protected void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (scrollableView instanceof ListView) {
            listAdapter = ((ListView) scrollableView).getAdapter();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the page's content loads with a smooth scroll; the community page leaves it off. */
    protected boolean firstScroll;
}
