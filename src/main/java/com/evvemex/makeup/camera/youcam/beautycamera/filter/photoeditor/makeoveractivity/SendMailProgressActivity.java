/*
 * Sends emails that are still waiting to go out and shows their progress. If there is no network,
 * an error message is shown and nothing is sent. If nothing is waiting, the result text is shown
 * at once. Otherwise the bar tracks the values the send task emits. Completion shows the info
 * text, and an error shows the network message.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationShareImageUnit;
import com.pf.common.utility.ConnectionUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class SendMailProgressActivity extends BaseFragmentActivity {

    private ProgressBar progressBar;
    private TextView infoText;
    private View sendingText;
    /**
     * Holds only the UI subscription. It stays null when there is no network or nothing to send.
     */
    private Disposable sendDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        initViews();
        startSending();
    }

    @Override
    protected void onDestroy() {
        if (sendDisposable != null) {
            sendDisposable.dispose();
        }
        super.onDestroy();
    }

    private void initViews() {
        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        infoText = (TextView) findViewById(R.id.send_mail_information);
        sendingText = findViewById(R.id.sending_mail_text);
    }

    private void startSending() {
        // With no network, the error text is shown and sendUnsentEmails never runs.
        if (!ConnectionUtils.isNetworkAvailable(Globals.getInstance())) {
            showNetworkError();
        } else {
            sendUnsentEmails();
        }
    }

    private void sendUnsentEmails() {
        ConsultationShareImageUnit.UnsentEmailUnit.Progress progress =
                ConsultationShareImageUnit.getUnsentEmails();

        // Zero unsent emails means nothing to send, so the info text is shown right away.
        if (progress.total == 0) {
            hideProgress();
            return;
        }

        // The bar's range is the unsent count, so with 4 emails it spans 0 to 4, and each emitted
        // value sets the position directly.
        progressBar.setMax(progress.total);
        // The sending goes on after the page is closed; onDestroy only lets the page's views go.
        Observable<Integer> task = progress.task.publish().autoConnect(2);
        // This subscriber keeps the shared run connected after the UI subscription is disposed,
        // and it ignores values and errors.
        task.subscribe(sent -> {}, e -> {});
        // Values and completion are moved to the main thread because they update views.
        sendDisposable = task
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) throws Exception {
                        progressBar.setProgress(value);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Any error hides the bar and shows the network message.
                        showNetworkError();
                    }
                });
    }

    private void showNetworkError() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.network_not_available);
    }

    private void hideProgress() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        infoText.setVisibility(View.VISIBLE);
    }
}
