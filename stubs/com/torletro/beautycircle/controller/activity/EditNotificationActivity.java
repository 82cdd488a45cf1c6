/*
 * Inflates layoutResId (a bare LinearLayout when it is 0) and takes its first LinearLayout,
 * searched depth-first, as container, or a new list if there is none. It then calls initViews,
 * which hides the top bar unless showTopBar is set.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;

/**
 * Stands in for outside code: the community's notification settings page. Subclasses set the
 * layout (layoutResId) and add their switches to container in initViews.
 */
public class EditNotificationActivity extends BaseActivity {
    protected int layoutResId;
    protected boolean showTopBar = true;
    protected ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = layoutResId != 0 ? getLayoutInflater().inflate(layoutResId, null, false) : new LinearLayout(this);
        setContentView(content);
        container = findList(content);
        if (container == null) {
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            setContentView(list);
            container = list;
        }
        initViews();
    }

    /** Fills the page; the base adds nothing. */
    protected void initViews() {
        if (getTopBarFragment() != null && !showTopBar) {
            getSupportFragmentManager().beginTransaction().hide(getTopBarFragment()).commitAllowingStateLoss();
        }
    }

    private static ViewGroup findList(View view) {
        if (view instanceof LinearLayout) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
