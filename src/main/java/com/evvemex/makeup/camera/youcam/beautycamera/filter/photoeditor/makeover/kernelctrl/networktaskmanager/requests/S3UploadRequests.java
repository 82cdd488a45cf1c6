/*
 * Builds a multipart file upload request with signed parameters, and parses the JSON reply into an
 * UploadResponse. createRequest reads the photo retention days and source from
 * ConsultationModeUnit at call time. The file read, the nonce and the signature happen later, when
 * the builder's get() runs buildParams. The signature is an MD5 hex digest over file name, nonce,
 * region and ttl followed by a fixed suffix.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParser;

import java.io.File;
import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * API for file upload to S3
 */
public final class S3UploadRequests {
    private static final String TAG = "UploadFileToS3";

    public static RequestBuilder createRequest(final File file, final boolean bPermanent, final String type, final String project) {
        // Retention days and source are captured now rather than at fetch time, so later changes
        // to the brand setting do not reach this request.
        Integer ttl = ConsultationModeUnit.getBrandSetting().getPhotoOnSrvDays();
        String src = ConsultationModeUnit.getInstance().getSource();
        return createDeferredRequest(file, ttl, src, bPermanent, type , project);
    }

    /**
     * Creates a request that builds its params when it is fetched
     */
    private static RequestBuilder createDeferredRequest(final File file, final Integer ttl, final String region, final boolean bPermanent, final String type, final String project) {
        // The source string is passed in as region; buildParams takes bPermanent before ttl,
        // unlike this method's own argument order.
        return () -> buildParams(file, bPermanent, ttl, region, type, project);
    }

    private static UrlParser buildParams(File file, boolean bPermanent, Integer ttl, String region, final String type, final String project) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getUploadFileUrl());
        urlParser.setContentType("multipart/form-data");

        // A new nonce is drawn on every get(), so each rebuilt request carries a different
        // signature.
        String nonce = generateNonce();
        try {
            // The whole file is loaded into memory as bytes; an IO failure is rethrown unchecked
            // below.
            urlParser.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
            // Permanent uploads send no ttl and sign an empty ttl string; temporary ones send ttl
            // and sign its decimal form, so ttl 7 signs "7".
            if(!bPermanent){
                urlParser.addParameter("ttl", ttl);
            }
            // A null or empty region is not sent, but it still goes into the signature, where
            // string concatenation turns null into "null".
            if(!TextUtils.isEmpty(region)){
                urlParser.addParameter("region", region);
            }
            // The signature must be computed from the same file name, nonce, region and ttl values
            // that are sent beside it.
            urlParser.addParameter("signature", computeSignature(bPermanent? file.getName():file.getName(), nonce, region, bPermanent? "": String.valueOf(ttl)));
            urlParser.addParameter("nonce", nonce);
            if(!TextUtils.isEmpty(type)) {
                urlParser.addParameter("type", type);
            }
            if(!TextUtils.isEmpty(project)) {
                urlParser.addParameter("project", project);
            }

        } catch (Throwable throwable) {
            throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
        }
        Log.d(TAG, "upload to S3 url=" + urlParser.getUrl());
        return urlParser;
    }

    public static ResponseConverter<UploadResponse> responseConverter() {
        return new ResponseConverter.JsonConverter<>(BaseResult.GSON, new TypeToken<UploadResponse>(){});
    }

    // generate random letters for nonce parameter
    static String generateNonce(){
        // Ten random ASCII letters, upper or lower case.
        return RandomStringUtils.randomAlphabetic(10);
    }

    // md5 hash to generate signature of api
    static String computeSignature(final String filename, final String nonce, final String region, final String ttl){
        String result = "";
        // The fields are joined with no separator in this order, then the fixed suffix. For
        // example, name a.jpg, nonce AbCdEfGhIj, region r1 and ttl 7 give a.jpgAbCdEfGhIjr17,
        // followed by the suffix.
        String originString = filename + nonce + region + ttl + "YOUR_SIGNATURE_SALT";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md5.update(originString.getBytes());
            byte[] aMessageDigest = md5.digest();

            for (int i = 0; i < aMessageDigest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
                // each byte yields exactly two. For example, 0x0a becomes 0x10a, then "10a", then
                // "0a". The 16-byte digest gives 32 characters.
                result += Integer.toString((aMessageDigest[i] & 0xff) + 0x100, 16).substring(1);
            }

            return result;
        }catch (Exception e){
            // On failure the error is logged, and whatever was built so far, normally the empty
            // string, is returned instead of throwing.
            Log.e(TAG, "There is a error when MD5 encryption executes");
        }

        return result;
    }

}
