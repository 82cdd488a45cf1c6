/*
 * Builds the content-pack requests and their parsers. Each create*Request returns a UrlProvider
 * that assembles a content-server URL with the common parameters and the language when it is
 * invoked. Each converter turns a response body into its response type through parse, which
 * rethrows any failure unchecked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * URLs and parsers of the content pack services (data, list, subset and items by guid).
 */
public final class ContentRequests {

    private ContentRequests() {
    }

    private static UrlProvider request(String name, Collection<String> guids) {
        // The URL is assembled when the provider runs, not when it is created, so the server, app
        // version and language of that moment are used.
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getContentUrl(name));
            YMKNetworkAPI.addCommonParameters(parser);
            parser.addParameter("lang", Value.getLanguage());
            // Null skips the guids parameter, as the data and list requests do. An empty
            // collection still adds it, with whatever IdListUtils.join makes of no ids.
            if (guids != null) {
                parser.addParameter("guids", IdListUtils.join(guids));
            }
            return parser;
        };
    }

    private static <T> T parse(Callable<T> parser) {
        try {
            return parser.call();
        } catch (Throwable t) {
            // Any Throwable, including the checked IOException and JSONException of the response
            // constructors, leaves this method as an unchecked exception.
            throw ExceptionUtils.unchecked(t);
        }
    }

    public static UrlProvider createDataRequest() {
        return request("getData", null);
    }

    public static ResponseConverter<ContentDataResponse> dataConverter() {
        return body -> parse(() -> new ContentDataResponse(body));
    }

    public static UrlProvider createListRequest() {
        return request("getList", null);
    }

    public static ResponseConverter<ContentListResponse> listConverter() {
        return body -> parse(() -> new ContentListResponse(body));
    }

    public static UrlProvider createSubsetRequest(Collection<String> guids) {
        return request("getSubset", guids);
    }

    public static ResponseConverter<ContentSubsetResponse> subsetConverter() {
        return body -> parse(() -> new ContentSubsetResponse(body));
    }

    public static UrlProvider createByIdsRequest(Collection<String> guids) {
        return request("getByIds", guids);
    }

    public static ResponseConverter<ContentByIdsResponse> byIdsConverter() {
        return body -> parse(() -> new ContentByIdsResponse(body));
    }
}
