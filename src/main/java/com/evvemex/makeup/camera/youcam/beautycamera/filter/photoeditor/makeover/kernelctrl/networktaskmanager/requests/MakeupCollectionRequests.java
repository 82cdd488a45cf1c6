/*
 * Assembles the query for fetching makeup collections by GUID and decodes the reply with the
 * shared BaseResult.GSON. When get() runs, a private helper adds, in this order: the version
 * parameters for the makeup collection type, the language, a brand ID in consultation mode only,
 * the fixed content version and type, the joined GUIDs and finally the country.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;

public final class MakeupCollectionRequests {

    public static RequestBuilder makeupCollectionRequest(final Collection<String> guids) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                // Each get() call rebuilds the query from the captured GUIDs, so state such as
                // consultation mode is read at send time.
                return buildMakeupCollectionParams(guids);
            }
        };
    }

    private static UrlParser buildMakeupCollectionParams(Collection<String> guids) {
        UrlParser parser = new UrlParser(YMKNetworkAPI.getMakeupCollectionUrl());
        // addVersionParams is told which content type this is, and YMKNetworkAPI decides which
        // version keys that adds.
        YMKNetworkAPI.addVersionParams(parser, Value.VersionType.MAKEUP_COLLECTION);
        parser.addParam("lang", Value.getLanguage());

        // Outside consultation mode no brandId key is sent at all, rather than an empty value.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            parser.addParam("brandId", ConsultationModeUnit.getDefaultBrandId());
        }

        // contentver is a fixed "4.0" and does not follow TemplateUtils.VERSION. Note the
        // lowercase key.
        parser.addParam("contentver", "4.0");
        // type is a fixed literal naming the kind of content requested, in addition to the URL
        // chosen above.
        parser.addParam("type", "MakeupCollection");

        // guids is always added, even for an empty collection, and then carries whatever
        // IdListUtils.join returns for it.
        String ids = IdListUtils.join(guids);
        parser.addParam("guids", ids);

        // Country is added after every other parameter.
        CountrySettings.appendCountry(parser, "country");

        return parser;
    }

    public static ResponseConverter<MakeupCollectionResponse> makeupCollectionConverter() {
        // Uses the shared BaseResult.GSON, unlike ConfigRequests, which decodes with its own
        // instance.
        return new ResponseConverter.GsonConverter<MakeupCollectionResponse>(BaseResult.GSON, new TypeToken<MakeupCollectionResponse>() {
        });
    }
}
