package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stands in for the maker's dialog library: a transparent, full-screen busy dialog with a spinner.
 * It appears after the delay, closes itself after the timeout, and hands the back key to its
 * callback.
 */
public class BusyIndicatorDialog extends Dialog {
    private final FrameLayout content;
    private final long timeoutMillis;
    private final long delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::dismiss;
    private DialogCallback dialogCallback;

    /** The texts the busy indicator can show; the library's own strings are not at hand, so none is set. */
    public enum Text {
        NO_CHANGE, PROCESSING, LOOKS, ACCESSORY, KAI_EYEBROW;

        public final int stringResId = 0;
    }

    BusyIndicatorDialog(Activity activity, long timeoutMillis, long delayMillis) {
        super(activity);
        this.timeoutMillis = timeoutMillis;
        this.delayMillis = delayMillis;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new FrameLayout(activity);
        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminate(true);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        setCancelable(false);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        content.setVisibility(delayMillis > 0 ? View.INVISIBLE : View.VISIBLE);
        if (delayMillis > 0) {
            handler.postDelayed(() -> content.setVisibility(View.VISIBLE), delayMillis);
        }
        if (timeoutMillis > 0) {
            handler.postDelayed(timeout, timeoutMillis);
        }
    }

    @Override
    protected void onStop() {
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (dialogCallback == null || !dialogCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Adds a view on top of the spinner. */
    public void attachView(View view) {
        if (view.getParent() == null) {
            content.addView(view);
        }
    }

    /** Replaces the added views by the given ones. */
    public void setViews(Iterable<View> views) {
        while (content.getChildCount() > 1) {
            content.removeViewAt(1);
        }
        for (View v : views) {
            attachView(v);
        }
    }

    public void setStatusBarColor(int color) {
        Window w = getWindow();
        if (w != null) {
            w.setStatusBarColor(color);
        }
    }

    public void setDialogCallback(DialogCallback callback) {
        dialogCallback = callback;
    }

    public void setWindowCallback(Window.Callback callback) {
        Window w = getWindow();
        if (w != null) {
            w.setCallback(callback);
        }
    }

    /** Builds a busy dialog for an activity. */
    public static class Builder {
        private final Activity activity;
        private long timeoutMillis;
        private long delayMillis;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTimeout(long millis) {
            timeoutMillis = millis;
            return this;
        }

        public Builder setDelay(long millis) {
            delayMillis = millis;
            return this;
        }

        public BusyIndicatorDialog build() {
            return new BusyIndicatorDialog(activity, timeoutMillis, delayMillis);
        }
    }
}
