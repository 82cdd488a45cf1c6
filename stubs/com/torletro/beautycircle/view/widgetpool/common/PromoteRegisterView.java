package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;

/**
 * Stands in for outside code: the view that invites the user to sign up to the community.
 * Tapping it opens registration (a plain stand-in that tells sign-in is unavailable).
 */
public class PromoteRegisterView extends TextView {
    public PromoteRegisterView(Context context) {
        super(context);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the view to its page; title and description replace the view's texts when given. */
    public void init(final Activity activity, String title, String description) {
        if (title != null) {
            setText(title);
        }
        setOnClickListener((View v) -> Intents.showRegistration(activity, 0, 0, 0));
    }
}
