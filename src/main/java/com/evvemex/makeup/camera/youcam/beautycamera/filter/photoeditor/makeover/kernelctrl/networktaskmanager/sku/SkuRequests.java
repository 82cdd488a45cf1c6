/*
 * Builds three SKU lookups for the SKU query layer: fetch by GUID (optionally main-body only),
 * fetch the GUID tree for a type, and a second GUID lookup capped at 30 ids. Each create method
 * returns a provider whose get() assembles the URL from a SkuQuery.Param at that moment and logs
 * the final URL through ConsultationModeUnit. guidResponseParser passes the param's locale to
 * GetSkusResponse, and treeResponseConverter yields a SkuGuidListResponse through Gson.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku;

import androidx.annotation.NonNull;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Objects;

public final class SkuRequests {

    @NonNull
    public static UrlProvider createGuidRequest(final SkuQuery.Param param) {
        return new UrlProvider() {
            @Override
            public UrlParser get() {
                return buildGuidUrl(param);
            }
        };
    }

    @NonNull
    private static UrlParser buildGuidUrl(SkuQuery.Param param) {
        // mainBody chooses between two endpoints and also adds mainBody=1 below; useAlternateUrl
        // is passed to whichever endpoint is chosen.
        UrlParser urlParser = new UrlParser(param.mainBody ? YMKNetworkAPI.getSkuByGuidsMainBodyUrl(param.useAlternateUrl) : YMKNetworkAPI.getSkuByGuidsUrl(param.useAlternateUrl));
        YMKNetworkAPI.addVersionParams(urlParser, param.makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        urlParser.addParam("lang", param.lang);
        urlParser.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
        // The format version is sent as String.valueOf of a float, which gives the text 4.0.
        urlParser.addParam("skuFormatVer", String.valueOf(4.0f));
        urlParser.addParam("guids", IdListUtils.join(param.guids));
        // Status is ignored when either the query asks for it or SkuManager2 reports the app
        // ready, so ignoreStatus false with a ready app still sends true.
        urlParser.addParam("ignoreStatus", param.ignoreStatus || SkuManager2.isAppReady());
        if (param.mainBody) {
            urlParser.addParam("mainBody", String.valueOf(1));
        }

        if(QuickLaunchPreferenceHelper.LaunchFlags.hasBrandId()){
             urlParser.addParam("brandId", ConsultationModeUnit.getDefaultBrandId());

        }

        CountrySettings.appendCountry(urlParser, "country");
        // The URL is logged only after every parameter, country included, has been added.
        ConsultationModeUnit.log("GetSkus","get sku by guid url=" +urlParser.getUrl());

        return urlParser;
    }

    @NonNull
    public static ResponseConverter<GetSkusResponse> guidResponseParser(final SkuQuery.Param param) {
        return new ResponseConverter<GetSkusResponse>() {
            @NonNull
            @Override
            public GetSkusResponse convert(String rpsData) {
                return parseGuidResponse(param, rpsData);
            }
        };
    }

    @NonNull
    private static GetSkusResponse parseGuidResponse(SkuQuery.Param param, String rpsData) {
        GetSkusResponse response;
        try {
            // The locale comes from the same param used to build the request and is handed to
            // GetSkusResponse, which uses it for each SkuMetadata.
            response = new GetSkusResponse(rpsData, param.locale);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }
        return response;
    }

    @NonNull
    public static UrlProvider createTreeRequest(@NonNull final String type, final SkuQuery.Param param) {
        return new UrlProvider() {
            @Override
            public UrlParser get() {
                return buildTreeUrl(param, type);
            }
        };
    }

    @NonNull
    private static UrlParser buildTreeUrl(SkuQuery.Param param, String type) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSkuTreeUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        urlParser.addParam("lang", param.lang);
        urlParser.addParam("type", type);
        urlParser.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
        // Unlike the GUID lookup, this request sends brandId from the param on every call, and it
        // joins the param's secretIds the same way as GUIDs.
        urlParser.addParam("secretIds", IdListUtils.join(param.secretIds));
        urlParser.addParam("skuFormatVer", String.valueOf(4.0f));

        urlParser.addParam("brandId", param.brandId);

        CountrySettings.appendCountry(urlParser, "country");
        ConsultationModeUnit.log("GetSkus","get sku tree url=" +urlParser.getUrl());

        return urlParser;
    }

    public static ResponseConverter<SkuGuidListResponse> treeResponseConverter() {
        // Gson converter that fills SkuGuidListResponse from the tree reply using BaseResult.GSON.
        return new ResponseConverter.GsonConverter<>(
                BaseResult.GSON,
                new TypeToken<SkuGuidListResponse>() {}
        );
    }

    public static UrlProvider createGuidV2Request(final Collection<String> ids, final SkuQuery.Param param) {
        // The size check runs when createGuidV2Request is called, before any provider exists: 31
        // ids fail immediately, while 30 pass.
        if (ids.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support 30 skus in one query");
        }

        return new UrlProvider() {
            @Override
            public UrlParser get() {
                return buildGuidV2Url(param, ids);
            }
        };
    }

    @NonNull
    private static UrlParser buildGuidV2Url(SkuQuery.Param param, Collection<String> ids) {
        // This variant uses the common parameters instead of addVersionParams, and sends no
        // ignoreStatus, mainBody, brandId or secretIds.
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSkuByGuidsV2Url());
        YMKNetworkAPI.addCommonParameters(urlParser);
        urlParser.addParam("lang", param.lang);
        urlParser.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
        urlParser.addParam("skuFormatVer", String.valueOf(4.0f));
        urlParser.addParam("guids", IdListUtils.join(ids));
        CountrySettings.appendCountry(urlParser, "country");

        ConsultationModeUnit.log("GetSkus","get sku by guid v2 url=" +urlParser.getUrl());
        return urlParser;
    }
}
