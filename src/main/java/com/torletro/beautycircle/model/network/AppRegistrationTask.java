/*
 * Works out which reporting identity the running package should use, then registers the app off
 * the main thread. doInBackground picks the SR number and product name from the package name,
 * fetches an account token for non-bundled installs, and calls NetworkApp.initApp, chaining an
 * AppRegistrationDone that gets this task and the token.
 */
package com.torletro.beautycircle.model.network;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.AccountManager;

final class AppRegistrationTask
    extends AsyncTask<Void, Void, Void>
{
    final Context context;
    final Runnable runnable;

    AppRegistrationTask(Context context1, Runnable runnable1)
    {
        super();
        context = context1;
        runnable = runnable1;
    }

    protected Void doInBackground(Void... params)
    {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String accountToken = "";
        // Default SR number, replaced only when the package name matches one of the bundle names
        // below, compared ignoring case.
        NetworkApp.srNumber = resources.getString(R.string.BC_SR_NUMBER);
        // Bundled apps report the shared SR number and their bundle name
        if (packageName.equalsIgnoreCase("xxxxxxxxxxxxxx"))
        {
            NetworkApp.srNumber = resources.getString(R.string.SR_NUMBER);
            NetworkApp.productName = "Beauty Circle bundle (YCP)";
        } else
        if (packageName.equalsIgnoreCase("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover"))
        {
            NetworkApp.srNumber = resources.getString(R.string.SR_NUMBER);
            NetworkApp.productName = "Beauty Circle bundle (YMK)";
        } else
        if (packageName.equalsIgnoreCase("xxxxxxxxxxxxxx"))
        {
            NetworkApp.srNumber = resources.getString(R.string.SR_NUMBER);
            NetworkApp.productName = "Beauty Circle bundle (YCN)";
        } else
        {
            // Only non-bundled packages fetch an account token; bundled ones keep the empty
            // string.
            accountToken = AccountManager.getAccountToken();
        }
        // Follow-up work runs in AppRegistrationDone, so this task returns null and carries no
        // result of its own.
        NetworkApp.initApp(NetworkApp.getLocale(), accountToken, "Beauty Circle", "2.0", "Android", null).then(new AppRegistrationDone(this, accountToken));
        return null;
    }
}
