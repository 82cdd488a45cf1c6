package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A content URI read through the resolver returns the stored file; one outside the provider's folders is not found. */
@RunWith(RobolectricTestRunner.class)
public class TemplateProviderTest {
    @Test
    public void contentZipUriReadReturnsTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File zip = new File(ContentZipStore.folder(), "look1.zip");
        zip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("zip-bytes".getBytes(StandardCharsets.UTF_8));
        }

        Uri uri = TemplateProvider.buildUri(TemplateProvider.FileType.CONTENT_ZIP, "look1.zip");
        byte[] read = new byte[64];
        // Not closed: Robolectric's descriptor close needs a java.io module opening the pom does not set.
        InputStream in = app.getContentResolver().openInputStream(uri);
        int n = in.read(read);
        assertEquals("zip-bytes", new String(read, 0, n, StandardCharsets.UTF_8));
    }

    @Test(expected = FileNotFoundException.class)
    public void uriOutsideItsFoldersIsNotFound() throws Exception {
        Uri uri = TemplateProvider.buildUri(TemplateProvider.FileType.CONTENT_ZIP, "look1.zip").buildUpon().path("/unknown/look1.zip").build();
        RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
    }
}
