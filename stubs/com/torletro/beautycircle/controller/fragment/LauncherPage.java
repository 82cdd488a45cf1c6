package com.torletro.beautycircle.controller.fragment;

import android.support.v4.app.Fragment;

/**
 * Stands in for outside code: the community SDK's page of the main tab bar.
 */
public class LauncherPage extends Fragment {
    private boolean pageSelected;

    /** The page's tab became the shown one. */
    public void onPageSelected(int position) {
        pageSelected = true;
    }

    /** Another tab became the shown one. */
    public void onPageUnselected() {
        pageSelected = false;
    }
}
