/*
 * Shows a bitmap preview with OK and Cancel buttons and reports the choice to an optional
 * PreviewCallback. The caller sets the callback and calls showPreview, which loads the image and
 * wires both buttons. Either button reports to the callback and then closes the dialog.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import w.dialogs.BaseDialog

class AiRecommendPreviewDialog(activity: Activity) : BaseDialog(activity, R.layout.ai_recommend_preview_dialog) {

  interface PreviewCallback {
    fun onConfirm()
    fun onCancel()
  }

  private var callback: PreviewCallback? = null

  fun showPreview(oldHairBitmap: Bitmap?) {
    findViewById<ImageView>(R.id.previewOriginal).setImageBitmap(oldHairBitmap)

    // The callback is invoked before dismiss because dismiss sets it to null.
    findViewById<View>(R.id.okButton).setOnClickListener {
      callback?.onConfirm()
      dismiss()
    }
    findViewById<View>(R.id.cancelButton).setOnClickListener {
      callback?.onCancel()
      dismiss()
    }
  }

  fun setCallback(callback: PreviewCallback) {
    this.callback = callback
  }

  /**
   * Clears the callback and the bitmap reference before closing.
   */
  override fun dismiss() {
    callback = null
    findViewById<ImageView>(R.id.previewOriginal).setImageBitmap(null)
    super.dismiss()
  }
}
