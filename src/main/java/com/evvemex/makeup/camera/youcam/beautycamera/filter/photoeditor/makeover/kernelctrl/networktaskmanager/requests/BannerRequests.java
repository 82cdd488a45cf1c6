/*
 * Builds the banner fetch request and its Gson-backed converter, and keeps a launcher-banner
 * sequence counter shared across calls. fetchBanner passes createRequest, with empty item and
 * brand ids, to NetworkRequests.newTask. createRequest defers the work to buildParams until the
 * builder's get() runs. Only for GENERIC_LAUNCHER_BANNER does buildParams read and advance the
 * static sequenceNumber, reset it to zero once a day has passed since the previous launcher
 * request, and stamp lastRequestTime.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * API for Banner
 */
public final class BannerRequests {

    /**
     * Shared Gson with default settings, used by responseConverter to parse BannerResponse.
     */
    public static final Gson gson = new GsonBuilder().create();

    /**
     * Next sequence value for launcher-banner requests; it is public and not final, so other code
     * can read or replace it.
     */
    public static AtomicInteger sequenceNumber = new AtomicInteger(0);
    /**
     * Wall-clock time of the latest launcher-banner build; zero means none yet, which skips the
     * reset check.
     */
    private static long lastRequestTime = 0;
    /**
     * One day, 86,400,000 ms, is the gap after which the sequence starts again at 0.
     */
    private static final long sequenceResetIntervalMs = TimeUnit.DAYS.toMillis(1);

    static ResponseConverter<BannerResponse> responseConverter() {
        return new ResponseConverter.JsonConverter<>(gson,
                new TypeToken<BannerResponse>(){});
    }

    public static RequestTask.Builder<BannerResponse> fetchBanner(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        // Empty item and brand ids make buildParams leave out adUnitItemID and brandId.
        return NetworkRequests.newTask(createRequest(bannerAdUnitType, "", ""), responseConverter());
    }

    static RequestBuilder createRequest(final BannerUtils.BannerAdUnitType bannerAdUnitType,
                                        final String adUnitItemId,
                                        final String brandId) {
        return () -> buildParams(bannerAdUnitType, adUnitItemId, brandId);
    }

    private static UrlParser buildParams(final BannerUtils.BannerAdUnitType bannerAdUnitType,
                                         final String adUnitItemId,
                                         final String brandId) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getBannerUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        // save the param data
        for (String adUnitId : bannerAdUnitType.getAdUnitIds()){
            urlParser.addParameter("adUnitIDs", adUnitId);
        }

        // TextUtils.isEmpty treats null and the empty string alike, so either one omits the
        // parameter.
        if (!TextUtils.isEmpty(adUnitItemId)) {
            urlParser.addParameter("adUnitItemID", adUnitItemId);
        }
        if (!TextUtils.isEmpty(brandId)) {
            urlParser.addParameter("brandId", brandId);
        }
        urlParser.addParameter("contentVer", "7.0");
        urlParser.addParameter("appVersion", Value.getAppVersion());

        if (bannerAdUnitType == BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER) {
            // Example: the last launcher request was at time T and this one is at T plus 25 hours.
            // The gap exceeds one day, so the counter returns to 0, and this request sends
            // sequence 0.
            if (lastRequestTime != 0 && System.currentTimeMillis() - lastRequestTime >= sequenceResetIntervalMs) {
                sequenceNumber.set(0);
            }
            // getAndIncrement returns the value before adding one, so the first request after a
            // reset sends 0 and the next sends 1.
            Integer sequence = sequenceNumber.getAndIncrement();
            Log.d("GetBanner", "GENERIC_LAUNCHER_BANNER, sequenceNumber:" + sequence);
            urlParser.addParameter("sequence", sequence);
            // Stamped after the sequence is taken, so the next reset check measures from this
            // request.
            lastRequestTime = System.currentTimeMillis();
        }

        urlParser.addParameter("umaId", UMAUniqueID.getId(AppContext.getContext()));
        CountrySettings.appendCountry(urlParser, "country");
        return urlParser;
    }


}
