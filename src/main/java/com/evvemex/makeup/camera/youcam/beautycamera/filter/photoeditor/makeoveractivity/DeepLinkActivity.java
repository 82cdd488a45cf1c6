/*
 * Receives deep-link intents, drops repeats and special-mode launches, and hands the URL to
 * ActionUrlHelper to start the target activity. onCreate debounces the URL through a shared static
 * UrlDebouncer, and AccessGate then picks a handler. Each handler calls routeDeepLink, which
 * notifies the push and DAU units and opens the action URL. On success the activity lingers and is
 * finished by a delayed runnable, a second resume or onStop, whichever comes first. Failures show
 * either a rate-app dialog for a version mismatch or an unsupported-link message.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.utility.AccessGate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push.PushListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau.DauPromoteUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.RateAppDialog;
import com.pf.common.utility.Log;

import com.pf.common.AppContext;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class DeepLinkActivity extends BaseFragmentActivity {
  /**
   * Static, so the last URL and time persist across instances in the process; this is what lets a
   * second launch of the same link be caught.
   */
  private static final UrlDebouncer urlDebouncer = new UrlDebouncer();

  /**
   * True once openActionUrl succeeded; cancelFinishTimer acts only when it is set, so a failed
   * link waits for its dialog instead.
   */
  private boolean handled;
  /**
   * Tells the first onResume, which follows onCreate, apart from a later one after the launched
   * activity hands back control.
   */
  boolean resumedOnce;

  private final Runnable finishRunnable = new Runnable() {
    // Makes the runnable idempotent: the timer, onResume, onStop and the dialog callbacks may all
    // run it, but finish and the zero-duration transition happen once.
    boolean finished;

    @Override
    public void run() {
      if (!finished) {
        finish();
        overridePendingTransition(0, 0);
        finished = true;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    // Without a data URI there is nothing to route, and an active special mode also suppresses
    // deep links.
    if (intent == null || intent.getData() == null || Support.isSpecialModeActive()) {
      finish();
      return;
    }
    // A rejected duplicate finishes silently without routing.
    if (urlDebouncer.isNewUrl(intent.getData().toString())) {
      AccessGate.check(this, () -> handleIntentAllowed(intent), () -> handleIntentDenied(intent));
    } else {
      finish();
    }
  }

  private void handleIntentDenied(Intent intent) {
    routeDeepLink(intent);
  }

  private void handleIntentAllowed(Intent intent) {
    routeDeepLink(intent);
  }

  private void routeDeepLink(Intent intent) {
    PushListener.handleIntent(intent);
    DauPromoteUnit.handleClick(intent);

    handled = openActionUrl(intent);
    if (handled) {
      // Finish this activity after 4 seconds if nothing else has finished it by then
      Globals.postToMainThreadDelayed(finishRunnable, 4000L);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Skipping the first resume keeps the activity alive while it launches the target; a later
    // resume means the user came back, so it finishes then.
    if (resumedOnce) {
      cancelFinishTimer();
    }
    resumedOnce = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Once the screen is no longer visible, for example when the target activity covers it, this
    // activity finishes at once instead of waiting for the 4-second timer.
    cancelFinishTimer();
  }

  private void cancelFinishTimer() {
    if (handled) {
      // Removing the pending callback before running it directly stops the delayed post from
      // firing later; together with the finished flag, this keeps finish from running twice.
      Globals.removeMainThreadCallback(finishRunnable);
      finishRunnable.run();
    }
  }

  /** Hands an app link (ymk://...) to this activity; links of other schemes are left alone. */
  public static void openDeepLink(String url) {
    Uri uri = Uri.parse(url);
    if (ActionUrlHelper.SCHEME.equalsIgnoreCase(uri.getScheme())) {
      // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
      // starts this activity.
      AppContext.get().startActivity(new Intent(Intent.ACTION_VIEW, uri, AppContext.get(), DeepLinkActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  /**
   * Starts the activity for the intent's action URL; returns whether that succeeded.
   */
  private boolean openActionUrl(Intent intent) {
    if (intent != null && intent.getData() != null) {
      try {
        ActionUrlHelper.startActivityByActionUrl(intent.getData().toString(), this, intent);
        // Reaching this line means no exception was thrown, and that alone counts as success;
        // nothing further about the outcome is checked.
        return true;
      } catch (Throwable throwable) {
        Log.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
        ConsultationLogger.logDebugWithError("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
        // A version mismatch prompts for the app store. Either answer finishes the activity, and
        // HAS_RATE_THIS_APP is stored only if the store actually opened.
        if (throwable instanceof ActionUrlHelper.IllegalVersionException) {
          RateAppDialog rateAppDialog = new RateAppDialog(this);
          rateAppDialog.setOnRateListener(new RateAppDialog.OnRateListener() {
            @Override
            public void onRateLater() {
              finishRunnable.run();
            }
            @Override
            public void onRateNow() {
              if (AppInfo.openAppStore(DeepLinkActivity.this)) {
                PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
              }
              finishRunnable.run();
            }
          });
          rateAppDialog.show();
        } else {
          ActionUrlHelper.showMessageDialog(this, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finishRunnable.run();
            }
          });
        }
      }
    }
    // Also reached after any caught error, so a failed link returns false even though a dialog is
    // now showing.
    return false;
  }

  /**
   * Rejects a URL that repeats the previous one within the debounce threshold.
   */
  private static final class UrlDebouncer {
    private static final long DEBOUNCE_THRESHOLD = 500L;

    /**
     * Starting at 0 makes the first gap far larger than the threshold, so the first URL seen is
     * accepted.
     */
    private final AtomicLong lastTimeMillis = new AtomicLong(0L);
    private String lastUrl = "";

    private boolean isNewUrl(String newUrl) {
      long currentTimeMillis = System.currentTimeMillis();
      // Example: the same URL at 1000 ms and again at 1300 ms gives a 300 ms gap, under 500, so
      // the second is rejected; at 1600 ms the gap is 600 and it passes. A rejected call leaves
      // the stored time unchanged, so the window is measured from the last accepted call.
      if (Objects.equals(newUrl, lastUrl) && currentTimeMillis - lastTimeMillis.get() < DEBOUNCE_THRESHOLD) {
        return false;
      }
      lastTimeMillis.set(currentTimeMillis);
      lastUrl = newUrl;
      return true;
    }
  }
}
