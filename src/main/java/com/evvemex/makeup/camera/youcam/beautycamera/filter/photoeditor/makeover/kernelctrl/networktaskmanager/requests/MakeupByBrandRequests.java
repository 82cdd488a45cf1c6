/*
 * Builds the makeup-by-brand URL lazily, with the current language, the brand, the start index and
 * the display type, and parses its reply into DisplayMakeupResponse, rethrowing any construction
 * failure unchecked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DisplayMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

/**
 * URL and parser of a brand's makeup items, one page from start, for the edit or live screens.
 */
final class MakeupByBrandRequests {

    private MakeupByBrandRequests() {
    }

    /**
     * start is sent as sindex, so start 20 gives sindex=20; displayType goes out by name(), so
     * renaming an enum constant changes the request, and a null displayType throws
     * NullPointerException only when the provider runs.
     */
    static UrlProvider createRequest(String brandId, long start, MakeupItemTreeManager.DisplayMakeupType displayType) {
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getMakeupByBrandUrl());
            YMKNetworkAPI.addCommonParameters(parser);
            parser.addParameter("lang", Value.getLanguage());
            parser.addParameter("brandId", brandId);
            parser.addParameter("sindex", String.valueOf(start));
            parser.addParameter("displayType", displayType.name());
            return parser;
        };
    }

    /**
     * Any Throwable from the DisplayMakeupResponse constructor leaves as
     * ExceptionUtils.unchecked(t).
     */
    static ResponseConverter<DisplayMakeupResponse> responseConverter() {
        return body -> {
            try {
                return new DisplayMakeupResponse(body);
            } catch (Throwable t) {
                throw ExceptionUtils.unchecked(t);
            }
        };
    }
}
