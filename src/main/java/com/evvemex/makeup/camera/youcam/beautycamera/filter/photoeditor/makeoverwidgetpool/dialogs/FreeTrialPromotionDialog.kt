/*
 * Shows a free-trial promotion naming a collection, with Sign Up and Later buttons. Each button
 * runs its optional click listener and then closes the dialog.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.pf.common.utility.ResUtils
import w.dialogs.BaseDialog
import java.util.Locale

class FreeTrialPromotionDialog(activity: Activity, private val collectionName: String) : BaseDialog(activity, R.layout.dialog_free_trial_promotion) {
  private var laterClick: View.OnClickListener? = null
  private var signUpClick: View.OnClickListener? = null

  /**
   * The message and buttons are set up in onCreate, so the view exists before they are looked up.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    showPromotionMessage(collectionName)
    bindButtons()
  }

  private fun showPromotionMessage(collectionName: String) {
    val rootView = view
    val message: TextView = rootView.findViewById(R.id.free_trial_promotion_message)
    // collectionName is put into the subscribe message with Locale.US formatting.
    val subscribeString = String.format(Locale.US, ResUtils.getString(R.string.free_trial_subscribe_to_unlock), collectionName)
    message.text = subscribeString
  }

  /**
   * Listeners are read at click time, so the setters may be called before or after the dialog is
   * shown; an unset listener just closes the dialog.
   */
  private fun bindButtons() {
    val rootView = view
    val signUp: TextView = rootView.findViewById(R.id.free_trial_promotion_sign_up)
    signUp.setOnClickListener {
      signUpClick?.onClick(it)
      dismiss()
    }
    val later: TextView = rootView.findViewById(R.id.free_trial_promotion_later)
    later.setOnClickListener {
      laterClick?.onClick(it)
      dismiss()
    }
  }

  fun setSignUpClick(signUpClick: View.OnClickListener) {
    this.signUpClick = signUpClick
  }

  fun setLaterClick(laterClick: View.OnClickListener) {
    this.laterClick = laterClick
  }
}
