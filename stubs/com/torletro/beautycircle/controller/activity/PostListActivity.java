package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;

/**
 * Stands in for outside code: the community page listing posts of one kind. Posts come from the
 * community server, which can't be reached here, so the page shows that it has none.
 */
public class PostListActivity extends BaseActivity {
    public static final String EXTRA_TYPE = "PostListType";

    /** The kinds of post list. */
    public enum PostListType {
        LOOK, HOW_TO, FEATURED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PostListType type = (PostListType) getIntent().getSerializableExtra(EXTRA_TYPE);
        TextView empty = new TextView(this);
        empty.setText((type != null ? type.name() : "") + ": no posts");
        setContentView(empty);
    }
}
