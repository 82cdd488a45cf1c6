/*
 * Lets the user pick the app's country from a CountryPickerFragment list. Choosing an entry opens
 * a confirmation dialog. On OK the account locale is updated, locally when there is no user info
 * or the locale already matches, otherwise on the server first, and setCountry then applies the
 * choice. setCountry stores the country, blocks SKU downloads and clears caches on a background
 * pool, and back on the main thread it runs a callback, re-allows downloads and closes the busy
 * session. Back, from the button or the key, opens SettingActivity.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torletro.beautycircle.controller.fragment.CountryPickerFragment;
import com.torletro.beautycircle.model.Country;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BusinessUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger.TraceSection;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuRequester;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SessionFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CleanHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModelSyncHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import java.util.Locale;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class CountryPickerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_picker);
        setupFragment();
        setupBackButton();
    }

    private void setupFragment() {
        Bundle args = new Bundle();
        // The stored code preselects the current entry, and the two flags turn on the
        // current-country display and the search bar.
        args.putString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE", CountrySettings.getCountryCode());

        args.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        args.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        final CountryPickerFragment countryPicker = createCountryFragment();
        countryPicker.setArguments(args);
        // Every item click opens the confirmation dialog. The chosen country is read from the
        // fragment later, not from the click position.
        countryPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showConfirmDialog(countryPicker);
            }
        });
        // replace swaps whatever fragment is in the container for the picker, and commit schedules
        // the transaction.
        transaction.replace(R.id.country_picker_scroll_content, countryPicker);
        transaction.commit();
    }

    /**
     * Overridable factory, so a subclass can supply its own fragment; setupFragment still sets the
     * arguments and the click listener on whatever it returns.
     */
    protected CountryPickerFragment createCountryFragment() {
        return new CountryPickerFragment();
    }

    private void showConfirmDialog(final CountryPickerFragment countryPicker) {
        new AlertDialog.Builder(this)
                .setDefaultStyle()
                .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the pending selection in the list.
                        countryPicker.resetSelection();
                    }
                })
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each step is wrapped in a TraceSection that is closed right after it.
                        // The outer section covers the whole handler, including the start of async
                        // calls but not their results.
                        final TraceSection traceShowConfirmDialog = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "showConfirmDialog::onClick");
                        TraceSection traceGetActivatedCountry = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "countryPicker.getActivatedCountry");
                        final Country country = countryPicker.getActivatedCountry();
                        traceGetActivatedCountry.close();

                        TraceSection traceGetAccountInfo = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "AccountManager.getUserInfo");
                        final UserInfo info = AccountManager.getUserInfo();
                        traceGetAccountInfo.close();
                        // The session is opened before branching, and every path must end it:
                        // setCountry closes it when the clean-up future completes, and the two
                        // error paths close it directly.
                        final BusySession session = openSession(0, 0);

                        // Local path: no user info, or the picked code already equals the account
                        // locale ignoring case, so no server update is made.
                        if (info == null || country.getCode().equalsIgnoreCase(AccountManager.getLocale()))
                        {
                            TraceSection traceSetLocale = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "AccountManager.setLocale");
                            AccountManager.setLocale(country.getCode());
                            traceSetLocale.close();

                            TraceSection traceDispatchAccountInfo = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "AccountManager.dispatchAccountInfo");
                            AccountManager.dispatchAccountInfo();
                            traceDispatchAccountInfo.close();
                            setCountry(country, session, refreshCallback);
                        } else {
                            try {
                                TraceSection traceCountryCode = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "country.getCode");
                                // The region is set on the user info before it is sent; the
                                // request runs only once execute is called below.
                                info.region = country.getCode();
                                traceCountryCode.close();

                                TraceSection traceGetAccountToken = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "AccountManager.getAccountToken");
                                String token = AccountManager.getAccountToken();
                                traceGetAccountToken.close();

                                TraceSection traceSetAccountInfo = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "AccountManager.setAccountInfo");
                                AccountManager.setAccountInfo(token, info, new AccountManager.AccountInfoCallback() {
                                    @Override
                                    public void onSuccess() {
                                        setCountry(country, session, refreshCallback);
                                    }

                                    @Override
                                    public void onError(int status) {
                                        // On a server error the session is closed, the selection
                                        // is reset and the no-internet dialog is shown; country
                                        // settings are left untouched.
                                        session.close();
                                        countryPicker.resetSelection();
                                        showNoInternetDialog();
                                    }
                                }, false).execute();
                                traceSetAccountInfo.close();

                            } catch (Throwable e) {
                                // Any throwable while preparing or starting the request closes the
                                // session and resets the selection, without a dialog.
                                Log.e(CountryPickerActivity.class.getSimpleName(), "", e);
                                session.close();
                                countryPicker.resetSelection();
                            }
                        }
                        traceShowConfirmDialog.close();
                    }
                })
                .setMessage(String.format(Globals.getInstance().getResources().getString(R.string.confirm_select_country_description),
                        BusinessUtils.isPointSystemSupported() ? Globals.getInstance().getResources().getString(R.string.confirm_select_country_point_system) : ""))
                .show();
    }

    /**
     * Callback that setCountry runs after a successful clean-up, started from the OK button. It
     * passes through PermissionChecker.guardRunnable and is created once per activity instance.
     */
    private final Runnable refreshCallback = PermissionChecker.guardRunnable(PermissionChecker.from(this), new Runnable() {
        @Override
        public void run() {
            onCleanupComplete();
        }
    });

    protected void onCleanupComplete() {
        // Models are refetched once caches are cleared, and then handleBackPress opens
        // SettingActivity.
        ModelSyncHelper.fetchModels();
        handleBackPress();
    }

    public static void autoSetCountry(Activity activity, SessionFactory sessionFactory) {
        String region = AccountManager.getLocale();
        // Nothing is done when the account has no region or the region already matches the stored
        // code, ignoring case.
        if (TextUtils.isEmpty(region) || CountrySettings.getCountryCode().equalsIgnoreCase(region))
            return;

        // A null from splitLocale aborts. Otherwise codes[0] is used as the language and codes[1]
        // as the country.
        String[] codes = CountrySettings.splitLocale(region);
        if (codes == null)
            return;

        final Locale mappedLocale = new Locale(codes[0], codes[1]);
        // The country is applied on the main thread, with the busy session opened from the given
        // factory, and SKUs are fetched for the given activity after clean-up.
        Globals.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setCountry(new Country(mappedLocale, LocaleHelper.getCurrentLocale()), sessionFactory.openSession(0, 0), new Runnable() {
                    @Override
                    public void run() {
                        SkuRequester.fetchSkus(activity);
                    }
                });
            }
        });
    }

    public static void setCountry(final Country country, final BusySession session, final Runnable callback) {
        // This section closes at the end of the method, so it times only the synchronous steps and
        // not the background clean-up.
        final TraceSection traceSetCountry = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "setCountry");

        TraceSection traceAMSetAppLocale = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "AccountManager.setAppLocale");
        AccountManager.setAppLocale(country.getCode());
        traceAMSetAppLocale.close();

        TraceSection traceSHSetCountry = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "SettingHelper.setCountry");
        // Downloads are blocked before the country is stored, and allowDownloadSku is called only
        // in onComplete, after the clean-up future has ended.
        SkuManager2.getInstance().blockDownloadSku();
        CountrySettings.setCountry(country);
        traceSHSetCountry.close();

        FutureBinder.addCallbackOn(cleanSkuAndCaches(), new FutureResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                TraceSection traceOnSuccess = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "setCountry::onSuccess");

                // Set only on success, before the callback runs.
                LauncherBannerRequest.forceRefresh = true;

                if (callback != null) {
                    callback.run();
                }
                traceOnSuccess.close();
            }

            @Override
            public void onFailure(Throwable t) {
                // A failure is only logged: the callback is not run and forceRefresh is left as it
                // was.
                Log.e(CountryPickerActivity.class.getSimpleName(), "", t);
            }

            @Override
            public void onComplete() {
                // The only place here that lifts the download block and closes the session; with
                // CallingThread.MAIN it runs on the main thread.
                SkuManager2.getInstance().allowDownloadSku();
                session.close();
            }
        }, CallingThread.MAIN);
        traceSetCountry.close();
    }

    public static ListenableFuture<Void> cleanSkuAndCaches() {
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TraceSection traceCleanHelper = TraceLogger.begin(CountryPickerActivity.class.getSimpleName(), "CleanHelper.cleanSkuAndAllCaches");
                // Runs on the pool thread. An exception here fails the returned Guava future,
                // which sends setCountry into onFailure.
                CleanHelper.clearAllCaches();
                traceCleanHelper.close();

                return null;
            }
        });

        // The task is its own future: it is handed to the shared AsyncTask pool and returned at
        // once, so callers can attach listeners.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_select_country_no_internet_dialog_title)
                .setMessage(R.string.confirm_select_country_no_internet_dialog_message)
                .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                .show();
    }

    private void setupBackButton() {
        findViewById(R.id.countryPickerBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pending tag is cleared on resume and set to "countryPicker" on pause, before
        // super.onPause runs.
        Globals.getInstance().setPendingTag(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("countryPicker");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of back is tracked and consumed; repeated events fall through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Release is handled here only when the press was tracked and not canceled and no fragment
        // is on the back stack; every other case uses the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            handleBackPress();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        // Going back opens SettingActivity in place of leaving.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
    }
}
