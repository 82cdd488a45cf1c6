/*
 * Downloads brand watermark and logo images and emits the saved file's path. Both public loaders
 * build a YMKNetworkAPI.AssetRequest from the current time, a fixed asset label and the escaped
 * URL. They then share downloadAsPath, which runs a DownloadHelper.FileTask and maps the resulting
 * File to its path string.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadHelper;
import com.google.common.net.UrlEscapers;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.io.File;
import java.net.URI;

public final class BrandAssetLoader {
    public static Single<String> loadWatermark(final String vrl) {
        // The URL is escaped with Guava's fragment escaper before URI.create, so characters that
        // URI parsing rejects are percent-encoded; a space becomes %20.
        final YMKNetworkAPI.AssetRequest request = new YMKNetworkAPI.AssetRequest(
                System.currentTimeMillis(),
                "consultation_brand_watermark",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(vrl))
        );
        return downloadAsPath(request);
    }

    public static Single<String> loadLogo(final String url) {
        final YMKNetworkAPI.AssetRequest request = new YMKNetworkAPI.AssetRequest(
                System.currentTimeMillis(),
                "consultation_brand_logo",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(url))
        );

        return downloadAsPath(request);
    }

    private static Single<String> downloadAsPath(YMKNetworkAPI.AssetRequest request) {
        final DownloadHelper.FileTask loader
                = new DownloadHelper.FileTask(request);


        // Download errors pass through the map unchanged and reach subscribers as the Single's
        // error.
        return loader.start().map(new Function<File, String>() {
            @Override
            public String apply(File file) throws Exception {
                return file.getPath();
            }
        });
    }
}
