/*
 * Forwards lifecycle events to an optional callback at most once, each time dismissing the dialog
 * and registering the IAP account listener, and opens policy URLs in a web view titled as privacy
 * or terms. A login result can mark onRelease to run later when resumePending is called.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility

import android.app.Activity
import android.text.TextUtils

import com.torletro.beautycircle.Intents
import com.torletro.beautycircle.utility.AccountManager
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IapAccountSync
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.FreeTrialLoginDialog
import com.pf.common.utility.Log
import com.pf.common.utility.ResUtils

class PolicyLinkOpener : Lifecycle {
    private var enabled = true
    private var callback: Lifecycle? = null
    private var shouldRedirect = false
    private var dialog: FreeTrialLoginDialog? = null

    fun setEnabled(flag: Boolean) {
        enabled = flag
    }

    /**
     * 結果碼為 48256 且已有帳號時，標記稍後在 resumePending 繼續執行 onRelease。
     */
    fun onLoginResult(loginResult: Int) {
        // Both conditions must hold: result 48256 and a non-empty account token. Any other result
        // clears a flag set by an earlier call.
        shouldRedirect = if (loginResult == 48256 && !TextUtils.isEmpty(AccountManager.getAccountToken())) {
            true
        } else {
            false
        }
    }

    fun resumePending() {
        if (shouldRedirect) {
            // Cleared before onRelease, so calling resumePending again does not repeat it.
            shouldRedirect = false
            onRelease()
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        // Runs on every lifecycle event, even when no dialog is showing.
        IapAccountSync.registerAccountListener()
    }

    override fun onStart() {
        dismissDialog()
        callback?.onStart()
        // The callback is dropped after its first forwarded event, so it receives at most one of
        // start, stop or release.
        callback = null
    }

    override fun onStop() {
        dismissDialog()
        callback?.onStop()
        callback = null
    }

    override fun onRelease() {
        dismissDialog()
        callback?.onRelease()
        callback = null
    }

    fun openPolicyLink(activity: Activity, url: String) {
        if (url.startsWith("http") || url.startsWith("https")) {
            // The title depends only on "privacy" appearing anywhere in the URL, e.g.
            // ".../terms?ref=privacy" gets the privacy title; every other URL gets the terms
            // title.
            val title = if (url.contains("privacy")) ResUtils.getString(R.string.bc_user_profile_privacy) else ResUtils.getString(R.string.bc_user_profile_terms)
            Intents.openWebView(activity, url, 0, 0L, title, false)
        } else {
            Log.error("Redirect url error: $url")
        }
    }
}
