/*
 * Builds dialogs whose key, shortcut, touch, trackball and generic motion events are first
 * reported to the hosting activity's onUserInteraction, and whose status bar is recoloured after
 * each setContentView. onCreate picks a no-title style that matches whether the activity window is
 * full screen. Dismissal reaches the base class and the optional listener only while the fragment
 * is resumed. RxJava disposables added through DisposableHost are kept in one CompositeDisposable
 * and disposed in onDestroy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.WindowUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseDialogFragment extends DialogFragment implements DisposableHost
{
    private DialogInterface.OnDismissListener dismissListener;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getTheme returns the style chosen by applyWindowStyle, because DialogFragment calls
        // onCreate before onCreateDialog.
        return new Dialog(ActivityIntentSource.wrapContext(getActivity()), getTheme())
        {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {
                // The activity is notified before normal dispatch, so it sees the interaction even
                // when the dialog consumes the event.
                notifyUserInteraction();
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event)
            {
                notifyUserInteraction();
                return super.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                notifyUserInteraction();
                return super.dispatchTouchEvent(ev);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent ev)
            {
                notifyUserInteraction();
                return super.dispatchTrackballEvent(ev);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent ev)
            {
                notifyUserInteraction();
                return super.dispatchGenericMotionEvent(ev);
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                // This override reports the key as well, so a key that dispatchKeyEvent routes to
                // onKeyDown notifies the activity twice.
                notifyUserInteraction();
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public void setContentView(View view, ViewGroup.LayoutParams params)
            {
                super.setContentView(view, params);
                // The colour is applied after the content is set, and all three setContentView
                // overloads do the same.
                applyStatusBarColor();
            }

            @Override
            public void setContentView(int layoutResId)
            {
                super.setContentView(layoutResId);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(View view)
            {
                super.setContentView(view);
                applyStatusBarColor();
            }

            private void applyStatusBarColor() {
                WindowUtils.setStatusBarColor(getWindow(), R.color.pfcommon_status_bar);
            }

            private void notifyUserInteraction()
            {
                // The activity is notified only when ActivityChecker.isValid accepts it, so events
                // that arrive after the fragment detaches are passed on without a callback.
                if (ActivityChecker.isValid(getActivity())) {
                    getActivity().onUserInteraction();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyWindowStyle();
    }

    protected void applyWindowStyle() {
        if (ActivityChecker.isValid(getActivity())) {
            // If the activity fails the check, setStyle is not called and the dialog keeps the
            // default DialogFragment style.
            setStyle(DialogFragment.STYLE_NO_TITLE, WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // When the fragment is not resumed, for example when it is dismissed while paused, both
        // super.onDismiss and the listener are skipped.
        if (!isResumed()) return;

        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        // Only one listener is kept: a later call replaces it, and null clears it.
        dismissListener = listener;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The fragment goes to the Globals ref watcher only after destruction has finished.
        Globals.getRefWatcher().watch(this);
        // After this, CompositeDisposable disposes right away anything added later through
        // addDisposable.
        disposables.dispose();
    }

    @Override
    public void addDisposable(Disposable disposable)
    {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable)
    {
        // CompositeDisposable.remove also disposes the removed disposable, unlike delete.
        disposables.remove(disposable);
    }
}
