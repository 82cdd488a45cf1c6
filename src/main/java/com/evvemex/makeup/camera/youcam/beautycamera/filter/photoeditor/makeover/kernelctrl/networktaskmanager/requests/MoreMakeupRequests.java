/*
 * Builds the paged request for more makeup content and parses its reply. When get() runs, the
 * builder adds the language, the common parameters, a formatted start date, a start index and a
 * count. It then adds a JSON array of four local content versions under "ymkVer", and finally the
 * country. All of these values, the four static version fields included, are read at send time.
 * The converter hands the raw body to the MoreMakeupResponse constructor.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.BeautyCategoryManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.FilmListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.MoreMakeupActivity;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MoreMakeupRequests {

    public static RequestBuilder moreMakeupRequest(final Date startDate, final int startIndex, final int count) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getMoreMakeupUrl());
                parser.addParam("lang", Value.getLanguage());
                YMKNetworkAPI.addCommonParameters(parser);
                // The start date is formatted with the date format from YMKNetworkAPI, so its
                // layout is set there.
                parser.addParam("sdate", YMKNetworkAPI.getDateFormat().format(startDate));
                // sindex and count go as plain decimal strings: startIndex 20 with count 10 sends
                // "20" and "10". No range check is made here.
                parser.addParam("sindex", String.valueOf(startIndex));
                parser.addParam("count", String.valueOf(count));

                // Entries go in a fixed order: categoryList, film, mkCategoryList, mk. Each one is
                // an object holding exactly one "type" and one "ver".
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonArray.put(buildEntry("categoryList", BeautyCategoryManager.categoryListVersion));
                    jsonArray.put(buildEntry("film", FilmListAdapter.filmVersion));
                    jsonArray.put(buildEntry("mkCategoryList", MoreMakeupActivity.makeupCategoryVersion));
                    jsonArray.put(buildEntry("mk", TemplateUtils.VERSION));
                    // The whole array is sent as one query value holding its JSON text.
                    parser.addParam("ymkVer", jsonArray.toString());
                } catch (Throwable e) {
                    // buildEntry declares JSONException. That exception, and any other Throwable
                    // here, is rethrown through ExceptionUtils.unchecked, so get() needs no
                    // checked exception.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }

                // Country is added after ymkVer, as the last parameter.
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }

            // Every version is passed in as a float, so an integer version field is widened to
            // float here. Because the object is new, accumulate sets each key only once.
            private JSONObject buildEntry(String type, float ver) throws JSONException {
                JSONObject entry = new JSONObject();
                entry.accumulate("type", type);
                entry.accumulate("ver", ver);
                return entry;
            }
        };
    }

    /**
     * convert only delegates, so all failure handling sits in parseResponse.
     */
    static ResponseConverter<MoreMakeupResponse> moreMakeupConverter() {
        return new ResponseConverter<MoreMakeupResponse>() {
            @Override
            public MoreMakeupResponse convert(String raw) {
                return parseResponse(raw);
            }

            public MoreMakeupResponse parseResponse(String raw) {
                try {
                    // The MoreMakeupResponse constructor does the parsing straight from the raw
                    // string.
                    return new MoreMakeupResponse(raw);
                } catch (Throwable e) {
                    // Parse failures, errors included, leave as the result of ExceptionUtils.unchecked,
                    // and requireNonNull rejects a null result.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }

        };
    }
}
