package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;

import com.pf.common.utility.FeatureKeyProvider;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.LocalServer;

/** From the start the home stores and downloads the server's SKUs (MD5 checked) and installs them; a download whose MD5 differs is rejected; a prefetch asks for them in the language it is given. */
@RunWith(RobolectricTestRunner.class)
public class SkuManager2Test {
    /** From the start, home asks the server for its SKUs: each type's two are stored, downloaded (MD5 checked) and installed. */
    @Test
    public void homeDownloadsAndInstallsServerSkus() throws Exception {
        LocalServer.start();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it queries its SKUs
        // The template database outlives a test (another test's download may have installed the pattern): the SKU's own files show this run's download ended.
        for (int i = 0; i < 200 && !(PanelDataCenter.isPatternAvailable("hair_dye_blonde_2") && isUnpacked("HAIR_DYE", "hair_dye_blonde")); i++) {
            Thread.sleep(50); // the download runs on the app's background threads
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<SkuMetadata> lipsticks = SkuManager2.getInstance().getSkus("LIPSTICK");
        assertEquals(new HashSet<>(Arrays.asList("lipstick_rose", "lipstick_coral")),
                new HashSet<>(Arrays.asList(lipsticks.get(0).getGuid(), lipsticks.get(1).getGuid())));
        assertEquals(2, SkuManager2.getInstance().getSkus("HAIR_DYE").size());
        assertTrue("the last SKU's template is installed", PanelDataCenter.isPatternAvailable("hair_dye_blonde_2"));
        assertEquals("its item's palette", 1, PanelDataCenter.getPalette("lipstick_rose_1").getColors().size());
        assertFalse("installed, it is not downloaded again", SkuDownloader.isAnyCancelled(lipsticks.get(0), String.valueOf(lipsticks.get(0).getLastModified())));

        // Asked again in the language its SKUs are stored in, the query keeps the SKU caches (the status among them).
        String status = ItemSource.SKU_STATUS.getCache();
        SkuQuery.create(null, FeatureKeyProvider.getFeatureKey(), true, "").run(Schedulers.io()).blockingGet();
        assertEquals("the same language: the caches kept", status, ItemSource.SKU_STATUS.getCache());
    }

    private static boolean isUnpacked(String type, String guid) {
        for (SkuMetadata sku : SkuManager2.getInstance().getSkus(type)) {
            if (sku.getGuid().equals(guid)) {
                return !SkuDownloader.isAnyCancelled(sku, String.valueOf(sku.getLastModified()));
            }
        }
        return false;
    }

    /** The stored SKUs changed on the server, a prefetch in a language asks for them in it: they are kept in that language. */
    @Test
    public void prefetchFetchesTheStoredSkusInTheLanguageAsked() throws Exception {
        LocalServer.start();
        SkuQuery.create(null, FeatureKeyProvider.getFeatureKey(), true, "").run(Schedulers.io()).blockingGet(); // stored in the device's language
        Path data = Files.createTempDirectory("data"), content = Files.createDirectory(data.resolve("content"));
        for (File file : LocalServer.data("content").listFiles()) {
            Files.copy(file.toPath(), content.resolve(file.getName()));
        }
        Files.write(content.resolve("skus.json"), new String(Files.readAllBytes(content.resolve("skus.json")), "UTF-8")
                .replace("1765843200000", "1765929600000").getBytes("UTF-8"));
        System.setProperty("ymk.server.data", data.toString()); // the SKUs changed a day later
        try {
            SkuManager2.getInstance().prefetchSkus(Arrays.asList("fr_FR"), "FR").blockingAwait();
        } finally {
            System.clearProperty("ymk.server.data");
        }
        assertNotNull(SkuHelper.getValidSkuMetadata("lipstick_rose", "fr_FR"));
    }

    @Test
    public void downloadWithOtherMd5IsRejected() throws Exception {
        File zip = File.createTempFile("sku", ".zip");
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        assertTrue(SkuDownloader.verifyMd5(ImageEngineUtils.getMd5(zip.getPath()), zip));
        assertThrows(RuntimeException.class, () -> SkuDownloader.verifyMd5("0123456789abcdef0123456789abcdef", zip));
    }
}
