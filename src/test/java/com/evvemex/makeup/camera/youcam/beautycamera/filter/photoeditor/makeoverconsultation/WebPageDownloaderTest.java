/*
 * Checks that WebPageDownloader serves an already-unpacked kiosk page from disk. Each test creates
 * the page's index file, stores its path, then asks for a download from an unresolvable host. It
 * expects the cached page's key and a file URL back. Both tests share assertCachedPageIsUsed and
 * differ only in the case of the index file's name.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** A kiosk print page already unpacked is used from its folder, without the network. */
@RunWith(RobolectricTestRunner.class)
public class WebPageDownloaderTest {
    @Test
    public void cachedIbonPageIsUsedOffline() throws Exception {
        assertCachedPageIsUsed("index.html");
    }

    /** A page whose index file is named in capitals (INDEX.HTML) is found as its index. */
    @Test
    public void indexFileNamedInCapitalsIsFound() throws Exception {
        assertCachedPageIsUsed("INDEX.HTML");
    }

    private static void assertCachedPageIsUsed(String indexName) throws Exception {
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/IBON_PAGE/page");
        // mkdirs returns true only when it creates the folder, so the folder must not exist
        // beforehand.
        assertTrue(folder.mkdirs());
        File index = new File(folder, indexName);
        assertTrue(index.createNewFile());
        LaunchFlags.setIbonPageUrl(index.getAbsolutePath());

        // The .invalid top-level domain never resolves, so success within the 5 s timeout shows
        // that the cached folder was used.
        String key = WebPageDownloader.downloadIbonPage("https://print.invalid/page.zip").timeout(5, TimeUnit.SECONDS).blockingGet();

        assertEquals("IBON_PAGE", key);
        // The page URL is the index file's path as a file URL with a locale query appended.
        assertTrue(WebPageDownloader.getIbonPageUrl().startsWith("file://" + index.getAbsolutePath() + "?locale="));
    }
}
