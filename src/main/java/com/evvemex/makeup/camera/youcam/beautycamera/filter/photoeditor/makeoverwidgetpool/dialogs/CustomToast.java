/*
 * Shows a short message in a borderless Dialog, so it appears above the activity's other windows,
 * and removes it after a delay with a fade. make builds the dialog and inflates the message view.
 * showToast and dismissToast both post their work to the Handler created with the toast, so the
 * show, the timed dismissal and any touch dismissal run in posted order on one thread. The
 * dismissRunnable field links them: showToast sets it, and dismissToast acts only while it is
 * non-null and clears it first. ToastBuilder keeps the latest toast and dismisses it before
 * showing another.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.utility.ColorUtils;

/**
 * 要顯示在 Activity 最上層 (例如 Dialog 上面) 的 Toast
 */
public class CustomToast {

    /**
     * Created in the constructor with no Looper argument, so it is bound to the thread that calls
     * make; that thread must have a Looper, and all show and dismiss work runs there.
     */
    private Handler handler = null;
    private Dialog dialog = null;
    private View view = null;
    /**
     * Milliseconds the toast stays before the automatic dismissal starts, passed straight to
     * postDelayed.
     */
    private int duration = 0;
    /**
     * Pending automatic dismissal; non-null from show until the first dismissal, and used as the
     * flag that turns repeated dismissals into no-ops.
     */
    private Runnable dismissRunnable = null;

    private CustomToast() {
        handler = new Handler();
    }

    /**
     * Posted rather than run directly so it queues behind an earlier posted showToast on the same
     * handler.
     */
    public void dismissToast() {
        final CustomToast toast = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toast.dismissRunnable != null) {
                    // Cancels the timed dismissal so that a touch-triggered dismissal does not run
                    // the fade a second time.
                    handler.removeCallbacks(toast.dismissRunnable);
                    toast.dismissRunnable = null;
                    if (toast.dialog.isShowing()) {
                        // Fades from opaque to transparent over 300 ms; the dialog is dismissed
                        // only in onAnimationEnd, so it stays on screen until the fade finishes.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(300);
                        view.setAnimation(alphaAnimation);
                        view.startAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            }
        });
    }

    public void showToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                dismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dismissToast();
                    }
                };
                // For example, duration 2000 starts dismissToast 2 s after the dialog is shown,
                // and the window closes about 300 ms later when the fade ends.
                handler.postDelayed(dismissRunnable, duration);
            }
        });
    }

    /**
     * Keeps at most one live toast, gives every toast it makes the pink background colour, and
     * replaces the previous toast whenever a new one is shown.
     */
    public static class ToastBuilder {

        private String text = null;
        private CustomToast toast = null;
        private final int backgroundColor = ColorUtils.getColor(R.color.alert_dialog_background_color_pink);
        private final int resId;

        public ToastBuilder() {
            // resId 0 means there is no string resource, so showToastByResId leaves the text
            // unresolved.
            this(0);
        }

        public ToastBuilder(int resId) {
            this.resId = resId;
        }

        private void dismissToast() {
            if (toast != null) {
                toast.dismissToast();
                toast = null;
            }
        }

        public void showToastByResId(Activity activity, int duration, boolean leftAlignment) {
            dismissToast();
            // The string is looked up once and cached in the text field, and later calls reuse it;
            // with resId 0 the field stays null and null is passed on as the text.
            if (resId > 0 && text == null) {
                text = activity.getResources().getString(resId);
            }
            showToast(activity, text, duration, leftAlignment);
        }

        /**
         * The text parameter shadows the field, so text shown here is not stored for later
         * showToastByResId calls.
         */
        public void showToast(Activity activity, String text, int duration, boolean leftAlignment) {
            dismissToast();
            toast = make(activity, text, duration, leftAlignment, backgroundColor);
            toast.showToast();
        }
    }

    public static CustomToast make(Activity activity, CharSequence text, int duration, boolean isLeft, int color) {
        final CustomToast toast = new CustomToast();
        toast.duration = duration;
        toast.dialog = createDialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.simple_custom_toast, null);
        // Any touch on the toast dismisses it early and consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toast.dismissToast();
                return true;
            }
        });
        // -1 keeps the background defined in the layout; ToastBuilder always passes a colour read
        // from resources.
        if (color != -1) {
            view.findViewById(R.id.dialog_background).setBackgroundColor(color);
        }

        TextView tv = (TextView) view.findViewById(R.id.hintTextView);
        tv.setText(text);
        // Left gravity is set only when asked for; otherwise the layout's own gravity stays.
        if (isLeft) {
            tv.setGravity(Gravity.LEFT);
        }
        toast.view = view;
        // Runs after createDialog so that its requestFeature call comes before content is added,
        // as Android requires.
        toast.dialog.setContentView(view);
        return toast;
    }

    private static Dialog createDialog(Activity activity) {
        final int themeId;
        // The toast window's theme follows the host window's fullscreen flag.
        boolean isFullScreen = isFullScreen(activity.getWindow());
        if (isFullScreen) {
            themeId = R.style.FullScreenWindow;
        } else {
            themeId = R.style.NonFullScreenWindow;
        }
        Dialog dialog = new Dialog(activity, themeId) {
            @Override
            public void dismiss() {
                super.dismiss();
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    public static boolean isFullScreen(Window window) {
        // Masks the window flags with FLAG_FULLSCREEN; any nonzero result means the window is set
        // fullscreen.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }
}
