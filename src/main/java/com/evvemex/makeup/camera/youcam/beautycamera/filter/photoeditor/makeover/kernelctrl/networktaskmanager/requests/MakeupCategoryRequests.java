/*
 * Builds the makeup category request for one brand and category, and parses its reply into a
 * MakeupCategoryResponse. The returned provider captures brandId, categoryId and makeupType and
 * assembles the URL on each get(). It adds the common parameters, language, the template and
 * category content versions, both ids and the country. The converter wraps any failure of the
 * MakeupCategoryResponse constructor with ExceptionUtils.unchecked before throwing it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager.DisplayMakeupType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.MoreMakeupActivity;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

final class MakeupCategoryRequests {
    static UrlProvider urlProvider(final String brandId, final long categoryId, final DisplayMakeupType makeupType) {
        return new UrlProvider() {
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMakeupCategoryUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                urlParser.addParameter("lang", Value.getLanguage());
                urlParser.addParameter("contentVer", String.valueOf(TemplateUtils.VERSION));
                urlParser.addParameter("categoryContentVer", String.valueOf(MoreMakeupActivity.CATEGORY_CONTENT_VERSION));
                urlParser.addParameter("categoryId", String.valueOf(categoryId));
                urlParser.addParameter("brandId", brandId);
                // Only Edit and Live send the mode flags, and the two flags are always opposite:
                // Edit gives editMode=true and liveMode=false, and Live gives the reverse. Any
                // other display type sends neither flag.
                if (makeupType == DisplayMakeupType.Edit || makeupType == DisplayMakeupType.Live) {
                    urlParser.addParameter("editMode", String.valueOf(makeupType == DisplayMakeupType.Edit));
                    urlParser.addParameter("liveMode", String.valueOf(makeupType == DisplayMakeupType.Live));
                }
                CountrySettings.appendCountry(urlParser, "country");
                return urlParser;
            }
        };
    }

    static ResponseConverter<MakeupCategoryResponse> responseConverter() {
        return new ResponseConverter<MakeupCategoryResponse>() {
            public MakeupCategoryResponse convert(String response) {
                try {
                    return new MakeupCategoryResponse(response);
                } catch (Throwable e) {
                    // requireNonNull makes sure something is thrown: if unchecked returned null, a
                    // NullPointerException would be raised in its place.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
