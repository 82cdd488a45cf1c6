/*
 * Keeps a static, synchronized list of weak references to each created screen; onDestroy removes
 * that screen and any cleared references, and finishAllActivities finishes the live screens from a
 * copy taken under the lock. A back press always finishes the screen. The busy dialog is created
 * once and reused, and it can be cancelled only when a cancel listener is given. Subscriptions are
 * disposed when the screen is destroyed.
 */
package com.torletro.beautycircle;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.utility.CircleSessionHelper;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the community SDK's base activity. It keeps a registry of the open
 * community activities, a busy indicator and the top bar title.
 */
public class BaseActivity extends FragmentActivity {
    private static final List<WeakReference<BaseActivity>> activities = new ArrayList<>();
    private static String pendingSource = "";

    protected boolean dialogShowing;
    private ProgressDialog busyIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (activities) {
            activities.add(new WeakReference<>(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CircleSessionHelper.onEnterCircle();
    }

    @Override
    protected void onDestroy() {
        dismissBusyIndicator();
        disposables.dispose();
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                BaseActivity a = activities.get(i).get();
                if (a == null || a == this) {
                    activities.remove(i);
                }
            }
        }
        super.onDestroy();
    }

    /** Finishes every open community activity. */
    public static void finishAllActivities() {
        List<WeakReference<BaseActivity>> copy;
        synchronized (activities) {
            copy = new ArrayList<>(activities);
        }
        for (WeakReference<BaseActivity> ref : copy) {
            BaseActivity a = ref.get();
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    /** Sets the source that the next community page reports. */
    public static void setPageSource(String source) {
        pendingSource = source == null ? "" : source;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    /** Returns true when the back press was consumed. */
    protected boolean handleBackPress() {
        finish();
        return true;
    }

    public TopBarFragment getTopBarFragment() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof TopBarFragment) {
                return (TopBarFragment) f;
            }
        }
        return null;
    }

    protected void setTopBarTitle(int resId) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            topBar.setTitle(getString(resId));
        } else {
            setTitle(resId);
        }
    }

    public void showProgress() {
        showBusyIndicator(null);
    }

    public void dismissProgress() {
        dismissBusyIndicator();
    }

    public void showBusyIndicator(DialogInterface.OnCancelListener cancelListener) {
        if (isFinishing()) {
            return;
        }
        if (busyIndicator == null) {
            busyIndicator = new ProgressDialog(this);
        }
        busyIndicator.setCancelable(cancelListener != null);
        busyIndicator.setOnCancelListener(cancelListener);
        busyIndicator.show();
    }

    public void dismissBusyIndicator() {
        if (busyIndicator != null && busyIndicator.isShowing()) {
            busyIndicator.dismiss();
        }
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final com.pf.common.utility.AsyncTaskHelper dialogLock = new com.pf.common.utility.AsyncTaskHelper();

    /** Ties a subscription to this screen: it is disposed when the screen is destroyed. */
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /** The lock that keeps taps and page requests from running twice within a short time. */
    public com.pf.common.utility.AsyncTaskHelper getDialogLock() {
        return dialogLock;
    }
}
