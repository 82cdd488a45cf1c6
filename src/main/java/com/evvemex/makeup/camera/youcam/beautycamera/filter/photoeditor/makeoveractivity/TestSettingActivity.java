/*
 * Hosts the developer test settings page. onCreate loads TestConfigHelper and fills several
 * LinearLayouts with PreferenceView rows: info and tool rows, cleanup rows, crash and test rows,
 * billing dialog rows, and the config rows that setupFileSettings builds. Editing a row marks it
 * and enables Apply. Many values wait in the row views until Apply, when saveSettings copies every
 * row into the helper on an IO thread, saves it, resets app data and asks to relaunch. Some
 * dialogs also write to the helper right away. Deleting the config file goes through the same
 * rebuild and relaunch path. The server URL row saves only the server flag and kills the process
 * directly.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.BcNetworkHistory;
import com.torletro.youcammakeup.jniproxy.CommonJNI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BaseConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.DownloadItemUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.DownloadMoreMakeupTask;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuTestUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CleanHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.StorageUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IapBaseItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.WorkManagerTestDialogs;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.SharedPreferenceFiles;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.CrashMaker;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.io.IO;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkRecord;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.pfcamera.PfCameraFactory;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import w.PreferenceView;
import w.dialogs.AlertDialog;

/**
 * addDisposable, openDefaultSession and getDialogLock, used throughout, are inherited members.
 */
public class TestSettingActivity extends BaseFragmentActivity {
    /**
     * Names each feedback export folder by the second it was made, with US digits regardless of
     * the device locale. It is only used in the feedback export click.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private PreferenceView skinRecordRow;
    private PreferenceView skinScoreDialogRow;
    private PreferenceView openingTutorialRow;
    private PreferenceView skuDownloadToastRow;
    private PreferenceView skuDebugToastRow;
    private PreferenceView gcButtonRow;
    private PreferenceView videoConsultFreeRow;
    private PreferenceView videoFrameDumperRow;
    private PreferenceView videoFrameDumperDecodeRow;
    private PreferenceView adaptiveFpsRow;
    private PreferenceView webContentDebugRow;
    private PreferenceView makeupSaveOriginalRow;
    private PreferenceView acneSaveOriginalRow;
    private PreferenceView videoConsultRequestHdRow;
    private PreferenceView videoConsultProvideHdRow;
    private PreferenceView videoConsultCbrRow;
    private PreferenceView downloadMakeupRow;
    private PreferenceView filterLayoutRow;
    private PreferenceView gpuBenchmarkRow;
    private PreferenceView printNetworkRequestRow;
    private PreferenceView eyeContactIntensityRow;
    /**
     * Set by the country and forced IP country editors. When either is true, Apply first runs
     * CountryPickerActivity.cleanSkuAndCaches before banners are cleared and settings saved.
     */
    private boolean countryChanged;
    private boolean ipCountryChanged;
    private View deleteFileButton;

    /**
     * Package-visible so CameraPreviewSizeDialogListener can enable it. Enabled means unsaved
     * edits exist; refreshState and handleBackPress both test this.
     */
    View applyButton;

    private PreferenceView bcServerRow;
    private PreferenceView forceAdSourceRow;
    private PreferenceView forceAdmobSourceRow;
    private PreferenceView forceBannerSourceRow;
    private PreferenceView advertisingIdRow;
    private PreferenceView cameraLibraryRow;
    private PreferenceView faceOrientationRow;
    private PreferenceView cameraConfigRow;
    private PreferenceView cameraMirrorRow;
    private PreferenceView testServerRow;
    private PreferenceView countryRow;
    private PreferenceView forceIpCountryRow;
    private PreferenceView skuBypassDateRow;
    private PreferenceView upgradeFailedRow;
    private PreferenceView dbIntegrityRow;
    private PreferenceView debugLiveFpsRow;
    private PreferenceView consultationFastPassRow;
    private PreferenceView countlyConsultEventRow;
    private PreferenceView memoryToastRow;
    private PreferenceView bannerUnitIdRow;
    private PreferenceView checkingIntervalRow;
    private PreferenceView idleTimeRow;

    /**
     * Shared by every switch row. A toggle only marks its row and enables Apply; the switch state
     * itself is read back from the row by saveSettings.
     */
    private final CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            markChanged(PreferenceView.fromButton(buttonView));
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = this::onSwitchChanged;

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Apply runs in two stages. It first clears SKU data when the country changed, then launcher
     * banners and all banners, and only after that runs the save and relaunch.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener() {

        // Apply is already disabled on click, before the cleanup starts, so a second tap cannot
        // queue another save. The save itself finishes later on another thread.
        private void applyChanges() {
            applyAndRestart();
            applyButton.setEnabled(false);
        }

        // Do the extra task, clear SKU stuff, for country/IP country
        private FutureWatcher<?> createWatcher() {
            ListenableFuture<?> clearSkuTask;
            if (!countryChanged && !ipCountryChanged) {
                clearSkuTask = Futures.immediateFuture(null);
            } else {
                clearSkuTask = CountryPickerActivity.cleanSkuAndCaches();
            }
            // Runs when clearSkuTask completes, at once if it is the immediate future, on
            // whichever thread CallingThread.ANY allows. It always clears both the launcher banner
            // caches and all banners, whether or not the country changed.
            return FutureWatcher.of(clearSkuTask).transform((Function<Object, Object>) o -> {
                clearLauncherBannerCaches();
                BannerUtils.clearAllBanners();
                return null;
            }, CallingThread.ANY);
        }

        @Override
        public void onClick(View v) {
            // Disabled at once so another tap cannot start a second clearing and save while the
            // first is still running.
            applyButton.setEnabled(false);
            // Only onComplete is overridden. applyChanges runs once the watcher reports completion
            // and starts the actual save.
            createWatcher().listen(new FutureResultListener<Object>() {
                @Override
                public void onComplete() {
                    applyChanges();
                }
            });
        }
    };

    private final View.OnClickListener deleteFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteWarning();
        }
    };

    /**
     * Runs with no confirmation dialog: storage is prepared first, then all application user data
     * is cleared.
     */
    private final View.OnClickListener clearDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StorageUtils.prepareClearData();
            CleanHelper.clearApplicationUserData();
        }
    };

    private final View.OnClickListener dumpLauncherBannerListener = this::dumpLauncherBannerCache;

    private final View.OnClickListener exportFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
                // Builds feedback data with export mode on. Only its attachment list is used
                // below.
                NetworkFeedback.FeedbackData fb = PreviewFeedbackActivity.collectFeedback(new PreviewFeedbackActivity.Options.Builder().exportMode(true).build(), config);

                // With no data or no attachments there is nothing to copy, so it shows the error
                // toast before any folder is created.
                if (fb == null || CollectionUtils2.isEmpty(fb.attachments)) {
                    ToastUtils.showMessage("Export error!");
                    return;
                }
                // The folder goes under the config folder, named by the current time in
                // fileNameFormat, for example yyyy-MM-dd_14-05-09 for a click at 14:05:09.
                File targetDir = new File(TestConfigHelper.CONFIG_FOLDER, fileNameFormat.format(new Date()));
                if (!targetDir.exists())
                    targetDir.mkdirs();

                // Null entries, entries without a local path and files that no longer exist are
                // skipped. Each copy keeps its source file name inside the target folder.
                for (NetworkFile.UploadFile file : fb.attachments) {
                    if (file == null || TextUtils.isEmpty(file.localPath))
                        continue;
                    File src = new File(file.localPath);
                    if (src.exists())
                        FileUtils2.copyFile(src, new File(targetDir, src.getName()));
                }
                ToastUtils.showMessage("Export successful, " + targetDir);
            } catch (Throwable e) {
                // Any failure, even one midway through copying, gives the same toast. Files
                // already copied stay in the folder.
                ToastUtils.showMessage("Export error!");
            }
        }
    };

    private final View.OnClickListener exportDbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppContextHolder.exportDatabase();
            // Runs on the click thread and shows the toast as soon as exportDatabase returns.
            ToastUtils.show((CharSequence) "Database exported!");
        }
    };

    private final View.OnClickListener javaCrashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both crash rows call CrashMaker right on the tap, with no confirmation.
            CrashMaker.JAVA.make();
        }
    };

    private final View.OnClickListener cCrashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.C.make();
        }
    };

    private final View.OnClickListener clearInternalDataListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The busy session opens before the clearing starts and is closed in the completion
            // callback, right before the restart dialog, or in the error callback.
            final BusySession session = openDefaultSession();
            // Clearing runs on an IO thread. Both result callbacks are moved to the main thread so
            // the session and the dialog are handled there.
            addDisposable(
                    CleanHelper.clearAllAsync()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            // session and AlertDialog should be closed/shown in Main Thread
                            .subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    session.close();
                                    new AlertDialog.Builder(TestSettingActivity.this)
                                            .setMessage(R.string.test_setting_restart_app)
                                                .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                                                .show();
                                }
                            }, throwable -> {
                                // The error path closes the session too, so it is closed whichever
                                // way the clearing ends.
                                session.close();
                                Log.e("TestSettingActivity", "clearInternalData", throwable);
                                ToastUtils.showMessage("Clear internal data error!");
                            })
            );
        }
    };

    private final View.OnClickListener deleteCompleteListener = v -> clearIabConfig(v);

    private final View.OnClickListener consumeProListener = v -> consumeProPurchase(v);

    private final View.OnClickListener paymentUnsuccessfulListener = this::showPaymentUnsuccessful;

    private final View.OnClickListener paymentSuccessfulListener = this::showPaymentSuccessful;

    /**
     * Index i for 0 to 3 stands for i * 90 degrees. Index 4, "Auto", stands for any stored angle
     * below zero; setupFileSettings and FaceOrientationClickListener both rely on this.
     */
    private final List<String> rotationOptions = ImmutableList.of("0", "90", "180", "270", "Auto");

    /**
     * The index equals (front ? 0 : 4) + orientation / 90, so "Rear, 180°" is 4 + 2 = 6. The last
     * entry, index 8, means no stored camera config.
     */
    private final List<String> cameraConfigOptions =
            ImmutableList.of("Front, 0°", "Front, 90°", "Front, 180°", "Front, 270°", "Rear, 0°", "Rear, 90°", "Rear, 180°", "Rear, 270°", "Use CameraInfo");

    /**
     * The position in this list is the mirror value stored in TestConfigHelper. setupFileSettings
     * turns the stored number back into a label with get.
     */
    private final List<String> mirrorOptions = ImmutableList.of("Use Brand Setting", "No flip", "Flip portrait", "Flip landscape");

    /**
     * A PreferenceView.Builder with no changes. Most rows are built with it; the payment rows use
     * PreferenceView.Builder directly.
     */
    public static class SettingRowView extends PreferenceView.Builder {

        public SettingRowView(Context context) {
            super(context);
        }
    }

    private final View.OnClickListener countryListener = this::editCountryCode;
    
    private final View.OnClickListener forceIpCountryListener = this::editForceIpCountry;
    
    private final View.OnClickListener bannerUnitListener = new View.OnClickListener() {
        @Override
        public void onClick(final View preferenceRow) {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .withEditText().singleLineInput()
                    .setMessage((CharSequence) "Input Test Banner AD Unit Item ID:")
                    .setInputText(TestConfigHelper.getInstance().getBannerAdUnitItemId()).setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String value) {
                            // Entering an ID clears the launcher banner caches at once, before
                            // Apply. The ID itself stays only in the row until saveSettings stores
                            // it.
                            applyButton.setEnabled(true);
                            clearLauncherBannerCaches();
                            bannerUnitIdRow.setValue(value);
                            // Only a PreferenceView can show the changed alert. Other views just
                            // get Apply enabled.
                            if (preferenceRow instanceof PreferenceView) {
                                ((PreferenceView)preferenceRow).setAlert(true);
                            }
                        }
                    })
                    .show();
        }
    };
    
    /**
     * The interval is free text. No number check is done here, and saveSettings stores the row
     * text as a string.
     */
    private final View.OnClickListener checkingIntervalListener = new View.OnClickListener() {
        @Override
        public void onClick(final View preferenceRow) {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .withEditText().singleLineInput()
                    .setMessage(R.string.test_setting_set_device_status_checking_interval)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String value) {
                            applyButton.setEnabled(true);
                            checkingIntervalRow.setValue(value);
                            ((PreferenceView)preferenceRow).setAlert(true);
                        }
                    })
                    .show();
        }
    };
    
    /**
     * Same flow as the interval editor. The idle time text is kept in the row until Apply.
     */
    private final View.OnClickListener idleTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View preferenceRow) {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .withEditText().singleLineInput()
                    .setMessage(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime()).setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String value) {
                            applyButton.setEnabled(true);
                            idleTimeRow.setValue(value);
                            ((PreferenceView)preferenceRow).setAlert(true);
                        }
                    })
                    .show();
        }
    };
    
    private final View.OnClickListener deviceInfoListener = this::showDeviceInfo;

    private final View.OnClickListener bcExpertListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openExpert(TestSettingActivity.this);
        }
    };

    private final View.OnClickListener serverUrlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // production is true while the test server is on, so the dialog offers production. It
            // then passes !production, false, to applyAndRestartApp. With the test server off it
            // offers testing and passes true.
            final boolean production = YMKNetworkAPI.isTestServer();
            AlertDialog.Builder builder = new AlertDialog.Builder(TestSettingActivity.this)
                    .setTitle(production ? R.string.test_setting_switch_to_production_title : R.string.test_setting_switch_to_testing_title)
                    .setMessage(production ? R.string.test_setting_switch_to_production : R.string.test_setting_switch_to_testing)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BannerUtils.clearAllBanners();
                            // This path saves the helper and kills the process without calling
                            // saveSettings. Edits that live only in row views are not written.
                            applyAndRestartApp(!production);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null);

            builder.show();
        }
    };

    private final View.OnClickListener bcServerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // refreshRunnable is passed along. When run, it updates the BC server row from
            // BcLib.getServerName.
            BcLib.showServerSelector(TestSettingActivity.this, refreshRunnable);
        }
    };

    private final View.OnClickListener preferenceReaderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The three SharedPreferences file names that the preference reader opens.
            ArrayList<String> prefFileNames = new ArrayList<>();
            prefFileNames.add("YOUCAMMAKEUP_ANDROID_SETTING");
            prefFileNames.add("YOUCAMMAKEUP_ANDROID_QUICK_LAUNCH_SETTING");
            prefFileNames.add("BeautyCircle");
            Intents.openPreferenceReader(TestSettingActivity.this, prefFileNames);
        }
    };

    private final View.OnClickListener networkHistoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A raw ArrayList because it mixes NetTask history values with NetworkRecord upload
            // records. The upload records are added only when there are any.
            ArrayList messages = new ArrayList<>();
            messages.addAll(NetTask.getHistory().values());
            ArrayList<NetworkRecord> uploadTasks = BcNetworkHistory.getRecords();
            if (!CollectionUtils2.isEmpty(uploadTasks))
                messages.addAll(uploadTasks);

            Intents.openNetworkHistory(TestSettingActivity.this, messages);
        }
    };

    private final View.OnClickListener adSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> options = new ArrayList<>();
            options.add("Auto");
            options.add("Native Ad");
            options.add("Banner Ad");
            options.add("None");
            // Preselects the row's current text. A value missing from the list gives -1, so
            // nothing is checked.
            int checkedItem = options.indexOf(forceAdSourceRow.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .singleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the row changes here; saveSettings writes it to the helper on
                            // Apply.
                            setForceAdSource(options.get(which));
                            markChanged(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_ad_source)
                    .show();
        }
    };

    private final View.OnClickListener admobSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> options = new ArrayList<>();
            options.add("Auto");
            options.add("Google");
            options.add("InMobi");
            options.add("Adx");
            // Same pattern as the ad source dialog, with the AdMob mediation options.
            int checkedItem = options.indexOf(forceAdmobSourceRow.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .singleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setForceAdmobSource(options.get(which));
                            markChanged(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_admob_mediation_source)
                    .show();
        }
    };

    private final View.OnClickListener bannerSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> options = new ArrayList<>();
            options.add("Auto");
            options.add("Google");
            options.add("Adx");
            // Same pattern again for banner mediation. The pick is handled in setBannerSource.
            int checkedItem = options.indexOf(forceBannerSourceRow.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .singleChoiceItems(options, checkedItem, (dialog, which) -> setBannerSource(options, view, dialog, which))
                    .setTitle(R.string.test_setting_force_banner_mediation_source)
                    .show();
        }

        private void setBannerSource(List<String> options, View view, DialogInterface dialog, int which) {
            setForceBannerSource(options.get(which));
            markChanged(view);
            dialog.dismiss();
        }
    };

    private final View.OnClickListener clearLauncherBannerListener = v -> clearLauncherBannerCacheClick(v);

    private final View.OnClickListener dumpPreferencesListener = new View.OnClickListener() {
        // A shared_prefs folder under the config folder. Each dump wipes and recreates it, so it
        // holds only the latest dump.
        private final File sharedPrefsDir = new File(IO.appendSeparator(BaseConfigHelper.CONFIG_FOLDER) + "shared_prefs");

        @Override
        public void onClick(View v) {
            File[] fileList = SharedPreferenceFiles.listFiles();
            // A null list returns before the delete, so the previous dump stays as it was.
            if (fileList == null)
                return;

            FileUtils2.deleteRecursively(sharedPrefsDir);
            sharedPrefsDir.mkdirs();

            for (File src : fileList) {
                File dst = new File(sharedPrefsDir, src.getName());
                // Each file is copied on its own. A failure is logged and the remaining files are
                // still copied.
                try {
                    Files.copy(src, dst);
                } catch (Throwable e) {
                    Log.e("TestSettingActivity", "onDumpPreferencesButtonClick", e);
                }
            }
        }
    };

    private final View.OnClickListener skuTestingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new SkuTestUnit.SkuTestDialog(TestSettingActivity.this).show();
        }
    };

    private final View.OnClickListener pfWorkManagerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WorkManagerTestDialogs.showDialog(TestSettingActivity.this);
        }
    };

    /**
     * One instance serves every click. It keeps options and selectedPreviewIndex for its dialog
     * listener to read.
     */
    private final View.OnClickListener previewSizeListener = new CameraPreviewSizeClickListener(this);

    private final View.OnClickListener photoOutputSizeListener = this::openPhotoOutputSize;

    private final View.OnClickListener advertisementInfoListener = this::openAdvertisementInfo;

    private final View.OnClickListener contentVersionListener = this::openContentVersionInfo;

    private final View.OnClickListener allCameraInfoListener = this::openAllCameraInfo;

    private final View.OnClickListener downloadMakeupListener = this::downloadMoreMakeup;

    /**
     * Display names in enum order, so a position here matches DBIntegrity.values().
     * fromDisplayName maps a chosen name back to its constant.
     */
    private final List<String> dbIntegrityOptions = FluentIterable.from(TestConfigHelper.DBIntegrity.values())
            .transform(integrity -> dbIntegrityName(integrity))
            .toList();

    private final View.OnClickListener dbIntegrityListener = this::showDbIntegrityDialog;

    /**
     * Position 0 and 1 map to CAMERA_1 and CAMERA_2 in cameraLibraryOf. setupFileSettings indexes
     * this list with the stored library value.
     */
    private final List<String> cameraLibraryOptions = ImmutableList.of("Camera1", "Camera2");

    /**
     * Opens the shade group finder only when ActivityChecker reports the activity alive.
     * setupPreferences also wraps this in the dialog lock.
     */
    private final View.OnClickListener shadeGroupListener = PermissionChecker.guard(
            ActivityChecker.aliveCheck(this),
            v -> openShadeGroupFinder(v));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug("TEST_SETTING", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        setupPreferences();
        // Sets up Apply and Delete, both disabled at first. onResume's refreshState reads both
        // buttons, so this has to run here before the first resume.
        bindButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pending tag is cleared while this page is shown; onPause sets it to
        // "testSettingPage" again.
        Globals.getInstance().setPendingTag(null);
        Log.debug("TEST_SETTING", "onResume");
        // Runs on every resume. The helper is reloaded from file unless edits are pending, and the
        // advertising ID and Delete state are refreshed.
        refreshState();
        refreshBcServerValue();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("testSettingPage");
        super.onPause();
    }

    @Override
    public void handleBackPress() {
        // An enabled Apply means unsaved edits. They are dropped with a warning toast, not saved,
        // and the page finishes.
        if (applyButton.isEnabled()) {
            ToastUtils.show((CharSequence) "Did not write file, change discard !!!");
        }
        // finish before call super.handPressed
        finish();
        super.handleBackPress();
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        markChanged(PreferenceView.fromButton(buttonView));
        // Turning a switch off also clears the current purchase and the current IAP item.
        if (!isChecked) {
            IAPInfo.getInstance().setPurchase(null, null);
            IapBaseItem.setCurrentItem(null);
        }
    }

    private void setupPreferences() {
        Log.debug("TEST_SETTING", "updateUiStatus");

        // always load from file
        TestConfigHelper.getInstance().load();

        // These buttons come from the layout. Clear data and export database are also offered as
        // rows in the clean list.
        findViewById(R.id.clearDataBtn).setOnClickListener(clearDataClickListener);
        findViewById(R.id.exportDatabaseBtn).setOnClickListener(exportDbClickListener);
        findViewById(R.id.deviceInfoBtn).setOnClickListener(deviceInfoListener);
        findViewById(R.id.networkHistoryBtn).setOnClickListener(networkHistoryListener);

        LinearLayout infoList = (LinearLayout) findViewById(R.id.info_list);
        infoList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_build_version)
            .setSummary(AppVersionInfo.getVersionName() + " (" + AppVersionInfo.getVersionCode() + ")").build()
        );
        infoList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_server_url)
            .setOnClickListener(serverUrlListener).setHighlight(true).setSummary(YMKNetworkAPI.getServerUrl()).build()
        );
        infoList.addView(bcServerRow = new SettingRowView(this)
            .setTitle(R.string.test_setting_bc_server)
            .setOnClickListener(bcServerListener).setSummary(BcLib.getServerName()).build()
        );
        infoList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_bc_expert)
            .setOnClickListener(bcExpertListener).build()
        );

        infoList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_preference_reader)
            .setOnClickListener(preferenceReaderListener).build()
        );
        // Starts empty. refreshState fills in the value, and saveSettings writes the row text back
        // as the advertising ID.
        infoList.addView(advertisingIdRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_advertising_id)
                .build()
        );
        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_title_skincare_intro)
                .setSummary(PreferenceHelper.getSkinCareIntroGroup().getValue())
                .build()
        );

        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_title_photo_output_size)
                .setOnClickListener(photoOutputSizeListener).build()
        );

        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_advertisement_info)
                .setOnClickListener(advertisementInfoListener).build()
        );

        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_content_version_info)
                .setOnClickListener(contentVersionListener).build()
        );

        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_show_all_camera_info)
                .setOnClickListener(allCameraInfoListener).build()
        );

        // The width comes from a JNI call made once while the page is built.
        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_native_pointer_size)
                .setSummary(Integer.toString(CommonJNI.RuntimeHelper_GetNativePointerSizeInBits())).build()
        );

        infoList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_shade_group_finder)
                .setOnClickListener(getDialogLock().wrap(shadeGroupListener))
                .build()
        );


        LinearLayout cleanList = (LinearLayout) findViewById(R.id.clean_list);
        cleanList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_clear_data)
            .setOnClickListener(clearDataClickListener).build()
        );
        // Clear internal data runs only after the check from PermissionChecker.permissionCheck
        // passes.
        cleanList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_clear_internal_data)
                .setOnClickListener(PermissionChecker.guard(PermissionChecker.permissionCheck(this), clearInternalDataListener))
                .build()
        );
        cleanList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_clear_launcher_banner_cache)
                .setOnClickListener(clearLauncherBannerListener).build()
        );
        cleanList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_export_db)
                .setOnClickListener(exportDbClickListener).build()
        );
        cleanList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_dump_preferences)
                .setOnClickListener(dumpPreferencesListener).build()
        );
        cleanList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_export_feedback)
            .setOnClickListener(exportFeedbackListener).build()
        );
        cleanList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_dump_launcher_banner)
                .setOnClickListener(dumpLauncherBannerListener).build()
        );

        LinearLayout hotList = (LinearLayout) findViewById(R.id.hot_list);
        hotList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_make_java_crash)
                .setOnClickListener(javaCrashListener).build()
        );
        hotList.addView(new SettingRowView(this)
            .setTitle(R.string.test_setting_make_c_crash)
            .setOnClickListener(cCrashListener).build()
        );

        hotList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_sku_testing)
                .setOnClickListener(skuTestingListener).build()
        );

        // Building this listener probes zoom levels by opening the rear camera once. The row is
        // added only when zoom ratios exist, and the list is cached for later clicks.
        ZoomLevelClickListener zoomLevelListener = new ZoomLevelClickListener();
        if (zoomLevelListener.hasZoomLevels()) {
            hotList.addView(new SettingRowView(this)
                    .setTitle(R.string.test_setting_camera_zoom_level)
                    .setOnClickListener(zoomLevelListener).build()
            );
        }

        hotList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_pfworkmanager_test)
                .setOnClickListener(pfWorkManagerListener)
                .build()
        );

        // The stored category string is parsed with CategoryType.valueOf, which throws
        // IllegalArgumentException for a name that is no constant.
        hotList.addView(downloadMakeupRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_download_more_makeup)
                .setOnClickListener(downloadMakeupListener)
                .setSummary(CategoryType.valueOf((TestConfigHelper.getInstance().getDownloadMoreMakeupCategory()).toString()).toString())
                .build()
        );

        // Both billing rows only show dialogs and change no settings.
        LinearLayout iapList = (LinearLayout) findViewById(R.id.iap_list);
        iapList.addView(new PreferenceView.Builder(this)
                .setTitle(R.string.test_setting_payment_unsuccessful_dialog)
                .setOnClickListener(paymentUnsuccessfulListener).build()
        );
        iapList.addView(new PreferenceView.Builder(this)
                .setTitle(R.string.test_setting_payment_successful_dialog)
                .setOnClickListener(paymentSuccessfulListener).build()
        );

        setupFileSettings();
    }

    private void setupFileSettings() {
        // It reloads from file and removes all rows first. Calling it again after Apply or Delete
        // rebuilds the list from stored values and points the row fields at the new views.
        TestConfigHelper.getInstance().load();
        LinearLayout settingList = (LinearLayout) findViewById(R.id.setting_file_list);

        settingList.removeAllViews();

        // The stored library value indexes cameraLibraryOptions directly: 0 shows Camera1 and 1
        // shows Camera2.
        int cameraLibraryIndex = TestConfigHelper.getInstance().getCameraLibrary();
        settingList.addView(cameraLibraryRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_camera_library)
                .setOnClickListener(new CameraLibraryClickListener())
                .setSummary(cameraLibraryOptions.get(cameraLibraryIndex))
                .build()
        );

        int angle = TestConfigHelper.getInstance().getFaceDetectionOrientation();
        // For example, a stored 180 gives 180 / 90 = 2, which shows "180". Any negative angle
        // gives 4, which shows "Auto".
        int rotationIndex = angle < 0 ? 4 : angle / 90;
        settingList.addView(faceOrientationRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_face_detection_orientation)
                .setOnClickListener(new FaceOrientationClickListener())
                .setSummary(String.valueOf(rotationOptions.get(rotationIndex))).build()
        );

        // getCameraConfigIndex turns the stored setting, or null, into a label position.
        int cameraConfigIndex = getCameraConfigIndex(TestConfigHelper.getInstance().getCameraConfig());
        settingList.addView(cameraConfigRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_camera_config)
                .setOnClickListener(new CameraConfigClickListener())
                .setSummary(String.valueOf(cameraConfigOptions.get(cameraConfigIndex))).build()
        );

        settingList.addView(cameraMirrorRow = new SettingRowView(this)
            .setTitle(R.string.test_setting_camera_mirror)
            .setOnClickListener(new CameraMirrorClickListener()).setSummary(mirrorOptions.get(
                    TestConfigHelper.getInstance().getCameraMirror())).build()
        );

        settingList.addView(forceAdSourceRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_ad_source)
                .setOnClickListener(adSourceListener).setSummary(TestConfigHelper.getInstance().getForceAdSource()).build()
        );

        settingList.addView(forceAdmobSourceRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_admob_mediation_source)
                .setOnClickListener(admobSourceListener).setSummary(TestConfigHelper.getInstance().getForceAdmobMediationSource()).build()
        );

        settingList.addView(forceBannerSourceRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_banner_mediation_source)
                .setOnClickListener(bannerSourceListener).setSummary(TestConfigHelper.getInstance().getForceBannerMediationSource()).build()
        );

        // No summary is set. The current preview size is shown only inside its dialog.
        settingList.addView(new SettingRowView(this)
                .setTitle(R.string.test_setting_camera_preview_size)
                .setOnClickListener(previewSizeListener).build()
        );

        // Country and forced IP country are edited as free text of up to five characters, and both
        // set the country flags used by Apply.
        settingList.addView(countryRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_country)
                .setOnClickListener(countryListener).setSummary(TestConfigHelper.getInstance().getCountry()).build()
        );
        
        settingList.addView(forceIpCountryRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_ip_country)
                .setOnClickListener(forceIpCountryListener).setSummary(TestConfigHelper.getInstance().getForceIpCountry()).build()
        );

        settingList.addView(bannerUnitIdRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_banner_ad_unit_item_id)
                .setOnClickListener(bannerUnitListener).setSummary(TestConfigHelper.getInstance().getBannerAdUnitItemId()).build()
        );
        
        settingList.addView(checkingIntervalRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_set_device_status_checking_interval)
                .setOnClickListener(checkingIntervalListener).setSummary(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).build()
        );
        
        settingList.addView(idleTimeRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                .setOnClickListener(idleTimeListener).setSummary(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime()).build()
        );
        
        // The switch starts from YMKNetworkAPI.isTestServer, not from a helper getter.
        // saveSettings writes it back with setTestServer.
        settingList.addView(testServerRow = new SettingRowView(this)
            .setTitle(R.string.test_setting_is_test_server)
            .setOnCheckedChangeListener(switchChangeListener).setChecked(YMKNetworkAPI.isTestServer()).build()
        );

        settingList.addView(skuBypassDateRow = new SettingRowView(this)
            .setTitle(R.string.test_setting_sku_bypass_date_check)
            .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isSkuBypassDateCheck()).build()
        );

        settingList.addView(upgradeFailedRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_test_upgrade_failed)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isTestUpgradeFailed()).build()
        );

        // The summary holds the display name. saveSettings and the dialog map it back with
        // fromDisplayName.
        settingList.addView(dbIntegrityRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_test_db_integrity)
                .setOnClickListener(dbIntegrityListener).setSummary(TestConfigHelper.getInstance().getDbIntegrity().displayName).build()
        );

        settingList.addView(debugLiveFpsRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_debug_live_fps)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isDebugLiveFps()).build()
        );

        settingList.addView(consultationFastPassRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_consultation_fast_pass)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isConsultationFastPass()).build()
        );

        settingList.addView(countlyConsultEventRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_send_consultation_countly_event)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isForceSendConsultationCountlyEvent()).build()
        );

        settingList.addView(memoryToastRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_memory_toast)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableMemoryToast()).build()
        );

        settingList.addView(skinRecordRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_retrieve_skin_record)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableRetrieveSkinRecord()).build()
        );

        settingList.addView(skinScoreDialogRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_skin_care_score_input_dialog)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableSkinCareScoreInputDialog()).build()
        );

        settingList.addView(openingTutorialRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_enable_opening_tutorial)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isForceEnableOpeningTutorial()).build()
        );

        settingList.addView(skuDownloadToastRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_show_sku_download_toast)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isShowSkuDownloadToast()).build()
        );
        settingList.addView(skuDebugToastRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_show_sku_debug_info_toast)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isShowSkuDebugInfoToast()).build()
        );

        settingList.addView(gcButtonRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_gc_button)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableGcButton()).build()
        );

        settingList.addView(videoConsultFreeRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_is_video_consultation_free_button)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isVideoConsultationFree()).build()
        );

        settingList.addView(videoFrameDumperRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_video_consult_frame_dumper)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableVideoConsultFrameDumper()).build()
        );

        settingList.addView(videoFrameDumperDecodeRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_video_consult_frame_dumper_decode)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableVideoConsultFrameDumperDecode()).build()
        );

        settingList.addView(adaptiveFpsRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_adaptive_camera_fps_by_qvi)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableAdaptiveCameraFpsByQvi()).build()
        );

        settingList.addView(webContentDebugRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_web_content_debug)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isWebContentDebug()).build()
        );

        settingList.addView(makeupSaveOriginalRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_makeup_cam_save_original_photo)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto()).build()
        );

        settingList.addView(acneSaveOriginalRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_acne_save_original_photo)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()).build()
        );

        settingList.addView(videoConsultProvideHdRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_video_consult_provide_hd)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isVideoConsultProvideHd()).build()
        );

        settingList.addView(videoConsultRequestHdRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_video_consult_request_hd)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isVideoConsultRequestHd()).build()
        );
        settingList.addView(videoConsultCbrRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_video_consult_force_cbr)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isVideoConsultForceCbr()).build()
        );


        settingList.addView(filterLayoutRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_filter_layout)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isFilterLayout()).build()
        );

        settingList.addView(gpuBenchmarkRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_force_gpu_benchmark)
                .setOnCheckedChangeListener(switchChangeListener)
                .setChecked(TestConfigHelper.getInstance().isForceGpuBenchmark()).build()
        );

        // The switch starts from NetworkTaskManager's current state, and saveSettings stores it
        // through setPrintNetworkRequest.
        settingList.addView(printNetworkRequestRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_print_network_request)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(NetworkTaskManager.isPrintRequest()).build()
        );

        settingList.addView(eyeContactIntensityRow = new SettingRowView(this)
                .setTitle(R.string.test_setting_enable_live_eye_contact_intensity)
                .setOnCheckedChangeListener(switchChangeListener).setChecked(TestConfigHelper.getInstance().isEnableLiveEyeContactIntensity()).build()
        );
    }

    private void bindButtons() {
        findViewById(R.id.closeTestSettingBtn).setOnClickListener(closeClickListener);
        applyButton = findViewById(R.id.testSettingApplyBtn);
        applyButton.setOnClickListener(applyClickListener);
        // Apply starts disabled; only markChanged or an input dialog enables it.
        applyButton.setEnabled(false);
        deleteFileButton = findViewById(R.id.deleteFileBtn);
        deleteFileButton.setOnClickListener(deleteFileClickListener);
    }

    private void refreshState() {
        // Unsaved edits may live only in the helper, so it is reloaded only when Apply is off.
        if (!applyButton.isEnabled()) {
            TestConfigHelper.getInstance().load();
        }
        advertisingIdRow.setValue(QuickLaunchPreferenceHelper.getAdvertisingId());
        boolean hasConfigFile = TestConfigHelper.getInstance().hasConfigFile();
        // Delete is available only when a config file exists.
        deleteFileButton.setEnabled(hasConfigFile);
    }

    /**
     * Indents by depth: sectionIndent ("--") for sections, fieldIndent ("----") for ad unit
     * fields and banner indexes, bannerFieldIndent ("------") for banner fields. Returns the
     * same builder so calls can be chained.
     */
    private static final StringBuilder appendAdUnitInfo(BannerGroup bannerGroup, StringBuilder builder) {
        final String sectionIndent = "--";
        final String fieldIndent = "----";
        final String bannerFieldIndent = "------";

        builder.append(sectionIndent + "AdUnit\n");
        final BannerGroup.AdUnitInfo adUnitInfo = bannerGroup.getAdUnit();
        builder.append(fieldIndent + "adUnitID=" + adUnitInfo.getAdUnitId() + "\n");
        builder.append(fieldIndent + "rotationPeriod=" + adUnitInfo.getRotationPeriod() + "\n");
        builder.append(fieldIndent + "adUnitVersion=" + adUnitInfo.getAdUnitVersion() + "\n");
        builder.append(fieldIndent + "maxDisplayCount=" + adUnitInfo.getMaxDisplayCount()+ "\n");
        builder.append(sectionIndent + "Banners\n");
        final List<BannerGroup.BannerRecord> banners = bannerGroup.getBanners();
        // For example, two banners give "----[0]" and "----[1]" headers, each followed by nine
        // "------" field lines.
        for (int i = 0; i < banners.size(); i++) {
            final BannerGroup.BannerRecord banner = banners.get(i);
            builder.append(fieldIndent + "[" + i + "]\n");
            builder.append(bannerFieldIndent + "adUnitItemID=" + banner.getId() + "\n");
            builder.append(bannerFieldIndent + "endDate=" + banner.getEndDate() + "\n");
            builder.append(bannerFieldIndent + "rotationMS=" + banner.getRotationMs() + "\n");
            builder.append(bannerFieldIndent + "adImageURL=" + banner.getImageUrl() + "\n");
            builder.append(bannerFieldIndent + "lastModified=" + banner.getLastModified() + "\n");
            builder.append(bannerFieldIndent + "type=" + banner.getType()+ "\n");
            builder.append(bannerFieldIndent + "actionURL=" + banner.getActionUrl()+ "\n");
            builder.append(bannerFieldIndent + "maxAppVersion=" + banner.getMaxAppVersion() + "\n");
            builder.append(bannerFieldIndent + "minAppVersion=" + banner.getMinAppVersion() + "\n");
        }
        return builder;
    }

    private void dumpLauncherBannerCache(View v) {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final StringBuilder text = new StringBuilder();
        {
            // These two preference values head the dump before any cache section.
            text.append("LauncherBannerLastSeenId=" + PreferenceHelper.getLauncherBannerLastSeenId() + "\n");
            text.append("isRacingMode=" + PreferenceHelper.isRacingMode() + "\n");
            text.append("\n");
        }
        // In consultation mode the alternate launcher banner cache counts as the current cache
        // instead of the regular one.
        final String currentJson = (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? ItemSource.ALTERNATE_LAUNCHER_BANNER : ItemSource.LAUNCHER_BANNER).getCache();
        if (!TextUtils.isEmpty(currentJson)) {
            // Only the first banner group of each cached response is formatted.
            final BannerGroup bg = gson.fromJson(currentJson, BannerResponse.class).getBannerGroups().get(0);
            text.append("Current Cache\n");
            appendAdUnitInfo(bg, text);
            text.append("\n");
        }
        final String nextJson = ItemSource.NEXT_LAUNCHER_BANNER.getCache();
        if (!TextUtils.isEmpty(nextJson)) {
            final BannerGroup bg = gson.fromJson(nextJson, BannerResponse.class).getBannerGroups().get(0);
            text.append("Next Cache\n");
            appendAdUnitInfo(bg, text);
            text.append("\n");
        }
        // The raw text keeps both JSON strings as stored. An empty cache still gets its heading,
        // and concatenation writes a null cache as "null".
        final String rawText = "Current Cache\n" + currentJson + "\n" + "Next Cache\n" + nextJson + "\n";

        new AlertDialog.Builder(this)
                .setMessage((CharSequence) text.toString())
                .setNeutralButton("Copy Raw", (dialog, which) -> copyRawText(rawText, dialog, which))
                .setLayout(R.layout.pf_alert_dialog_android_style_no_title_scrollable)
                .show();
    }

    private void copyRawText(String text, DialogInterface dialog, int which) {
        ClipboardManager manager = ActivityIntentSource.checkNotNull((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE));
        // The clip has no label. The toast then shows the whole copied text.
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
        ToastUtils.show((CharSequence) text);
    }

    private void applyAndRestartApp(final boolean isTestServer) {
        final TestConfigHelper config = TestConfigHelper.getInstance();
        // Only the server flag is set here. The helper is saved with whatever it already holds,
        // then app data is reset.
        config.setTestServer(isTestServer);
        config.save();
        CleanHelper.resetAppData();

        new ToastUtils.Builder().defaultStyle().text(AppContext.get().getResources().getText(R.string.common_done)).show();
        Globals.getInstance();
        // Makes sure Globals exists, then runs its pending tasks before the process is killed.
        Globals.runPendingTasks();

        finish();
        // The 30 second sleep blocks this thread in case killProcess returns before the process is
        // gone.
        android.os.Process.killProcess(android.os.Process.myPid());
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    private Completable createApplyCompletable() {
        // saveSettings runs on an IO thread and reads the row views from there.
        return Completable.fromRunnable(() -> saveSettings()).subscribeOn(Schedulers.io());
    }

    private void saveSettings() {
        TestConfigHelper config = TestConfigHelper.getInstance();

        // Every row, switch or text, is copied into the helper in one pass. Values that dialogs
        // wrote directly and that are not listed here, such as camera config, mirror, library,
        // face orientation and preview size, keep what was set.
        config.setTestServer(testServerRow.isChecked());
        config.setCountry(countryRow.getValue().toString());
        config.setForceIpCountry(forceIpCountryRow.getValue().toString());
        config.setSkuBypassDateCheck(skuBypassDateRow.isChecked());
        config.setForceAdSource(forceAdSourceRow.getValue().toString());
        config.setForceAdmobMediationSource(forceAdmobSourceRow.getValue().toString());
        config.setForceBannerMediationSource(forceBannerSourceRow.getValue().toString());
        config.setTestUpgradeFailed(upgradeFailedRow.isChecked());
        // The row shows a display name, which is mapped back to the enum through fromDisplayName.
        config.setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(dbIntegrityRow.getValue().toString()));
        config.setAdvertisingId(advertisingIdRow.getValue().toString());
        config.setDebugLiveFps(debugLiveFpsRow.isChecked());
        config.setConsultationFastPass(consultationFastPassRow.isChecked());
        config.setForceSendConsultationCountlyEvent(countlyConsultEventRow.isChecked());
        config.setEnableMemoryToast(memoryToastRow.isChecked());
        config.setEnableRetrieveSkinRecord(skinRecordRow.isChecked());
        config.setEnableSkinCareScoreInputDialog(skinScoreDialogRow.isChecked());
        config.setBannerAdUnitItemId(bannerUnitIdRow.getValue().toString());
        config.setForceEnableOpeningTutorial(openingTutorialRow.isChecked());
        config.setShowSkuDownloadToast(skuDownloadToastRow.isChecked());
        config.setShowSkuDebugInfoToast(skuDebugToastRow.isChecked());
        config.setEnableGcButton(gcButtonRow.isChecked());
        config.setVideoConsultationFree(videoConsultFreeRow.isChecked());
        config.setEnableVideoConsultFrameDumper(videoFrameDumperRow.isChecked());
        config.setEnableVideoConsultFrameDumperDecode(videoFrameDumperDecodeRow.isChecked());
        config.setEnableAdaptiveCameraFpsByQvi(adaptiveFpsRow.isChecked());
        config.setWebContentDebug(webContentDebugRow.isChecked());
        config.setMakeupCamSaveOriginalPhoto(makeupSaveOriginalRow.isChecked());
        config.setAcneSaveOriginalPhoto(acneSaveOriginalRow.isChecked());
        config.setVideoConsultProvideHd(videoConsultProvideHdRow.isChecked());
        config.setVideoConsultRequestHd(videoConsultRequestHdRow.isChecked());
        config.setVideoConsultForceCbr(videoConsultCbrRow.isChecked());
        config.setDeviceStatusCheckingInterval(checkingIntervalRow.getValue().toString());
        config.setDeviceStatusChangingDialogIdleTime(idleTimeRow.getValue().toString());

        config.setFilterLayout(filterLayoutRow.isChecked());
        config.setForceGpuBenchmark(gpuBenchmarkRow.isChecked());
        config.setPrintNetworkRequest(printNetworkRequestRow.isChecked());
        config.setEnableLiveEyeContactIntensity(eyeContactIntensityRow.isChecked());

        // One save writes all fields, and app data is reset only after the save.
        config.save();

        CleanHelper.resetAppData();
    }

    private void applyAndRestart() {
        // afterApply runs on the main thread once the save completes.
        addDisposable(createApplyCompletable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> afterApply()));
    }

    private void afterApply() throws Exception {
        // Apply was disabled by applyChanges right after this chain was started. refreshState
        // therefore reloads the helper, and the rows are rebuilt from the saved file before the
        // relaunch prompt.
        setupFileSettings();
        refreshState();

        new ToastUtils.Builder().defaultStyle().text(AppContext.get().getResources().getText(R.string.common_done)).show();
        relaunchApp();
    }

    private void deleteFiles() {
        // Disabled first so that refreshState in afterDelete reloads the helper and pending edits
        // are dropped along with the file.
        applyButton.setEnabled(false);

        final BusySession session = openDefaultSession();
        // Deleting runs on an IO thread. doFinally closes the busy session on success and on
        // error, and errors go to RxSchedulers.ERROR_CONSUMER.
        Completable.fromRunnable((Runnable) TestSettingActivity::deleteFileCache)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(() -> afterDelete(), RxSchedulers.ERROR_CONSUMER);
    }

    private static void deleteFileCache() {
        // Removes the config file, then resets app data, the same reset that Apply performs after
        // saving.
        TestConfigHelper.getInstance().deleteFile();
        CleanHelper.resetAppData();
    }

    private void afterDelete() throws Exception {
        setupFileSettings();
        refreshState();

        // Same ending as afterApply: a done toast, then the relaunch prompt.
        new ToastUtils.Builder().defaultStyle().text(AppContext.get().getResources().getText(R.string.common_done)).show();
        relaunchApp();
    }

    private void showDeleteWarning() {
        new AlertDialog.Builder(this).setDefaultStyle()
                .setMessage(R.string.test_setting_delete_file_warning)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete starts only after OK. Cancel leaves the file and the pending
                        // edits as they are.
                        deleteFiles();
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    public void relaunchApp() {
        // Thirty seconds in milliseconds, used only by the sleep after killProcess.
        final int RESTART_DELAY = 30 * 1000;
        new AlertDialog.Builder(this).setDefaultStyle()
                .setMessage(R.string.test_setting_relaunch_request)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK runs pending Globals tasks, finishes the page and kills the process.
                        // Cancel keeps the app running with the settings already saved.
                        Globals.getInstance();
                        Globals.runPendingTasks();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        try {
                            Thread.sleep(RESTART_DELAY);
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                        // Reaching this line means the kill and the sleep both returned, and the
                        // AssertionError ends the run there.
                        throw new AssertionError("Must not be here because the above should kill this process!");
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    private static void clearIabConfig(View v) {
        IabConfig.clear();
        ToastUtils.show((CharSequence) "Delete complete!");
    }

    private static void consumeProPurchase(View v) {
        new IAPUtils().consumeProPurchase();
        ToastUtils.show((CharSequence) "Consume pro purchase complete!");
    }

    private void showPaymentUnsuccessful(View v) {
        BaseFragmentActivity.BillingHelper.showAccountHoldDialog(this, null, true);
    }

    private void showPaymentSuccessful(View v) {
        BaseFragmentActivity.BillingHelper.showPaymentSuccess(this, true);
    }

    private int getCameraConfigIndex(TestConfigHelper.CameraSetting setting) {
        // For example, a front setting at 270 gives 0 + 3 = 3, "Front, 270°". A rear one at 90
        // gives 4 + 1 = 5, and null gives 8, "Use CameraInfo".
        return setting == null ?
                cameraConfigOptions.size() - 1 :
                (setting.isFront ? 0 : 4) + setting.orientation / 90;
    }

    private class CameraMirrorClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // The row holds the option text, so indexOf finds its position. An unknown text gives
            // -1 and nothing is checked.
            int checked = mirrorOptions.indexOf(cameraMirrorRow.getValue());
            new AlertDialog.Builder(TestSettingActivity.this)
                .singleChoiceItems(mirrorOptions, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markChanged(view);

                        TestConfigHelper config = TestConfigHelper.getInstance();
                        // Writes the helper at once, unlike the text and switch rows that wait for
                        // Apply.
                        config.setCameraMirror(which);

                        cameraMirrorRow.setValue(mirrorOptions.get(which));
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_camera_mirror)
                .show();
        }
    }

    private class CameraLibraryClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // Preselects the current library by its label.
            int checked = cameraLibraryOptions.indexOf(cameraLibraryRow.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .singleChoiceItems(cameraLibraryOptions, checked, (dialog, which) -> onCameraLibrarySelected(view, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_library)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        private void onCameraLibrarySelected(View view, DialogInterface dialog, int which) {
            markChanged(view);
            String cameraLibrary = cameraLibraryOptions.get(which);
            cameraLibraryRow.setValue(cameraLibrary);

            // The helper stores the enum ordinal from cameraLibraryOf, not the dialog position
            // itself.
            TestConfigHelper.getInstance().setCameraLibrary(cameraLibraryOf(which));
            dialog.dismiss();
        }

        private int cameraLibraryOf(int which) {
            // Position 0 maps to CAMERA_1 and 1 to CAMERA_2. Any other position falls back to
            // CAMERA_1.
            switch(which) {
                case 0:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
                case 1:
                    return PfCameraFactory.CameraLibrary.CAMERA_2.ordinal();
                default:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
            }
        }
    }

    private class CameraConfigClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            int checked = cameraConfigOptions.indexOf(cameraConfigRow.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .singleChoiceItems(cameraConfigOptions, checked, (dialog, which) -> onCameraConfigSelected(view, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_config)
                    .setNeutralButton(R.string.dialog_Delete, (dialog, which) -> onCameraConfigReset(dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        private void onCameraConfigSelected(View view, DialogInterface dialog, int which) {
            markChanged(view);
            cameraConfigRow.setValue(cameraConfigOptions.get(which));

            // For example, position 6 gives front = (6 / 4 == 0), which is false, and orientation
            // 6 % 4 * 90 = 180, so rear at 180. Position 8, the last, clears the stored config
            // instead.
            if (which < cameraConfigOptions.size() - 1)
                TestConfigHelper.getInstance().setCameraConfig(which / 4 == 0, which % 4 * 90);
            else
                TestConfigHelper.getInstance().clearCameraConfig();
            dialog.dismiss();
        }

        private void onCameraConfigReset(DialogInterface dialog, int which) {
            // Clears the stored config and resets the row to "Use CameraInfo" without marking the
            // row or enabling Apply.
            TestConfigHelper.getInstance().clearCameraConfig();
            cameraConfigRow.setValue(String.valueOf(cameraConfigOptions.get(cameraConfigOptions.size() - 1)));
        }
    }

    private class FaceOrientationClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            int checked = rotationOptions.indexOf(faceOrientationRow.getValue());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .singleChoiceItems(rotationOptions, checked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChanged(view);
                            // For example, position 2 stores 180. Position 4, "Auto", stores -1,
                            // which setupFileSettings shows as "Auto" again.
                            int angle = (which == 4) ? -1 : (which * 90);

                            TestConfigHelper.getInstance().setFaceDetectionOrientation(angle);
                            faceOrientationRow.setValue(rotationOptions.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_face_detection_orientation)
                    .show();
        }
    }

    private void editCountryCode(final View preferenceRow) {
        new AlertDialog.Builder(this)
                .withEditText().singleLineInput()
                .setMessage((CharSequence)"Hard Code Country Code")
                .setInputText(countryRow.getValue().toString()).setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(5)}).setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int which, String value) {
                        applyButton.setEnabled(true);
                        countryRow.setValue(value);
                        // The value stays in the row and this flag until Apply, which then runs
                        // the SKU cleanup before saving.
                        countryChanged = true;
                        ((PreferenceView) preferenceRow).setAlert(true);
                    }
                })
                .show();
    }

    private void editForceIpCountry(final View preferenceRow) {
        new AlertDialog.Builder(this)
                .withEditText().singleLineInput()
                .setMessage(R.string.test_setting_force_ip_country)
                .setInputText(forceIpCountryRow.getValue().toString()).setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(5)}).setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int which, String value) {
                        applyButton.setEnabled(true);
                        forceIpCountryRow.setValue(value);
                        // Same as the country editor. This flag also makes Apply run the SKU
                        // cleanup.
                        ipCountryChanged = true;
                        ((PreferenceView) preferenceRow).setAlert(true);
                    }
                })
                .show();
    }

    private void showDeviceInfo(View v) {
        // The year class is computed on an IO thread and the device info screen opens on the main
        // thread. A failure is only logged, and no screen opens.
        addDisposable(Single.fromCallable(() -> getYearClass())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(yearClass -> launchDeviceInfo(yearClass), e -> onYearClassError(e)));
    }

    private Integer getYearClass() throws Exception {
        return YearClass.get(getApplicationContext());
    }

    private void launchDeviceInfo(Integer yearClass) throws Exception {
        Log.debug("TestSettingActivity", "get device year class: " + yearClass);
        Intents.openDeviceInfo(this, QuickLaunchPreferenceHelper.getDeviceInfo(), yearClass);
    }

    private static void onYearClassError(Throwable e) throws Exception {
        Log.e("TestSettingActivity", "get device year class error: ", e);
    }

    private void refreshBcServerValue() {
        // Skips the update when the BC server row does not exist yet.
        if (bcServerRow != null)
            bcServerRow.setValue(BcLib.getServerName());
    }

    void markChanged(View preferenceRow) {
        // Shared by the dialogs here and by CameraPreviewSizeDialogListener. A view that is not a
        // PreferenceView only enables Apply.
        applyButton.setEnabled(true);
        if (preferenceRow instanceof PreferenceView) {
            ((PreferenceView) preferenceRow).setAlert(true);
        }
    }

    private void setForceAdSource(String source) {
        // These setters change only the row text, and they skip the update while the row is not
        // yet built.
        if (forceAdSourceRow != null) {
            forceAdSourceRow.setValue(source);
        }
    }

    private void setForceAdmobSource(String source) {
        if (forceAdmobSourceRow != null) {
            forceAdmobSourceRow.setValue(source);
        }
    }

    private void setForceBannerSource(String source) {
        if (forceBannerSourceRow != null) {
            forceBannerSourceRow.setValue(source);
        }
    }

    /**
     * Public so it can be handed to BcLib.showServerSelector. Running it refreshes the BC server
     * row.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBcServerValue();
        }
    };

    private static void clearLauncherBannerCacheClick(View view) {
        clearLauncherBannerCaches();
        ToastUtils.show((CharSequence) "Clear YMK_LAUNCHER_BANNER cache!");
    }

    private static void clearLauncherBannerCaches() {
        // Clears the current, next and secondary launcher banner caches and resets the launcher
        // banner preference. The clear row, the banner unit editor and Apply all call it.
        ItemSource.LAUNCHER_BANNER.clear();
        ItemSource.NEXT_LAUNCHER_BANNER.clear();
        ItemSource.SECONDARY_LAUNCHER_BANNER.clear();
        PreferenceHelper.resetLauncherBanner();
    }

    private class ZoomLevelClickListener implements View.OnClickListener {
        private List<String> zoomLevels;

        boolean hasZoomLevels() {
            // After the first probe the list is cached, so later calls never reopen the camera. An
            // empty result is cached too, including one left by a failed open.
            if (zoomLevels != null) {
                return !zoomLevels.isEmpty();
            }
            zoomLevels = new ArrayList<>();

            // Uses the rear-facing camera id, unlike the preview size dialog, which asks
            // CameraUtils for id 1.
            int currentCameraId = CameraUtils.getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera camera = null;
            try {
                camera = Camera.open(currentCameraId);
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    for (int zoom : parameters.getZoomRatios()) {
                        // Ratios are listed as plain integers as Camera.Parameters reports them,
                        // in hundredths, so 100 means 1x.
                        zoomLevels.add(String.format(Locale.US, "%d", zoom));
                    }
                }
            } catch (Exception e) {
                Log.e("Camera", "getCameraZoomLevel", e);
            } finally {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        Log.e("TestSettingActivity", "isZoomSupported", e);
                    }
                }
            }
            return !zoomLevels.isEmpty();
        }

        @Override
        public void onClick(final View preferenceRow) {
            // Clicks do nothing when no zoom levels exist. The row is normally not added in that
            // case.
            if (!hasZoomLevels()) {
                return;
            }
            new AlertDialog.Builder(TestSettingActivity.this)
                    // do nothing, simply show the zoom levels
                    .singleChoiceItems(zoomLevels, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_zoom_level)
                    .show();
        }
    }

    private void openPhotoOutputSize(View view) {
        startActivity(new Intent(this, PhotoOutputSizeInfoActivity.class));
    }

    private void openAdvertisementInfo(View view) {
        startActivity(new Intent(this, AdvertisementActivity.class));
    }

    private void openContentVersionInfo(View view) {
        startActivity(new Intent(this, ContentVersionInfoActivity.class));
    }

    private void openAllCameraInfo(View view) {
        // Does nothing once the activity is no longer alive.
        if (ActivityChecker.isAlive(this)) {
            Log.debug("TestSettingActivity", "createCameraPermissions");
            final PermissionBuilder permissions = createPermissions(this);
            Log.debug("TestSettingActivity", "RuntimePermissions#requestPermissions");
            // The info screen opens only when the camera permissions are granted; a denial shows a
            // short toast.
            addDisposable(permissions.requestPermissions().subscribe(new PermissionBuilder.PermissionGrantedAction(permissions) {
                @Override
                public void onDenied() {
                    Toast.makeText(TestSettingActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onGranted() {
                    Intent intent = new Intent(TestSettingActivity.this, ShowAllCameraInfoActivity.class);
                    TestSettingActivity.this.startActivity(intent);
                }
            }, RxSchedulers.ERROR_CONSUMER));
        }
    }

    private PermissionBuilder createPermissions(Activity activity) {
        ActivityIntentSource.checkNotNull(activity);
        return PermissionHelper
                .builder(activity, R.string.permission_camera_fail)
                .permissions(CameraCtrl.getRequiredPermissions())
                .build();
    }

    private void downloadMoreMakeup(View view) {

        // Preselects the stored category by its position in CategoryType.values().
        int checked = Lists.newArrayList(CategoryType.values()).indexOf(CategoryType.valueOf(downloadMakeupRow.getValue().toString()));
        final List<String> options = new ArrayList<>();
        for (CategoryType categoryType : CategoryType.values()) {
            options.add(categoryType.toString());
        }
        new AlertDialog.Builder(TestSettingActivity.this)
                .singleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A pick stores the category in the helper at once and updates the row.
                        // The dialog stays open until Download is pressed.
                        TestConfigHelper.getInstance().setDownloadMoreMakeupCategory(options.get(which));
                        downloadMakeupRow.setValue(options.get(which));
                    }
                })
                .setPositiveButton(R.string.common_download, (dialog, which) -> onDownloadMakeupClick(dialog, which))
                .setTitle(R.string.test_setting_download_more_makeup)
                .show();
    }

    private void onDownloadMakeupClick(DialogInterface dialog, int which) {
        CategoryType categoryType = CategoryType.valueOf(downloadMakeupRow.getValue().toString());
        // LOOKS is refused with a toast. Any other category starts a DownloadMoreMakeupTask whose
        // callbacks only log, and the dialog closes in both cases.
        switch (categoryType) {
            case LOOKS:
                ToastUtils.show((CharSequence) "Please select another item to download!");
                break;
            default:
                new DownloadMoreMakeupTask(this, categoryType, new DownloadItemUtility.DownloadCallback() {
                    @Override
                    public void onComplete(MakeupItemMetadata item) {
                        Log.debug("TestSettingActivity", "downloadMoreMakeup completes " + item.getGuid());
                    }

                    @Override
                    public void onProgress(MakeupItemMetadata item, double progress) {
                        // do nothing
                    }

                    @Override
                    public void onError(MakeupItemMetadata item, Throwable error) {
                        Log.debug("TestSettingActivity", "downloadMoreMakeup error " + item.getGuid(), error);
                    }
                }).start();
                break;
        }
        dialog.dismiss();
    }


    private static String dbIntegrityName(TestConfigHelper.DBIntegrity integrity) {
        return integrity.displayName;
    }

    private void showDbIntegrityDialog(View view) {
        // Preselects the row's display name among the enum's display names.
        int checked = dbIntegrityOptions.indexOf(dbIntegrityRow.getValue().toString());
        new AlertDialog.Builder(TestSettingActivity.this)
                .singleChoiceItems(dbIntegrityOptions, checked, (dialog, which) -> onDbIntegritySelected(view, dialog, which))
                .setTitle(R.string.test_setting_test_db_integrity)
                .create()
                .show();
    }

    private void onDbIntegritySelected(View view, DialogInterface dialog, int which) {
        markChanged(view);

        String option = dbIntegrityOptions.get(which);
        dbIntegrityRow.setValue(option);

        // Writes the helper at once as well as the row. saveSettings writes the same value again
        // on Apply.
        TestConfigHelper.getInstance().setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(option));
        dialog.dismiss();
    }

    private void openShadeGroupFinder(View view) {
        startActivity(new Intent(this, ShadeGroupFinderActivity.class));
    }

}
