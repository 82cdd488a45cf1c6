/*
 * Builds two id-based lookups and their parsers. buildLangIdsRequest pairs with
 * createResponseParser: the ids-lookup URL with the joined ids and the current language, parsed
 * into an IdsLookupResponse. buildIdsRequest pairs with createReplacedLinkParser: the joined ids
 * alone, parsed into a GetReplacedECLinkResponse. Both parsers pass the raw body straight to a
 * response constructor instead of going through Gson.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.IdsLookupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Objects;

public final class IdsRequests {

    static RequestBuilder buildLangIdsRequest(final Collection<String> ids) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getIdsLookupUrl());
                // The collection is joined into one ids value when get runs, so any change made to
                // ids before that call is included.
                parser.addParameter("ids", IdListUtils.join(ids));
                // The language is read inside get, so each build uses the language that is current
                // at that moment.
                parser.addParameter("lang", Value.getLanguage());
                return parser;
            }
        };
    }

    /**
     * Any parse failure, including the checked IOException or JSONException, goes through
     * ExceptionUtils.unchecked. The throw keeps convert from returning normally.
     */
    static ResponseConverter<IdsLookupResponse> createResponseParser() {

        return new ResponseConverter<IdsLookupResponse>() {
            @Override
            public IdsLookupResponse convert(String body) {
                try {
                    return new IdsLookupResponse(body);
                } catch (Throwable e) {
                    // The converted exception is thrown rather than returned. If unchecked gives
                    // null, requireNonNull turns that into a NullPointerException at this point.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

    static RequestBuilder buildIdsRequest(final Collection<String> ids) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getReplacedECLinkUrl());
                // Unlike the lookup request, this request adds no common parameters and no
                // language; the endpoint receives only ids.
                parser.addParameter("ids", IdListUtils.join(ids));
                return parser;
            }
        };
    }

    static ResponseConverter<GetReplacedECLinkResponse> createReplacedLinkParser() {
        return new ResponseConverter<GetReplacedECLinkResponse>() {
            @Override
            public GetReplacedECLinkResponse convert(String body) {
                try {
                    return new GetReplacedECLinkResponse(body);
                } catch (Throwable e) {
                    // Same handling as the lookup parser: any constructor failure, checked or not,
                    // leaves convert as an unchecked exception.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
