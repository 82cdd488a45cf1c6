/*
 * Provides a test dialog for SKU data: a switch that stores whether SKU information should be
 * shown, plus actions that back up and restore SKU data. Backup copies the SKU database and the
 * downloaded "sku" folder into a fixed backup folder; restore copies both back. Each action opens
 * a busy session on the click, runs the file work on AsyncTask.THREAD_POOL_EXECUTOR, and closes
 * the session with a toast in both the success and failure callbacks.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.DatabaseOpenHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BaseConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.concurrent.Callable;

import w.dialogs.BaseDialog;

public class SkuTestUnit {
    /**
     * Preference store used here only to keep the KEY_ENABLE_SKU_INFO switch value between
     * launches.
     */
    private static final PreferenceStore logger = new PreferenceStore("SkuTestUnit");

    public static class SkuTestDialog extends BaseDialog {

        public SkuTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupViews();
        }

        @SuppressLint("SetTextI18n")
        private void setupViews() {
            findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            {
                final View v = findViewById(R.id.show_sku_information);
                ((TextView) v.findViewById(R.id.bc_selector_left_text)).setText("Show Sku Information");
                CompoundButton itemSwitch = (CompoundButton) v.findViewById(R.id.item_switch);
                // The checked state is set before the listener is attached, so loading the stored
                // value (default false) does not write it back.
                itemSwitch.setChecked(logger.getBoolean("KEY_ENABLE_SKU_INFO", false));
                itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        logger.putBoolean("KEY_ENABLE_SKU_INFO", isChecked);
                    }
                });
            }

            {
                final View v = findViewById(R.id.backup_data_to_sd);
                ((TextView) v.findViewById(R.id.bc_goto_left_text)).setText("Backup Sku Data To SD card");
                v.setOnClickListener(backupListener);
            }

            {
                final View v = findViewById(R.id.restore_data_from_sd);
                ((TextView) v.findViewById(R.id.bc_goto_left_text)).setText("Restore Sku Data From SD card");
                v.setOnClickListener(restoreListener);
            }
        }

        private final View.OnClickListener backupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session stays open for the whole copy and is closed in onSuccess or
                // onFailure, once the background task has finished.
                final BusySession session = ((BaseFragmentActivity) getActivity()).openDefaultSession();
                // IO in BG thread
                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The old backup folder is deleted first, so files from an earlier backup
                        // cannot mix with the new one.
                        File backup = new File(getBackupPath());
                        FileUtils2.deleteRecursively(backup);
                        backup.mkdirs();

                        DatabaseOpenHelper helper = DatabaseOpenHelper.Holder.INSTANCE.getHelper();
                        // Writes the SKU database into the backup folder; the restore step later
                        // reads it back under the helper's database name.
                        helper.backupTo(backup);

                        // Downloaded SKU files are copied into a "sku" subfolder, the same path
                        // the restore step reads from.
                        FileUtils2.copy(new File(DownloadFolderHelper.getDownloadFolder(), "sku"), new File(backup, "sku"));

                        return null;
                    }
                });

                FutureBinder.addCallback(task, new FutureResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        ToastUtils.show((CharSequence) "back sku data to sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.show((CharSequence) ("backup sku data failed: " + t));
                        session.close();
                    }
                });

                // The task starts running only here, after both callbacks are attached.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };

        private final View.OnClickListener restoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BusySession session = ((BaseFragmentActivity) getActivity()).openDefaultSession();
                // IO in BG thread
                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File backup = new File(getBackupPath());
                        DatabaseOpenHelper helper = DatabaseOpenHelper.Holder.INSTANCE.getHelper();
                        // The helper is closed and reset before its file is overwritten, so the
                        // copy does not replace a database that is still open.
                        helper.close();
                        helper.reset();
                        FileUtils2.copy(new File(backup, helper.getDatabaseName()), Globals.getInstance().getDatabasePath(helper.getDatabaseName()));
                        // get() blocks this background thread until the database has reopened, so
                        // the folder copy and the success toast come only after that.
                        helper.reopen().get();

                        File sku = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        // The current "sku" folder is deleted before the copy, so after restore it
                        // holds only what the backup held.
                        FileUtils2.deleteRecursively(sku);
                        FileUtils2.copy(new File(backup, "sku"), sku);

                        return null;
                    }
                });

                FutureBinder.addCallback(task, new FutureResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        ToastUtils.show((CharSequence) "restore sku data from sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.show((CharSequence) ("restore sku data failed: " + t));
                        session.close();
                    }
                });

                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };
    }

    /**
     * A single fixed folder under the app's root folder, shared by backup and restore, so each
     * backup replaces the last.
     */
    private static final String BACKUP_PATH = BaseConfigHelper.ROOT_FOLDER + "sku_backup/";

    static String getBackupPath() {
        return BACKUP_PATH;
    }
}
