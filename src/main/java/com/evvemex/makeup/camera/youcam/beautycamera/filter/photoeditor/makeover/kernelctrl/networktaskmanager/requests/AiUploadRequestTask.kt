/*
 * Builds the multipart request that uploads one file for the AI flow. Each get() call takes a new
 * nonce from S3UploadRequests. It signs the file name, the nonce, the region and the retention
 * days, then sends the nonce and those values as fields, so the signed inputs travel with the
 * request.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.pf.common.utility.ExceptionUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit
import com.pf.common.network.RequestProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParser
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

internal class AiUploadRequestTask : RequestProvider {

    private val file: File

    constructor(file: File) {
        this.file = file
    }

    override fun `get`(): UrlParser {
        val ttl = ConsultationModeUnit.getBrandSetting().photoOnSrvDays
        val region = ConsultationModeUnit.getBrandSetting().region
        val urlParser = UrlParser(YMKNetworkAPI.aiUploadUrl())
        urlParser.setContentType("multipart/form-data")
        // The nonce is created once and used both for the signature and for the nonce field;
        // creating it twice would make the two disagree.
        val nonce = S3UploadRequests.generateNonce()
        try {
            // Any Throwable from reading the file or signing is caught below and rethrown
            // unchecked, so callers of get() see no checked exceptions.
            val data = FileUtils.readFileToByteArray(file)
            urlParser.addFilePart("file", data, "application/octet-stream", file.name)
            urlParser.addField("ttl", ttl)
            // An empty or null region is left out of the form but is still passed to
            // computeSignature.
            if (!TextUtils.isEmpty(region)) {
                urlParser.addField("region", region)
            }
            urlParser.addField("signature", S3UploadRequests.computeSignature(file.name, nonce, region, ttl.toString()))
            urlParser.addField("nonce", nonce)
        } catch (t: Throwable) {
            // rethrow as unchecked
            throw Objects.requireNonNull(ExceptionUtils.unchecked(t))
        }
        Log.d(AiUploadRequests.getRequestTag(), "UploadForAI request url: " + urlParser.url())
        return urlParser
    }
}
