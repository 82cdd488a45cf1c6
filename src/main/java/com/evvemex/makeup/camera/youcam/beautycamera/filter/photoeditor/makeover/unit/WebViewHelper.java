package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;

/**
 * The bar over the in-call web view (VideoConsultBaseUI): the page's address, its title and top bar
 * flags, and who closes the page. The call layout has no bar views, so the bar's state is kept here.
 */
public final class WebViewHelper {
    private Runnable onClose;
    private String searchText = "";
    private boolean topBarHidden;
    private boolean titleVisible;

    public WebViewHelper(Activity activity) {
    }

    public void setOnCloseListener(Runnable onClose) {
        this.onClose = onClose;
    }

    /** The page being opened: its address is the bar's text. */
    public void showSearchWithText(String url) {
        searchText = url == null ? "" : url;
    }

    public void setTopBarHidden(boolean hidden) {
        topBarHidden = hidden;
    }

    public void setTitleVisible(boolean visible) {
        titleVisible = visible;
    }

    /** Closes the open page (its close listener) before another screen takes over. */
    public void hide() {
        if (onClose != null) {
            onClose.run();
        }
    }

    /** The call screen is gone: the close listener is dropped. */
    public void release() {
        onClose = null;
    }
}
