/*
 * Loads the signed-in user's privacy settings in a background task and then builds switches from
 * them. The auto-accept message request switch appears only when logged in; the auto-follow switch
 * is always shown. Each switch starts from the fetched value, or false. A change is sent straight
 * to the server with the other setting's slot set to null. The result is not read, and nothing is
 * sent without an account id. A progress indicator is shown while loading.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.UserSetting;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import w.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the notification settings layout, and loadSettings adds its switches to the
        // linear layout inside it.
        setContentView(R.layout.activity_notification_settings);
        setTopBarTitle(R.string.setting_privacy);
        loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPendingTag(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("notificationsSettingPage");
        super.onPause();
    }

    protected void loadSettings() {
        showProgress();
        new PromisedTask<Void, Void, UserSetting>() {
            @Override
            protected UserSetting doInBackground(Void input) {
                // With no user id the task yields null, and the page is still built with both
                // switches off.
                Long accountId = AccountManager.getUserId();
                if (accountId != null) {
                    try {
                        // get() blocks the background thread until the settings request finishes.
                        return NetworkUser.getUserSetting(accountId).get();
                    } catch (Exception e) {
                        // If we cannot get the setting, just ignore it.
                        dismissProgress();
                        Log.e("PrivacySettingsActivity", "", e);
                        return null;
                    }
                }
                return null;
            }
        }
                .execute(null)
                .addCallback(new PromisedTask.SimpleCallback<UserSetting>() {
                    @Override
                    protected void onDone(UserSetting userSetting) {
                        // Both values default to false and stay false when the setting or a field
                        // is null. For example, a reply with autoFollow true and
                        // messageNotFollowed null gives auto-follow on and message requests off.
                        boolean autoAcceptMessageRequest = false;
                        boolean autoFollowNewFollowers = false;
                        if (userSetting != null) {
                            if (userSetting.messageNotFollowed != null) {
                                autoAcceptMessageRequest = userSetting.messageNotFollowed;
                            }
                            if (userSetting.autoFollow != null) {
                                autoFollowNewFollowers = userSetting.autoFollow;
                            }
                        }

                        LinearLayout layoutFunctions = (LinearLayout) findViewById(R.id.item_notify_linearLayout);
                        // Only the message request switch depends on login; the auto-follow switch
                        // below is added either way.
                        if (BcLib.isLoggedIn()) {
                            layoutFunctions.addView(
                                    new PreferenceView.Builder(PrivacySettingsActivity.this)
                                            .setTitle(R.string.privacy_auto_accept_message_request)
                                            .setOnCheckedChangeListener(messageRequestListener)
                                            .setChecked(autoAcceptMessageRequest)
                                            .build());
                        }

                        layoutFunctions.addView(
                                new PreferenceView.Builder(PrivacySettingsActivity.this)
                                        .setTitle(R.string.privacy_auto_follow_new_followers)
                                        .setOnCheckedChangeListener(autoFollowListener)
                                        .setChecked(autoFollowNewFollowers)
                                        .build());

                        // Progress is dismissed only after the switches have been added.
                        dismissProgress();
                    }

                    @Override
                    protected void onError(int errorCode) {
                        // Progress is dismissed before the parent's error handling runs.
                        dismissProgress();
                        super.onError(errorCode);
                    }
                });
    }

    @Override
    protected void setTopBarTitle(int resId) {
        // The top bar mode is changed before the parent applies the title, and only when the
        // fragment exists.
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            topBar.setMode(2);
        }
        super.setTopBarTitle(resId);
    }

    /**
     * Sends only the message request value: updateSetting gets null in its second slot, which the
     * auto-follow listener uses, and the new value in the third.
     */
    private final CompoundButton.OnCheckedChangeListener messageRequestListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String accountId = AccountManager.getAccountId();
            // Without an account id nothing is sent, and the switch just keeps its new position on
            // screen.
            if (accountId != null) {
                NetworkUser.updateSetting(
                        accountId,
                        (Boolean) null,
                        isChecked
                );
            }
        }
    };

    /**
     * Mirrors the message request listener: the value goes in the second slot and the third is
     * null.
     */
    private final CompoundButton.OnCheckedChangeListener autoFollowListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String accountId = AccountManager.getAccountId();
            if (accountId != null) {
                NetworkUser.updateSetting(
                        accountId,
                        isChecked,
                        null
                );
            }
        }
    };
}
