/*
 * Base for a row of feature tabs inside a root view: subclasses supply the Tab list, each Tab
 * bound to a view id and notified when chosen. Clicks and selectTab both go through
 * applySelection, which selects the matching view, unselects the others and calls the tab's
 * callback; only a click on an unselected tab also sends a CHANGE_TAB event. Selection lives in
 * the views' selected flag, which getSelectedIndex reads back. Each method calls getTabs again, so
 * indices agree only if it returns the same tabs in the same order.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.pf.common.utility.ViewGroupFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FeatureTabUnit {
    /**
     * isClick is true for a user click and false for selectTab.
     */
    interface OnTabSelectedListener {
        void onTabSelected(final View tabView, int index, boolean isClick);
    }

    /**
     * id is a view id looked up in the unit's root view; indexOfTab compares tabs by this id.
     */
    public static abstract class Tab implements OnTabSelectedListener {
        final int id;
        protected abstract String getName();

        public Tab(int id) {
            this.id = id;
        }
    }

    public enum FeatureTab {
        COLOR("color"),
        PATTERN("pattern"),
        EYELASHES("eyelashes"),
        MASCARA("mascara"),
        PALETTE("palette"),
        TEXTURE("texture"),
        STYLE("style");

        public String getValue() {
            return name;
        }

        FeatureTab(String name) {
            this.name = name;
        }

        private final String name;
    }

    private final View rootView;

    protected FeatureTabUnit(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Each tab id must resolve to a view in rootView, since the lookup result is used without a
     * null check; calling this again replaces the earlier listeners.
     */
    public void bindClickListeners() {
        for (final Tab tab : getTabs()) {
            rootView.findViewById(tab.id)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clicking the tab that is already selected neither reselects
                                    // nor sends an event.
                                    if (!view.isSelected()) {
                                        applySelection(tab, true);

                                        new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                                                .setFeatureTab(tab.getName())
                                                .send();
                                    }
                                }
                            });
        }
    }

    protected abstract List<Tab> getTabs();

    public void selectTab(Tab tab) {
        applySelection(tab, false);
    }

    /**
     * The callback runs before setSelected(true), so inside onTabSelected the view still reports
     * its previous selected state; the index comes from tabs.indexOf, which uses equals rather
     * than id.
     */
    private void applySelection(Tab tab, boolean isClick) {
        final List<Tab> tabs = getTabs();
        ViewGroupFinder tabViews = getTabViews(tabs);

        for (final View view : tabViews) {
            if (view.getId() == tab.id) {
                tab.onTabSelected(view, tabs.indexOf(tab), isClick);
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    private ViewGroupFinder getTabViews(Iterable<Tab> tabs) {
        Collection<View> result = new ArrayList<>();
        for (Tab tabInfo : tabs) {
            result.add(findTabView(tabInfo));
        }
        return ViewGroupFinder.of(result.toArray(new View[0]));
    }

    public View findTabView(Tab tab) {
        return rootView.findViewById(tab.id);
    }

    /**
     * Returns -1 when no tab in the current list has this id.
     */
    public int indexOfTab(Tab tab) {
        final List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); ++i) {
            if (tabs.get(i).id == tab.id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first selected tab's position, or -1 when none is selected.
     */
    public int getSelectedIndex() {
        final List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); ++i) {
            if (rootView.findViewById(tabs.get(i).id).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public void setTabsEnabled(boolean flag) {
        for (final View view : getTabViews(getTabs())) {
            view.setEnabled(flag);
        }
    }

    /**
     * Ties the color tab view id to the name sent with tab-change events.
     */
    public static abstract class ColorTab extends Tab {

        protected ColorTab() {
            super(R.id.room_tab_color);
        }

        @Override
        protected String getName() {
            return FeatureTab.COLOR.getValue();
        }
    }


    public static abstract class PatternTab extends Tab {

        protected PatternTab() {
            super(R.id.room_tab_pattern);
        }

        @Override
        protected String getName() {
            return FeatureTab.PATTERN.getValue();
        }
    }
}
