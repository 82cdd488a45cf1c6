package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;

import java.io.IOException;
import java.util.List;

import ycl.livecore.pages.live.fragment.AudienceFragment;

/**
 * Stands in for outside code: the community page of a live show. It lays out the page's content
 * (getContentLayoutId), the live panel and the audience page inside it. Live video is a plain
 * stand-in, and checkout needs the shop server, which can't be reached here.
 */
public class LiveAudienceActivity extends BaseActivity {
    protected DraggableLivePanel livePanel;
    protected AudienceFragment audienceFragment;
    protected View liveOverlay;
    protected final WebHelper webHelper = new WebHelper();
    protected boolean sponsoredMode;
    protected boolean sponsoredModeEntered;
    protected boolean liveCameraMode;
    protected boolean bradLiveMode;

    /** Opens shop pages of the live show in the in-app viewer. */
    public class WebHelper {
        public void openUrl(String url) {
            if (url != null) {
                Intents.openWebView(LiveAudienceActivity.this, url, 0, 0L, null, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getContentLayoutId();
        FrameLayout root = new FrameLayout(this);
        if (layout != 0) {
            getLayoutInflater().inflate(layout, root, true);
        }
        livePanel = find(root);
        if (livePanel == null) {
            livePanel = new DraggableLivePanel(this);
            root.addView(livePanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (livePanel.getId() == View.NO_ID) {
            livePanel.setId(View.generateViewId());
        }
        liveOverlay = new View(this);
        livePanel.addView(liveOverlay);
        setContentView(root);
        audienceFragment = new AudienceFragment();
        getSupportFragmentManager().beginTransaction().add(livePanel.getId(), audienceFragment).commitNowAllowingStateLoss();
        setupLivePanel();
    }

    /** The layout of the page's content; 0 for none. */
    protected int getContentLayoutId() {
        return 0;
    }

    /** Sets up the live panel once it exists. */
    protected void setupLivePanel() {
        livePanel.setVisibility(View.VISIBLE);
    }

    /** The page showing the live content. */
    protected Fragment getContentFragment() {
        return audienceFragment;
    }

    /** Grows the floating live window back to the full panel. */
    protected void expandLivePanel() {
        livePanel.playAnimation();
    }

    protected void showControls(boolean show) {
        audienceFragment.setControlsEnabled(show);
    }

    /** Checks the cart's items out; the shop server can't be reached, so this fails. */
    protected ListenableFuture<CheckoutResponse> checkout(List<String> items, String couponCode, String accountToken,
                                                          String source, String campaign) {
        return Futures.immediateFailedFuture(new IOException("shop server unreachable"));
    }

    private static DraggableLivePanel find(View view) {
        if (view instanceof DraggableLivePanel) {
            return (DraggableLivePanel) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DraggableLivePanel found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
