package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ApplyablePanel;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The photo editor's top bar (R.id.topToolBar slot): holds the feature panel in use, commits it
 * onto the photo, and enables its buttons by whether a panel is held and compare is allowed.
 */
public class TopToolBar extends Fragment {
    private ApplyablePanel currentPanel;
    private boolean compareEnabled = true;
    private boolean buttonsEnabled = true;
    private View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_top_bar, container, false);
        rootView.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        update(false);
        return rootView;
    }

    public ApplyablePanel getCurrentPanel() {
        return currentPanel;
    }

    public void setPanel(ApplyablePanel panel) {
        currentPanel = panel;
        update(false);
    }

    /** Applies the panel in use onto the current photo; done at once when no panel is held. */
    public ListenableFuture<BeautifierTaskInfo> commitPanel() {
        return currentPanel != null ? currentPanel.applyCurrentImage() : Futures.immediateFuture(null);
    }

    /** Renders the panel in use again, e.g. after the photo came back from another app. */
    public void reloadPanel() {
        commitPanel();
        update(true);
    }

    public void setCompareEnabled(boolean enabled) {
        compareEnabled = enabled;
        update(false);
    }

    /** Turns the bar's buttons off while a panel is busy, and on again. */
    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        update(false);
    }

    /** A panel is busy: the bar's buttons are off. */
    public boolean isBusy() {
        return !buttonsEnabled;
    }

    /** Refreshes the buttons; shown at once, or faded in when animate. */
    public void update(boolean animate) {
        if (rootView == null) {
            return;
        }
        View delete = rootView.findViewById(R.id.topToolBarDeleteBtn);
        delete.setEnabled(buttonsEnabled && currentPanel != null && compareEnabled);
        rootView.findViewById(R.id.topToolBarBackBtnContainer).setEnabled(buttonsEnabled);
        if (animate) {
            rootView.setAlpha(0f);
            rootView.animate().alpha(1f).setDuration(200).start();
        }
    }
}
