/*
 * Shows a banner image read from a local file, with one button that opens the live camera on a
 * list of looks and closes this screen. A separate close button only finishes the screen.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The "week star" banner's page: the banner image ("ImageURI") and a button ("Button") that opens
 * the star's looks ("Guid") in the live camera.
 */
public class WeekStarActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_star);
        Intent intent = getIntent();
        ((ImageView) findViewById(R.id.week_star_image)).setImageURI(Uri.fromFile(new File(intent.getStringExtra("ImageURI"))));
        Button button = findViewById(R.id.week_star_button);
        button.setText(intent.getStringExtra("Button"));
        // Read once here and passed on unchanged under the same Guid key.
        final ArrayList<String> looks = intent.getStringArrayListExtra("Guid");
        button.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), CameraActivity.class).putStringArrayListExtra("Guid", looks));
            // finish() removes this screen, so back from the camera skips the banner.
            finish();
        });
        findViewById(R.id.week_star_close).setOnClickListener(v -> finish());
    }
}
