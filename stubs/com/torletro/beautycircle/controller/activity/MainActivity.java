package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment;

/**
 * Stands in for outside code: the community SDK's main (tabbed) activity. When the app has set
 * its own main page (BcLib.setMainPageClass), the request goes there with its "TabPage";
 * otherwise this page shows the Discover tab.
 */
public class MainActivity extends BaseArcMenuActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<? extends Activity> main = BcLib.getMainPageClass();
        if (main != null && main != getClass()) {
            startActivity(new Intent(getIntent()).setClass(this, main));
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setId(View.generateViewId());
        setContentView(root);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(root.getId(), new DiscoverFragment()).commit();
        }
    }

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
