/*
 * Shows a kiss-and-try notice with an OK button that closes it, and a subtitle chosen for a new
 * look or a new color.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import w.dialogs.BaseDialog

class KissAndTryDialog(activity: Activity) : BaseDialog(activity, R.layout.kiss_and_try_dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.kissAndTryOkButton).setOnClickListener { dismiss() }
    }

    /**
     * true shows the new-look text and false the new-color text; both come from the Globals
     * instance.
     */
    fun setLookSubtitle(isNewLook: Boolean) {
        val kissAndTrySubtitle = findViewById<TextView>(R.id.kissAndTrySubtitle)
        if (isNewLook) {
            kissAndTrySubtitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_look)
        } else {
            kissAndTrySubtitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_color)
        }
    }
}
