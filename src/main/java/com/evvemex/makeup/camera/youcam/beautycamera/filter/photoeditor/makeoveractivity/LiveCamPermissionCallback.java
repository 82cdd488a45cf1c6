/*
 * Permission callback for the live-camera tile. Once camera permissions are granted, it passes the
 * kept builder to CameraCtrl and then asks the tile listener to move on to the next page.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.utility.Log;

class LiveCamPermissionCallback extends PermissionBuilder.OnGranted {

        /**
         * The first builder and requestCode go to the superclass; the separate permission builder
         * is kept so onGranted can hand it to CameraCtrl.
         */
        LiveCamPermissionCallback(LiveCamTileClickListener outer, PermissionBuilder builder, int requestCode, PermissionBuilder permission) {
            super(builder, requestCode);
            this.outer = outer;
            this.builder = permission;
        }

        @Override
        public void onGranted() {
            Log.d("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
            CameraCtrl.onPermissionsGranted(outer.fragment.getActivity(), builder);
            Log.d("YMK173022-0001", "goNextPage");
            // Navigation happens only after CameraCtrl has been told about the grant.
            outer.goNextPage();
        }

        final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LiveCamTileClickListener outer;
        final com.pf.common.permission.PermissionBuilder builder;
    }
