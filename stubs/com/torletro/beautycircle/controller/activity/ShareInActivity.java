/*
 * Fills a title and description form from the "ShareInParam" extra, or else from the share
 * intent's subject, text and stream. Posting first gets an account token. In the background it
 * uploads a content or file image and keeps its "originalUrl", form-encodes only the fields that
 * are not null (eventId only when it is not zero) and sends them to /community/post. The parsed
 * Post is saved as JSON under "LastSharedPost" and returned under "ShareInPost" with
 * RESULT_SHARE_IN, and its post page opens before this page closes. A token failure or cancel does
 * nothing.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonParser;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcPreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stands in for outside code: the community page that turns shared content into a new post. Post
 * asks a guest to sign up first, then uploads a local image (content or file address) to the
 * community server, sends the post there (/community/post), hands it back to the caller as JSON
 * under "ShareInPost" and opens its post page.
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
        final String title = titleField.getText().toString();
        final String content = descriptionField.getText().toString();
        AccountManager.requestAccountToken(this, null, new AccountManager.AccountTokenCallback() {
            @Override
            public void onAccountToken(String token) {
                send(token, title, content);
            }

            @Override
            public void onAccountTokenFailed() {
            }

            @Override
            public void onAccountTokenCancelled() {
            }
        });
    }

    private void send(final String token, final String title, final String content) {
        new PromisedTask<Void, Void, Post>() {
            @Override
            protected Post doInBackground(Void input) throws Exception {
                String image = uploadImage(param.imageUri);
                String contest = param.contestId != null ? String.valueOf(param.contestId) : null;
                String[] form = {"token", token, "title", title, "content", content, "imageUrl", image,
                        "postType", param.postType, "categoryType", param.categoryType, "extLookUrl", param.extLookUrl,
                        "contestId", contest, "eventId", param.eventId != 0 ? String.valueOf(param.eventId) : null};
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < form.length; i += 2) {
                    if (form[i + 1] != null) {
                        body.append(body.length() > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                    }
                }
                byte[] answer = DoNetworkManager.send("/community/post", body.toString().getBytes(StandardCharsets.UTF_8),
                        "application/x-www-form-urlencoded");
                return new Gson().fromJson(new String(answer, StandardCharsets.UTF_8), Post.class);
            }
        }.execute(null).done(new PromisedTask.SimpleCallback<Post>() {
            @Override
            protected void onDone(Post p) {
                String json = new Gson().toJson(p);
                BcPreferences.get().edit().putString("LastSharedPost", json).apply();
                setResult(Intents.RESULT_SHARE_IN, new Intent().putExtra("ShareInPost", json));
                Intents.openPost(ShareInActivity.this, String.valueOf(p.postId), "share_in");
                finish();
            }
        });
    }

    /** A local image (content or file address) is uploaded and its server address answered; others are kept. */
    private String uploadImage(String imageUri) throws IOException {
        Uri uri = imageUri != null ? Uri.parse(imageUri) : null;
        if (uri == null || !"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme())) {
            return imageUri;
        }
        byte[] bytes;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bytes = ByteStreams.toByteArray(in);
        }
        String name = URLEncoder.encode(uri.getLastPathSegment(), "UTF-8");
        byte[] answer = DoNetworkManager.send("/community/upload?fileName=" + name + "&fileType=Photo", bytes, "image/jpeg");
        return JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject().get("originalUrl").getAsString();
    }
}
