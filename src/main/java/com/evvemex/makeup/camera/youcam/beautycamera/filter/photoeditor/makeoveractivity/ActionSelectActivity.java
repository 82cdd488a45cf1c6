/*
 * Shows a small popup offering two choices, picking from the photo library or taking a photo, for
 * a redirect URL passed in the intent. Each choice hands the URL and an optional "OldIntent" extra
 * to ActionUrlHelper, then closes this activity with a fade. After the first layout pass, the
 * popup is placed next to the tapped area described by the URL's _tryIt* query parameters. If
 * those parameters can't be used, it is centered on screen instead. Tapping outside the popup just
 * closes it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;

import java.util.List;

public class ActionSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actionselect);

        final Intent intent = getIntent();
        // Redirect Url

        final String redirectUrl = intent.getStringExtra("RedirectUrl");
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");
        // OnClick
        View itemPhotoLibrary = findViewById(R.id.itemPhotoLibrary);
        if (itemPhotoLibrary != null) {
            itemPhotoLibrary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A URL whose first path segment equals the tryMakeupCollection string opens
                    // that collection in "Edit" mode. Any other URL opens the photo library. Any
                    // throwable is logged, and finally still closes the activity, so a bad URL
                    // never leaves the popup open.
                    try {
                        Uri redirectUri = Uri.parse(redirectUrl);
                        List<String> pathList = redirectUri.getPathSegments();
                        if (!CollectionUtils2.isEmpty(pathList) && getString(R.string.tryMakeupCollection).equals(pathList.get(0)))
                            ActionUrlHelper.openCollection(ActionSelectActivity.this, redirectUri, "Edit", oldIntent);
                        else
                            ActionUrlHelper.openPhotoLibrary(ActionSelectActivity.this, redirectUri, oldIntent);
                    } catch(Throwable t) {
                        Log.e("ActionSelectActivity", "", t);
                    } finally {
                        closeWithFade();
                    }
                }
            });
        }

        View itemTakePhoto = findViewById(R.id.itemTakePhoto);
        if (itemTakePhoto != null) {
            itemTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the photo-library handler, but a collection opens in "Live" mode and
                    // any other URL opens the camera.
                    try {
                        Uri redirectUri = Uri.parse(redirectUrl);
                        List<String> pathList = redirectUri.getPathSegments();
                        if (!CollectionUtils2.isEmpty(pathList) && getString(R.string.tryMakeupCollection).equals(pathList.get(0)))
                            ActionUrlHelper.openCollection(ActionSelectActivity.this, redirectUri, "Live", oldIntent);
                        else
                            ActionUrlHelper.openCamera(ActionSelectActivity.this, redirectUri, oldIntent);
                    } catch(Throwable t) {
                        Log.e("ActionSelectActivity", "", t);
                    } finally {
                        closeWithFade();
                    }
                }
            });
        }

        final View wrapPhotoView = findViewById(R.id.item_wrap_photo);
        if (wrapPhotoView != null) {
            wrapPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the placement runs once. It waits for
                    // a layout pass because the popup's own width and height are zero until then.
                    wrapPhotoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    try {
                        Uri redirectUri = Uri.parse(redirectUrl);

                        // If any of the four values fails to parse, parseInt throws and the catch
                        // block centers the popup instead.
                        int positionX = Integer.parseInt(ActivityIntentSource.normalize(redirectUri.getQueryParameter("_tryItPositionX")));
                        int positionY = Integer.parseInt(ActivityIntentSource.normalize(redirectUri.getQueryParameter("_tryItPositionY")));
                        int width = Integer.parseInt(ActivityIntentSource.normalize(redirectUri.getQueryParameter("_tryItWidth")));
                        int height = Integer.parseInt(ActivityIntentSource.normalize(redirectUri.getQueryParameter("_tryItHeight")));

                        int startX;
                        int startY;

                        // horizontal position
                        startX = positionX + width / 2 - wrapPhotoView.getWidth() / 2;

                        // vertical position, default top
                        startY = positionY - wrapPhotoView.getHeight() - ColorUtils.getDimensionPixelSize(R.dimen.t2dp);
                        // When the popup doesn't fit above the target, it flips below it and
                        // switches to the rotated background. For example, positionY 40, target
                        // height 60 and popup height 120 give a negative Y above, so the popup is
                        // placed at 40 + 60 plus the t2dp gap.
                        if (startY < 0) {
                            wrapPhotoView.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            startY = positionY + height + ColorUtils.getDimensionPixelSize(R.dimen.t2dp);
                        }

                        wrapPhotoView.setX(startX);
                        wrapPhotoView.setY(startY);
                    } catch (Exception e) {
                        DisplayMetrics dm = new DisplayMetrics();
                        ActionSelectActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Fall back to the centered old style ActionSelect
                        wrapPhotoView.setBackgroundResource(R.drawable.bg_actionselect);
                        // Centers the popup on the full display metrics, using integer division.
                        wrapPhotoView.setX((dm.widthPixels - wrapPhotoView.getWidth())/2);
                        wrapPhotoView.setY((dm.heightPixels - wrapPhotoView.getHeight())/2);
                    }
                }
            });
        }

        View itemOutside = findViewById(R.id.itemOutside);
        if (itemOutside != null) {
            itemOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithFade();
                }
            });
        }
    }

    private void closeWithFade() {
        // The transition override follows finish so that it applies to this activity's exit: no
        // enter animation and a faster fade out.
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }
}
