/*
 * Builds a multipart upload request that sends one local image plus optional look identifiers to
 * the AI look-transfer endpoint, and parses the reply into a LookItem. createRequest only captures
 * its arguments, and the endpoint is resolved from YMKInitDomainHandler each time the returned
 * provider's get() runs, so a domain that becomes available later is picked up. responseConverter
 * is the parser for the same call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookItem;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

final class AiTransferRequest {

    /**
     * Nothing is checked here, so a missing domain or a bad file only surfaces when the provider
     * is asked for its parser.
     */
    static UrlProvider createRequest(String cId, String rev, String classRev, NetworkFile.UploadFile file) {
        return () -> buildRequest(cId, rev, classRev, file);
    }

    /**
     * Any failure to read the domain is logged and rethrown, and a missing AI domain fails
     * the request before the parser is built.
     */
    private static UrlParser buildRequest(String cId, String rev, String classRev, NetworkFile.UploadFile file) {
        String dynamicDomain = "";
        try {
            DomainResponse resp = YMKInitDomainHandler.getResponse();
            if (resp != null && resp.getAiDomain() != null) {
                // The path is appended only when a domain exists; otherwise dynamicDomain stays
                // empty and the check below rejects the request.
                dynamicDomain = YMKInitDomainHandler.getResponse().getAiDomain() + "/api/look-transfer";
            }
        } catch (Throwable th) {
            Log.d("AiTransferRequest", "", th);
            throw Objects.requireNonNull(ExceptionUtils.unchecked(th));
        }
        if (TextUtils.isEmpty(dynamicDomain)) {
            throw new IllegalStateException("AI domain is not available");
        }

        UrlParser urlParser = new UrlParser(dynamicDomain);
        urlParser.setContentType("multipart/form-data");
        // Each of the three identifiers is sent only when it is non-null and non-empty; otherwise
        // the field is left out of the form.
        if (!TextUtils.isEmpty(cId)) {
            urlParser.addParam("c_id", cId);
        }
        if (!TextUtils.isEmpty(rev)) {
            urlParser.addParam("rev", rev);
        }
        if (!TextUtils.isEmpty(classRev)) {
            urlParser.addParam("classRev", classRev);
        }
        // The image is always attached under the form field image, built from the file's local
        // path, with the upload's own file name and MIME type.
        urlParser.addFile(
                "image",
                NetworkFile.toFileBody(file.localPath),
                file.fileName,
                file.mimeType);
        return urlParser;
    }

    static ResponseConverter<LookItem> responseConverter() {
        return AiTransferRequest::parseLookItem;
    }

    private static LookItem parseLookItem(String rpsData) {
        LookItem lookItem;
        try {
            lookItem = new LookItem(rpsData);
        } catch (Throwable e) {
            // Any failure from the LookItem constructor, checked or not, is rethrown as an
            // unchecked exception, so callers of the converter only see runtime failures.
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }
        return lookItem;
    }

}
