/*
 * Provides the request builder and converter for looking up categories by numeric ID. When get()
 * runs, the builder joins the captured IDs through IdListUtils and adds them with the current
 * language. The converter hands the raw body to the CategoryResponse constructor, which does the
 * parsing. Both factories are package-private.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Objects;

final class CategoryRequests {

    /**
     * fill with category params
     *
     * @param categoryIds : category ID
     * @return Request object of getting category
     */
    static RequestBuilder categoryRequest(final Collection<Long> categoryIds) {
        // categoryIds is captured by reference and joined only inside get(). If the caller changes
        // the collection before the request is built, the IDs sent reflect that change.
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getCategoryUrl());

                String lang = Value.getLanguage();
                // The separator and the result for an empty collection are decided by
                // IdListUtils.join, not here.
                String idStrings = IdListUtils.join(categoryIds);

                // categoryIds is added before lang, so the two keys appear in the query in that
                // order.
                parser.addParam("categoryIds", idStrings);
                parser.addParam("lang", lang);
                return parser;
            }
        };
    }

    static ResponseConverter<CategoryResponse> categoryConverter() {
        return new ResponseConverter<CategoryResponse>() {
            @Override
            public CategoryResponse convert(String raw) {
                return parseResponse(raw);
            }

            // convert delegates here, and the CategoryResponse constructor parses the raw string
            // directly.
            public CategoryResponse parseResponse(String raw) {
                try {
                    return new CategoryResponse(raw);
                } catch (Throwable e) {
                    // Any parse failure, errors included, is rethrown through ExceptionUtils.unchecked.
                    // requireNonNull guards against a null result.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

}
