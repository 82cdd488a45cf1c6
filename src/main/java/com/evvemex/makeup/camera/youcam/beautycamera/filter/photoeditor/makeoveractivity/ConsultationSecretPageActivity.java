/*
 * Builds a staff-facing page that shows consultation details (trial expiry, brand id, brand
 * region, device id and event-queue status) and offers actions to change store, change brand id,
 * send feedback and flush queued events. initViews calls one setup method per row, and each method
 * looks up its view in the inherited layout and either fills in text or binds a click handler.
 * Network-bound actions run behind a busy session or a progress dialog, and their failures share
 * one connection-error dialog. A flush ends by rerunning setupFlushEvents, so the status row and
 * its click handler match the new queue state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.uma.UMAUniqueID;

import com.torletro.uma.countly.EventQueue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemViewBinder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.FlushEventsProgressDialog;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;

import w.dialogs.AlertDialog;

public final class ConsultationSecretPageActivity extends FeedbackEntryActivity {
    private void setupBackButton() {
        ImageView btn_back = (ImageView) findViewById(R.id.btn_setting_back);
        btn_back.setImageResource(R.drawable.image_selector_camera_back_btn);
        final ConsultationSecretPageActivity self = this;
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onBackClick(v);
            }
        });
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void setupChangeStoreButton() {
        final ConsultationSecretPageActivity self = this;
        View item = findViewById(R.id.changeStoreButton);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onChangeStoreClick(v);
            }
        };
        // Clicks pass through PermissionChecker.guardClick before reaching the handler; the
        // change-id row and the flush button are wrapped the same way.
        ItemViewBinder.bindGotoItem(item, R.string.consultation_change_store,
                PermissionChecker.guardClick(PermissionChecker.from(this), listener));
    }

    private void onChangeStoreClick(View view) {
        showChangeStoreDialog();
    }

    private void showChangeStoreDialog() {
        // The busy session is opened before the async work starts and closed in doFinally, which
        // runs after either the success or the error callback, so a failure does not leave the
        // page busy.
        final BusySession session = openDefaultSession();
        final ConsultationSecretPageActivity self = this;
        // prepareStoreChange is subscribed on an IO thread while its outcome is observed on the
        // main thread, because both outcomes touch the UI: success resets and restarts the
        // consultation, and any error shows the connection dialog.
        addDisposable(
                ConsultationModeUnit.prepareStoreChange()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(
                                () -> self.changeStore(),
                                throwable -> self.showConnectionError()
                        )
        );
    }

    private void changeStore() throws Exception {
        // The reset comes first, so restartConsultation runs only after the stored consultation
        // state has been cleared.
        ConsultationModeUnit.resetConsultationState();
        ConsultationModeUnit.restartConsultation(this);
    }

    private void setupFeedbackButton() {
        // editFeedbackClickListener is inherited, and unlike the other action rows it is bound
        // here without a PermissionChecker wrapper.
        ItemViewBinder.bindGotoItem(
                findViewById(R.id.sendFeedbackButton),
                R.string.consultation_feedback,
                editFeedbackClickListener
        );
    }

    private void setupExpiredDate() {
        TextView date = (TextView) findViewById(R.id.consultationExpiredDate);
        long expiredDate = QuickLaunchPreferenceHelper.LaunchFlags.getTrialExpiredTime();
        // Zero or a negative value skips the row, so the TextView keeps the layout's text. A
        // positive value is read as epoch milliseconds, because DateFormat.format accepts a Number
        // as millis: 86400000 formats as 1970/01/02 00:00:00 when the device time zone is UTC.
        if (expiredDate > 0) {
            String skuListPrintDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", LocaleHelper.getCurrentLocale()).format(expiredDate);
            date.setText(skuListPrintDate);
        }
    }

    private void setupBrandId() {
        TextView brandId = (TextView) findViewById(R.id.consultationBrandID);
        // The brand id is read once, when the views are set up.
        brandId.setText(ConsultationModeUnit.getBrandId());
    }

    private void setupChangeIdButton() {
        final ConsultationSecretPageActivity self = this;
        View item = findViewById(R.id.changeBrandIdButton);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler opens the brand id dialog, whatever its name says.
                self.onCloseClick(v);
            }
        };
        ItemViewBinder.bindGotoItem(item, R.string.consultation_change_id,
                PermissionChecker.guardClick(PermissionChecker.from(this), listener));
    }

    private void onCloseClick(View view) {
        // support is inherited and is passed along with this activity to the dialog.
        ConsultationModeUnit.showBrandIdDialog(this, support);
    }

    private void setupStoreId() {
        TextView storeId = (TextView) findViewById(R.id.consultationStoreID);
        // The store row shows the brand region from ConsultationModeUnit.
        storeId.setText(ConsultationModeUnit.getBrandRegion());
    }

    private void setupDeviceId() {
        TextView deviceId = (TextView) findViewById(R.id.consultationDeviceID);
        deviceId.setText(UMAUniqueID.getId(this));
    }

    private void setupFlushEvents() {
        final RelativeLayout flushButton = (RelativeLayout) findViewById(R.id.flushAllEventsBtn);
        TextView statusView = (TextView) findViewById(R.id.eventsQueueStatus);
        // With events queued, the row reads pending and a click starts the flush flow. Otherwise
        // it reads all sent and its listener is removed, so after a successful flush reruns this
        // method the row stops reacting to clicks.
        if (EventQueue.hasPendingEvents()) { // has events to flush
            statusView.setText(R.string.pending);
            final ConsultationSecretPageActivity self = this;
            flushButton.setOnClickListener(PermissionChecker.guardClick(PermissionChecker.from(this), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.launchFeedbackIntent(v);
                }
            }));
        }
        else { // no events to flush
            statusView.setText(R.string.all_sent);
            flushButton.setOnClickListener(null);
        }
    }

    private void launchFeedbackIntent(View view) {
        // Connectivity is checked before any dialog. When offline, the connection error appears
        // instead of the confirmation, and the queue is left as it is.
        if (YMKNetworkAPI.isNetworkAvailable()) {
            final ConsultationSecretPageActivity self = this;
            // The runnable is handed down to the progress dialog and re-runs setupFlushEvents to
            // refresh the status row.
            showFlushConfirm(new Runnable() {
                @Override
                public void run() {
                    self.setupFlushEvents();
                }
            });
        }
        else {
            showConnectionError();
        }
    }

    private void showFlushConfirm(final Runnable runnable) {
        final ConsultationSecretPageActivity self = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                self.flushEvents(runnable, dialog, which);
            }
        };
        // Only Yes leads to flushEvents. Cancel has no listener, so no code of this page runs for
        // it.
        new AlertDialog.Builder(this).setDefaultStyle().
                setMessage(R.string.flush_events_prompt).
                setPositiveButton(R.string.btn_yes, PermissionChecker.guardDialogClick(PermissionChecker.from(this), listener)).
                setNegativeButton(R.string.dialog_Cancel, null).
                show();
    }

    private void flushEvents(Runnable runnable, DialogInterface dialog, int which) {
        // The dialog and which arguments are not used; the progress dialog gets the refresh
        // runnable from showFlushConfirm.
        FlushEventsProgressDialog progressDialog = new FlushEventsProgressDialog(this, runnable);
        progressDialog.show();
    }

    private void showConnectionError() {
        // The retry button has no listener attached, so no action is repeated from here and the
        // user must start it again.
        new AlertDialog.Builder(this).setDefaultStyle().
                setMessage(R.string.check_connection_prompt).
                setPositiveButton(R.string.more_retry, (DialogInterface.OnClickListener) null).
                show();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_secret_page;
    }

    @Override
    protected void initViews() {
        // Every row is set up once here. Only setupFlushEvents is called again later, after a
        // flush.
        setupBackButton();
        setupChangeStoreButton();
        setupFeedbackButton();
        setupExpiredDate();
        setupBrandId();
        setupChangeIdButton();
        setupStoreId();
        setupDeviceId();
        setupFlushEvents();
    }

    @Override
    protected String getPageName() {
        return "consultationSecretPageActivity";
    }
}
