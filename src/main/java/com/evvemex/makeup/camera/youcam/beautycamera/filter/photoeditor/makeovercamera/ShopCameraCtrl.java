/*
 * Adapts CameraCtrl for a shopping camera: on camera start it sets the GPU image scale type to
 * FIT_XY_CAMERA_YUV_BUFFER, applies a ViewGroupFinder to the media-button and reset-icon views,
 * and in debug mode shows the SKU or look GUID from the launching intent. It also zeroes view
 * padding, forwards reset visibility with a fixed false flag, and accepts every seek-bar range.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.BcLib;
import com.torletro.clgpuimage.GPUImage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.google.common.collect.Range;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.GPUImageCameraView;

public class ShopCameraCtrl extends CameraCtrl {
    public ShopCameraCtrl(final FragmentActivity activity, final BaseSupport support,
                          final BaseFragmentActivity.BillingHelper billingHelper, final View rootView, final GPUImageCameraView cameraView,
                          final CameraCtrlListener listener) {
        super(activity, support, billingHelper, rootView, cameraView, listener);
    }

    @Override
    public void onCameraStart() {
        // The base start runs first, so these settings apply on top of it.
        super.onCameraStart();
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        ViewGroupFinder.of(rootView, support, billingHelper, listener,
                R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).apply();

        String skuGuid = "";
        String lookGuid = "";
        // Both ids default to empty when the intent has no extras or lacks a key.
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            skuGuid = extras.getString("SkuGuid", "");
            lookGuid = extras.getString("Guid", "");
        }
        if (BcLib.isDebugMode()) {
            View debugContainer = findView(R.id.shopDebugInfoContainer);
            TextView skuContainer = (TextView) findView(R.id.cameraSkuTextView);
            if (debugContainer != null && skuContainer != null) {
                // A SKU id wins when present; with only Guid set to abc the label reads Look GUID
                // : abc.
                skuContainer.setText( skuGuid.isEmpty() ? "Look GUID : " + lookGuid : "Sku GUID : " + skuGuid );
                debugContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    void resetPadding(View _view, Rect _rect) {
        // The rect is ignored; padding is always zero.
        _view.setPadding(0,0,0,0);
    };

    @Override
    public void setResetVisible(boolean _bShow){setResetState(false, _bShow);}

    @Override
    boolean isRangeValid(Range<Float> _range, int _seekBarId, int _smethod){
        // Every range passes for every seek bar and method.
        return true;
    }
}
