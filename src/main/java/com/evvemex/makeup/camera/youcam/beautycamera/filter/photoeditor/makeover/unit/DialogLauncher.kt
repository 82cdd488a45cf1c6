/*
 * Shows a KissAndTryDialog with its look-subtitle flag set, but only after the activity passes
 * PermissionChecker.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit

import android.app.Activity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.KissAndTryDialog
import com.pf.common.utility.PermissionChecker

class DialogLauncher {
    companion object {
        @JvmStatic
        fun show(activity: Activity, lookSubtitle: Boolean) {
            // When the check fails it returns silently, so no dialog is built.
            if (!PermissionChecker.forActivity(activity).pass()) return

            KissAndTryDialog(activity).also {
                it.setLookSubtitle(lookSubtitle)
            }.show()
        }
    }
}
