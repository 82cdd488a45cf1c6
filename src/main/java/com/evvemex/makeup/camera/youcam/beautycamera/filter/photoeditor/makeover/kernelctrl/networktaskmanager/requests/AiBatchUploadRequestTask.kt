/*
 * Builds the multipart request that uploads one file for the batch AI flow, signed with a
 * timestamp the caller supplies. The brand settings provide the retention days and the region.
 * Both are sent as fields and are also passed, together with the file name, into the signature, so
 * the sent values and the signed values must stay the same. All work happens in get(), so each
 * call rereads the file and the settings.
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

internal class AiBatchUploadRequestTask : RequestProvider {

    private val file: File
    private val timestamp: Long

    constructor(file: File, timestamp: Long) {
        this.file = file
        this.timestamp = timestamp
    }

    override fun `get`(): UrlParser {
        // Both values are read when get() runs, not at construction, so any brand-setting change
        // made in between is picked up.
        val ttl = ConsultationModeUnit.getBrandSetting().photoOnSrvDays
        val region = ConsultationModeUnit.getBrandSetting().region
        val urlParser = UrlParser(YMKNetworkAPI.aiBatchUploadUrl())
        urlParser.setContentType("multipart/form-data")
        try {
            // The whole file is loaded into memory. A missing or unreadable file throws here and
            // is rethrown unchecked by the catch below.
            val data = FileUtils.readFileToByteArray(file)
            urlParser.addFilePart("file", data, "application/octet-stream", file.name)
            urlParser.addField("ttl", ttl)
            // region is sent only when it is non-empty, but it goes to computeSignature either
            // way.
            if (!TextUtils.isEmpty(region)) {
                urlParser.addField("region", region)
            }
            urlParser.addField("signature", S3UploadRequests.computeSignature(file.name, timestamp.toString(), region, ttl.toString()))
            // The timestamp is signed as its decimal string and sent as a field.
            // AiUploadRequestTask signs a fresh nonce instead.
            urlParser.addField("timestamp", timestamp)
        } catch (t: Throwable) {
            // rethrow as unchecked
            throw Objects.requireNonNull(ExceptionUtils.unchecked(t))
        }
        Log.d(AiBatchUploadRequests.getRequestTag(), "UploadForAIBA request url: " + urlParser.url())
        return urlParser
    }
}
