/*
 * Shows a progress bar with a message that the back key cannot cancel, and can hide itself once
 * progress reaches the bar's maximum. Callers should set the maximum before reporting progress.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import w.dialogs.BaseDialog

class DownloadProgressDialog(activity: Activity, private val dismissOnComplete: Boolean, layout: Int) : BaseDialog(activity, layout) {
    private val messageView: TextView = findViewById(R.id.download_text)
    private val progressBar: ProgressBar = findViewById(R.id.progress_bar)

    /**
     * Returning true consumes the back key, so the user cannot close the dialog with it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    fun setMessage(resId: Int) {
        messageView.setText(resId)
    }

    /**
     * The check uses the current max; with max 100 and dismissOnComplete set, setProgress(100)
     * hides the dialog, while 99 leaves it up.
     */
    fun setProgress(progress: Int) {
        progressBar.progress = progress
        if (dismissOnComplete && progress == progressBar.max) {
            hide()
        }
    }

    fun setMax(max: Int) {
        progressBar.max = max
    }
}
