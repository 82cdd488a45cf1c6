/*
 * Builds two product list queries and their reply converters. One is a paged list filtered by
 * order, category and brand, and the other is a lookup of specific items by their guids. Each
 * provider captures its arguments and assembles the URL only when get() is called, reading the
 * order and category types from listOption at that time. Replies are parsed by the
 * ItemListResponse and ProductIdListResponse constructors. Any failure is wrapped with
 * ExceptionUtils.unchecked and thrown, and requireNonNull makes sure a null wrap still ends in an
 * exception.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CollageLayoutType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.OrderType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.ListOptions;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ProductIdListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.List;
import java.util.Objects;

final class ProductListRequests {
    /**
     * listOption must not be null and must return non-null order and category types, since name()
     * is called on both. startIndex and count are sent in decimal form as sindex and count.
     */
    static UrlProvider listUrlProvider(final ListOptions listOption, final int startIndex, final int count, final long customerID, final boolean isQueryServerCategory, final String eventID, final String brandId, final String contentVer) {
        return new UrlProvider() {
            public UrlParser get() {
                OrderType orderType = listOption.getOrderType();
                CategoryType categoryType = listOption.getCategoryType();
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getListUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                urlParser.addParameter("sindex", String.valueOf(startIndex));
                urlParser.addParameter("count", String.valueOf(count));
                urlParser.addParameter("ordertype", orderType.name());
                urlParser.addParameter("categorytype", categoryType.name());
                // isQueryServerCategory is sent under the name beforeAfterFlag, written as true or
                // false.
                urlParser.addParameter("beforeAfterFlag", String.valueOf(isQueryServerCategory));
                // String.valueOf turns a null eventID into the text null instead of dropping the
                // parameter.
                urlParser.addParameter("eventId", String.valueOf(eventID));
                urlParser.addParameter("brandId", brandId);
                CountrySettings.appendCountry(urlParser, "country");
                // The customer id is only sent when it is neither the default one nor -2
                if (customerID != VendorEntry.SkuClock.getCustomerId() && customerID != -2L) {
                    urlParser.addParameter("customerId", String.valueOf(customerID));
                }

                // The collage layout is only looked at for COLLAGES. A NONE layout passes null as
                // the value, and any other layout sends its enum name.
                if (categoryType == CategoryType.COLLAGES) {
                    CollageLayoutType collageType = listOption.getCollageLayoutType();
                    urlParser.addParameter("collagelayout", collageType == CollageLayoutType.NONE ? null : collageType.name());
                }

                // contentVer comes after the optional customerId and collagelayout parameters, so
                // it is the last parameter added.
                urlParser.addParameter("contentVer", contentVer);
                return urlParser;
            }
        };
    }

    static ResponseConverter<ItemListResponse> listResponseConverter() {
        return new ResponseConverter<ItemListResponse>() {
            public ItemListResponse convert(String response) {
                try {
                    return new ItemListResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

    /**
     * The guid lookup sends no paging, order, category or customer parameters: only the common
     * ones, the content version, the joined guids, the brand and the country.
     */
    public static UrlProvider guidsUrlProvider(final List<String> guids, final String brandId, final String contentVer) {
        return new UrlProvider() {
            public UrlParser get() {
                UrlParser url = new UrlParser(YMKNetworkAPI.getListByGuidsUrl());
                YMKNetworkAPI.addCommonParameters(url);
                url.addParameter("contentVer", contentVer);
                // The whole guid list becomes one parameter value through IdListUtils.join.
                url.addParameter("guids", IdListUtils.join(guids));
                url.addParameter("brandId", brandId);
                CountrySettings.appendCountry(url, "country");
                return url;
            }
        };
    }

    public static ResponseConverter<ProductIdListResponse> guidsResponseConverter() {
        return new ResponseConverter<ProductIdListResponse>() {
            public ProductIdListResponse convert(String response) {
                try {
                    return new ProductIdListResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
