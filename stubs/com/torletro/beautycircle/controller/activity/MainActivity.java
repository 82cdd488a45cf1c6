package com.torletro.beautycircle.controller.activity;

import com.torletro.beautycircle.BaseArcMenuActivity;

/**
 * Stands in for outside code: the community SDK's main (tabbed) activity.
 */
public class MainActivity extends BaseArcMenuActivity {

    /** The main page's tabs, by their position in the tab bar. */
    public enum TabPage {
        INVALID(-1), DISCOVERY(0), SEARCH(1), SHOP(2), ADD(3), NOTIFICATIONS(4), ME(5);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
