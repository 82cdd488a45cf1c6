package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The expanded part of a notice row: the feature description and an action button. A click on the
 * button reaches the listener with this view, whose tag the adapter sets to the notice's position.
 */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView descriptionView;
    private final Button actionView;

    public NoticeGridItemChild(Context context) {
        super(context);
        setOrientation(VERTICAL);
        descriptionView = new TextView(context);
        addView(descriptionView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionView = new Button(context);
        addView(actionView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setActionOnclickListener(final View.OnClickListener listener) {
        actionView.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }

    public void setFeatureDescription(String description) {
        descriptionView.setText(description);
    }

    public void setActionName(String name) {
        actionView.setText(name);
    }

    public void showAction(boolean show) {
        actionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
