package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;

/**
 * Shares a look (the "Guid" extra) as a link that opens it in the app, through the system's share
 * sheet, then closes.
 */
public class LookSharingActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = Uri.parse("ymk://action/trylooks/").buildUpon()
                .appendQueryParameter("guid", getIntent().getStringExtra("Guid")).build().toString();
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link), null));
        finish();
    }
}
