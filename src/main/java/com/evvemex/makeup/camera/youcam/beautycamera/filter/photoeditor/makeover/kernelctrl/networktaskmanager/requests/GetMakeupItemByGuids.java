/*
 * Builds the request for fetching makeup items by GUID and a converter that turns the raw body
 * into a MakeupIdResponse. The request can target an alternate URL, carry collection versioning,
 * and ask for related entries named by a Relation key. All URL values are computed when the
 * provider's get() runs, not when createRequest is called.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Objects;

public final class GetMakeupItemByGuids {

    @NonNull
    static UrlProvider createRequest(
            /* not null */ Collection<String> ids,
            boolean mainBody,
            @NonNull final Relation rel,
            final boolean useAlternateUrl,
            final boolean makeupCollection) {

        return new UrlProvider() {
            @Override
            public UrlParser get() {
                // useAlternateUrl chooses which endpoint YMKNetworkAPI returns, and
                // makeupCollection on the next line chooses the version type, so the two flags act
                // independently.
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMakeupItemByGuidsUrl(useAlternateUrl));
                YMKNetworkAPI.addVersionParams(urlParser, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
                // ids is joined without a null check, so it must be non-null; it is read at get()
                // time, so changes made to the collection after createRequest are included.
                urlParser.addParam("guids", IdListUtils.join(ids));
                urlParser.addParam("lang", Value.getLanguage());
                urlParser.addParam("contentVer", String.valueOf(TemplateUtils.VERSION));
                // mainBody is sent as the text true or false.
                urlParser.addParam("mainBody", String.valueOf(mainBody));
                // rel is dereferenced here, so a null Relation fails only when the URL is built.
                urlParser.addParam("relations", rel.key);
                CountrySettings.appendCountry(urlParser, "country");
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
                    // Parse failures from the MakeupIdResponse constructor are rethrown unchecked;
                    // requireNonNull makes sure the throw statement always has an exception to
                    // throw.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
                return response;
            }
        };
    }

    /**
     * Indicate the relation of entry's relatives.
     */
    public enum Relation {
        /**
         * Shop the Look.
         */
        SHOP_THE_LOOK("shopTheLook"),
        NONE("");

        /**
         * Value sent as the relations parameter.
         */
        public final String key;
        Relation(String key) {
            this.key = key;
        }
    }

}
