package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for outside code: the community SDK's bottom tab bar.
 */
public class BottomBarFragment extends Fragment {
    /** Set when a tab shows its "new" mark; the stay report reads and clears it. */
    public boolean newIconShown;
    private OnTabSelectListener listener;
    private final TextView[] tabViews = new TextView[Tab.values().length];
    private Tab selected = Tab.Home;
    private boolean addTabActions;
    private Runnable cameraAction;
    private Runnable launcherAction;

    /** The bar's tabs, in order. */
    public enum Tab {
        Home, Search, Shop, Add, Notifications, Me
    }

    /** Hears tab taps; returns false to refuse the selection. */
    public interface OnTabSelectListener {
        boolean onTabSelected(Tab tab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        for (final Tab tab : Tab.values()) {
            TextView view = new TextView(inflater.getContext());
            view.setText(tab.name());
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> onTabClick(tab));
            tabViews[tab.ordinal()] = view;
            bar.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        setSelectedTab(selected, false);
        return bar;
    }

    /**
     * The Add tab, while its actions are on, opens the camera when tapped again and the launcher
     * page otherwise.
     */
    private void onTabClick(Tab tab) {
        boolean reselect = tab == selected;
        if (listener != null && !listener.onTabSelected(tab)) {
            return;
        }
        setSelectedTab(tab, true);
        if (tab == Tab.Add && addTabActions) {
            Runnable action = reselect ? cameraAction : launcherAction;
            if (action != null) {
                action.run();
            }
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedTab(Tab tab, boolean selectedByUser) {
        selected = tab;
        for (TextView view : tabViews) {
            if (view != null) {
                view.setSelected(view == tabViews[tab.ordinal()]);
            }
        }
    }

    public void setAddTabActions(boolean enabled, Runnable cameraAction, Runnable launcherAction) {
        addTabActions = enabled;
        this.cameraAction = cameraAction;
        this.launcherAction = launcherAction;
    }

    /** Redraws the tabs' marks; with no community server there are no unread counts. */
    public void refreshBadges() {
        for (TextView view : tabViews) {
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
