package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;

import io.reactivex.Completable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** J37: offline, the brand watermark download fails cleanly: no callback, no path stored. */
@RunWith(RobolectricTestRunner.class)
public class BrandWatermarkDownloaderTest {
    @Test
    public void offlineWatermarkDownloadFailsWithoutStoringAPath() throws Exception {
        JSONObject brand = new JSONObject().put("brandId", "brand-7").put("waterMark", "https://brand.invalid/wm.png");
        LaunchFlags.setBrandSetting(new JSONObject().put("brandList", new JSONArray().put(brand)));
        LaunchFlags.setBrandWatermarkPath("");
        assertEquals(1, (int) BrandWatermarkDownloader.getWatermarkCount().blockingGet());

        AtomicBoolean activated = new AtomicBoolean();
        Throwable error = Completable.wrap(BrandWatermarkDownloader.downloadBrandWatermark(new ConsultationModeUnit.ActivationCallback() {
            @Override
            public void onActivated() {
                activated.set(true);
            }

            @Override
            public void onComplete() {
            }
        }))
                .blockingGet(5, TimeUnit.SECONDS);

        assertNotNull(error);
        assertFalse(activated.get());
        assertEquals("", LaunchFlags.getBrandWatermarkPath());
    }
}
