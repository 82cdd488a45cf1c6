/*
 * Provides the request builder and converter for looking up makeup items by numeric ID. When get()
 * runs, the builder joins the captured IDs and adds them along with the language, the template
 * content version and the country. The converter hands the raw body to the MakeupIdResponse
 * constructor. Both factories are package-private.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Objects;

final class MakeupIdRequests {

    /**
     * mkIds is captured by reference and joined only inside get(), so any changes to the
     * collection made before sending are included.
     */
    static RequestBuilder makeupIdRequest(final Collection<Long> mkIds) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getMakeupIdUrl());

                // IdListUtils.join decides the separator and what an empty collection becomes.
                String idStrings = IdListUtils.join(mkIds);

                parser.addParam("mkIds", idStrings);
                parser.addParam("lang", Value.getLanguage());
                // contentVer is spelled with a capital V here, unlike contentver in the makeup
                // collection request. It comes from TemplateUtils.VERSION, read at send
                // time.
                parser.addParam("contentVer", String.valueOf(TemplateUtils.VERSION));
                // Country goes in last, after the content version, under the same "country" key
                // used by the other requests here.
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }
        };
    }

    /**
     * convert only delegates, so all failure handling sits in parseResponse.
     */
    static ResponseConverter<MakeupIdResponse> makeupIdConverter() {
        return new ResponseConverter<MakeupIdResponse>() {
            @Override
            public MakeupIdResponse convert(String raw) {
                return parseResponse(raw);
            }

            // The MakeupIdResponse constructor does the parsing straight from the raw string, with
            // no check made beforehand.
            public MakeupIdResponse parseResponse(String raw) {
                try {
                    return new MakeupIdResponse(raw);
                } catch (Throwable e) {
                    // Parse failures, errors included, are rethrown through ExceptionUtils.unchecked,
                    // and requireNonNull rejects a null result.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
