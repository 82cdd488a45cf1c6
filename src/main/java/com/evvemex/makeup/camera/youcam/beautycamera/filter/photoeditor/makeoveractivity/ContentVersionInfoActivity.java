/*
 * Shows a read-only list of content-format versions, one titled row each, built with
 * TestSettingActivity's row builder when the activity is created.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;

public class ContentVersionInfoActivity extends BaseActivity {

    public void addVersionInfoRows() {
        LinearLayout list = (LinearLayout) findViewById(R.id.list_content_version_info);
        // Only the makeup version comes from code, turned into text by appending an empty string;
        // the other three summaries are fixed literals.
        list.addView(new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_makeup_version)
                .setSummary(TemplateUtils.VERSION + "")
                .build());
        list.addView(new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_sku_format_version)
                .setSummary("4.0")
                .build());
        list.addView(new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_makeup_collection_version)
                .setSummary("4.0")
                .build());
        list.addView(new TestSettingActivity.SettingRowView(this)
                .setTitle(R.string.test_setting_sku_set_version)
                .setSummary("2.0")
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_version_info);
        // The rows are added after setContentView because their container comes from that layout.
        addVersionInfoRows();
        setTopBarTitle(R.string.test_setting_content_version_info);
    }
}
