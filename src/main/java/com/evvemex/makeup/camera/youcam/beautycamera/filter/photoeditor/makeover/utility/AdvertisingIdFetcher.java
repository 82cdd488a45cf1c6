/*
 * Fetches the device's advertising ID off the calling thread, saves it through
 * QuickLaunchPreferenceHelper and hands it back through a ListenableFuture. fetchAdvertisingId
 * wraps the lookup in a ListenableFutureTask, submits it to AsyncTask's shared thread pool and
 * returns the task at once, so callers can attach listeners or block on get.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.android.ads.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

public final class AdvertisingIdFetcher {

    public static ListenableFuture<String> fetchAdvertisingId() {
        //noinspection Anonymous2MethodRef
        final ListenableFutureTask<String> result = ListenableFutureTask.create(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Stays empty when the lookup returns no info or throws, so lookup failures
                // complete the future with an empty string instead of an exception.
                String aid = "";
                try {
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Globals.getInstance());
                    if (null != info) {
                        aid = info.getId();
                    }
                } catch (Throwable ex) {
                    // NOTE ignore error
                    Log.e("AdvertisingIdFetcher", "fetch", ex);
                }
                // NOTE save aid
                QuickLaunchPreferenceHelper.setAdvertisingId(aid);
                return aid;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(result);

        return result;
    }
}
