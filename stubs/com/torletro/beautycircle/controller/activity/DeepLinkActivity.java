package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;

/**
 * Stands in for outside code: the community SDK's deep link page. A web link opens in the
 * in-app viewer; a post link (ybc://post/ID) opens the post page and a live link
 * (ybc://live/ID) the live page (the app's own pages, when set in BcLib); another community link
 * (profile, tab) opens the community main page on the matching tab. The page then closes.
 */
public class DeepLinkActivity extends BaseActivity {
    /** Opens a deep link from anywhere. */
    public static void openDeepLink(String url) {
        Context context = BcLib.getContext();
        context.startActivity(new Intent(context, DeepLinkActivity.class)
                .setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                Intents.openUri(this, uri);
            } else {
                String host = uri.getHost();
                String id = uri.getLastPathSegment();
                if ("post".equals(host) && id != null) {
                    Intents.openPost(this, id, uri.getQueryParameter("SourceType"));
                    finish();
                    return;
                }
                if ("live".equals(host) && id != null) {
                    Intents.openLive(this, id, uri.getQueryParameter("SourceType"));
                    finish();
                    return;
                }
                MainActivity.TabPage tab = "profile".equals(host) ? MainActivity.TabPage.ME
                        : "search".equals(host) ? MainActivity.TabPage.SEARCH : MainActivity.TabPage.DISCOVERY;
                Intents.startMainActivity(this, tab);
            }
        }
        finish();
    }
}
