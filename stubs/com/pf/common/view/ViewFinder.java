package com.pf.common.view;

import android.view.View;

/** Stands in for the maker's view finder: the given view, which must not be null. */
public final class ViewFinder {
    private ViewFinder() {
    }

    public static View of(View view) {
        if (view == null) {
            throw new NullPointerException("view is null");
        }
        return view;
    }
}
