/*
 * Adds a click listener that opens the edit-feedback page for a result. It uses the feedback
 * config held by Globals, so subclasses only need to attach the listener to their own views.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.view.View;

import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;

abstract class FeedbackEntryActivity extends FeedbackHostActivity
{
    final View.OnClickListener editFeedbackClickListener = this::launchEditFeedbackPage;

    private void launchEditFeedbackPage(final View v)
    {
        final NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        // Without a config there is nothing to hand to the edit page, so the user gets a toast and
        // nothing is launched.
        if (config == null) {
            ToastUtils.showText("Can't not get application context, failed to enter feedback page");
            return;
        }

        // Clears the attachment list on the config before it goes into the intent, so the edit
        // page starts with no attachments.
        config.attachmentPath = Collections.emptyList();
        startActivityForResult(new Intent().
                                      setClass(this, Y4BEditFeedbackActivity.class).
                                      putExtra("FeedbackConfig", config),
                               48159);
    }
}
