package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;

/**
 * The beauty adviser's entry from the launcher's adviser tile: the adviser's one-to-one calls, from
 * which a customer is called back. The launcher closes when this opens, so back returns to it.
 */
public class BAChatMenuActivity extends CallingHistoryActivity {
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
