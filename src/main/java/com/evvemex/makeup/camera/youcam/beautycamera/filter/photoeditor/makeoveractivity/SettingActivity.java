/*
 * Builds the settings hub from a layout by binding each row to an action, and keeps the country
 * row's label so it can be refreshed each time the page resumes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemViewBinder;

import android.widget.TextView;

/**
 * Settings hub opened from the launcher: rows that open the about, notification, privacy and
 * country pages, and one that sends feedback.
 */
public class SettingActivity extends FeedbackEntryActivity {

    /**
     * Label returned when the country row is bound; it stays null until initViews runs, which is
     * why onResumeExtra checks it.
     */
    private TextView countryLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting_hub;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.setting_hub_back).setOnClickListener(closeClickListener);
        // Each row gets its title string and click action from ItemViewBinder; the feedback row
        // uses the inherited editFeedbackClickListener rather than opening a page.
        ItemViewBinder.bindGotoItem(findViewById(R.id.setting_hub_about), R.string.setting_hub_about, v -> open(AboutActivity.class));
        ItemViewBinder.bindGotoItem(findViewById(R.id.setting_hub_notification), R.string.setting_hub_notification, v -> open(NotificationSettingsActivity.class));
        ItemViewBinder.bindGotoItem(findViewById(R.id.setting_hub_privacy), R.string.setting_privacy, v -> open(PrivacySettingsActivity.class));
        // Only this row's returned label is kept, because it is the only text updated later.
        countryLabel = ItemViewBinder.bindGotoItem(findViewById(R.id.setting_hub_country), R.string.setting_countries, v -> open(CountryPickerActivity.class));
        ItemViewBinder.bindGotoItem(findViewById(R.id.setting_hub_feedback), R.string.setting_feedback, editFeedbackClickListener);
    }

    /**
     * Starts the given page with an explicit intent built on the application context.
     */
    private void open(Class<?> page) {
        startActivity(new Intent(getApplicationContext(), page));
    }

    @Override
    protected void onResumeExtra() {
        // A country picked on the country page shows when the user comes back.
        if (countryLabel != null) {
            countryLabel.setText(CountrySettings.getCountryDisplayName());
        }
    }

    @Override
    protected String getPageName() {
        return "SETTING_PAGE_ACTIVITY";
    }
}
