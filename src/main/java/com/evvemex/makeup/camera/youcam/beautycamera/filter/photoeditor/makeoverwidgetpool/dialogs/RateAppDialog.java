package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;

/**
 * Asks the user to rate the app: "rate now" and "later" go to the listener; without one, "rate
 * now" opens the app's store page.
 */
public class RateAppDialog extends AlertDialog {
    private OnRateListener listener;

    public RateAppDialog(final Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.rate_app_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.rate_app_now), (dialog, which) -> {
            if (listener != null) {
                listener.onRateNow();
            } else {
                AppInfo.openAppStore(activity);
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.rate_app_later), (dialog, which) -> {
            if (listener != null) {
                listener.onRateLater();
            }
        });
    }

    public void setOnRateListener(OnRateListener listener) {
        this.listener = listener;
    }

    /** The user's answer. */
    public interface OnRateListener {
        void onRateNow();

        void onRateLater();
    }
}
