/*
 * Edit-feedback page that overrides openPreview so the preview shown is
 * Y4BPreviewFeedbackActivity. It passes the form contents as intent extras and starts that page
 * for a result with request code 48160.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.net.Uri;

import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class Y4BEditFeedbackActivity extends EditFeedbackActivity
{
    @Override
    protected void openPreview(int categoryIndex, NetworkFeedback.FeedbackConfig feedbackConfig, String message, String senderEmail, ArrayList<Uri> attachments, int previewFeedbackRes, boolean isFromOneOnOne)
    {
        final Intent intent = new Intent();
        intent.setClass(this, Y4BPreviewFeedbackActivity.class).
               putExtra("FeedbackConfig", feedbackConfig).
               putExtra("FeedbackDesc", message).
               putExtra("FeedbackEmail", senderEmail).
               putExtra("feedbackPreviewRes", previewFeedbackRes).
               putExtra("IsOneOnOne", isFromOneOnOne);
        // Attachments travel as one JSON string under FeedbackImage; when the list is null the
        // extra is left out rather than sent empty.
        if (attachments != null) {
            intent.putExtra("FeedbackImage", Model.toJson(attachments).toString());
        }
        this.startActivityForResult(intent, 48160);
    }
}
