package com.pf.common.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.ActivityChecker.HangUpFilter;

import io.reactivex.functions.Action;

/**
 * Stands in for the maker's host checker: makes {@link HangUpFilter}s for activities, fragments
 * and views (through {@link ActivityChecker}), combines them, and wraps callbacks so that they
 * run only while the filter passes. {@link #permissionsOf} asks the platform for the storage
 * permission that writing shared files needs.
 */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static HangUpFilter of(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter forActivity(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter forFragment(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter ofActivity(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter ofFragment(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter check(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter checkActivity(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter from(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter filter(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter create(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter createHangUpFilter(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter hangUpFilter(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter permissionCheck(Object host) { return ActivityChecker.of(host); }
    public static HangUpFilter wrap(Object host) { return ActivityChecker.of(host); }

    public static HangUpFilter forFragmentView(Fragment fragment) {
        return ActivityChecker.forFragmentView(fragment);
    }

    public static boolean isValid(Object host) {
        return ActivityChecker.isAlive(host);
    }

    public static HangUpFilter combine(HangUpFilter... filters) { return ActivityChecker.allOf(filters); }
    public static HangUpFilter all(HangUpFilter... filters) { return ActivityChecker.allOf(filters); }
    public static HangUpFilter allOf(HangUpFilter... filters) { return ActivityChecker.allOf(filters); }
    public static HangUpFilter both(HangUpFilter a, HangUpFilter b) { return ActivityChecker.allOf(a, b); }
    public static HangUpFilter and(HangUpFilter... filters) { return ActivityChecker.allOf(filters); }

    /**
     * A filter that passes while the activity is usable and holds the permission to write shared
     * storage (asked of the platform; from Android Q on no permission is needed for that).
     */
    public static HangUpFilter permissionsOf(final Activity activity) {
        return () -> ActivityChecker.isAlive(activity)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static HangUpFilter checkPermission(HangUpFilter permissions, HangUpFilter host) {
        return ActivityChecker.allOf(permissions, host);
    }

    public static Runnable wrap(final HangUpFilter filter, final Runnable r) {
        return () -> {
            if (filter.pass()) {
                r.run();
            }
        };
    }

    public static View.OnClickListener wrap(final HangUpFilter filter, final View.OnClickListener l) {
        return v -> {
            if (filter.pass()) {
                l.onClick(v);
            }
        };
    }

    public static DialogInterface.OnClickListener wrap(final HangUpFilter filter, final DialogInterface.OnClickListener l) {
        return (dialog, which) -> {
            if (filter.pass()) {
                l.onClick(dialog, which);
            }
        };
    }

    /** Delivers the callback's steps only while the filter passes. */
    public static <V> FutureCallback<V> wrap(final HangUpFilter filter, final FutureCallback<V> callback) {
        if (callback instanceof FutureResultListener) {
            final FutureResultListener<V> l = (FutureResultListener<V>) callback;
            return new FutureResultListener<V>() {
                @Override public void onSuccess(V result) { if (filter.pass()) l.onSuccess(result); }
                @Override public void onFailure(Throwable t) { if (filter.pass()) l.onFailure(t); }
                @Override public void onCancel() { if (filter.pass()) l.onCancel(); }
                @Override public void onComplete() { if (filter.pass()) l.onComplete(); }
            };
        }
        return new FutureCallback<V>() {
            @Override public void onSuccess(V result) { if (filter.pass()) callback.onSuccess(result); }
            @Override public void onFailure(Throwable t) { if (filter.pass()) callback.onFailure(t); }
        };
    }

    public static Runnable guard(HangUpFilter filter, Runnable r) { return wrap(filter, r); }
    public static View.OnClickListener guard(HangUpFilter filter, View.OnClickListener l) { return wrap(filter, l); }
    public static DialogInterface.OnClickListener guard(HangUpFilter filter, DialogInterface.OnClickListener l) { return wrap(filter, l); }
    public static <V> FutureCallback<V> guard(HangUpFilter filter, FutureCallback<V> c) { return wrap(filter, c); }

    /** Runs the action now if the filter passes. */
    public static void guard(HangUpFilter filter, Action action) throws Exception {
        if (filter.pass()) {
            action.run();
        }
    }

    public static View.OnClickListener guardClick(HangUpFilter filter, View.OnClickListener l) { return wrap(filter, l); }
    public static DialogInterface.OnClickListener guardDialogClick(HangUpFilter filter, DialogInterface.OnClickListener l) { return wrap(filter, l); }
    public static Runnable guardRunnable(HangUpFilter filter, Runnable r) { return wrap(filter, r); }
    public static Runnable wrapRunnable(HangUpFilter filter, Runnable r) { return wrap(filter, r); }
    public static <V> FutureCallback<V> guardCallback(HangUpFilter filter, FutureCallback<V> c) { return wrap(filter, c); }
    public static <V> FutureCallback<V> wrapCallback(HangUpFilter filter, FutureCallback<V> c) { return wrap(filter, c); }
}
