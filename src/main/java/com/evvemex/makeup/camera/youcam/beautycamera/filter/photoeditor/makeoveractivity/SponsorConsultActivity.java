package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;

/**
 * "Try it" for a sponsored product: the user picks a photo, which opens in the editor on that
 * product (the "URL_CONTENT" extra goes along to the editor).
 */
public class SponsorConsultActivity extends LibraryPickerActivity {
    @Override
    protected void configureIntent(Intent intent) {
        super.configureIntent(intent);
        intent.putExtras(getIntent());
    }
}
