/*
 * Seeds the consultation unit with one brand whose watermark URL points at the local test server,
 * then runs BrandWatermarkDownloader. getWatermarkCount must report one pending watermark before
 * the download and zero after it. The activation callback must fire. The stored watermark path
 * must name a file byte-identical to the server's copy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;

import io.reactivex.Completable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import server.LocalServer;

/** The brand's watermark is downloaded from the brand server, reported, and its cached path stored. */
@RunWith(RobolectricTestRunner.class)
public class BrandWatermarkDownloaderTest {
    @Test
    public void watermarkIsDownloadedAndItsPathStored() throws Exception {
        // LocalServer.start returns the server's base URL, to which the brand file path is
        // appended.
        String url = LocalServer.start() + "/brand/files/brand-a/watermark.png";
        JSONObject brand = new JSONObject().put("brandId", "brand-a").put("waterMark", url);
        // The settings arrive as a serialized response with status OK and a brandList holding only
        // this brand, hence the count of 1 below.
        ConsultationModeUnit.saveBrandSettings(new BrandSettingsResponse(
                new JSONObject().put("status", "OK").put("brandList", new JSONArray().put(brand)).toString()));
        LaunchFlags.setBrandWatermarkPath("");
        assertEquals(1, (int) BrandWatermarkDownloader.getWatermarkCount().blockingGet());

        AtomicBoolean activated = new AtomicBoolean();
        // blockingGet with a timeout waits up to 10 s and returns the terminal error, or null when
        // the Completable completes normally.
        Throwable error = Completable.wrap(BrandWatermarkDownloader.downloadBrandWatermark(new ConsultationModeUnit.ActivationCallback() {
            @Override
            public void onActivated() {
                activated.set(true);
            }

            @Override
            public void onComplete() {
            }
        })).blockingGet(10, TimeUnit.SECONDS);

        assertNull(error);
        assertTrue(activated.get());
        File cached = new File(LaunchFlags.getBrandWatermarkPath());
        // The cached file is compared byte for byte with the server's source file under
        // brand/files/brand-a.
        assertArrayEquals(Files.readAllBytes(LocalServer.data("brand/files/brand-a/watermark.png").toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals("nothing more to download", 0, (int) BrandWatermarkDownloader.getWatermarkCount().blockingGet());
    }
}
