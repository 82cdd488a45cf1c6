/*
 * Builds the request for SKU sets by GUID and a Gson converter to SkuSetResponse. createRequest
 * captures the ids, the cross-country flag and the Mode, and buildUrl runs when the provider's
 * get() is called, choosing the base parameters from the Mode. DEFAULT uses the shared common
 * parameters, while EXCLUSIVE and PREVIEW write their own platform, product and version fields
 * through applyModeParams. The remaining fields, including brand, content version, GUIDs and
 * country, are added the same way for every mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Collection;

public final class GetSkuSetList {

    @NonNull
    public static UrlProvider createRequest(final Collection<String> setIds, final boolean filterType, final Mode mode) {
        return new UrlProvider() {
            @Override
            public UrlParser get() {
                return buildUrl(mode, setIds, filterType);
            }
        };
    }

    @NonNull
    private static UrlParser buildUrl(Mode mode, Collection setIds, boolean filterType) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSkuSetListUrl());
        // mode is switched on directly, so a null Mode throws when the URL is built rather than
        // when createRequest is called.
        switch (mode) {
            case DEFAULT:
                YMKNetworkAPI.addCommonParameters(urlParser);
                break;
            case EXCLUSIVE:
            case PREVIEW:
                applyModeParams(urlParser, mode);
                break;
            default:
                break;
        }
        // brandId is sent only when the quick-launch flags record one; the value itself comes from
        // ConsultationModeUnit.
        if(QuickLaunchPreferenceHelper.LaunchFlags.hasBrandId()){
            urlParser.addParam("brandId", ConsultationModeUnit.getDefaultBrandId());
        }
        urlParser.addParam("contentver", 2.0f);
        urlParser.addParam("type", "SkuSet");
        urlParser.addParam("guids", IdListUtils.join(setIds));
        CountrySettings.appendCountry(urlParser, "country");
        // With filterType false the parameter is left out entirely rather than sent as false.
        if (filterType) {
            urlParser.addParam("filterType", "crossCountry");
        }
        return urlParser;
    }

    /**
     * Used only for EXCLUSIVE and PREVIEW, in place of the common parameters: it writes the mode's
     * fixed values plus the OS API level and language.
     */
    private static void applyModeParams(UrlParser urlParser, Mode mode) {
        urlParser.addParam("platform", mode.platform);
        urlParser.addParam("product", mode.product);
        urlParser.addParam("version", mode.version);
        urlParser.addParam("versiontype", mode.versionType);
        urlParser.addParam("osversion", String.valueOf(Build.VERSION.SDK_INT));
        // A forced IP country from the test configuration is sent only when it is non-empty.
        String forceIpCountry = TestConfigHelper.getInstance().getForceIpCountry();
        if(!TextUtils.isEmpty(forceIpCountry)){
            urlParser.addParam("forceIPCountry", forceIpCountry);
        }
        urlParser.addParam("lang", Value.getLanguage());
    }

    @NonNull
    public static ResponseConverter<SkuSetResponse> responseConverter() {
        return new ResponseConverter.GsonConverter<>(
                BaseResult.GSON,
                new TypeToken<SkuSetResponse>() {}
        );
    }

    public enum Mode {
        /**
         * DEFAULT's four strings are never read by buildUrl, because that mode takes the
         * common-parameters branch.
         */
        DEFAULT("", "", "", ""),
        EXCLUSIVE("all", "Exclusive", "1.0", "all"),
        PREVIEW("all", "Preview", "1.0", "all");

        final String platform;
        final String product;
        final String version;
        final String versionType;

        Mode(String platform, String product, String version, String versionType) {
            this.platform = platform;
            this.product = product;
            this.version = version;
            this.versionType = versionType;
        }
    }

}
