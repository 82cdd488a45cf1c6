/*
 * Builds a paged request for the look items in one category, in the order given by Order, and a
 * converter that parses the reply into a MakeupIdResponse. Paging is driven by the caller: sindex
 * is the start position and count the page size, so index 20 with count 10 asks for ten items
 * starting at position 20. All values are read when the provider's get() runs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

public class GetMakeupItemList {

    @NonNull
    static UrlProvider createRequest(
            final long categoryId, final int index, final int count, /* not null */ @NonNull final Order order) {
        return new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMakeupItemListUrl());
                // Common parameters go first, then the list-specific fields; type is fixed to
                // Look, so this request only ever asks for looks.
                YMKNetworkAPI.addCommonParameters(urlParser);
                urlParser.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
                urlParser.addParam("categoryId", String.valueOf(categoryId));
                urlParser.addParam("sindex", String.valueOf(index));
                urlParser.addParam("count", String.valueOf(count));
                // The value sent comes from the enum's own name field, not Enum.name(), although
                // for TOP and NEW the two are the same.
                urlParser.addParam("order", order.name);
                CountrySettings.appendCountry(urlParser, "country");
                urlParser.addParam("type", "Look");
                return urlParser;
            }
        };
    }

    @NonNull
    static ResponseConverter<MakeupIdResponse> responseConverter() {
        return new ResponseConverter<MakeupIdResponse>() {
            @NonNull
            @Override
            public MakeupIdResponse convert(String rpsData) {
                return parseMakeupId(rpsData);
            }

            public MakeupIdResponse parseMakeupId(String rpsData) {
                MakeupIdResponse response;
                try {
                    response = new MakeupIdResponse(rpsData);
                } catch (Throwable e) {
                    // Any failure while parsing is rethrown unchecked, so a bad body surfaces as a
                    // runtime exception from convert.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
                return response;
            }
        };
    }

    public enum Order {
        TOP("TOP"),
        NEW("NEW");

        final String name;

        Order(String name) {
            this.name = name;
        }
    }

}
