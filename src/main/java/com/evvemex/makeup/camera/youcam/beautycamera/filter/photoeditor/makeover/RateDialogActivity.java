/*
 * Builds and shows a rate-this-app dialog whose "rate now" action opens the market and, only when
 * a market app is available, stores a HAS_RATE_THIS_APP preference flag. The activity keeps one
 * dialog instance, and tryFinish decides whether to call finish() from task state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.RateAppDialog;

class RateDialogActivity extends FragmentActivity {

    private RateAppDialog dialog;

    /**
     * Lazily creates the dialog on the first call; later calls return early and keep the same
     * instance.
     */
    public void ensureDialog() {
        if (null != dialog) {
            return;
        }

        dialog = createRateDialog(this);
    }

    public static RateAppDialog createRateDialog(final Activity activity) {
        final RateAppDialog dialog = new RateAppDialog(activity);
        dialog.setOnRateListener(new RateAppDialog.OnRateListener() {
            @Override
            public void onRateNow() {
                ActivityNavigator.openMarket((Context) activity);
                if (AppInfo.isMarketAvailable(activity)) {
                    PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                }
            }

            @Override
            public void onRateLater() {
            }
        });
        // The dialog is shown before it is returned, so each call to createRateDialog displays a
        // new dialog.
        dialog.show();
        return dialog;
    }

    /**
     * 如果此 Activity 是任务的根页面, 则由 canFinish() 决定是否结束; 否则直接结束.
     *
     * @return 是否调用了 finish()
     */
    @Deprecated
    public boolean tryFinish() {
        // As shown, isTaskPinned() and canFinish() return false, so only an activity that is not
        // the task root finishes.
        boolean canFinish = isTaskPinned() || !isTaskRoot() || canFinish();
        if (canFinish) {
            finish();
        }
        return canFinish;
    }

    @Deprecated
    public boolean canFinish() { return false; }

    @Deprecated
    public boolean isTaskPinned() {
        return false;
    }
}
