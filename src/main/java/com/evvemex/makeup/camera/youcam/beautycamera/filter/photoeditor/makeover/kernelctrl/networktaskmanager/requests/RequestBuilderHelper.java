/*
 * Builds the app's network requests as RequestTask.Builder objects, each pairing a source of the
 * request URL with a converter that turns the reply body into a typed response. Most builders come
 * from NetworkRequests.newTask; fetchSettings alone calls the RequestTask.Builder constructor
 * directly. Some methods hand both halves to request classes such as SkuRequests, EventRequests or
 * ContentRequests. Others assemble the URL inline from a YMKNetworkAPI endpoint plus device,
 * locale, version and country parameters, and parse the body themselves. Argument checks run when
 * a builder method is called, while the URL code sits inside UrlProvider.get or a lambda and runs
 * only when that is invoked. The private serviceTask helper holds the pattern shared by the later
 * methods: endpoint, device parameters, caller extras, then a Parser.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.RacingModeResponse;
import static com.pf.common.check.ActivityIntentSource.requireNotNull;
import static com.pf.common.check.ActivityIntentSource.toRuntimeException;

import android.text.TextUtils;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content.ContentByIdsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content.ContentDataResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content.ContentListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content.ContentRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content.ContentSubsetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.SkuRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.SkuGuidListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AdUnitResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AppSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandEmailResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandGuidResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ContestResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CountryLangResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CountryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.EventQueryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.IdsLookupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LanguageConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LanguageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LocaleResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DisplayMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewCategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollageListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ModelInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AlbumResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PromotionPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupListResponse;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so no state is kept between calls. Every value that varies, such as locale,
 * language, phone id, app version or country, comes from static calls to YMKNetworkAPI, Value,
 * AccountManager and CountrySettings. These are made each time a URL provider runs, not when the
 * builder is created.
 */
public final class RequestBuilderHelper {

    /**
     * Takes no input. Both the URL and the converter come from NoticeRequests, and the converter's
     * result is typed NoticeRequest.
     */
    public static RequestTask.Builder<NoticeRequest> defaultTask() {
        return NetworkRequests.newTask(NoticeRequests.createRequest(),
                NoticeRequests.responseConverter());
    }

    public static RequestTask.Builder<DisplayMakeupResponse> displayMakeupTask(
            final String brandId,
            final long start,
            final MakeupItemTreeManager.DisplayMakeupType displayType) {
        // Both checks run at builder creation, before MakeupByBrandRequests sees the arguments.
        // The long start is forwarded unchanged, so any range rule for it belongs to
        // MakeupByBrandRequests.
        requireNotNull(brandId, "brandId must not be null");
        requireNotNull(displayType, "displayType must not be null");

        return NetworkRequests.newTask(MakeupByBrandRequests.createRequest(brandId,start, displayType),
                MakeupByBrandRequests.responseConverter());
    }

    public static RequestTask.Builder<DownloadResponse> fetchNames(final Collection<String> names) {
        // The collection is checked here and then handed to NameRequests.nameRequest.
        // NameRequests.nameConverter turns the reply into a DownloadResponse.
        requireNotNull(names, "names must not be null");

        return NetworkRequests.newTask(NameRequests.nameRequest(names), NameRequests.nameConverter());
    }

    public static RequestTask.Builder<CategoryResponse> fetchCategories(final Collection<Long> categories) {
        // Category ids are Long values in a collection. CategoryRequests supplies both the request
        // and the converter, giving a CategoryResponse.
        requireNotNull(categories, "categories must not be null");

        return NetworkRequests.newTask(CategoryRequests.categoryRequest(categories), CategoryRequests.categoryConverter());
    }

    public static RequestTask.Builder<MakeupIdResponse> fetchMakeupIds(final Collection<Long> ids) {
        // Same shape as fetchCategories but for makeup ids. The result is a MakeupIdResponse, the
        // same type that fetchMakeupItemsByGuids and pagedItemsTask return.
        requireNotNull(ids, "ids must not be null");

        return NetworkRequests.newTask(MakeupIdRequests.makeupIdRequest(ids), MakeupIdRequests.makeupIdConverter());
    }

    public static RequestTask.Builder<MakeupIdResponse> fetchMakeupItemsByGuids(final Collection<String> guids,
                                                                             final boolean isCollectionRequest,
                                                                             final GetMakeupItemByGuids.Relation relation,
                                                                             final boolean includeCollection,
                                                                             final boolean withoutSKU) {
        // Only the two object arguments are checked, because the three booleans cannot be null.
        // All five values go to GetMakeupItemByGuids.createRequest in the same order they are
        // declared here.
        requireNotNull(guids, "guids must not be null");
        requireNotNull(relation, "relation must not be null");

        return NetworkRequests.newTask(GetMakeupItemByGuids.createRequest(guids,isCollectionRequest,relation,
                includeCollection, withoutSKU), GetMakeupItemByGuids.responseConverter());
    }

    public static RequestTask.Builder<MoreMakeupResponse> datedResultsTask(
            final Date beginDate, final int beginCode, final int action) {
        // Only beginDate can be null and is checked. The int beginCode and action go to
        // MoreMakeupRequests unchanged.
        requireNotNull(beginDate, "beginDate must not be null");

        return NetworkRequests.newTask(MoreMakeupRequests.moreMakeupRequest(beginDate, beginCode, action),
                MoreMakeupRequests.moreMakeupConverter());
    }

    public static RequestTask.Builder<GetResultPagesResponse> resultPagesTask(final Collection<String> action) {
        // The strings in action are passed as one collection to
        // ResultPagesRequests.actCodesRequest. The reply is parsed by resultPagesParser rather
        // than a converter.
        requireNotNull(action, "action must not be null");

        return NetworkRequests.newTask(ResultPagesRequests.actCodesRequest(action),
                ResultPagesRequests.resultPagesParser());
    }

    public static RequestTask.Builder<MakeupIdResponse> pagedItemsTask(long lastReturnMadekupDate, int startNumber,
                                                                        int totalCount,
                                                                        final GetMakeupItemList.Order order) {
        // Only order is checked. The long date, the start number and the total count are forwarded
        // as given, so their ranges are whatever GetMakeupItemList accepts.
        requireNotNull(order, "order must not be null");

        return NetworkRequests.newTask(GetMakeupItemList.createRequest(lastReturnMadekupDate,startNumber,totalCount,order),
                                       GetMakeupItemList.responseConverter());
    }

    public static RequestTask.Builder<String> fetchMkIds(final Collection<Long> ids) {
        requireNotNull(ids, "tids must not be null");

        // The reply is not parsed and stays a String through ResponseConverter.StringConverter.
        // Callers receive the raw body.
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getMkIdsUrl());
                // Adds one "mkIds" parameter per id in the collection's iteration order. For ids
                // [5, 7] the parser gets mkIds "5" then mkIds "7". An empty collection leaves only
                // the base URL, and a null element becomes the text "null" through String.valueOf.
                // The loop runs inside get, so it reads the collection as it is at that moment,
                // not as it was when the builder was made.
                for (Long tid : ids) {
                    parser.add("mkIds", String.valueOf(tid));
                }
                return parser;
            }
        }, new ResponseConverter.StringConverter());
    }

    public static RequestTask.Builder<String> fetchTids(final Collection<Long> ids) {
        requireNotNull(ids, "tids must not be null");

        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getTidsUrl());
                // Unlike fetchMkIds, all ids go into a single "tids" value built by
                // IdListUtils.join. That value follows a "mid" parameter from
                // YMKNetworkAPI.getMid(), and the reply is again kept as a String.
                parser.add("mid", String.valueOf(YMKNetworkAPI.getMid()));
                parser.add("tids", IdListUtils.join(ids));
                return parser;
            }
        }, new ResponseConverter.StringConverter());
    }

    public static RequestTask.Builder<LanguageConfigResponse> fetchLanguageConfig() {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getLanguageConfigUrl());
                // Locale parameters come first, then "lang" from Value.getLanguage(), then the
                // country under the key "country" through CountrySettings.appendCountry.
                YMKNetworkAPI.addLocaleParams(parser);
                parser.add("lang", Value.getLanguage());
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }
        }, new ResponseConverter() {
            // Any Throwable from the LanguageConfigResponse constructor is caught, including
            // Errors. It is passed through ExceptionUtils.unchecked and toRuntimeException and
            // then thrown, so convert needs no throws clause.
            public LanguageConfigResponse parseResponse(String response) {
                try {
                    return new LanguageConfigResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            // The anonymous converter is a raw ResponseConverter, so convert returns Object. The
            // builder's LanguageConfigResponse type holds only because convert returns exactly
            // what parseResponse built.
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<GetSkusResponse> skuMetadataTask(final SkuQuery.Param setting) {
        requireNotNull(setting, "setting must not be null");

        // The same setting goes both into the GUID request and into guidResponseParser, so the
        // parser is made for the same query parameters the request used.
        return NetworkRequests.newTask(SkuRequests.createGuidRequest(setting), SkuRequests.guidResponseParser(setting));
    }

    public static RequestTask.Builder<SkuGuidListResponse> skuItemTask(final String type, final SkuQuery.Param setting) {
        requireNotNull(type, "type must not be null");
        requireNotNull(setting, "setting must not be null");

        // Both arguments are checked, but only the request receives setting. treeResponseConverter
        // takes no argument, unlike the parser used by skuMetadataTask.
        return NetworkRequests.newTask(SkuRequests.createTreeRequest(type, setting),
                SkuRequests.treeResponseConverter());
    }

    public static RequestTask.Builder<GetSkusResponse> skuIdsTask(final Collection<String> guids, final SkuQuery.Param setting) {
        requireNotNull(guids, "guids must not be null");
        requireNotNull(setting, "setting must not be null");

        // The request differs from skuMetadataTask because it is built by createGuidV2Request from
        // explicit guids. The parser is the same guidResponseParser(setting), so both builders
        // yield a GetSkusResponse.
        return NetworkRequests.newTask(SkuRequests.createGuidV2Request(guids, setting), SkuRequests.guidResponseParser(setting));
    }

    public static RequestTask.Builder<BrandSettingsResponse> getBrandSettingsTaskBuilder(final String brandId) {
        requireNotNull(brandId, "brandId must not be null");

        // The brandId is checked and then used by BrandSettingsRequests for both the URL and the
        // converter.
        return NetworkRequests.newTask(BrandSettingsRequests.brandSettingsRequest(brandId),BrandSettingsRequests.brandSettingsConverter());
    }

    public static RequestTask.Builder<BrandEmailResponse> fetchEvents(
            final EventUnit.Event.Type type, final int makeupTypeSize, final int challengeTypeSize
            ,final long beginStartTime, final boolean isBeforeBeginStartTime,
            final String evtId,
            final String brandId, String eventGuid) {
        // The three object arguments are checked. eventGuid is neither checked nor final and is
        // forwarded as is, and the int sizes, the long start time and the boolean go through
        // unchanged. All eight arguments reach EventRequests.createRequest in their declared
        // order.
        requireNotNull(type, "type must not be null");
        requireNotNull(evtId, "eventId must not be null");
        requireNotNull(brandId, "brandId must not be null");

        return NetworkRequests.newTask(EventRequests.createRequest(type,makeupTypeSize,challengeTypeSize,
               beginStartTime,isBeforeBeginStartTime,evtId, brandId, eventGuid),
                EventRequests.responseConverter());
    }

    public static RequestTask.Builder<BrandGuidResponse> fetchBrandGuids(
            final List<String> guids,
            final String evtId, final String brandId) {
        // Only guids and evtId are checked here, and brandId reaches createBrandGuidsRequest
        // without a check. The reply goes through EventRequests.brandGuidConverter.
        requireNotNull(guids, "guids must not be null");
        requireNotNull(evtId, "brandId must not be null");

        return NetworkRequests.newTask(EventRequests.createBrandGuidsRequest(guids, evtId, brandId),
                EventRequests.brandGuidConverter());
    }

    public static RequestTask.Builder<SettingsResponse> fetchSettingsResponse() {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                // Only the device parameters are appended to the settings endpoint. No locale,
                // language or country parameter is added, unlike fetchLanguageConfig or
                // fetchCountryLang.
                final UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSettingsUrl());
                YMKNetworkAPI.addDeviceParams(urlParser);
                return urlParser;
            }
        }, new ResponseConverter() {
            // Wraps any constructor failure the same way as the other inline converters, so a
            // malformed settings body reaches the task as an unchecked exception.
            public SettingsResponse parseResponse(String response) {
                try {
                    return new SettingsResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<CustomerResponseParser> fetchCustomerInfo() {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                // Same URL shape as fetchSettingsResponse: a fixed endpoint plus device
                // parameters. Only the endpoint and the response type differ.
                final UrlParser urlParser = new UrlParser(YMKNetworkAPI.getCustomerUrl());
                YMKNetworkAPI.addDeviceParams(urlParser);
                return urlParser;
            }
        }, new ResponseConverter() {
            // The body is handed whole to the CustomerResponseParser constructor. The builder is
            // typed by that class, not by CustomerResponse.
            public CustomerResponseParser parseResponse(String response) {
                try {
                    return new CustomerResponseParser(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<GetLauncherFeedResponse> fetchLauncherFeed() {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                // The product, version, versiontype and platform values are fixed strings.
                // createRequest sends the same four, which keeps the two requests' identification
                // identical.
                final UrlParser urlParser = new UrlParser(YMKNetworkAPI.getLauncherFeedUrl());
                urlParser.add("product", "Face Makeup Camera ");
                urlParser.add("version", "1.0");
                urlParser.add("versiontype", "for Android");
                urlParser.add("platform", "Android");
                // AccountManager.getLocale() is sent as is. Unlike fetchLocale, there is no
                // fallback to Value.getLanguage() when it is empty.
                urlParser.add("locale", AccountManager.getLocale());
                // The app version comes from Value at the time get runs, after the locale
                // parameter.
                urlParser.add("appVersion", Value.getAppVersion());
                return urlParser;
            }
        }, new ResponseConverter() {
            public GetLauncherFeedResponse parseResponse(String response) {
                try {
                    // A failure in the GetLauncherFeedResponse constructor is wrapped and rethrown
                    // as an unchecked exception.
                    return new GetLauncherFeedResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<AdUnitResponse> fetchAdUnits(Iterable<String> adUnitIDs, boolean inPlace) {
        // Only the Iterable itself is checked, so any Iterable works, including an empty one. The
        // inPlace flag is forwarded to AdUnitRequests unchanged.
        requireNotNull(adUnitIDs, "adUnitIDs must not be null");
        return NetworkRequests.newTask(
                AdUnitRequests.createRequest(adUnitIDs, inPlace),
                AdUnitRequests.responseConverter()
        );
    }

    public static RequestTask.Builder<DomainResponse> fetchDomain(final String domain) {
        // The domain string is handed to InitServiceRequests.urlProvider. That supplies a
        // UrlProvider directly instead of a request object.
        requireNotNull(domain, "domain must not be null");

        return NetworkRequests.newTask(InitServiceRequests.urlProvider(domain),
                InitServiceRequests.responseConverter());
    }

    public static RequestTask.Builder<String> createFilmRequest(final long filmId) {
        // The long filmId cannot be null, so there is no check. For filmId 42 the single "filmIds"
        // parameter is "42", and the reply stays an unparsed String.
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getFilmIdsUrl());
                parser.add("filmIds", String.valueOf(filmId));
                return parser;
            }
        }, new ResponseConverter.StringConverter());
    }

    public static RequestTask.Builder<TemplateVersionResponse> fetchTemplateVersion(final String type, final String version) {
        // Both values are checked here because they are later read inside get to build the JSON
        // parameter.
        requireNotNull(type, "type must not be null");
        requireNotNull(version, "version must not be null");
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getTemplateVersionUrl());
                YMKNetworkAPI.addLocaleParams(parser);

                // The try covers the JSON building, whose methods declare JSONException, and
                // rethrows as an unchecked exception because UrlProvider.get does not declare one.
                try {
                    // The template version is sent as a JSON array of {type, ver} entries.
                    final JSONArray jArray = new JSONArray();
                    final JSONObject jObj = new JSONObject();
                    // On a fresh JSONObject, accumulate stores each value just as put would. For
                    // type "makeup" and version "2", templateVer becomes a one-element array
                    // holding an object with those two fields.
                    jObj.accumulate("type", type);
                    jObj.accumulate("ver", version);
                    jArray.put(jObj);
                    parser.add("templateVer", jArray.toString());

                    return parser;
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }
        }, new ResponseConverter() {
            // The TemplateVersionResponse constructor parses the reply, and any failure is wrapped
            // and rethrown as an unchecked exception.
            public TemplateVersionResponse parseResponse(String response) {
                try {
                    return new TemplateVersionResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<MoreViewPageResponse> pagedTask(int category, int bid) {
        // The int category and bid are forwarded to MoreViewRequests.createPageRequest, and its
        // pageConverter produces a MoreViewPageResponse.
        return NetworkRequests.newTask(
                MoreViewRequests.createPageRequest(category, bid),
                MoreViewRequests.pageConverter()
        );
    }

    public static RequestTask.Builder<MoreViewCategoryResponse> pagedMakeupTask(
            long beginDate, int action, int pageNo) {
        // The begin date here is a long, not the Date taken by datedResultsTask. It goes with
        // action and pageNo to MoreViewRequests.createCategoryRequest.
        return NetworkRequests.newTask(
                MoreViewRequests.createCategoryRequest(beginDate, action, pageNo),
                MoreViewRequests.categoryConverter()
        );
    }

    public static RequestTask.Builder<CountryLangResponse> fetchCountryLang() {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getCountryLangUrl());
                // Differs from fetchLanguageConfig only in its endpoint, its response type and its
                // use of device parameters in place of locale parameters. Both then add "lang" and
                // "country" in the same order.
                YMKNetworkAPI.addDeviceParams(parser);
                parser.add("lang", Value.getLanguage());
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }
        }, new ResponseConverter() {
            public CountryLangResponse parseResponse(String response) {
                try {
                    // The CountryLangResponse constructor parses the body. Any Throwable is
                    // wrapped and rethrown as an unchecked exception.
                    return new CountryLangResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<LocaleResponse> fetchLocale() {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                // Only the base URL and one "lang" parameter are sent, with no device, locale or
                // country parameters.
                UrlParser parser = new UrlParser(YMKNetworkAPI.getLocaleUrl());
                String uid = AccountManager.getLocale();
                // TextUtils.isEmpty is true for both null and "", so either falls back to
                // Value.getLanguage(). Exactly one "lang" parameter is always sent.
                String lang = TextUtils.isEmpty(uid) ? Value.getLanguage() : uid;
                parser.add("lang", lang);
                return parser;
            }
        }, new ResponseConverter() {
            public LocaleResponse parseResponse(String response) {
                try {
                    // A LocaleResponse built from the body is the converter's result, and failures
                    // are wrapped like the other inline parsers.
                    return new LocaleResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<BaseResponse> getExclusiveModeItems(final String exclusiveId) {
        // exclusiveId is checked at builder creation because get reads it later.
        requireNotNull(exclusiveId, "exclusiveId must not be null");
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                final UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMakeupConfigUrl());
                // The makeup version is TemplateUtils.VERSION turned into text, read when get
                // runs. The locale parameters are appended last, after exclusiveId.
                urlParser.add("makeupVer", String.valueOf(TemplateUtils.VERSION));
                // String.valueOf(4.0F) yields "4.0", a fixed format version independent of
                // TemplateUtils.VERSION used for makeupVer.
                urlParser.add("skuFormatVer", String.valueOf(4.0F));
                urlParser.add("exclusiveId", exclusiveId);
                YMKNetworkAPI.addLocaleParams(urlParser);
                return urlParser;
            }
        }, new ResponseConverter() {
            public BaseResponse parseResponse(String response) {
                try {
                    // The reply is parsed into a plain BaseResponse, the same type used by
                    // createRequest and the payload builders.
                    return new BaseResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<BaseResponse> createRequest(final boolean on) {
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                // The same fixed identification strings as fetchLauncherFeed, followed by the
                // phone id from Value.getPhoneId().
                final UrlParser urlParser = new UrlParser(YMKNetworkAPI.getPhoneConfigUrl());
                urlParser.add("product", "Face Makeup Camera ");
                urlParser.add("version", "1.0");
                urlParser.add("versiontype", "for Android");
                urlParser.add("platform", "Android");
                urlParser.add("phoneId", Value.getPhoneId());
                // The flag is sent capitalised: true becomes "True" and false becomes "False".
                // fetchCountries' inplace parameter uses Boolean.toString and so gives lowercase
                // "true" or "false".
                urlParser.add("on", on ? "True" : "False");
                return urlParser;
            }
        }, new ResponseConverter() {
            public BaseResponse parseResponse(String response) {
                try {
                    return new BaseResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<EventQueryResponse> queryEvents(final Collection<String> eventIds) {
        // The collection is checked here and iterated later inside get.
        requireNotNull(eventIds, "eventIds must not be null");
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getEventQueryUrl());
                YMKNetworkAPI.addLocaleParams(urlParser);
                // One "eventIds" parameter is added per id in iteration order, between the locale
                // parameters and the country. For ["a", "b"] two eventIds entries are sent. An
                // empty collection sends none, leaving only locale and country.
                for (String eventId : eventIds) {
                    urlParser.add("eventIds", eventId);
                }
                CountrySettings.appendCountry(urlParser, "country");
                return urlParser;
            }
        }, new ResponseConverter() {
            public EventQueryResponse parseResponse(String response) {
                try {
                    // EventQueryResponse is built from the body, and failures are wrapped and
                    // rethrown as an unchecked exception.
                    return new EventQueryResponse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }

            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
        });
    }

    public static RequestTask.Builder<CountryResponse> fetchCountries(
            final String type, final boolean onCollection, final boolean inPlace) {
        // Lambdas take the place of the anonymous UrlProvider and ResponseConverter classes used
        // above. type is not checked and is added as given when the lambda runs.
        return NetworkRequests.newTask(() -> {
            UrlParser urlParser = new UrlParser(YMKNetworkAPI.getCountryUrl());
            // onCollection picks the version parameters and, on the contentVer line, the content
            // version. With true, addVersionParams gets MAKEUP_COLLECTION and contentVer is "4.0".
            // With false, it gets DEFAULT and contentVer is TemplateUtils.VERSION as text.
            Value.VersionType versionType = onCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT;
            YMKNetworkAPI.addVersionParams(urlParser, versionType);
            urlParser.add("lang", Value.getLanguage());
            // With onCollection, contentVer is the fixed "4.0". Otherwise it is
            // TemplateUtils.VERSION as a string.
            urlParser.add("contentVer", onCollection ? "4.0" : String.valueOf(TemplateUtils.VERSION));
            urlParser.add("type", type);
            // Boolean.toString gives lowercase, so inPlace true is sent as "true" and false as
            // "false".
            urlParser.add("inplace", Boolean.valueOf(inPlace).toString());
            CountrySettings.appendCountry(urlParser, "country");
            return urlParser;
        },body -> {
            try {
                // The lambda converter builds a CountryResponse. Any Throwable is wrapped through
                // ExceptionUtils.unchecked and toRuntimeException and rethrown.
                return new CountryResponse(body);
            } catch (Throwable t) {
                throw ActivityIntentSource.toRuntimeException(ExceptionUtils.unchecked(t));
            }
        });
    }

    public static RequestTask.Builder<IdsLookupResponse> fetchIds(final Collection<String> ids) {
        requireNotNull(ids, "ids must not be null");

        // Both this method and fetchReplacedECLinks use IdsRequests but pick different halves.
        // Here buildLangIdsRequest is paired with createResponseParser to give an
        // IdsLookupResponse.
        return NetworkRequests.newTask(IdsRequests.buildLangIdsRequest(ids),
                IdsRequests.createResponseParser());
    }

    public static RequestTask.Builder<GetReplacedECLinkResponse> fetchReplacedECLinks(final Collection<String> ids) {
        requireNotNull(ids, "ids must not be null");

        // buildIdsRequest is paired with createReplacedLinkParser, which gives a
        // GetReplacedECLinkResponse from the same kind of id collection.
        return NetworkRequests.newTask(IdsRequests.buildIdsRequest(ids),
                IdsRequests.createReplacedLinkParser());
    }

    public static RequestTask.Builder<String> sendBrandEmail(final BrandEmailRequests.BrandEmailParams emailContent) {
        // The parameter object is checked and handed to BrandEmailRequests. The reply stays a
        // String through stringResponse.
        requireNotNull(emailContent, "emailContent must not be null");

        return NetworkRequests.newTask(BrandEmailRequests.createRequest(emailContent),
                BrandEmailRequests.stringResponse());
    }

    public static RequestTask.Builder<CustomerResponse> stringListTask(final Collection<String> customerIds) {
        // The ids are forwarded to CustomerRequests.customerRequest, and customerConverter yields
        // a CustomerResponse.
        requireNotNull(customerIds, "customerIds must not be null");

        return NetworkRequests.newTask(CustomerRequests.customerRequest(customerIds),
                CustomerRequests.customerConverter());
    }

    public static RequestTask.Builder<LookItem> scanPhoto(final String photoType,
                                                                           final String styleGuid,
                                                                           final String styleType,
                                                                           final NetworkFile.UploadFile file) {
        // Only the upload file is checked. photoType, styleGuid and styleType are forwarded to
        // AiTransferRequest as given, nulls included.
        requireNotNull(file, "Ai transfer file must not be null");

        return NetworkRequests.newTask(AiTransferRequest.createRequest(photoType, styleGuid, styleType, file),
                AiTransferRequest.responseConverter());
    }

    public static RequestTask.Builder<ProductInfoResponse> productInfoRequest() {
        // Takes no input, and ProductInfoRequests supplies both halves.
        return NetworkRequests.newTask(ProductInfoRequests.productInfoRequest(),
                ProductInfoRequests.productInfoConverter());
    }

    public static RequestTask.Builder<ContentDataResponse> fetchContentData() {
        // ContentRequests supplies a data request and its converter, and no argument is involved.
        return NetworkRequests.newTask(ContentRequests.createDataRequest(),
                ContentRequests.dataConverter());
    }

    public static RequestTask.Builder<ContentListResponse> fetchContentList() {
        // Same source as fetchContentData but the list request and list converter.
        return NetworkRequests.newTask(ContentRequests.createListRequest(),
                ContentRequests.listConverter());
    }

    public static RequestTask.Builder<ContentSubsetResponse> fetchContentSubset(final Collection<String> guids) {
        // The guids are forwarded without a check, unlike most collection-taking methods in this
        // class.
        return NetworkRequests.newTask(ContentRequests.createSubsetRequest(guids),
                ContentRequests.subsetConverter());
    }

    public static RequestTask.Builder<ContentByIdsResponse> fetchContentByIds(final Collection<String> guids) {
        // Same as fetchContentSubset but with the by-ids request and converter, and again there is
        // no null check on guids.
        return NetworkRequests.newTask(ContentRequests.createByIdsRequest(guids),
                ContentRequests.byIdsConverter());
    }

    public static RequestTask.Builder<ConfigResponse> fetchConfig() {
        // Takes no input, and ConfigRequests supplies the request and the converter.
        return NetworkRequests.newTask(ConfigRequests.configRequest(),
                ConfigRequests.configConverter());
    }

    public static RequestTask.Builder<ContestResponse> contestListTask(final List<String> guids, final ContestType type) {
        // Neither guids nor type is checked when the builder is made, so both are first used when
        // the URL lambda runs.
        return NetworkRequests.newTask(() -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getContestUrl());
            parser.add("guid", IdListUtils.join(guids));
            // Locale.ENGLISH keeps the lowercasing independent of the device's default locale.
            // LOOK becomes "look" and COLLAGE becomes "collage".
            parser.add("type", type.toString().toLowerCase(Locale.ENGLISH));
            // The raw account locale is sent as "bcLocale", with no fallback to
            // Value.getLanguage().
            parser.add("bcLocale", AccountManager.getLocale());
            return parser;
        },body -> {
            try {
                return new ContestResponse(body);
            } catch (Throwable t) {
                throw ActivityIntentSource.toRuntimeException(ExceptionUtils.unchecked(t));
            }
        });
    }

    public static RequestTask.Builder<LanguageResponse> fetchLanguages() {
        return NetworkRequests.newTask(() -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getLanguageUrl());
            // "lang" is taken straight from AccountManager.getLocale(), without the empty-value
            // fallback that fetchLocale applies.
            parser.add("lang", AccountManager.getLocale());
            return parser;
        },body -> {
            try {
                return new LanguageResponse(body);
            } catch (Throwable t) {
                throw ActivityIntentSource.toRuntimeException(ExceptionUtils.unchecked(t));
            }
        });
    }

    /**
     * Used only by contestListTask, where a constant's name, lowercased, becomes the "type"
     * parameter.
     */
    public enum ContestType { LOOK, COLLAGE }

    public static RequestTask.Builder<BannerResponse> fetchBanners(
            BannerUtils.BannerAdUnitType placement,
            String placementOrderKey,
            String itemId
    ) {
        // None of the three arguments is checked here. All three are forwarded to
        // BannerRequests.createRequest in order.
        return NetworkRequests.newTask(
                BannerRequests.createRequest(placement, placementOrderKey, itemId),
                BannerRequests.responseConverter()
        );
    }

    public static RequestTask.Builder<VendorsResponse> fetchVendors() {
        // Takes no input, and VendorRequests supplies the request and its converter.
        return NetworkRequests.newTask(
                VendorRequests.createRequest(),
                VendorRequests.responseConverter()
        );
    }

    public static RequestTask.Builder<BrandStoreResponse> createBrandStoreSettingRequest(String brandId, String storeId) {
        // brandId and storeId are forwarded unchecked to BrandStoreRequests.brandStoreRequest.
        return NetworkRequests.newTask(
                BrandStoreRequests.brandStoreRequest(brandId, storeId),
                BrandStoreRequests.brandStoreConverter()
        );
    }

    public static RequestTask.Builder<BarcodesResponse> fetchBarcodes(
            Collection<String> vendorCodes,
            String locale
    ) {
        // The vendor codes and locale go to BarcodeRequests as given, and its converter yields a
        // BarcodesResponse.
        return NetworkRequests.newTask(
                BarcodeRequests.createRequest(vendorCodes, locale),
                BarcodeRequests.responseConverter()
        );
    }

    /** The racing mode of each ad unit, from the ad units service (IterableRequest). */
    public static RequestTask.Builder<RacingModeResponse> iterableTask(Iterable<String> adUnitIds) {
        // The request is the same adUnitsRequest that fetchAdUnitsById uses, but the body is read
        // by Gson with BaseResult.GSON. The empty anonymous TypeToken subclass is what lets Gson
        // recover RacingModeResponse as the target type.
        return NetworkRequests.newTask(AdUnitsRequests.adUnitsRequest(adUnitIds),
                new ResponseConverter.GsonConverter<>(BaseResult.GSON, new TypeToken<RacingModeResponse>() {
                }));
    }

    public static RequestTask.Builder<AdUnitsResponse> fetchAdUnitsById(Iterable<String> adUnitIDs) {
        // Same URL as iterableTask, but parsed by AdUnitsRequests.adsResponseParser into an
        // AdUnitsResponse.
        return NetworkRequests.newTask(
                AdUnitsRequests.adUnitsRequest(adUnitIDs),
                AdUnitsRequests.adsResponseParser()
        );
    }

    public static RequestTask.Builder<BaseResponse> fetchPayload(
            String payload,
            String buildType
    ) {
        // Both strings are checked. PayloadRequests then builds the request object at once,
        // whereas fetchPayloadLazy defers URL building to a lambda.
        requireNotNull(payload, "payload must not be null");
        requireNotNull(buildType, "env must not be null");
        return NetworkRequests.newTask(
                PayloadRequests.createRequest(payload, buildType),
                PayloadRequests.responseConverter()
        );
    }

    public static RequestTask.Builder<BaseResponse> uploadZip(
            String token,
            File file,
            String filename,
            String tag
    ) {
        // All four arguments are checked before ZipUploadRequests builds the upload request from
        // the token, file, file name and tag.
        requireNotNull(token, "secretId must not be null");
        requireNotNull(file, "zipFile must not be null");
        requireNotNull(filename, "name must not be null");
        requireNotNull(tag, "guid must not be null");
        return NetworkRequests.newTask(
                ZipUploadRequests.createRequest(token, file, filename, tag),
                ZipUploadRequests.responseConverter()
        );
    }

    public static RequestTask.Builder<String> fetchBrandPayload(
            String filmId,
            String eventId,
            String payload
    ) {
        // All three strings are checked and forwarded in order, and the reply stays a String
        // through stringResponse.
        requireNotNull(filmId, "brandId must not be null");
        requireNotNull(eventId, "email must not be null");
        requireNotNull(payload, "payload must not be null");
        return NetworkRequests.newTask(
                BrandPayloadRequests.createRequest(filmId, eventId, payload),
                BrandPayloadRequests.stringResponse()
        );
    }

    public static RequestTask.Builder<MakeupCollectionResponse> resourceListTask(
            List<String> bids
    ) {
        // The ids list goes to MakeupCollectionRequests unchecked, and its converter gives a
        // MakeupCollectionResponse.
        return NetworkRequests.newTask(
                MakeupCollectionRequests.makeupCollectionRequest(bids),
                MakeupCollectionRequests.makeupCollectionConverter()
        );
    }

    public static RequestTask.Builder<BaseResponse> fetchPayloadLazy(
            final String payload,
            final String buildType
    ) {
        // Checked at creation because the URL lambda captures both values and reads them only when
        // it runs.
        requireNotNull(payload, "payload must not be null");
        requireNotNull(buildType, "env must not be null");
        // The URL lambda calls buildPayloadParams each time it runs, and parsePayload is the
        // converter through a method reference.
        return NetworkRequests.newTask(
                () -> buildPayloadParams(payload, buildType),
                RequestBuilderHelper::parsePayload
        );
    }

    private static UrlParser buildPayloadParams(String payload, String buildType) {
        // Builds a new parser on every call with exactly two parameters, "payload" and "env",
        // added to the payload endpoint.
        UrlParser fallbackParser = new UrlParser(YMKNetworkAPI.getPayloadUrl());
        fallbackParser.add("payload", payload);
        fallbackParser.add("env", buildType);
        return fallbackParser;
    }

    /**
     * Because parsePayload declares no checked exception, the value returned by
     * ExceptionUtils.unchecked must be unchecked for this throw to compile. requireNonNull makes a null
     * result fail as a NullPointerException.
     */
    private static BaseResponse parsePayload(String jsonResponse) {
        try {
            return new BaseResponse(jsonResponse);
        } catch (Throwable t) {
            // Unlike the other parsers, the wrapped error is thrown as is.
            throw Objects.requireNonNull(ExceptionUtils.unchecked(t));
        }
    }

    public static RequestTask.Builder<TemplateParser.TemplateResponse> templatesByGuidsTask(
            Collection<String> ids
    ) {
        requireNotNull(ids, "ids must not be null");
        // The ids are checked, then TemplateRequests supplies the request and its converter to
        // give a TemplateParser.TemplateResponse.
        return NetworkRequests.newTask(
                TemplateRequests.templateRequest(ids),
                TemplateRequests.templateConverter()
        );
    }

    public static RequestTask.Builder<AppSettingsResponse> fetchSettings() {
        // Skips NetworkRequests.newTask and builds the task with the RequestTask.Builder
        // constructor from SettingsRequests' request and converter.
        return new RequestTask.Builder<>(
                SettingsRequests.createRequest(),
                SettingsRequests.responseConverter()
        );
    }

    /** Parses a reply body. */
    private interface Parser<T> {
        /**
         * Declared to throw Exception, so that constructor references and Gson lambdas can be
         * passed whatever they throw. serviceTask's converter catches it.
         */
        T parse(String response) throws Exception;
    }

    /** A GET of the service's URL with the device parameters (and the extra ones), parsed by the parser. */
    private static <T> RequestTask.Builder<T> serviceTask(final Callable<String> url, final Map<String, String> extra, final Parser<T> parser) {
        // The URL comes from a Callable, so the endpoint lookup runs inside get and any checked
        // exception it throws is caught there. The extra map is also read inside get, in its own
        // iteration order. HashMap-based extras therefore have no fixed order.
        return NetworkRequests.newTask(new UrlProvider() {
            @Override
            public UrlParser get() {
                try {
                    UrlParser urlParser = new UrlParser(url.call());
                    // Device parameters always precede the extras. Extras are added with
                    // addParameter, not the add method used elsewhere in this class.
                    YMKNetworkAPI.addDeviceParams(urlParser);
                    for (Map.Entry<String, String> parameter : extra.entrySet()) {
                        urlParser.addParameter(parameter.getKey(), parameter.getValue());
                    }
                    return urlParser;
                } catch (Exception e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }
        }, new ResponseConverter<T>() {
            @Override
            public T convert(String response) {
                // Every Throwable from the Parser, checked or not, is wrapped through
                // ExceptionUtils.unchecked and toRuntimeException. A reply that fails to parse
                // therefore ends the task with an unchecked exception.
                try {
                    return parser.parse(response);
                } catch (Throwable e) {
                    throw toRuntimeException(ExceptionUtils.unchecked(e));
                }
            }
        });
    }

    public static RequestTask.Builder<MakeupListResponse> makeupList() {
        // Has no extra parameters, and the MakeupListResponse constructor parses the body.
        return serviceTask(YMKNetworkAPI::getMakeupListUrl, Collections.<String, String>emptyMap(), MakeupListResponse::new);
    }

    /** The skincare catalog's status (when it last changed). */
    public static RequestTask.Builder<SkincareStatusResponse> detailTask() {
        // The body is mapped by BaseResult.GSON onto SkincareStatusResponse's fields. Malformed
        // JSON makes Gson throw, which serviceTask wraps.
        return serviceTask(YMKNetworkAPI::getSkincareStatusUrl, Collections.<String, String>emptyMap(),
                response -> BaseResult.GSON.fromJson(response, SkincareStatusResponse.class));
    }

    /** The skincare catalog: brands and their product ids. */
    public static RequestTask.Builder<SkincareDataList> bundleTask() {
        // Uses the same Gson mapping as detailTask, but onto SkincareDataList from the skincare
        // data endpoint.
        return serviceTask(YMKNetworkAPI::getSkincareDataUrl, Collections.<String, String>emptyMap(),
                response -> BaseResult.GSON.fromJson(response, SkincareDataList.class));
    }

    public static RequestTask.Builder<LuxuryStatusResponse> longIdTask() {
        // Has no extra parameters, and the body goes to the LuxuryStatusResponse constructor
        // rather than to Gson.
        return serviceTask(YMKNetworkAPI::getLuxuryStatusUrl, Collections.<String, String>emptyMap(), LuxuryStatusResponse::new);
    }

    /** The makeup collections on offer. */
    public static RequestTask.Builder<CollectionListResponse> defaultConfigTask() {
        // Gson maps the body onto CollectionListResponse, and the URL has no parameters beyond the
        // device ones.
        return serviceTask(YMKNetworkAPI::getMakeupCollectionListUrl, Collections.<String, String>emptyMap(),
                response -> BaseResult.GSON.fromJson(response, CollectionListResponse.class));
    }

    /** The collage templates of the ids for the brand, at most the given version of the template format. */
    public static RequestTask.Builder<CollageListResponse> consultationListTask(List<String> ids, String brandId, String version) {
        // The ids are joined with commas when this method runs, so ["a", "b"] becomes "a,b" and an
        // empty list gives "". brandId and version are stored as given. HashMap gives the three
        // extras no fixed order in the URL.
        Map<String, String> parameters = new java.util.HashMap<>();
        parameters.put("ids", TextUtils.join(",", ids));
        parameters.put("brandId", brandId);
        parameters.put("version", version);
        return serviceTask(YMKNetworkAPI::getCollageTemplatesUrl, parameters, CollageListResponse::new);
    }

    /** The collage templates of the event (a contest's or campaign's). */
    public static RequestTask.Builder<CollageListResponse> eventCollageTask(String eventId) {
        // A one-entry immutable map carries the event id. The endpoint and parser are the same as
        // consultationListTask's, so both return a CollageListResponse.
        return serviceTask(YMKNetworkAPI::getCollageTemplatesUrl, Collections.singletonMap("eventId", eventId), CollageListResponse::new);
    }

    /** The promotion pages of the ids. */
    public static RequestTask.Builder<PromotionPageResponse> collectionIdsTask(Collection<String> ids) {
        // The ids are comma-joined immediately, so later changes to the collection do not affect
        // the URL. ["x", "y", "z"] becomes "x,y,z".
        return serviceTask(YMKNetworkAPI::getPromotionPagesUrl, Collections.singletonMap("ids", TextUtils.join(",", ids)), PromotionPageResponse::new);
    }

    /** The skincare brands of the ids (each brand's icon and version). */
    public static RequestTask.Builder<SkincareBrandList> resourceIdListTask(Collection<String> ids) {
        // Same comma-joined "ids" parameter as collectionIdsTask. The body is mapped by Gson onto
        // SkincareBrandList.
        return serviceTask(YMKNetworkAPI::getSkincareBrandsUrl, Collections.singletonMap("ids", TextUtils.join(",", ids)),
                response -> BaseResult.GSON.fromJson(response, SkincareBrandList.class));
    }

    /** The skincare products of the ids. */
    public static RequestTask.Builder<SkincareProductList> itemListTask(Collection<String> ids) {
        // Same shape as resourceIdListTask, but with the skincare products endpoint and
        // SkincareProductList as the Gson target.
        return serviceTask(YMKNetworkAPI::getSkincareProductsUrl, Collections.singletonMap("ids", TextUtils.join(",", ids)),
                response -> BaseResult.GSON.fromJson(response, SkincareProductList.class));
    }

    /** The model info value for this device model. */
    public static RequestTask.Builder<ModelInfoResponse> emptyTask() {
        // Build.MODEL is read when this method builds the map, not when the URL is built, and is
        // sent under "model".
        return serviceTask(YMKNetworkAPI::getModelInfoUrl, Collections.singletonMap("model", android.os.Build.MODEL), ModelInfoResponse::new);
    }

    public static RequestTask.Builder<CategoryResponse> categoryTask() {
        // Has no extra parameters, and the body is parsed by the CategoryResponse constructor, the
        // same type that fetchCategories returns.
        return serviceTask(YMKNetworkAPI::getCategoryUrl, Collections.<String, String>emptyMap(), CategoryResponse::new);
    }

    public static RequestTask.Builder<AlbumResponse> albumTask() {
        // Has no extra parameters, and the AlbumResponse constructor parses the body.
        return serviceTask(YMKNetworkAPI::getAlbumUrl, Collections.<String, String>emptyMap(), AlbumResponse::new);
    }

    public static RequestTask.Builder<TemplateListResponse> templateListTask(List<String> ids, boolean enabled) {
        // The ids are comma-joined at call time, and enabled becomes "true" or "false". The two
        // extras sit in a HashMap, so their URL order is not fixed.
        Map<String, String> parameters = new java.util.HashMap<>();
        parameters.put("ids", TextUtils.join(",", ids));
        parameters.put("enabled", String.valueOf(enabled));
        return serviceTask(YMKNetworkAPI::getTemplateListUrl, parameters, TemplateListResponse::new);
    }

    // The two flags go to the server as given (LookRequest names them no further).
    public static RequestTask.Builder<LookResponse> lookTask(String type, boolean flagOne, boolean flagTwo) {
        // String.valueOf turns each flag into "true" or "false". The three extras are collected in
        // a HashMap and added after the device parameters in no fixed order.
        Map<String, String> parameters = new java.util.HashMap<>();
        parameters.put("type", type);
        parameters.put("flagOne", String.valueOf(flagOne));
        parameters.put("flagTwo", String.valueOf(flagTwo));
        return serviceTask(YMKNetworkAPI::getLookUrl, parameters, LookResponse::new);
    }
}
