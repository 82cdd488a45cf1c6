/*
 * Preview page that sends user feedback as an HTML mail. sendFeedback uploads each attachment in
 * turn and collects the returned URLs, then builds a subject and an HTML table of feedback and
 * device fields and sends them through a multi-field network request. Work runs on an io thread
 * and results come back on the main thread. Success shows a dialog that sets RESULT_OK and closes
 * the page; failure only logs and toasts. The upload chain is kept in a field so a retry reuses
 * finished uploads, and the send subscription is disposed in onDestroy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import com.torletro.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.perfectcorp.utility.ContextTasks;
import com.pf.common.utility.TaskRunner;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import w.dialogs.AlertDialog;

public final class Y4BPreviewFeedbackActivity extends PreviewFeedbackActivity
{
    /**
     * Built on the first send that has attachments and reused by later sends on this page until
     * an upload fails.
     */
    private Single<List<String>> attachmentUploads;
    /**
     * Held only so onDestroy can dispose a send still in flight.
     */
    private Disposable sendSubscription;

    @Override
    protected void sendFeedback(final String senderEmail, final NetworkFeedback.FeedbackInfo feedback)
    {
        // Each call replaces the stored subscription. The busy indicator is hidden in doFinally,
        // so it goes away on success, on failure and on dispose alike.
        this.sendSubscription = uploadAttachments(feedback).
            flatMapCompletable(attachmentUrls -> buildSendRequest(feedback, attachmentUrls)).
            subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread()).
            doFinally(this::hideBusyIndicator).
            subscribe(() -> showSendSuccessDialog(), e -> onSendFailed(e));
    }

    private static Completable buildSendRequest(final NetworkFeedback.FeedbackInfo feedback, final List<String> attachmentUrls)
        throws Exception
    {
        final String from = StringUtils.isNullOrEmpty(feedback.email) ? "" : feedback.email;
        // The mail goes to one fixed recipient; ignoreElement drops the request's response so only
        // success or failure reaches the subscriber.
        return new NetworkRequests.MultiFieldRequest(from,
                                                     Collections.singleton("feedback@mail.example"),
                                                     buildSubject(),
                                                     buildHtmlReport(feedback, attachmentUrls)).
            execute().ignoreElement();
    }

    private void showSendSuccessDialog()
        throws Exception
    {
        // Closing waits for the user to press OK; onSendConfirmed then sets the result and closes
        // the page.
        new AlertDialog.Builder(this).
            setPositiveButton(R.string.bc_dialog_button_ok, (dlg, btn) -> onSendConfirmed(dlg, btn)).
            setTitle(R.string.bc_feedback_title_send_ok).
            setMessage(R.string.bc_feedback_dialog_send_ok).
            show();
    }

    private void onSendConfirmed(final DialogInterface dlg, int btn)
    {
        // RESULT_OK is set before closePage so the activity that started this one receives it.
        setResult(Activity.RESULT_OK);
        closePage();
        // Runs after closing with the application context, since this activity is finishing.
        TaskRunner.run(ContextTasks.create(getApplicationContext()));
    }

    /**
     * Only logs and toasts. The page is not closed, and cached successful uploads are reused on the
     * next try.
     */
    private static void onSendFailed(final Throwable th)
        throws Exception
    {
        Log.error("Y4BPreviewFeedbackActivity", "send feedback failed", th);
        ToastUtils.show(R.string.bc_feedback_message_send_fail);
    }

    private Single<List<String>> uploadAttachments(final NetworkFeedback.FeedbackInfo feedback)
    {
        final ArrayList<NetworkFile.UploadFile> files = feedback.attachments;
        if (CollectionUtils2.isEmpty(files)) {
            // No attachments means an empty URL list, and the cached chain is neither built nor
            // touched.
            return Single.just(Collections.emptyList());
        }

        // A successful upload is cached so a retry does not upload the files again; a failed one is dropped
        if (this.attachmentUploads == null) {
            // concatMap uploads one file at a time in list order, so URL i pairs with attachment i
            // as buildFeedbackContent expects. Because the whole list is cached as one result, a
            // failure on any file, say the second of three, clears the field, and the next try
            // uploads all three again.
            this.attachmentUploads = Observable.fromIterable(files).<String>concatMap(file -> uploadAttachment(file)).toList().doOnError(e -> this.attachmentUploads = null).cache();
        }
        return this.attachmentUploads;
    }

    private static ObservableSource uploadAttachment(final NetworkFile.UploadFile file)
        throws Exception
    {
        // A null localPath throws here, which fails the whole upload chain and ends in
        // onSendFailed.
        return new NetworkRequests.FileRequest(new File(Objects.requireNonNull(file.localPath)),
                                               true,
                                               "UserFeedback",
                                               "Y4B_Android").
            execute().toObservable().
            map(UploadResponse::getUrl);
    }

    private static String buildHtmlReport(final NetworkFeedback.FeedbackInfo feedback, final List<String> attachmentUrls)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\"></head><body>" +
                  "<style type=\"text/css\"><!--" +
                  ".e12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:12px;line-height:15px}" +
                  ".eb12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:14px;line-height:18px;font-weight:bold}" +
                  "--></style>" +
                  "<div><table width=\"100%\" border=\"1\" cellspacing=\"1\" cellpadding=\"1\" class=\"e12\"><tbody>");

        sb.append(String.format("<tr><td class=\"e12\">Feedback</td><td style=\"word-break:break-word\">%s</td></tr>", buildFeedbackContent(feedback, attachmentUrls)));
        // The product cell is a fixed name when PackageUtils.isFaceMakeupCamera() is true,
        // otherwise the product from the feedback info.
        sb.append(String.format("<tr><td class=\"e12\">Product</td><td>%s</td></tr>", PackageUtils.isFaceMakeupCamera() ? "Face Makeup Camera " : feedback.product));
        sb.append("<tr><td class=\"e12\">Version Type</td><td>for Android</td></tr>");
        sb.append(String.format("<tr><td class=\"e12\">APP Version</td><td>%s</td></tr>", Value.getAppVersion()));
        sb.append(String.format("<tr><td class=\"e12\">Time zone</td><td>%s</td></tr>", feedback.timeZone));
        sb.append("<tr><td class=\"e12\">Platform</td><td>Android</td></tr>");
        // OS Version is the numeric API level, not the release name.
        sb.append(String.format("<tr><td class=\"e12\">OS Version</td><td>%s</td></tr>", String.valueOf(Build.VERSION.SDK_INT)));
        sb.append(String.format("<tr><td class=\"e12\">SR</td><td>%s</td></tr>", feedback.sr));
        sb.append(String.format("<tr><td class=\"e12\">Language</td><td>%s</td></tr>", feedback.language));
        sb.append(String.format("<tr><td class=\"e12\">Vendor</td><td>%s</td></tr>", feedback.vendor));
        sb.append(String.format("<tr><td class=\"e12\">Model</td><td>%s</td></tr>", feedback.model));
        sb.append(String.format("<tr><td class=\"e12\">Screen Resolution</td><td>%s</td></tr>", feedback.resolution));
        // The Uma-ID row is sent inside an HTML comment, hidden from the rendered mail
        sb.append("<!--");
        sb.append(String.format("<tr><td class=\"e12\">Uma-ID</td><td>%s</td></tr>", feedback.umaId));
        sb.append("-->");
        sb.append(String.format("<tr><td class=\"e12\">Code Name</td><td>%s</td></tr>", feedback.codeName));
        sb.append(String.format("<tr><td class=\"e12\">Rooted</td><td>%s</td></tr>", feedback.rooted));
        sb.append("</tbody></table></div></body></html>");
        return sb.toString();
    }

    private static String buildFeedbackContent(final NetworkFeedback.FeedbackInfo feedback, final List<String> attachmentUrls)
    {
        final StringBuilder sb = new StringBuilder(StringUtils.isNullOrEmpty(feedback.description) ? "" : feedback.description);
        // Links are added only when the URL count equals the attachment count, since they are
        // paired by index. With two attachments and two URLs, two Attach File lines follow the
        // description, each linking a URL under that file's name. A null attachment list leaves
        // just the description.
        if (feedback.attachments != null && attachmentUrls.size() == feedback.attachments.size()) {
            for (int i = 0; i < attachmentUrls.size(); i++) {
                final String url = attachmentUrls.get(i);
                final NetworkFile.UploadFile file = feedback.attachments.get(i);
                sb.append(String.format("<br>Attach File : <a href=\"%s\" target=\"_blank\">%s</a>",
                                        url,
                                        file.fileName));
            }
        }

        return sb.toString();
    }

    private static String buildSubject()
    {
        // Formats the current time in GMT to minute precision, so the subject does not depend on
        // the device time zone, then appends the ID from UMAUniqueID.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return String.format("[Feedback][Y4B][Android] %s_%s",
                             sdf.format(new Date()),
                             UMAUniqueID.getId(AppContext.get()));
    }

    @Override
    protected void onDestroy()
    {
        // Disposing cancels a send still running, so its success dialog or failure toast never
        // fires after destroy.
        super.onDestroy();

        if (this.sendSubscription != null) {
            this.sendSubscription.dispose();
        }
    }
}
