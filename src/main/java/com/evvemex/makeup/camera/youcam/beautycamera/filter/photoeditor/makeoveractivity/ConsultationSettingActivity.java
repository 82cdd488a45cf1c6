/*
 * Builds the consultation settings page: a back button that closes it, a long press on back that
 * opens the secret page, a country row and a feedback row. During setup it waits for the country
 * list, and when the stored country differs from the one it settles on, it applies that country
 * and then refetches SKUs. When the list cannot be used and no country is stored, it applies the
 * US instead. The country row's label is refreshed on each resume, so a choice made in the country
 * activity shows up here.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.model.Country;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuRequester;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemViewBinder;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.CollectionUtils2;

import java.util.List;
import java.util.Locale;

public class ConsultationSettingActivity extends FeedbackEntryActivity {

    /**
     * Value label of the country row, as returned by bindGotoItem. It stays null until initViews
     * runs and is updated in onResumeExtra.
     */
    private TextView countryLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_setting;
    }

    @Override
    protected void initViews() {
        // The back button may be missing from the layout, so both listeners are set only when the
        // view exists.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(closeClickListener);
            // The staff's hidden way on to the secret page (brand, store and device ids): a long press on back.
            findViewById(R.id.btn_setting_back).setOnLongClickListener(v -> {
                startActivity(new Intent(getApplicationContext(), ConsultationSecretPageActivity.class));
                return true;
            });
        }

        FutureBinder.addCallback(CountrySettings.getCountryListFuture(), new FutureCallback<List<Country>>() {
            @Override
            public void onSuccess(List<Country> result) {
                // A null or empty country list is routed into onFailure, which falls back to the
                // US when no country is stored.
                if (CollectionUtils2.isEmpty(result)) {
                    onFailure(new YMKNetworkAPI.DownloadFailedException());
                    return;
                }
                Country country;
                // With a stored country code, the Country is rebuilt from the stored language and
                // country codes and labelled in the current locale. Otherwise the first entry of
                // the list is the default.
                if (!TextUtils.isEmpty(CountrySettings.getCountryCode()))
                    country = new Country(new Locale(CountrySettings.getLanguageCode(), CountrySettings.getCountryCode()), LocaleHelper.getCurrentLocale());
                else
                    country = result.get(0);

                // The country is applied only when the stored code and the chosen code differ,
                // ignoring case. For example, with nothing stored, "" never equals the first
                // entry's non-empty code, so that entry is applied. SKUs are fetched in the
                // callback, once setCountry has finished its clean-up.
                if (!CountrySettings.getCountryCode().equalsIgnoreCase(country.getCode())) {
                    ConsultationCountryActivity.setCountry(country, support.openSession(0, 0), new Runnable() {
                        @Override
                        public void run() {
                            SkuRequester.fetchSkus(ConsultationSettingActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // The fallback applies only when nothing is stored; an already stored country is
                // kept on failure. The null callback means no SKU fetch follows.
                if (TextUtils.isEmpty(CountrySettings.getCountryCode()))
                    ConsultationCountryActivity.setCountry(new Country(Locale.US, Locale.US),
                            support.openSession(0, 0), null);
            }

        });

        countryLabel = ItemViewBinder.bindGotoItem(findViewById(R.id.btn_change_country), R.string.setting_countries, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ConsultationCountryActivity.class);
                startActivity(intent);
            }
        });
        ItemViewBinder.bindGotoItem(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, editFeedbackClickListener);
        // The feedback row is made visible explicitly after binding.
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResumeExtra() {
        super.onResumeExtra();
        // Guards against a resume before initViews has bound the row.
        if (countryLabel != null)
            countryLabel.setText(CountrySettings.getCountryDisplayName());
    }

    @Override
    protected String getPageName() {
        return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }
}
