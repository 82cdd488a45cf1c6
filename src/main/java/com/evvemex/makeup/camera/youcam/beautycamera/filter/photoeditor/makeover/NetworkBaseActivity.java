/*
 * Runs splash preparation before the superclass onCreate, then starts a network refresh when the
 * stored environment key differs from the current one. It can show one loading spinner inside the
 * dialogContainer view and return a session whose close removes it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.os.Bundle;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.pf.common.utility.EnvironmentInfo;

import w.LoadingCircleView;

public class NetworkBaseActivity extends BaseFragmentActivity
{
    private boolean pendingUpdate = false;

    private LoadingCircleView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        SplashActivity.prepareActivity(this);
        super.onCreate(savedInstanceState);
        // Refresh network data when the stored key no longer matches the current one
        if (!PreferenceHelper.getEnvironmentKey("").equals(EnvironmentInfo.getEnvironmentKey()))
        {
            pendingUpdate = true;
            YMKNetworkAPI.onEnvironmentKeyChanged();
        }
    }

    public BusySession showBusyIndicator()
    {
        // A spinner is created only while none is showing. A second call returns a new session
        // without adding a second spinner, and closing any one session removes the spinner for all
        // of them.
        if (loadingView == null)
        {
            ViewGroup group = (ViewGroup) findViewById(R.id.dialogContainer);
            loadingView = LoadingCircleView.create(this, group);
            group.addView(loadingView);
            // Making the container clickable lets it take touches while the spinner is up, and
            // close clears this again.
            group.setClickable(true);
            loadingView.start();
        }
        return new LoadingSession();
    }

    private class LoadingSession implements BusySession
    {
        @Override
        public void close()
        {
            if (loadingView != null)
            {
                ViewGroup group = (ViewGroup) findViewById(R.id.dialogContainer);
                // removeAllViews clears every child of dialogContainer, not only the spinner.
                group.removeAllViews();
                group.setClickable(false);
                loadingView = null;
            }
        }
    }
}
