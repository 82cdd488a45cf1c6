/*
 * Shows a login screen for a free trial: two styled text points, login buttons, back and
 * start-trial buttons, and terms and privacy links rendered from HTML. onCreate builds everything
 * and sets the analytics source to "free_trial". Back actions report onStop and the start-trial
 * button reports onStart to the Lifecycle listener. Dismissal clears the listener and releases the
 * DialogHelper.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.Lifecycle
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.PaddingSpan
import com.pf.common.android.DialogHelper
import com.pf.common.utility.ResUtils
import w.AutoResizeTextView
import w.dialogs.BaseDialog
import java.util.Locale

/**
 * Show instructions and buttons for login.
 */
class FreeTrialLoginDialog protected constructor() : BaseDialog(null, 0) {
  private lateinit var rootView: View
  var listener: Lifecycle? = null
    private set
  private val helper = DialogHelper(this)
  private val haveAccountClick: View.OnClickListener? = null
  private val emailLoginClick: View.OnClickListener? = null
  private val fbLoginClick: View.OnClickListener? = null
  private val moreClick: View.OnClickListener? = null


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // rootView is only set here, so the bind helpers must run after this line.
    rootView = view
    val autoBackup: TextView = rootView.findViewById(R.id.free_login_point_backup)
    setStyledText(autoBackup, R.string.free_trial_login_point_auto)
    val pointAuto: TextView = rootView.findViewById(R.id.free_login_point_auto)
    setStyledText(pointAuto, R.string.free_trial_login_point_backup)
    bindLoginButtons()
    bindBackAndTrialButtons()
    bindTermsLinks()
    // The back key is consumed and reported as onStop instead of closing the dialog directly;
    // other keys fall through.
    setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        listener?.onStop()
        return@OnKeyListener true
      } else {
        return@OnKeyListener false
      }
    })
    AnalyticsSettings.source = "free_trial"
  }

  private fun bindBackAndTrialButtons() {
    rootView.findViewById<ImageView>(R.id.free_login_back).setOnClickListener {
      listener?.onStop()
    }
    rootView.findViewById<AutoResizeTextView>(R.id.free_login_start_trial).setOnClickListener {
      listener?.onStart()
    }
  }

  private fun bindTermsLinks() {
    // Each link text is the text resource formatted with its URL resource, parsed as HTML.
    val termsOfService: PostContentTextView = rootView.findViewById(R.id.free_login_term_use)
    termsOfService.text = Html.fromHtml(buildTermsText(R.string.free_trial_user_profile_terms, R.string.bc_url_terms_of_service))
    rootView.findViewById<PostContentTextView>(R.id.free_login_term_use).setLinkBcSession(false)
    val privacyPolicy: PostContentTextView = rootView.findViewById(R.id.free_login_privacy_policy)
    privacyPolicy.text = Html.fromHtml(buildTermsText(R.string.free_trial_user_profile_privacy, R.string.bc_url_privacy_policy))
    rootView.findViewById<PostContentTextView>(R.id.free_login_privacy_policy).setLinkBcSession(false)
  }

  private fun buildTermsText(textResId: Int, urlResId: Int): String {
    return String.format(Locale.US, ResUtils.getString(textResId), String.format(ResUtils.getString(urlResId), Locale.US))
  }

  /**
   * Applies a PaddingSpan built from the t2dp and t5dp dimensions over the whole string.
   */
  private fun setStyledText(view: TextView, id: Int) {
    val spannableString = SpannableString(activity.getText(id))
    spannableString.setSpan(PaddingSpan(ResUtils.getDimension(R.dimen.t2dp), ResUtils.getDimension(R.dimen.t5dp)), 0, spannableString.length, 0)
    view.text = spannableString
  }

  private fun bindLoginButtons() {
    val moreLogin = findViewById<ImageView>(R.id.free_trial_login_more)
    moreLogin.setOnClickListener(moreClick)
    val fbLogin = findViewById<ImageView>(R.id.free_trial_fb_login)
    fbLogin.setOnClickListener(fbLoginClick)
    val emailLogin = findViewById<ImageView>(R.id.free_trial_email_login)
    emailLogin.setOnClickListener(emailLoginClick)
    val haveAccount = findViewById<TextView>(R.id.free_trial_have_an_account)
    haveAccount.setOnClickListener(haveAccountClick)
  }

  /**
   * The listener is nulled first, so no Lifecycle callback reaches it during teardown.
   */
  override fun dismiss() {
    listener = null
    helper.release()
    super.dismiss()
  }
}
