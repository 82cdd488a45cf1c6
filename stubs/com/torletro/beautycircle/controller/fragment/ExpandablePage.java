package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stands in for outside code: a community tab page whose content can expand over the tab bar.
 * The community server can't be reached here, so a page shows its name and no content.
 */
public class ExpandablePage extends ScrollablePage {
    private boolean expanded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(getPageName());
        return view;
    }

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** The Search tab's page. */
    public static class SearchPage extends ExpandablePage {
    }

    /** The Shop tab's page. */
    public static class ShopPage extends ExpandablePage {
    }

    /** The Notifications tab's page. */
    public static class NotificationsPage extends ExpandablePage {
    }

    /** The Me tab's page. */
    public static class MePage extends ExpandablePage {
    }
}
