/*
 * Builds, on demand, the query URLs for a brand's event list and for the items of one event, and
 * turns reply bodies into BrandEmailResponse or BrandGuidResponse objects. Each URL provider is a
 * lambda, so the base URL, common parameters and language are read only when the provider is
 * called, not when it is created. Both converters wrap construction in a catch that rethrows any
 * failure unchecked, so callers never get a partly built reply.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandEmailResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandGuidResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

import java.util.List;

/**
 * URLs and parsers of a brand's event list and of the items of one event.
 */
final class EventRequests {

    private EventRequests() {
    }

    /**
     * Every argument is captured and turned to text at call time; for example beginStartTime 0 and
     * isBeforeBeginStartTime true give beginStartTime=0 and isBefore=true, and type is sent as
     * String.valueOf of the enum.
     */
    static UrlProvider createRequest(EventUnit.Event.Type type, int makeupTypeSize, int challengeTypeSize, long beginStartTime,
                                     boolean isBeforeBeginStartTime, String evtId, String brandId, String eventGuid) {
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getEventListUrl());
            YMKNetworkAPI.addCommonParameters(parser);
            parser.addParameter("lang", Value.getLanguage());
            parser.addParameter("type", String.valueOf(type));
            parser.addParameter("makeupTypeSize", String.valueOf(makeupTypeSize));
            parser.addParameter("challengeTypeSize", String.valueOf(challengeTypeSize));
            parser.addParameter("beginStartTime", String.valueOf(beginStartTime));
            parser.addParameter("isBefore", String.valueOf(isBeforeBeginStartTime));
            parser.addParameter("eventId", evtId);
            parser.addParameter("brandId", brandId);
            // Only eventGuid is optional: when null the parameter is left out, while evtId and
            // brandId are always added.
            if (eventGuid != null) {
                parser.addParameter("eventGuid", eventGuid);
            }
            return parser;
        };
    }

    /**
     * A null body makes BaseResponse throw IOException and text that is not a JSON object a
     * JSONException; either is rethrown through ExceptionUtils.unchecked.
     */
    static ResponseConverter<BrandEmailResponse> responseConverter() {
        return body -> {
            try {
                return new BrandEmailResponse(body);
            } catch (Throwable t) {
                throw ExceptionUtils.unchecked(t);
            }
        };
    }

    /**
     * The list is captured by reference and joined only when the provider runs, so changes made to
     * guids before then show up in the URL.
     */
    static UrlProvider createBrandGuidsRequest(List<String> guids, String evtId, String brandId) {
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getEventItemsUrl());
            YMKNetworkAPI.addCommonParameters(parser);
            parser.addParameter("guids", IdListUtils.join(guids));
            parser.addParameter("eventId", evtId);
            parser.addParameter("brandId", brandId);
            return parser;
        };
    }

    /**
     * Same failure path as responseConverter, for BrandGuidResponse.
     */
    static ResponseConverter<BrandGuidResponse> brandGuidConverter() {
        return body -> {
            try {
                return new BrandGuidResponse(body);
            } catch (Throwable t) {
                throw ExceptionUtils.unchecked(t);
            }
        };
    }
}
