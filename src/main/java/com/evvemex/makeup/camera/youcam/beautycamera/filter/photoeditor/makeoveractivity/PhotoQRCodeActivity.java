/*
 * Shows a photo beside a QR code for it. The QR image comes from the first source that is
 * available: an intent extra, a static cache keyed by the photo URI, or an upload of the photo
 * followed by a download of the QR image, which is then cached. Every resume looks up the views
 * again and restarts the load. Failures show an error layout after one second, and tapping it
 * retries. Each display of the QR code logs an event when the intent names a source.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPhoto_QrcodeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {

    /**
     * Static, so entries outlive this activity and are shared by every instance until clearCache
     * runs. It maps a photo URI to the URI of its downloaded QR image.
     */
    private static final Map<Uri, Uri> uriCache = new HashMap<>();

    private View errorLayout;
    private View contentLayout;
    private LoadingCircleView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusManager.getInstance().setCurrentTag("photoQRCode");
        Globals.getInstance().setPendingTag(null);
        // Runs on every resume, not only at creation, so returning to the page reloads the QR
        // code, from the cache when an entry exists.
        initViews();
    }

    private void initViews() {
        this.errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        this.contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        this.loadingView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);

        findViewById(R.id.photoQRCodeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this is the only activity in its task, the launcher activity is started
                // before finishing, so the user lands there instead of leaving the app.
                if (isTaskRoot()) {
                    Intent intent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        showImage(((Uri) getIntent().getParcelableExtra("KEY_IMAGE_URI")));
        loadQrCode();
    }

    private void loadQrCode() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.start();

        Uri qrCodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        if (qrCodeUri == null) {
            Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            // A cached entry skips the upload. A missing image extra gives a null key, which
            // misses the cache because fetchQrCode never caches a null URI, and fetchQrCode then
            // shows the error.
            if (uriCache.containsKey(imageUri)) {
                showQrCode(uriCache.get(imageUri));
            } else {
                fetchQrCode(imageUri);
            }
        } else {
            showQrCode(qrCodeUri);
        }
    }

    private void showQrCode(Uri qrCodeUri) {
        ((ImageView) findViewById(R.id.photoQRCodeContentImage)).setImageURI(qrCodeUri);
        loadingView.setVisibility(View.GONE);
        // Logged on every display, whether the URI came from the extra, the cache or a fresh
        // download.
        logShowEvent();
    }

    private void logShowEvent() {
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        // Nothing is logged when fromIntent finds no source in the intent.
        if(source != null) {
            new YMKPhoto_QrcodeEvent.Builder(YMKPhoto_QrcodeEvent.Operation.SHOW, source)
                    .log();
        }
    }

    private void fetchQrCode(final Uri uri) {
        if (uri != null) {
            // Uploads the file at the URI's path. The URI returned on success is passed to
            // fetchAndCache, which turns it into a downloaded QR image.
            FutureBinder.bind(ConsultationModeUnit.uploadFile(uri.getPath()), new FutureResultListener<Uri>() {
                @Override
                public void onSuccess(Uri qrCodeUri) {
                    fetchAndCache(uri, qrCodeUri);
                }

                @Override
                public void onFailure(Throwable t) {
                    showError();
                }
            });
        } else {
            showError();
        }
    }

    /**
     * Empties the shared cache for all instances, so later loads upload again.
     */
    public static void clearCache() {
        uriCache.clear();
    }

    private void fetchAndCache(final Uri imageUri, Uri qrCodeUri) {
        FutureBinder.bind(
            ConsultationModeUnit.queryAndDownloadPhotoQrCode(System.currentTimeMillis(), qrCodeUri),
            new FutureResultListener<Uri>() {
                @Override
                public void onSuccess(Uri cachedUri) {
                    uriCache.put(imageUri, cachedUri);
                    showQrCode(cachedUri);
                }

                @Override
                public void onFailure(Throwable t) {
                    showError();
                }
            });
    }

    private void showError() {
        // The error layout appears one second (1000 ms) later. Tapping it restores the content,
        // removes its own listener so one error can't trigger two reloads, and runs loadQrCode
        // again.
        Globals.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void showImage(Uri uri) {
        // A missing photo is only logged. initViews still calls loadQrCode afterwards.
        if (uri == null) {
            Log.e("PhotoQRCodeActivity", "image uri should not be null");
            return;
        }
        ((ImageView) findViewById(R.id.photoQRCodeImage)).setImageURI(uri);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("photoQRCode");
        super.onPause();
    }
}
