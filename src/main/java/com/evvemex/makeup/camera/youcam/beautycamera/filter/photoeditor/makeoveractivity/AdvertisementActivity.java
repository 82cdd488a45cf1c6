/*
 * Lists six configured ad placements as rows on a test page. For each placement, the ad info is
 * looked up by a fixed key and turned into an HTML summary of whichever network ids are set. Rows
 * are added in a fixed order to the list layout defined in activity_advertisement_info.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdController;

import w.PreferenceView;

/**
 * Test page listing the configured ad units.
 */
public class AdvertisementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_info);
        loadAdInfo();
        setTopBarTitle(R.string.test_setting_advertisement_info);
    }

    /**
     * Each call appends six more rows to the list and does not clear earlier ones. It must run
     * after setContentView so that list_ad_info exists.
     */
    public void loadAdInfo() {
        LinearLayout listAdInfo = (LinearLayout) findViewById(R.id.list_ad_info);
        addAdRow(AdController.getAdInfo("ymk_android_leaveapp_ad5"), listAdInfo, R.string.ad_back_key);
        addAdRow(AdController.getAdInfo("ymk_android_result_page_ad6"), listAdInfo, R.string.ad_result_page);
        addAdRow(AdController.getAdInfo("ymk_android_photopicker_ad5"), listAdInfo, R.string.ad_library_picker);
        addAdRow(AdController.getAdInfo("ymk_android_launcher_banner_ad2"), listAdInfo, R.string.ad_launcher_top_banner);
        addAdRow(AdController.getAdInfo("ymk_android_launcher_card_ad1"), listAdInfo, R.string.ad_launcher_live_card);
        addAdRow(AdController.getAdInfo("ymk_android_launcher_tile_ad4"), listAdInfo, R.string.ad_launcher_tile);
    }

    private void addAdRow(final AdConfig.AdInfo adInfo,
                          final LinearLayout linearLayout,
                          final int titleId) {

        // Each non-empty id among facebookId, googleId, intowowId and bannerMediationId adds its
        // own two-line block. So an info with two ids set shows both blocks, in that order. A null
        // info, or one with no ids set, gives an empty summary, but the row is still added with
        // its title.
        final StringBuilder sb = new StringBuilder();
        if (adInfo != null && !TextUtils.isEmpty(adInfo.facebookId)) {
            sb.append("Ad type : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append("facebook")
                    .append("</b></font>")
                    .append("<br>")
                    .append("Facebook id : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append(adInfo.facebookId)
                    .append("</b></font>")
                    .append("<br>");
        }
        if (adInfo != null && !TextUtils.isEmpty(adInfo.googleId)) {
            sb.append("Ad type : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append("google")
                    .append("</b></font>")
                    .append("<br>")
                    .append("Google id : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append(adInfo.googleId)
                    .append("</b></font>")
                    .append("<br>");
        }
        if (adInfo != null && !TextUtils.isEmpty(adInfo.intowowId)) {
            sb.append("Ad type : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append("intowow")
                    .append("</b></font>")
                    .append("<br>")
                    .append("Intowow id : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append(adInfo.intowowId)
                    .append("</b></font>")
                    .append("<br>");
        }
        // Unlike the other blocks, the mediation block takes its type label from adInfo.adType
        // instead of a fixed network name.
        if (adInfo != null && !TextUtils.isEmpty(adInfo.bannerMediationId)) {
            sb.append("Ad type : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append(adInfo.adType)
                    .append("</b></font>")
                    .append("<br>")
                    .append("Banner mediationId id : ")
                    .append("<font color=\"#0000ff\"><b>")
                    .append(adInfo.bannerMediationId)
                    .append("</b></font>")
                    .append("<br>");
        }
        // Html.fromHtml turns the font, bold and line-break tags built above into styled text for
        // the summary. The long preference layout lets the multi-line summary show in full.
        PreferenceView adItemView = new PreferenceView.Builder(this)
                .setTitle(titleId)
                .setSummary(Html.fromHtml(sb.toString()))
                .setLayout(R.layout.pf_preference_long_view)
                .build();
        linearLayout.addView(adItemView);
    }
}
