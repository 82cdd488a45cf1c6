package com.torletro.beautycircle.controller.activity;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.perfectcorp.model.Model;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for outside code: the community's feedback preview. It shows the report and sends
 * it with its attachments (the config's files and the pictures the editor attached, the
 * "FeedbackImage" extra); the community's feedback server can't be reached, so the base page's send fails as a
 * network failure does (the app's page sends it its own way).
 */
public class PreviewFeedbackActivity extends BaseActivity {
    /** How a report is collected. */
    public static final class Options {
        final boolean exportMode;

        private Options(boolean exportMode) {
            this.exportMode = exportMode;
        }

        /** Builds Options. */
        public static final class Builder {
            private boolean exportMode;

            public Builder exportMode(boolean exportMode) {
                this.exportMode = exportMode;
                return this;
            }

            public Options build() {
                return new Options(exportMode);
            }
        }
    }

    /** Collects the device's details and the config's attachments into a report. */
    public static NetworkFeedback.FeedbackData collectFeedback(Options options, NetworkFeedback.FeedbackConfig config) {
        NetworkFeedback.FeedbackData data = new NetworkFeedback.FeedbackData();
        DisplayMetrics metrics = BcLib.getContext().getResources().getDisplayMetrics();
        data.timeZone = TimeZone.getDefault().getID();
        data.language = Locale.getDefault().toString();
        data.vendor = Build.MANUFACTURER;
        data.model = Build.MODEL;
        data.codeName = Build.DEVICE;
        data.resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        data.rooted = String.valueOf(new java.io.File("/system/xbin/su").exists());
        if (config != null) {
            data.product = config.product;
            data.version = config.appversion;
            data.sr = config.sr;
            data.umaId = config.umaid;
            if (options.exportMode && config.attachmentPath != null) {
                for (String path : config.attachmentPath) {
                    NetworkFile.UploadFile file = NetworkFile.prepareUpload(path, null);
                    if (file != null) {
                        data.attachments.add(file);
                    }
                }
            }
        }
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NetworkFeedback.FeedbackConfig config = (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig");
        final String email = getIntent().getStringExtra("FeedbackEmail");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("FeedbackDesc"));
        Button send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(v -> {
            NetworkFeedback.FeedbackData info = collectFeedback(new Options.Builder().exportMode(true).build(), config);
            List<Uri> images = Model.parseList(Uri.class, getIntent().getStringExtra("FeedbackImage"));
            for (int i = 0; images != null && i < images.size(); i++) {
                NetworkFile.UploadFile file = NetworkFile.prepareUpload(localCopy(images.get(i)), null);
                if (file != null) {
                    info.attachments.add(file);
                }
            }
            info.email = email;
            info.description = getIntent().getStringExtra("FeedbackDesc");
            showBusyIndicator(null);
            sendFeedback(email, info);
        });
        page.addView(text);
        page.addView(send);
        setContentView(page);
    }

    /** The attached picture as a local file: a file link as it is, other content copied to the cache. */
    private String localCopy(Uri image) {
        if (image == null) {
            return null;
        }
        if ("file".equals(image.getScheme())) {
            return image.getPath();
        }
        File copy = new File(getCacheDir(), "feedback_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(image)) {
            if (in == null) {
                return null;
            }
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends the report; the community's feedback server can't be reached, so this fails. */
    protected void sendFeedback(String senderEmail, NetworkFeedback.FeedbackInfo feedback) {
        hideBusyIndicator();
        new AlertDialog.Builder(this).setMessage("The feedback server can't be reached.")
                .setPositiveButton(android.R.string.ok, null).show();
    }

    protected void hideBusyIndicator() {
        dismissBusyIndicator();
    }

    /** Closes the page. */
    protected void closePage() {
        finish();
    }
}
