package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community page of a post, which can hold the live show that
 * the post is about (see LiveAudienceActivity). The post of the "PostId" extra is read from the
 * community server and its title shown over the page.
 */
public class PostActivity extends LiveAudienceActivity {
    protected TextView postTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postTitle = new TextView(this);
        livePanel.addView(postTitle);
        String postId = getIntent().getStringExtra("PostId");
        if (postId != null) {
            DoNetworkManager.<Post>get("/community/post", Post.class, "postId", postId).done(new PromisedTask.SimpleCallback<Post>() {
                @Override
                protected void onDone(Post post) {
                    if (post != null) {
                        postTitle.setText(post.title);
                    }
                }
            });
        }
    }
}
