package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens one-to-one consultation from another screen: the consultation link and the page it came
 * from are handed on to the customer's consultation screen, and this screen closes.
 */
public class VideoConsultationRedirectActivity extends Activity {
    /** The screen element the consultation was opened from. */
    public enum RedirectPage {
        TILE
    }

    /** The link to open and where it was opened from. */
    public static final class RedirectParams {
        final Uri uri;
        final RedirectPage page;

        private RedirectParams(Builder builder) {
            uri = builder.uri;
            page = builder.page;
        }

        public static final class Builder {
            private final Uri uri;
            private final RedirectPage page;

            public Builder(Uri uri, RedirectPage page) {
                this.uri = uri;
                this.page = page;
            }

            public RedirectParams build() {
                return new RedirectParams(this);
            }
        }
    }

    public static void start(Activity activity, RedirectParams params) {
        activity.startActivity(new Intent(activity, VideoConsultationRedirectActivity.class)
                .setData(params.uri).putExtra("RedirectPage", params.page.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, VideoConsultationUserActivity.class).setData(getIntent().getData())
                .putExtra("RedirectPage", getIntent().getStringExtra("RedirectPage")));
        finish();
    }
}
