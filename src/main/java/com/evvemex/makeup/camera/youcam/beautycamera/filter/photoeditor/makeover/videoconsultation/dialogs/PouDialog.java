/*
 * A non-cancelable dialog shows a gift's amount, image, title and description, copied from a
 * GiftDetail by its Builder. The claim button, wired only when user info exists, dismisses the
 * dialog and calls DoNetworkUser.claimGift with the account token and gift id. On success it can
 * show a prompt with the amount that closes after two seconds and then runs the dismiss callback.
 * Otherwise the callback runs straight away on the UI thread, including on failure.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.TimeUnit;

import w.PfImageView;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class PouDialog extends BaseDialog {

    private final Activity activity;
    /**
     * Shown as plain decimal text and also inserted into the success prompt.
     */
    private final long amount;
    private final String imageUrl;
    private final String title;
    private final String description;
    private final long giftId;
    private final Runnable dismissCallback;
    private TextView claimButton;
    private final boolean showResultPrompt;

    private final String tag = "POUDialog";

    private PouDialog(Builder builder) {
        super(builder.activity, builder.layoutRes, 0);
        activity = builder.activity;
        amount = builder.amount;
        imageUrl = builder.imageUrl;
        title = builder.title;
        description = builder.description;
        giftId = builder.giftId;
        dismissCallback = builder.dismissCallback;
        showResultPrompt = builder.showResultPrompt;

        // Back presses and outside taps do not close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        TextView amountText = findViewById(R.id.amount);
        TextView descriptionText = findViewById(R.id.description);
        TextView titleText = findViewById(R.id.title);

        claimButton = findViewById(R.id.btnWelcomeGiftConfirm);

        PfImageView giftImage = findViewById(R.id.imgGift);

        // For example, an amount of 50 is shown as "50".
        amountText.setText(String.valueOf(amount));
        giftImage.setImageURI(Uri.parse(imageUrl));
        descriptionText.setText(description);
        titleText.setText(title);

        setupClickListener();
    }

    private void setupClickListener() {
        // With no user info, no listener is attached and tapping the claim button does nothing.
        if (AccountManager.getUserInfo() == null) {
            return;
        }

        claimButton.setOnClickListener(this::onClaimClick);
    }

    private void onClaimClick(View ignore) {
        // The dialog closes before the request is sent; the result handlers use the stored
        // activity, not this dialog.
        dismiss();

        DoNetworkUser.claimGift(AccountManager.getAccountToken() ,giftId)
        .addCallback(new PromisedTask.Callback<Object>() {
            @Override
            public void onDone(Object result) {
                // On success with the prompt shown, the dismiss callback runs only if the prompt is
                // still showing after two seconds. With the prompt off or the check failing, the
                // callback runs at once.
                if (showResultPrompt && PermissionChecker.check(activity).pass()) {
                    final Dialog dialog = new AlertDialog.Builder(activity)
                            .setDefaultStyle()
                            .setMessage((CharSequence) String.format(activity.getResources().getString(R.string.get_pou_prompt), String.valueOf(amount)))
                            .show();
                    // Close the prompt automatically after two seconds
                    AppContext.postDelayed(() -> dismissPrompt(dialog), TimeUnit.SECONDS.toMillis(2));
                } else if (dismissCallback != null) {
                    // It is posted through runOnUiThread, so the callback runs on the UI thread
                    // whatever thread delivers the result.
                    activity.runOnUiThread(dismissCallback);
                }
                VideoConsultationUtility.Logger.info(tag, "claimGift success");
            }

            private void dismissPrompt(Dialog dialog) {
                // The activity is checked again because it may have gone during the delay. If the
                // user already closed the prompt, the callback is not run here.
                if (PermissionChecker.check(activity).pass() && dialog.isShowing()) {
                    dialog.dismiss();
                    activity.runOnUiThread(dismissCallback);
                }
            }

            @Override
            public void onError(PromisedTask.TaskError error) {
                VideoConsultationUtility.Logger.error(tag, "claimGift fail, task error: " + error);
                // A failed claim still runs the callback, so the caller carries on just as it does
                // after a success without a prompt.
                activity.runOnUiThread(dismissCallback);
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private final int layoutRes;
        private final long amount;
        private final String imageUrl;
        private final String title;
        private final String description;
        private final long giftId;
        private Runnable dismissCallback;
        private boolean showResultPrompt;

        /**
         * Copies all gift fields at construction. The claim id comes from the GiftDetail itself,
         * not from its nested gift.
         */
        public Builder(Activity activity, DoNetworkUser.GiftDetail giftDetail) {
            this.activity = activity;
            this.layoutRes = R.layout.dialog_one_to_one_pou;
            this.amount = giftDetail.getGift().getAmount();
            this.imageUrl = giftDetail.getGift().getImageUrl();
            this.title = giftDetail.getGift().getTitle();
            this.description = giftDetail.getGift().getDescription();
            this.giftId = giftDetail.getId();
        }

        public Builder setDismissCallback(Runnable runnable) {
            this.dismissCallback = runnable;
            return this;
        }

        /**
         * This defaults to false, so without this call no prompt appears after a successful claim.
         */
        public Builder setShowResultPrompt(boolean show) {
            this.showResultPrompt = show;
            return this;
        }

        public PouDialog build() {
            return new PouDialog(this);
        }

        public PouDialog show() {
            PouDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
