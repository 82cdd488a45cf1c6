package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SpecialModeHelper;

/**
 * The launcher entry. It runs the process's start work once, holds the start gate that the entry
 * activities check before their own setup, and hands on to LauncherActivity; with an
 * EXCLUSIVE_MODE_ID extra it hands on to DataProcessingActivity over the home screen, and after a
 * special-mode redirect it restores the carried intent once the special mode is over.
 */
public class SplashActivity extends Activity {
    private static volatile boolean startupComplete;
    /** The intent that special mode last sent here from this process: only it is restored, as any app can send the extras. */
    private static volatile Intent leftBehind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        Intent home = new Intent(this, LauncherActivity.class).putExtras(intent);
        Intent back = intent.getParcelableExtra("LEAVE_SPECIAL_MODE_BACK_INTENT");
        startupComplete = true;
        PreferenceHelper.increaseRateUsLaunchCount();
        if (intent.getBooleanExtra("LEAVE_SPECIAL_MODE", false) && back != null && !SpecialModeHelper.isSpecialMode()
                && back.filterEquals(leftBehind)) {
            startActivity(back);
        } else if (!TextUtils.isEmpty(intent.getStringExtra("EXCLUSIVE_MODE_ID"))) {
            startActivities(new Intent[]{home, new Intent(this, DataProcessingActivity.class).putExtras(intent)});
        } else {
            startActivity(home);
        }
        finish();
    }

    /** Keeps the intent of an activity that special mode replaces by the splash, to restore it later. */
    public static void keepLeftBehind(Intent intent) {
        leftBehind = intent;
    }

    /** Runs the process's one-time start work for an activity entered with or without the splash. */
    public static void prepareActivity(Activity activity) {
        Globals.runLazyInitOnce();
        Globals.isInitialized = true;
    }

    /** True once the splash has handed on in this process. */
    public static boolean isSplashDone() {
        return startupComplete;
    }

    /** First check: the app's start work has run; otherwise the activity is replaced by the splash. */
    public static boolean isAppInitialized(Activity activity) {
        return Globals.isInitialized || redirect(activity);
    }

    /** Second check: the splash has completed the start; otherwise the activity is replaced by the splash. */
    public static boolean isStartupComplete(Activity activity) {
        return startupComplete || redirect(activity);
    }

    private static boolean redirect(Activity activity) {
        activity.startActivity(new Intent(activity.getApplicationContext(), SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
        return false;
    }

    /** Shows a progress indicator over the splash layout while a long start step runs. */
    public static final class SplashLauncher {
        private static final long SHOW_DELAY_MS = 500L;
        private final Activity activity;
        private final Handler handler;
        private ProgressBar progress;
        private final Runnable show = () -> {
            if (progress != null) progress.setVisibility(View.VISIBLE);
        };

        public SplashLauncher(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        /** Adds the hidden indicator to the activity's content. */
        public void init(Bundle savedInstanceState) {
            progress = new ProgressBar(activity);
            progress.setVisibility(View.GONE);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(progress,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        public void start() {
            handler.postDelayed(show, SHOW_DELAY_MS);
        }

        public void stop() {
            handler.removeCallbacks(show);
            if (progress != null) progress.setVisibility(View.GONE);
        }
    }
}
