/*
 * Opens PhotoQRCodeActivity with an intent built like the share dialog's and checks both outcomes.
 * In the upload case, the shown QR bitmap is read back pixel by pixel and decoded with ZXing. The
 * decoded address is then fetched, and its bytes are compared with the three bytes written to the
 * temp photo. In the missing-photo case, the content layout must go away and the error layout must
 * show the network_unstable text. Both tests poll by sleeping and idling the main looper, because
 * the page's results arrive after setup.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPhoto_QrcodeEvent;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torletro.beautycircle.model.network.NetworkTaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The share dialog's QR page uploads the photo and shows the QR code of its address; a photo that is gone shows the error layout. */
@RunWith(RobolectricTestRunner.class)
public class PhotoQRCodeActivityTest {
    /** The intent as the share dialog's "get QR code" builds it. */
    private static Intent qrPage(File photo) {
        // Not file://: ImageView would open it through a ParcelFileDescriptor, which this JDK refuses to close.
        Intent intent = new Intent().putExtra("KEY_IMAGE_URI", Uri.parse("x-photo://" + photo.getAbsolutePath()));
        YMKPhoto_QrcodeEvent.Source.B_A_CARD.attachToIntent(intent);
        return intent;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsQrCodeOfUploadedPhoto() throws Exception {
        // The page is opened only after home has started and NetworkTaskRunner.misc is set,
        // waiting at most 100 passes of 50 ms.
        CameraActivityTest.home();
        for (int i = 0; i < 100 && NetworkTaskRunner.misc == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File photo = File.createTempFile("look", ".jpg");
        // The photo is three plain bytes, compared byte for byte at the end, so it never has to
        // decode as an image.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // setup() runs the page through create, start and resume, and visible() makes its window
        // visible.
        PhotoQRCodeActivity page = Robolectric.buildActivity(PhotoQRCodeActivity.class, qrPage(photo)).setup().visible().get();
        ImageView qr = page.findViewById(R.id.photoQRCodeContentImage);
        for (int i = 0; i < 100 && qr.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull("the QR code is shown", qr.getDrawable());
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels fills one int per pixel in row order, with a stride equal to the width, which
        // is the layout RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader the image holds the code alone, so it need not search a
        // background for it.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(url, url.matches("http://.*/community/file/\\d+_" + photo.getName()));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals("the code leads to the photo", new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // Once the code is shown, the loading layout must be gone.
        assertEquals(View.GONE, page.findViewById(R.id.photoQRCodeLoadingLayout).getVisibility());
    }

    @Test
    public void missingPhotoShowsErrorLayout() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file is never created inside a fresh temp directory, so the page gets a photo that
        // does not exist.
        File photo = new File(Files.createTempDirectory("qr").toFile(), "gone.jpg");
        PhotoQRCodeActivity page = Robolectric.buildActivity(PhotoQRCodeActivity.class, qrPage(photo)).setup().visible().get();
        View content = page.findViewById(R.id.photoQRCodeContentLayout);
        // Each pass sleeps 50 ms and moves the main looper's clock on by 1.1 s, for at most 20
        // passes (22 s of looper time), and ends once the content layout is GONE.
        for (int i = 0; i < 20 && content.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }

        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.photoQRCodeErrorLayout).getVisibility());
        TextView error = page.findViewById(R.id.photoQRCodeErrorText);
        assertTrue(error.isShown());
        // A missing photo is reported with the network_unstable string.
        assertEquals(page.getString(R.string.network_unstable), error.getText().toString());
    }
}
