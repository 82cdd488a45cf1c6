/*
 * Builds the About screen: the app version row, a latest-version row on Google Play builds when a
 * newer version is stored, legal, terms and privacy rows, and a hidden touch target that opens
 * test settings. Terms and privacy pages open in WebViewerExActivity, with locale-formatted URLs.
 * Leaving by the back button or the top-bar back arrow goes through tryFinish, and canFinish
 * starts SettingActivity on the way out. The shared Globals pending tag is cleared while the page
 * is in front and set to "aboutPage" while it is paused.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemViewBinder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.about.LegalInfoDialog;
import com.pf.common.debug.DebugFlags;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.LocaleUtils;

public class AboutActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        initViews();
        setupHiddenTestTrigger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume so the tag only holds "aboutPage" between onPause and the next
        // onResume.
        Globals.getInstance().setPendingTag(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("aboutPage");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back-key press is tracked and consumed here. This lets onKeyUp check
        // isTracking and ignore a key-up whose down event this activity never saw, or one that
        // repeated.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If a fragment is on the back stack, such as the legal dialog added there by
            // showDialog, super handles the key, so back pops it instead of leaving the page.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (event.isTracking() && !event.isCanceled()) {
                    tryFinish();
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean canFinish() {
        // Opens the settings page whenever this screen finishes through tryFinish, whether from
        // the back key or the back arrow, then reports true.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }

    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            tryFinish();
        }
    };

    private OnClickListener appStoreListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppInfo.openAppStore(AboutActivity.this);
        }
    };

    private OnClickListener legalInfoListener = new OnClickListener() {
        private LegalInfoDialog dialog;

        @Override
        public void onClick(View v) {
            // One dialog instance is reused between taps. A new one is created on the first tap,
            // or if the kept instance is still visible.
            if (dialog == null || dialog.isVisible()) {
                dialog = new LegalInfoDialog();
            }
            showDialog();
        }

        private void showDialog() {
            // Nothing is shown when the activity check fails or the fragment manager is gone or
            // destroyed.
            if (ActivityChecker.check(AboutActivity.this).pass()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager == null || fragmentManager.isDestroyed()) {
                    return;
                }

                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Ensure legal dialog will only show once
                Fragment prev = fragmentManager.findFragmentByTag("LegalDialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                // Committing a transaction after state is saved throws IllegalStateException, so
                // the dialog is simply not shown then. The removal of any previous dialog is also
                // dropped, because it belongs to the same uncommitted transaction.
                if (!fragmentManager.isStateSaved()) {
                    ft.addToBackStack(null);
                    dialog.show(ft, "LegalDialog");
                }
            }
        }
    };

    private final OnClickListener termsListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The URL resource is a format string, filled with the current locale. The profile
            // terms string doubles as the page title.
            openWebPage(
                    String.format(getResources().getString(R.string.bc_url_terms_of_service), LocaleUtils.currentLocale()),
                    getString(R.string.bc_user_profile_terms));
        }
    };

    private final OnClickListener privacyListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            openWebPage(
                    String.format(getResources().getString(R.string.bc_url_privacy_policy), LocaleUtils.currentLocale()),
                    getString(R.string.bc_user_profile_privacy));
        }
    };

    private void initViews() {
        findViewById(R.id.aboutBackBtn).setOnClickListener(backClickListener);
        TextView currentVersionItem = ItemViewBinder.bindGotoItem(findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        final String versionLabel = AppVersionInfo.getVersionName();
        // Shown as the version name followed by the build info in parentheses. The bare name is
        // kept in versionLabel so it can be compared against the stored latest version.
        currentVersionItem.setText(versionLabel + " (" + AppVersionInfo.getBuildInfo() + ")");

        if (StoreProvider.CURRENT == StoreProvider.Google) {
            // On Google Play builds, show the latest version row if a newer version is available.
            showLatestVersion(versionLabel);
        }

        ItemViewBinder.bindGotoItem(findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, legalInfoListener);
        ItemViewBinder.bindGotoItem(findViewById(R.id.termsOfServiceBtn), R.string.bc_user_profile_terms, termsListener);
        ItemViewBinder.bindGotoItem(findViewById(R.id.privacyPolicyBtn), R.string.bc_user_profile_privacy, privacyListener);
    }

    private void setupHiddenTestTrigger() {
        findViewById(R.id.launcherTestSettingBtn).setOnTouchListener(new View.OnTouchListener() {
            private boolean isCounting = false;
            private int tapCount = 0;
            private int requiredTaps = DebugFlags.isDebugBuild() ? 1 : 5; // The setting page will pop-up after 5 clicks (1 click for debug build)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // When we receive first ACTION_DOWN, we will set 'isCounting = true' and start counting
                    // When 850ms delay is up, we will set 'isCounting = false' and reset the count
                    if (isCounting == false) {
                        isCounting = true;
                        tapCount = 0; // Reset count before just in case

                        // Schedule delay to set 'isCounting = false' and reset count
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isCounting = false;
                                tapCount = 0;
                            }
                        }, 850);
                    }

                    // Only ACTION_DOWN events are counted. For example, on a release build five
                    // downs within 850 ms of the first one bring tapCount to 5 and open the page.
                    // A sixth down in the same window makes it 6, so the page does not open again.
                    // On a debug build the first down reaches 1 and opens it at once.
                    tapCount++;
                }

                // This check runs only on the ACTION_DOWN that reaches the required count, so the
                // page opens once per window.
                if (action == MotionEvent.ACTION_DOWN && tapCount == requiredTaps) {
                    // Open setting page
                    Intent intent = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
                // Every touch event is consumed, including moves and ups, so the view gets no
                // click of its own.
                return true;
            }
        });
    }

    private void showLatestVersion(String currentVersionStr) {
        // The latest version comes from stored quick-launch preferences, not from a network call
        // made here.
        String newVersionStr = QuickLaunchPreferenceHelper.getLatestVersion();

        // A missing or empty stored version leaves the latest-version row in its layout-defined
        // visibility.
        if (newVersionStr == null || newVersionStr.isEmpty()) {
            return;
        }

        // The row is bound to the app-store listener and labelled with the newer version string,
        // and only then made visible.
        if (VersionUtils.isNewerBuild(currentVersionStr, newVersionStr)) {
            ItemViewBinder.bindGotoItem(
                    findViewById(R.id.latestVersionBtn),
                    R.string.about_page_latest_version,
                    appStoreListener).setText(newVersionStr);
            findViewById(R.id.latestVersionBtn).setVisibility(View.VISIBLE);
        }
    }

    private void openWebPage(String redirectUrl, String title) {
        Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", redirectUrl);
        intent.putExtra("Title", title);
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}
