/*
 * Web page for a consultation flow that receives a QR code URL and a consultant name as intent
 * extras. The page calls back through a JavaScript object named "control". showQRCode and
 * setConsultant parse the page's JSON params and answer with a script built from the intent
 * values. backToPreviousPage closes the page. If the parent's url is empty, an error dialog is
 * shown instead, and its OK button finishes the activity.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torletro.beautycircle.utility.js.JsBridge;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationJsCalls;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.Keep;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {

    /**
     * Parses the JSON params the page sends with each command.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private String qrCodeUrl;
    private String consultantName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }

        // url belongs to the parent activity. When it is empty, the error dialog appears, and OK
        // finishes the page through onErrorDialogOk.
        if (TextUtils.isEmpty(url)) {
            new AlertDialog.Builder(this)
                    .setDefaultStyle()
                    .setMessage(R.string.bc_dialog_title_error)
                    .setPositiveButton(R.string.dialog_Ok, this::onErrorDialogOk)
                    .show();
        }
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onWebViewCreated(WebView webview) {
        super.onWebViewCreated(webview);

        // Makes JsControl reachable from page script as "control", so the page calls
        // control.action(command, params).
        webview.addJavascriptInterface(new JsControl(), "control");
    }

    @Override
    protected boolean handleBackPress() {
        // Finishes the page, lets the parent run its own back handling, and returns true.
        finish();
        super.handleBackPress();
        return true;
    }

    private class JsControl {
        @JavascriptInterface
        public void action(String command, final String params) {
            Log.d("QRCodeWebViewActivity", "action command " + command + " params " + params);
            // Acts only when the intent gave a QR URL. The targetid from the params is passed with
            // that URL into the script.
            if ("showQRCode".equalsIgnoreCase(command) && !TextUtils.isEmpty(qrCodeUrl)) {
                runJsCall(new Callable<JsBridge.Script>() {
                    @Override
                    public JsBridge.Script call() throws Exception {
                        QrParams qrParams = gson.fromJson(params, QrParams.class);
                        return ConsultationJsCalls.createShowQrCodeCall(qrCodeUrl, qrParams.targetId);
                    }
                });
            } else if ("setConsultant".equalsIgnoreCase(command) && !TextUtils.isEmpty(consultantName)) {
                // Acts only when the intent gave a consultant name, which is paired with the
                // targetid from the params.
                runJsCall(new Callable<JsBridge.Script>() {
                    @Override
                    public JsBridge.Script call() throws Exception {
                        ConsultantParams consultantParams = gson.fromJson(params, ConsultantParams.class);
                        return ConsultationJsCalls.createSetConsultantCall(consultantParams.targetId, consultantName);
                    }
                });
            } else if ("backToPreviousPage".equalsIgnoreCase(command)) {
                // Back handling is posted through AppContext instead of being called directly on
                // the bridge thread.
                AppContext.post(
                        PermissionChecker.wrap(
                                PermissionChecker.wrap(QRCodeWebViewActivity.this),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBackPress();
                                    }
                                }));
            }
        }
    }

    @Keep
    private static final class QrParams {
        /**
         * JSON keys "targetid" and "photonumber" map to these fields. A key missing from the JSON
         * leaves the default "" or 0.
         */
        @SerializedName("targetid")
        private String targetId = "";

        @SerializedName("photonumber")
        private int photoNumber = 0;
    }

    @Keep
    private static final class ConsultantParams {
        @SerializedName("targetid")
        private String targetId = "";
    }
}
