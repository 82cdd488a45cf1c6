package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stands in for outside code: a text view of post content whose links can be tapped.
 */
public class PostContentTextView extends TextView {
    private boolean linkBcSession = true;

    public PostContentTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Whether tapped links carry the community session. */
    public void setLinkBcSession(boolean link) {
        linkBcSession = link;
    }
}
