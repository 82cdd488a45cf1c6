/*
 * Fetches the subscription id list. request() pairs a URL provider that carries only the common
 * parameters with a converter, and hands both to NetworkRequests.newTask, returning a builder for
 * the caller to finish and run. The converter parses the JSON into GetSubscriptionIdsResponse with
 * Model.fromJson and accepts the result only when its status reads OK.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.perfectcorp.model.Model;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

public class SubscriptionIdRequests {
    public static RequestTask.Builder<GetSubscriptionIdsResponse> request() {
        return NetworkRequests.newTask(urlProvider(), responseConverter());
    }

    private static UrlProvider urlProvider() {
        return new UrlProvider() {
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                return urlParser;
            }
        };
    }

    private static ResponseConverter<GetSubscriptionIdsResponse> responseConverter() {
        return new ResponseConverter<GetSubscriptionIdsResponse>() {
            public GetSubscriptionIdsResponse convert(String response) {
                try {
                    GetSubscriptionIdsResponse responseModel = Model.fromJson(GetSubscriptionIdsResponse.class, response);
                    // The check ignores case, so ok and Ok both pass. A null or any other status
                    // raises a Throwable, which the catch below sends through
                    // ExceptionUtils.propagate just like a parse error. Callers therefore see a
                    // failure rather than a model with a bad status.
                    if (!"OK".equalsIgnoreCase(responseModel.status)) {
                        throw new Throwable("The status is not OK.");
                    } else {
                        return responseModel;
                    }
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(e);
                }
            }
        };
    }
}
