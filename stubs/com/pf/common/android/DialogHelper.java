package com.pf.common.android;

import java.lang.ref.WeakReference;

/**
 * Stands in for the maker's dialog helper: holds its dialog weakly for the dialog's helpers;
 * release() lets go of it when the dialog is dismissed.
 */
public final class DialogHelper {
    private WeakReference<Object> dialog;

    public DialogHelper(Object dialog) {
        this.dialog = new WeakReference<>(dialog);
    }

    public void release() {
        dialog = null;
    }
}
