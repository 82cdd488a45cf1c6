package com.pf.common.glide.module;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** Stands in for the maker's Glide entry point: hands on to Glide's request managers. */
public final class GlideImageLoader {
    private GlideImageLoader() {
    }

    public static RequestManager with(Context context) { return Glide.with(context); }
    public static RequestManager with(Activity activity) { return Glide.with(activity); }
    public static RequestManager with(FragmentActivity activity) { return Glide.with(activity); }
    public static RequestManager with(Fragment fragment) { return Glide.with(fragment); }
    public static RequestManager with(View view) { return Glide.with(view); }
}
