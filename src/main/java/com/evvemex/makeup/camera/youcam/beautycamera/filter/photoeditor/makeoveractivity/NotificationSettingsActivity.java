/*
 * Shows one switch for push notifications and keeps the stored preference matched to what the
 * server has accepted. When the user flips the switch, the new value goes out in a background
 * request and the reply status is checked. Only after a successful reply, back on the main thread,
 * are the preference and the push libraries updated. On failure a dialog appears and the switch is
 * set back, and the listener's change check turns that reset into a no-op. The latest request's
 * subscription is held so onDestroy can dispose it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.torletro.beautycircle.controller.activity.EditNotificationActivity;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.perfectcorp.rulenotification.RuleNotification;
import com.pf.common.push.PushManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import w.PreferenceView;
import w.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {

    /**
     * Starts as an already-disposed instance, so onDestroy can call dispose even when the switch
     * was never touched.
     */
    private Disposable disposable = Disposables.disposed();
    private PreferenceView preferenceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so anything the parent reads from this field while
        // it creates the page gets this layout.
        layoutResId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        showTopBar = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the tag that onPause sets, so the tag only marks this page while it is not in the
        // foreground.
        Globals.getInstance().setPendingTag(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // The switch starts from the stored preference, and the listener is attached before that
        // value is set. Any callback for that same value is dropped by isPreferenceChanged, so
        // building the view sends no request.
        container.addView(preferenceView = new PreferenceView.Builder(this)
                .setTitle(R.string.push_notifications_events_and_version_updates)
                .setOnCheckedChangeListener(checkedChangeListener)
                .setChecked(PreferenceHelper.isPushNotificationEnabled())
                .build());
        super.initViews();
    }

    @Override
    protected void setTopBarTitle(int resId) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            // The top bar mode is changed before the parent applies the title, and only when the
            // top bar fragment exists.
            topBar.setMode(2);
        }
        super.setTopBarTitle(resId);
    }

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Drops changes that match the stored value. For example, with true stored, turning
            // the switch off gives false != true, so a request is sent. If that request fails, the
            // error path sets the switch back to true, the callback arrives with true, that
            // matches the stored true, and the method returns early, so no second request goes
            // out.
            if (!isPreferenceChanged(isChecked)) {
                return;
            }

            // Each real change replaces the held subscription, and onDestroy disposes whichever
            // one is held last.
            disposable = requestSetting(isChecked)
                    .map(new Function<BaseResponse, BaseResponse>() {
                        @Override
                        public BaseResponse apply(BaseResponse baseResponse) throws Exception {
                            // An ERROR status becomes an exception here, so the reply reaches the
                            // error consumer below instead of the success path.
                            if (baseResponse.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) {
                                throw new YMKNetworkAPI.StatusErrorException();
                            }
                            return baseResponse;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BaseResponse>() {
                        // Runs on the main thread because of observeOn, while the request itself
                        // runs on the io scheduler set in requestSetting.
                        @Override
                        public void accept(BaseResponse baseResponse) throws Exception {
                            // The preference is written only after the server has accepted the
                            // change, so it always holds the last confirmed value that
                            // isPreferenceChanged compares against.
                            PreferenceHelper.setPushNotificationEnabled(isChecked);
                            RuleNotification.setEnabled(!isChecked);
                            PushManager.setEnabled(isChecked);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            new AlertDialog.Builder(NotificationSettingsActivity.this)
                                    .setNoTitle()
                                    .setMessage(errorMessage(throwable))
                                    .setPositiveButton(R.string.dialog_Ok, (android.content.DialogInterface.OnClickListener) null)
                                    .create()
                                    .show();
                            preferenceView.setChecked(!isChecked);
                        }

                        private int errorMessage(Throwable throwable) {
                            // Every failure, whatever the throwable, shows the same
                            // network-unavailable message.
                            return R.string.network_not_available;
                        }
                    });
        }

        private boolean isPreferenceChanged(boolean isChecked) {
            return PreferenceHelper.isPushNotificationEnabled() != isChecked;
        }

        private Single<BaseResponse> requestSetting(boolean isChecked) {
            // In the China store no network call is made, and a locally built response is emitted
            // at once. Otherwise the request built from the new value runs through the shared task
            // manager on the io scheduler.
            return StoreProvider.CURRENT.isChina() ? Single.just(new BaseResponse()) :
                    RequestBuilderHelper.createRequest(isChecked)
                            .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io());
        }
    };
}
