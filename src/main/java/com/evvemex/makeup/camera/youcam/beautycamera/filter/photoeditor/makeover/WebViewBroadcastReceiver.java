/*
 * On every broadcast, checks whether a network is available and tells one listener whether it is
 * connected or disconnected.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.ConnectionUtils;

public class WebViewBroadcastReceiver extends BroadcastReceiver
{
    private Listener listener;

    public void setListener(Listener connectionListener)
    {
        listener = connectionListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts that arrive before setListener is called are ignored.
        if (listener == null) return;

        // The intent's contents are not read; the current network state decides which callback
        // runs.
        if (ConnectionUtils.isNetworkAvailable(context))
        {
            listener.onNetworkConnected();
        } else {
            listener.onNetworkDisconnected();
        }
    }

    public interface Listener {
        void onNetworkConnected();
        void onNetworkDisconnected();
    }
}
