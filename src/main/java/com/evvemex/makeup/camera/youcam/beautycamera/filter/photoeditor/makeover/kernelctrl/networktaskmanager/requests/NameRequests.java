/*
 * Builds requests that look items up by name and parses the reply. When get() runs, the builder
 * joins the captured names with IdListUtils and adds them with the current language. The builder
 * factory is public. The converter factory is package-private and hands the raw body to the
 * DownloadResponse constructor.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Objects;

public final class NameRequests {

    /**
     * fill with name params
     *
     * @param names : name collection ID
     * @return Request object of getting names
     */
    public static RequestBuilder nameRequest(final Collection<String> names) {
        // Each get() call builds a new parser from the captured collection, so later changes to
        // the names are included.
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getNameUrl());

                // Names go through the same joiner as the numeric IDs in the other requests, so
                // IdListUtils.join decides the separator.
                String nameStrings = IdListUtils.join(names);
                String lang = Value.getLanguage();

                // names is added before lang, so the two keys appear in the query in that order.
                parser.addParam("names", nameStrings);
                parser.addParam("lang", lang);
                return parser;
            }
        };
    }

    /**
     * Name lookups share the DownloadResponse type. Any parse failure is rethrown through
     * ExceptionUtils.unchecked, and requireNonNull rejects a null result.
     */
    static ResponseConverter<DownloadResponse> nameConverter() {
        return new ResponseConverter<DownloadResponse>() {
            @Override
            public DownloadResponse convert(String raw) {
                return parseResponse(raw);
            }

            public DownloadResponse parseResponse(String raw) {
                try {
                    // The DownloadResponse constructor does the parsing straight from the raw
                    // string.
                    return new DownloadResponse(raw);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

}
