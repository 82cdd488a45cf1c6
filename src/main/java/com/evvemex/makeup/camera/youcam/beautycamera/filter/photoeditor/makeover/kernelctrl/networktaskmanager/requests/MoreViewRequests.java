package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewCategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.FilmListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

/**
 * API for category/list view
 */
final class MoreViewRequests {

    static RequestBuilder createPageRequest(final int sindex, final int count) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMoreViewPageUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                // save the param data
                urlParser.addParameter("lang", Value.getLanguage());
                urlParser.addParameter("contentVer", String.valueOf(TemplateUtils.VERSION));
                urlParser.addParameter("sindex", String.valueOf(sindex));
                urlParser.addParameter("count", String.valueOf(count));
                CountrySettings.appendCountry(urlParser, "country");
                return urlParser;
            }
        };
    }

    static ResponseConverter<MoreViewPageResponse> pageConverter() {
        return new ResponseConverter() {
            @Override
            public MoreViewPageResponse convert(String s) {
                try {
                    return new MoreViewPageResponse(s);
                } catch (Throwable throwable) {
                    throw ExceptionUtils.wrap(throwable);
                }
            }
        };
    }

    static RequestBuilder createCategoryRequest(final long categoryId, final int sindex, final int count) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMoreViewCategoryUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                // save the param data
                urlParser.addParameter("lang", Value.getLanguage());
                urlParser.addParameter("contentVer", String.valueOf(FilmListAdapter.CONTENT_VERSION));
                urlParser.addParameter("categoryId", String.valueOf(categoryId));
                urlParser.addParameter("sindex", String.valueOf(sindex));
                urlParser.addParameter("count", String.valueOf(count));
                CountrySettings.appendCountry(urlParser, "country");
                return urlParser;
            }
        };
    }

    static ResponseConverter<MoreViewCategoryResponse> categoryConverter() {
        return new ResponseConverter() {
            @Override
            public MoreViewCategoryResponse convert(String s) {
                try {
                    return new MoreViewCategoryResponse(s);
                } catch (Throwable throwable) {
                    throw ExceptionUtils.wrap(throwable);
                }
            }
        };
    }
}
