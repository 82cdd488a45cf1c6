package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J57: SKUs written by the metadata update are found by type; a download whose MD5 differs is rejected. */
@RunWith(RobolectricTestRunner.class)
public class SkuManager2Test {
    private static SkuInfo sku(String guid, String type) throws Exception {
        SkuMetadata metadata = new SkuMetadata(new JSONObject().put("skuGUID", guid).put("type", type), Value.getLanguage());
        return new SkuInfo(metadata.toJson(), metadata);
    }

    @Test
    public void storedSkusAreQueriedByType() throws Exception {
        SkuQuery.Param request = new SkuQuery.Param(Value.getLanguage(), Value.getLanguage(), Arrays.asList("lip1", "blush1"),
                Collections.<String>emptyList(), "", false, false, false, false);
        SkuHelper.updateAllSkuMetadata(Arrays.asList(sku("lip1", "lipstick"), sku("blush1", "blush")), Collections.<String>emptyList(), request);

        List<SkuMetadata> lipsticks = SkuManager2.getInstance().getSkus("LIPSTICK");
        assertEquals(1, lipsticks.size());
        assertEquals("lip1", lipsticks.get(0).getGuid());
    }

    @Test
    public void downloadWithOtherMd5IsRejected() throws Exception {
        File zip = File.createTempFile("sku", ".zip");
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        assertTrue(SkuDownloader.verifyMd5(ImageEngineUtils.getMd5(zip.getPath()), zip));
        assertThrows(RuntimeException.class, () -> SkuDownloader.verifyMd5("0123456789abcdef0123456789abcdef", zip));
    }
}
