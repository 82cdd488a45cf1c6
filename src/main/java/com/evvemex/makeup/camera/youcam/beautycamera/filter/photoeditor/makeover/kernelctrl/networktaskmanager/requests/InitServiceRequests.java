/*
 * Builds the V2 init call against a base URL the caller supplies, and converts its reply into a
 * DomainResponse. The provider's get() adds device, locale and app parameters. appendInitStatus
 * then compares that parameter string with the one saved by the previous call and stores the new
 * one, so every get() both reads and overwrites that preference. The country code is added last,
 * and only when one has been stored. Failures from the DomainResponse constructor are passed to
 * ExceptionUtils.propagate, and what it returns is thrown.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Key;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

public final class InitServiceRequests {
    public static UrlProvider urlProvider(final String baseUrl) {
        return new UrlProvider() {
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(baseUrl + "/service/V2/init");
                YMKNetworkAPI.addCommonParameters(urlParser);
                urlParser.addParameter("phoneid", Value.getPhoneId());
                urlParser.addParameter("timezone", Value.getTimeZone());
                urlParser.addParameter("sr", Value.getScreenResolution(Globals.getInstance()));
                urlParser.addParameter("lang", Value.getLanguage());
                urlParser.addParameter("model", Value.MODEL);
                urlParser.addParameter("vendor", Value.VENDOR);
                urlParser.addParameter("resolution", Value.getResolution(Globals.getInstance()));
                urlParser.addParameter("hwid", Value.getHardwareId(Globals.getInstance()));
                urlParser.addParameter("appversion", Value.getAppVersion());
                urlParser.addParameter("umaId", UMAUniqueID.getId(Globals.getInstance()));
                // Order matters: the status snapshot is taken here, so only the parameters added
                // above take part in the comparison. The status itself and the later countryCode
                // are left out, so moving appendCountryCode above this call would make a changed
                // country code count as UPDATE.
                this.appendInitStatus(urlParser);
                this.appendCountryCode(urlParser);
                return urlParser;
            }

            // Status tells whether the parameters are new, unchanged or changed since the last init
            private void appendInitStatus(UrlParser urlParser) {
                // Example: with nothing saved the status is NEW. A second get() with the same
                // device, language and version finds an equal string and sends SAME. If the
                // language changed between calls, the strings differ and UPDATE is sent.
                String cachedProductInfoResponse = QuickLaunchPreferenceHelper.getInitParameters();
                String currentProductInfoResponse = urlParser.toParameterString();
                Key.Init.Parameter.Status status = Key.Init.Parameter.Status.NEW;
                if (!TextUtils.isEmpty(cachedProductInfoResponse)) {
                    status = cachedProductInfoResponse.equals(currentProductInfoResponse) ? Key.Init.Parameter.Status.SAME : Key.Init.Parameter.Status.UPDATE;
                }

                // The current string is saved before status is added, so two get() calls in a row
                // yield NEW and then SAME, even if the first request was never sent.
                QuickLaunchPreferenceHelper.setInitParameters(currentProductInfoResponse);
                urlParser.addParameter("status", status.toString());
            }

            private void appendCountryCode(UrlParser urlParser) {
                String countryCode = QuickLaunchPreferenceHelper.getCountryCode();
                // A null or empty stored code leaves the parameter out instead of sending a blank
                // value.
                if (!TextUtils.isEmpty(countryCode)) {
                    urlParser.addParameter("countryCode", countryCode);
                }

            }
        };
    }

    public static ResponseConverter<DomainResponse> responseConverter() {
        return new ResponseConverter<DomainResponse>() {
            public DomainResponse convert(String response) {
                try {
                    return new DomainResponse(response);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(e);
                }
            }
        };
    }
}
