/*
 * Turns a launch intent carrying an exclusive-mode id into a call to ExclusiveModeUnit.enter,
 * showing the splash layout while that runs. onCreate checks the intent and either finishes at
 * once or calls startExclusiveMode. startExclusiveMode starts the splash launcher, subscribes to
 * the entry result on the main thread, and stops the splash however the entry ends. Success just
 * finishes the activity; failure logs the error and shows a dialog whose OK button sends the user
 * home before finishing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.pf.common.utility.Log;

import java.io.IOException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import w.dialogs.AlertDialog;

public class DataProcessingActivity extends BaseFragmentActivity
{

    /**
     * Declared before splashLauncher because field initializers run in order, so the launcher is
     * built with this handler rather than null.
     */
    private final Handler handler = new Handler();
    private final SplashActivity.SplashLauncher splashLauncher = new SplashActivity.SplashLauncher(this, handler);

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.splash);
        // An intent with no extras cannot carry EXCLUSIVE_MODE_ID, so it ends the activity without
        // touching the splash launcher.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            // The launcher is initialised before the id check, so it is set up even on the path
            // that finishes right after.
            splashLauncher.init(bundle);
            // A missing or empty id, or consultation mode already being active, means there is
            // nothing to enter and the activity closes.
            if (TextUtils.isEmpty(getIntent().getStringExtra("EXCLUSIVE_MODE_ID")) || QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
            {
                finish();
                return;
            } else
            {
                startExclusiveMode();
                return;
            }
        } else
        {
            finish();
            return;
        }
    }

    private void startExclusiveMode()
    {
        splashLauncher.start();
        // The id is read again from the intent here; onCreate has already checked that it is
        // non-empty.
        addDisposable(ExclusiveModeUnit.enter(DataProcessingActivity.this, getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                .observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {

                    @Override
                    public void run()
                            throws Exception {
                        // doFinally runs after both completion and error, so the splash stops
                        // whichever callback follows.
                        splashLauncher.stop();
                    }
                }).subscribe(new Action() {

                            @Override
                            public void run()
                                    throws Exception {
                                finish();
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object obj) throws Exception {
                                showEnterError((Throwable) obj);
                            }

                            public void showEnterError(Throwable throwable) throws Exception
                            {
                                Log.error("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                                // The error goes to both logs before the dialog. The fallback
                                // passed to SkuDownloader.getErrorResId is 0 for an IOException
                                // and the unsupported-deep-link message for any other error.
                                ConsultationLogger.logDebugWithError("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                                (new AlertDialog.Builder(DataProcessingActivity.this)).setDefaultStyle().setMessage(SkuDownloader.getErrorResId(throwable, throwable instanceof IOException ? 0 : R.string.Message_Dialog_unsupported_deeplink)).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {

                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                      // Unlike the success path, the error path finishes this
                                      // activity here, after the user confirms the dialog.
                                      ActivityNavigator.navigateToHome((Context) DataProcessingActivity.this);
                                      finish();
                                  }
                              }
                            ).show();
                        }
                    }));
    }
}
