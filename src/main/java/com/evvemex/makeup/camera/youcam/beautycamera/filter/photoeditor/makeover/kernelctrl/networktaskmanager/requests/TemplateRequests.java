/*
 * Builds the request for templates by ID and parses the reply. The builder's get() hands the
 * captured IDs to a private helper, which joins them with IdListUtils under the "ids" key. The
 * converter passes the raw body straight to TemplateParser.parse.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateParser;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;

public final class TemplateRequests {

    static RequestBuilder templateRequest(final Collection<String> ids) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                // Each get() call rebuilds the query, so the IDs are joined at send time.
                return buildTemplateParams(ids);
            }
        };
    }

    /**
     * Adds only the joined IDs. Unlike most requests here, it sends no language, common or country
     * parameters.
     */
    private static UrlParser buildTemplateParams(Collection<String> ids) {
        UrlParser parser = new UrlParser(YMKNetworkAPI.getTemplateUrl());

        String idsStr = IdListUtils.join(ids);
        parser.addParam("ids", idsStr);
        return parser;
    }

    static ResponseConverter<TemplateParser.TemplateResponse> templateConverter() {
        return new ResponseConverter<TemplateParser.TemplateResponse>() {
            @Override
            public TemplateParser.TemplateResponse convert(String raw) {
                // There is no try/catch here. Whatever TemplateParser.parse returns or throws
                // passes straight through, unlike the converters that route constructor failures
                // through ExceptionUtils.unchecked.
                return TemplateParser.parse(raw);
            }
        };
    }
}
