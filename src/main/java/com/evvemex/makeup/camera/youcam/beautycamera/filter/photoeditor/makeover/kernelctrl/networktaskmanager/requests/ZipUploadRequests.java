/*
 * Builds a multipart upload of a zip file with its secret id, name and guid, and parses the reply
 * text into a BaseResponse. The file is read into memory only when the builder's get() runs
 * buildParams, so it must still exist then. Both read failures and parse failures are rethrown
 * unchecked through ExceptionUtils.unchecked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * API for zip upload
 */
public final class ZipUploadRequests {

    public static RequestBuilder createRequest(final String secretId, final File zipFile, final String name, final String guid) {
        return () -> buildParams(secretId, zipFile, name, guid);
    }

    private static UrlParser buildParams(String secretId, File zipFile, String name, String guid) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getUploadZipUrl());
        try {
            urlParser.setContentType("multipart/form-data");
            urlParser.addParameter("secretId", secretId);
            // The zip part is labelled with the file's own name, not the name parameter, and the
            // two may differ.
            urlParser.addFile("zip", FileUtils.readFileToByteArray(zipFile), "application/octet-stream", zipFile.getName());
            urlParser.addParameter("name", name);
            urlParser.addParameter("guid", guid);
        } catch (Throwable throwable) {
            throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
        }
        return urlParser;
    }

    public static ResponseConverter<BaseResponse> responseConverter() {
        return response -> {
            try {
                return new BaseResponse(response);
            } catch (Throwable throwable) {
                // The lambda's convert cannot throw checked exceptions, so a failure in the
                // BaseResponse constructor leaves here unchecked.
                throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
            }
        };
    }
}
