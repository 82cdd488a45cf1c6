/*
 * Builds the request for result pages listed by act code, and the converter for their responses.
 * The base URL is not a fixed endpoint. Building it blocks until NetworkTaskRunner's init task
 * completes, then takes listPostByLookAct from the post section of the init response. Each act
 * code is added as an actCode parameter. The converter hands the raw body to the
 * GetResultPagesResponse constructor and rethrows any failure unchecked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.torletro.beautycircle.model.network.NetworkTaskRunner;
import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParser;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

class ResultPagesRequests {
    static RequestBuilder actCodesRequest(final Iterable<String> actCodes) {
        // The lambda moves the blocking wait into get, so calling actCodesRequest never waits by
        // itself.
        return () -> buildActCodesRequest(actCodes);
    }

    private static UrlParser buildActCodesRequest(Iterable<String> actCodes) {
        // If init gives no post URLs, the base URL stays empty. An init failure is logged and
        // rethrown unchecked.
        String listPostByLookAct = "";
        try {
            // Waits for initialization so that the post URLs are available.
            NetworkTaskRunner.initTask().get();

            if (NetworkTaskRunner.initResponse != null && NetworkTaskRunner.initResponse.post != null) {
                listPostByLookAct = NetworkTaskRunner.initResponse.post.listPostByLookAct;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // so callers further up can still see the interrupt after the rethrow.
            Thread.currentThread().interrupt();
            Log.d("GetResultPages", "", e);
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        } catch (Exception e) {
            Log.d("GetResultPages", "", e);
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }
        UrlParser parser = new UrlParser(listPostByLookAct);
        for (String actCode : actCodes) {
            parser.addParameter("actCode", actCode);
        }
        return parser;
    }

    static ResponseConverter<GetResultPagesResponse> resultPagesParser() {
        return body -> parseResultPages(body);
    }

    /**
     * Any construction failure is passed to ExceptionUtils.unchecked and rethrown.
     */
    private static GetResultPagesResponse parseResultPages(String body) {
        try {
            return new GetResultPagesResponse(body);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }
    }
}
