package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/** J39: offline, the photo's QR upload fails and the page shows its error layout, with its message, instead of the QR. */
@RunWith(RobolectricTestRunner.class)
public class PhotoQRCodeActivityTest {
    @Test
    public void offlineUploadShowsErrorLayout() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = File.createTempFile("look", ".jpg");
        // Not file://: ImageView would open it through a ParcelFileDescriptor, which this JDK refuses to close.
        Intent intent = new Intent().putExtra("KEY_IMAGE_URI", Uri.parse("x-photo://" + photo.getAbsolutePath()));
        PhotoQRCodeActivity page = Robolectric.buildActivity(PhotoQRCodeActivity.class, intent).setup().visible().get();
        View content = page.findViewById(R.id.photoQRCodeContentLayout);
        for (int i = 0; i < 20 && content.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }

        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.photoQRCodeErrorLayout).getVisibility());
        TextView error = page.findViewById(R.id.photoQRCodeErrorText);
        assertTrue(error.isShown());
        assertEquals(page.getString(R.string.network_unstable), error.getText().toString());
    }
}
