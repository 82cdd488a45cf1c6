/*
 * Shows a sign-up screen whose buttons each send a popup event and then either open the
 * registration flow or show more login options. Each registration button passes its own argument
 * triple to Intents.showRegistration. RegionUtils.isChina() decides which social panels stay
 * visible. Leaving by the on-screen back button or by a tracked hardware back release goes through
 * tryFinish, which sends a cancel event and falls back to finish(). A successful sign-in result
 * runs the action pending in BCRegistrationUtils and closes the screen, and a pending tag in
 * Globals is set while the activity is paused and cleared on resume.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.controller.clflurry.ButtonClickEvent;
import com.torletro.beautycircle.controller.clflurry.PageViewEvent;
import com.torletro.beautycircle.utility.DialogUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPopupDownloadEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BCRegistrationUtils;
import com.pf.common.utility.RegionUtils;

public class BCRegisterActivity extends BaseFragmentActivity {

    /**
     * Email sign-up prepares BcLib registration before opening it, the same prepare-then-show
     * order that every registration listener below follows.
     */
    private View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.prepareRegistration();
            Intents.showRegistration(BCRegisterActivity.this, 0, 0, 0);
            new ButtonClickEvent("email");
        }
    };

    private View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareRegistration();
            Intents.showRegistration(BCRegisterActivity.this, 2, 2, 0);
            new ButtonClickEvent("weibo");
        }
    };

    /**
     * Shared by the three "more" buttons on the Weibo, WeChat and Facebook panels; it opens a
     * dialog instead of starting registration, so it makes no prepareRegistration call.
     */
    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.showMoreLoginOptions(BCRegisterActivity.this);
        }
    };

    private View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareRegistration();
            Intents.showRegistration(BCRegisterActivity.this, 2, 5, 0);
            new ButtonClickEvent("wechat");
        }
    };

    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareRegistration();
            Intents.showRegistration(BCRegisterActivity.this, 2, 1, 0);
            new ButtonClickEvent("facebook");
        }
    };

    /**
     * For existing accounts: it sends the LOG_IN event but otherwise uses the same
     * prepare-then-show sequence as the sign-up buttons, differing only in the showRegistration
     * arguments.
     */
    private View.OnClickListener logInListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.prepareRegistration();
            Intents.showRegistration(BCRegisterActivity.this, 1, 0, 0);
            new ButtonClickEvent("log_in_here");
        }
    };

    /**
     * The on-screen back button takes the same tryFinish path as the hardware back key, so both
     * send the CANCEL event.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            tryFinish();
            new ButtonClickEvent("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPendingTag(null);
        // Sent on every resume, including each return from the registration screen, not only on
        // the first display.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new PageViewEvent(false);
    }

    @Override
    protected void onPause() {
        // onResume sets this tag back to null, so it is non-null only between a pause and the next
        // resume.
        Globals.getInstance().setPendingTag("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bc_register);
        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(moreListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(moreListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(moreListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInListener);
        // In China only the WeChat panel stays visible, and elsewhere only the Facebook one; the
        // Weibo panel is hidden in both branches.
        if (RegionUtils.isChina()) {
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }
        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is consumed and tracked, and key repeats fall through to the base
        // class; tracking here is what lets onKeyUp test isTracking.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Finishes only on a tracked, non-canceled release while the fragment back stack is empty;
        // if fragments are stacked, the base class handles the key instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            tryFinish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in is acted on; any other request or result, such as backing out
        // of registration, leaves this screen open.
        if (requestCode == RegistrationActivity.REQUEST_SIGN_IN && resultCode == RegistrationActivity.RESULT_SIGNED_IN) {
            BCRegistrationUtils.runPendingAction();
            finish();
        }
    }

    @Override
    public boolean canFinish() {
        // Starts LauncherActivity on each call and always returns true.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true ;
    }

    @Deprecated
    @Override
    public boolean tryFinish() {
        // Returns true in every case, because finish() is called directly when the base tryFinish
        // returns false; the CANCEL event is sent before either path.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL).send();
        if (!super.tryFinish()) {
            finish();
        }
        return true;
    }
}
