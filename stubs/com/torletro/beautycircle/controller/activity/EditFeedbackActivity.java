/*
 * Builds a feedback form in code: a message field, an e-mail field prefilled from the saved
 * "FeedbackEmail" preference, a button to pick images and a preview button. Preview saves the
 * e-mail and opens PreviewFeedbackActivity under request 48160 with the config, text and
 * one-on-one flag taken from this page's own intent. A RESULT_OK from that page closes this one
 * with RESULT_OK.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcPreferences;
import com.torletro.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;

/**
 * Stands in for outside code: the community's feedback editor. The user writes the report and
 * an e-mail address, and may attach pictures (a screenshot) picked from the device; the preview
 * page sends them.
 */
public class EditFeedbackActivity extends BaseActivity {
    private static final int REQUEST_ATTACHMENT = 48161;
    private EditText messageField;
    private EditText emailField;
    private final ArrayList<Uri> attachments = new ArrayList<>();
    private Button attach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        messageField = new EditText(this);
        messageField.setHint("Your feedback");
        emailField = new EditText(this);
        emailField.setHint("Your e-mail address");
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(BcPreferences.get().getString("FeedbackEmail", ""));
        attach = new Button(this);
        attach.setText("Attach a screenshot");
        attach.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_ATTACHMENT));
        Button preview = new Button(this);
        preview.setText(android.R.string.ok);
        preview.setOnClickListener(v -> onPreviewClick());
        page.addView(messageField);
        page.addView(emailField);
        page.addView(preview);
        page.addView(attach);
        setContentView(page);
    }

    private void onPreviewClick() {
        String email = emailField.getText().toString();
        BcPreferences.get().edit().putString("FeedbackEmail", email).apply();
        NetworkFeedback.FeedbackConfig config = (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig");
        openPreview(getIntent().getIntExtra("FeedbackCategory", 0), config, messageField.getText().toString(), email,
                new ArrayList<>(attachments), 0, getIntent().getBooleanExtra("IsOneOnOne", false));
    }

    /** Opens the preview page with the report. */
    protected void openPreview(int categoryIndex, NetworkFeedback.FeedbackConfig feedbackConfig, String message, String senderEmail,
                               ArrayList<Uri> attachments, int previewFeedbackRes, boolean isFromOneOnOne) {
        startActivityForResult(new Intent(this, PreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", feedbackConfig)
                .putExtra("FeedbackDesc", message)
                .putExtra("FeedbackEmail", senderEmail)
                .putExtra("feedbackPreviewRes", previewFeedbackRes)
                .putExtra("IsOneOnOne", isFromOneOnOne), 48160);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ATTACHMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            attachments.add(data.getData());
            attach.setText("Attached: " + attachments.size());
        }
        if (requestCode == 48160 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
