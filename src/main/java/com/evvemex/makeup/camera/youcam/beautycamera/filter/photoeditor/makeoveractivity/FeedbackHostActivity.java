/*
 * Base activity for the feedback screens that turns the lifecycle into hooks. onCreate runs
 * initState, inflates the subclass layout, then runs initViews and initListeners; onResume and
 * onDestroy call their Extra hooks. Resume logs a SHOW setting event and clears the pending tag in
 * Globals, and pause sets that tag to the subclass page name. The back key and the close listener
 * both lead to handleBackPress, and the feedback listener opens the shared edit-feedback flow.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSettingEvent;

import java.util.Collections;

abstract class FeedbackHostActivity extends BaseFragmentActivity
{
    final View.OnClickListener closeClickListener = this::onCloseClick;
    final View.OnClickListener feedbackClickListener = this::launchFeedbackIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Passing null means the superclass gets no saved state to restore, whatever
        // savedInstanceState holds.
        super.onCreate(null);
        initState();
        // initState runs before the layout is set and initViews only after it, so views can be
        // looked up in initViews.
        setContentView(getLayoutResId());
        initViews();
        initListeners();
    }

    protected abstract int getLayoutResId();

    @SuppressWarnings("EmptyMethod")
    protected void initState()
    {
    }

    @SuppressWarnings("EmptyMethod")
    protected void initViews()
    {

    }

    @SuppressWarnings("EmptyMethod")
    protected void initListeners()
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        new YMKSettingEvent.Builder(YMKSettingEvent.Operation.SHOW).send();
        Globals.getInstance().setPendingTag((String) null);
        onResumeExtra();
    }

    @SuppressWarnings("EmptyMethod")
    protected void onResumeExtra()
    {
    }

    @Override
    protected void onPause()
    {
        // The tag is set before super.onPause and cleared again in onResume, so it names this page
        // only while the page is paused.
        Globals.getInstance().setPendingTag(this.getPageName());
        super.onPause();
    }

    protected abstract String getPageName();

    @Override
    protected void onDestroy()
    {
        onDestroyExtra();
        super.onDestroy();
    }

    @SuppressWarnings("EmptyMethod")
    protected void onDestroyExtra()
    {
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Consumes only the first back press and starts tracking it, so onKeyUp can tell a full
        // press from a long or canceled one.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        // Back is handled here only when no fragment is on the back stack; otherwise super pops
        // the fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
            getSupportFragmentManager().getBackStackEntryCount() == 0 &&
            event.isTracking() &&
            !event.isCanceled())
        {
            handleBackPress();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void onCloseClick(final View v)
    {
        handleBackPress();
    }

    private void launchFeedbackIntent(final View v)
    {
        final NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        // Unlike the entry listener, a missing config just returns with no toast.
        if (config == null) {
            return;
        }
        config.attachmentPath = Collections.emptyList();
        Intents.openEditFeedback(this, 0, config);
    }
}
