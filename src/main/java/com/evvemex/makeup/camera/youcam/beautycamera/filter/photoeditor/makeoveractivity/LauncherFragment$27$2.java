package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;

/**
 * Button listener for the unsupported-deep-link dialog. It only dismisses the dialog, so the user
 * stays on the launcher.
 */
class LauncherFragment$27$2 implements android.content.DialogInterface.OnClickListener
    {

        LauncherFragment$27$2(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherFragment$27 outer)
        {
            super();
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            dialog.dismiss();
        }

        final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherFragment$27 outer;
    }
