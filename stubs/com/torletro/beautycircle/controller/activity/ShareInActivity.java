package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcPreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stands in for outside code: the community page that turns shared content into a new post. The
 * community server can't be reached here, so a post is kept in the community preferences and
 * handed back to the caller as JSON under "ShareInPost".
 */
public class ShareInActivity extends BaseActivity {
    public static final String EXTRA_PARAM = "ShareInParam";

    /** What to post: texts, images and where it came from. */
    public static class ShareInParam implements Serializable {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public String postType;
        public String extLookUrl;
        public String categoryType;
        public Long contestId;
        public int eventId;
        public boolean noResizeSubPost;
        public boolean backToLauncher;
    }

    private EditText titleField;
    private EditText descriptionField;
    private ShareInParam param;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        param = (ShareInParam) getIntent().getSerializableExtra(EXTRA_PARAM);
        if (param == null) {
            param = new ShareInParam();
            param.title = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
            param.description = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            param.imageUri = stream != null ? stream.toString() : null;
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        titleField = new EditText(this);
        titleField.setText(param.title);
        descriptionField = new EditText(this);
        descriptionField.setText(param.description);
        Button post = new Button(this);
        post.setText(android.R.string.ok);
        post.setOnClickListener(v -> post());
        page.addView(titleField);
        page.addView(descriptionField);
        page.addView(post);
        setContentView(page);
    }

    private void post() {
        Post p = new Post();
        p.postId = System.currentTimeMillis();
        p.title = titleField.getText().toString();
        p.content = descriptionField.getText().toString();
        p.imageUrl = param.imageUri;
        String json = new Gson().toJson(p);
        BcPreferences.get().edit().putString("LastSharedPost", json).apply();
        setResult(Intents.RESULT_SHARE_IN, new Intent().putExtra("ShareInPost", json));
        finish();
    }
}
