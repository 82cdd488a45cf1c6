/*
 * Live camera activity that, when its state is restored, rebuilds a launch intent that lacks
 * product data. If the current intent has neither a SKU guid nor a look guid, it is replaced by
 * one with LiveCameraMode true and with SKU, pattern, type, item, history, look and download-url
 * extras read from BcPreferences, each null when nothing was saved.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.BcPreferences;

public class LiveCameraActivity extends CameraActivity {

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applies only when both guids are empty; an intent carrying either one keeps its own
        // extras.
        if (getIntent() != null   &&
                TextUtils.isEmpty(getIntent().getStringExtra("extra_sku_guid")) &&
                TextUtils.isEmpty(getIntent().getStringExtra("extra_look_guid"))) {
            // A fresh Intent is used, so the old intent's other extras and its action are not
            // carried over.
            Intent intent = new Intent();
            intent.putExtra("LiveCameraMode", true);
            intent.putExtra("extra_sku_guid", BcPreferences.get().getString("PREF_SKU_GUID", null));
            intent.putExtra("extra_sku_pattern_guid", BcPreferences.get().getString("PREF_SKU_PATTERN_GUID", null));
            intent.putExtra("extra_sku_type", BcPreferences.get().getString("PREF_SKU_TYPE", null));
            intent.putExtra("extra_sku_item_guid", BcPreferences.get().getString("PREF_SKU_ITEM_GUID", null));
            intent.putExtra("extra_history_sku_list", BcPreferences.get().getString("PREF_HISTORY_SKU_INFO", null));
            intent.putExtra("extra_look_guid", BcPreferences.get().getString("PREF_LOOK_GUID", null));
            intent.putExtra("extra_download_url", BcPreferences.get().getString("PREF_LOOK_DOWNLOAD_URL", null));
            setIntent(intent);
        }
    }
}
