/*
 * Fills a list with read-only rows about photo output sizes and device limits. It adds one row per
 * photo quality with its size, then rows for the max GPU texture length, the device texture size,
 * the camera resolution and the current memory criteria. Each row is a SettingRowView whose
 * summary is the value as text.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DeviceInfo;

public class PhotoOutputSizeInfoActivity extends BaseActivity {

    public void addOutputSizeInfo() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.list_output_size_info);
        // One row is added per entry of PhotoQuality.getAll(), in that order, before the fixed
        // rows that follow.
        for(PhotoQuality photoQuality : PhotoQuality.getAll()) {
            // Prefixing "" turns the numeric size into the summary string. The same is done for
            // the next three rows.
            linearLayout.addView(
                new TestSettingActivity.SettingRowView(this)
                    .setTitle(photoQuality.getTitleResId())
                    .setSummary("" + PhotoQuality.getSize(photoQuality))
                    .build()
            );
        }

        linearLayout.addView(
            new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_max_length_between_GPU_texture)
                .setSummary("" + PhotoQuality.getMaxTextureSize())
                .build()
        );

        linearLayout.addView(
            new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_device_texture_size)
                .setSummary("" + DeviceInfo.getTextureSize())
                .build()
        );

        // Shows the stored camera resolution read with argument 0.
        linearLayout.addView(
            new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_camera_biggest_resolution)
                .setSummary("" + QuickLaunchPreferenceHelper.getCameraResolution(0))
                .build()
        );

        // Shows the enum constant's name, not a number.
        linearLayout.addView(
            new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_memory_criteria)
                .setSummary(PhotoQuality.MemoryCriteria.getCurrent().name())
                .build()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before addOutputSizeInfo, because that method finds the
        // list by id, and findViewById returns null before a layout is set.
        setContentView(R.layout.activity_photo_output_size_info);
        addOutputSizeInfo();
        setTopBarTitle(R.string.test_setting_title_photo_output_size);
    }
}
