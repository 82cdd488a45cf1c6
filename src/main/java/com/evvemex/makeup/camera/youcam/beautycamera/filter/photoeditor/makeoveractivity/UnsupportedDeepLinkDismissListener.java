/*
 * Button listener for the unsupported-deeplink dialog that LiveCamTileClickListener shows; a click
 * dismisses the dialog and changes nothing else.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;

class UnsupportedDeepLinkDismissListener implements android.content.DialogInterface.OnClickListener
    {

        /**
         * Keeps a reference to the tile listener that opened the dialog.
         */
        UnsupportedDeepLinkDismissListener(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LiveCamTileClickListener outer)
        {
            super();
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            dialog.dismiss();
        }

        final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LiveCamTileClickListener outer;
    }
