/*
 * Shows an image taken from the "imageURL" intent extra and hosts a try-look fragment that drives
 * looks on it. initViews resets the makeup mode, builds the fragment with an optional look id,
 * wires the back and save buttons and turns pan-zoom off. The fragment callback later closes both
 * panels, places the fragment in its container and switches the mode to LOOKS. Back and save both
 * wait on isTryLookActive. Save writes the image through AiBaCache, then on the main thread either
 * opens a share web page or logs the error and may warn about the network.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.AiBaTryLookFragment
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.WebPageDownloader
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.imageviewer.CloudAlbumExporter
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.ymk.model.MakeupMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import w.dialogs.AlertDialog
import android.graphics.Bitmap

class AiBaEditViewActivity : EditViewActivity() {
    private lateinit var backButton : View
    private lateinit var saveButton : View
    /**
     * Created in initViews; isTryLookActive reads it, so touching that property before initViews
     * runs would throw for an uninitialized lateinit.
     */
    private lateinit var aiBaTryLookFragment : AiBaTryLookFragment

    companion object {}

    /**
     * The argument is ignored. Panels close first, then the fragment replaces whatever is in its
     * container. commitAllowingStateLoss lets the commit go through even after the activity state
     * was saved, at the cost of the change possibly being lost on restore.
     */
    override fun createFragmentCallback(): Consumer<Any> {
        return object : Consumer<Any> {
            override fun accept(t: Any) {
                panelState.bottomPanel.close()
                panelState.topPanel.close()
                val fm = supportFragmentManager
                val transaction = fm.beginTransaction()
                transaction.replace(R.id.aiBaTryLookFragment, aiBaTryLookFragment)
                transaction.commitAllowingStateLoss()
                // Undoes the UNDEFINED mode set in initViews, once the fragment is placed.
                StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true)
            }
        }
    }

    override fun imageUrl(): Any {
        return intent.getStringExtra("imageURL")
    }

    override fun initLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    /**
     * The exporter gets the TOUCH_FROM_OUTSIDE fit option and is kept in the inherited
     * cloudAlbumExporter field.
     */
    override fun initPanZoom() {
        var options = ImageViewer.InitOptions()
        options.fitOption = ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
        cloudAlbumExporter = CloudAlbumExporter(this, options)
    }

    override fun goBack() {
        // Back is ignored until the fragment reports ready; after that the inherited handleBack
        // runs.
        if (!isTryLookActive) {
            return
        }
        handleBack()
    }

    override fun initViews() {
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true)
        backButton = findViewById(R.id.backButton)
        saveButton = findViewById(R.id.saveButton)
        aiBaTryLookFragment = AiBaTryLookFragment()
        val tryLookId = intent.getStringExtra("AI_BA_TRY_LOOK_ID")
        val args = Bundle()
        // A missing or empty id leaves the bundle empty, so the fragment still gets arguments,
        // just without a look id.
        if (!TextUtils.isEmpty(tryLookId)) {
            args.putString("AI_BA_TRY_LOOK_ID", tryLookId)
        }
        aiBaTryLookFragment.arguments = args
        bindClickListeners()
        disablePanZoom()
    }

    override fun onEditPause() {
    }

    override fun onEditResume() {
    }

    override fun disablePanZoom() {
        // editCenter can be null here; the ?. call then does nothing.
        editCenter?.isEnabled = false
    }

    private fun bindClickListeners() {
        // Both listeners are wrapped by getDialogLock().guard. Back goes ahead only when the
        // permission check passes.
        backButton.setOnClickListener(getDialogLock().guard(View.OnClickListener {
            if (PermissionChecker.check(this@AiBaEditViewActivity).pass()) {
                goBack()
            }
        }))
        saveButton.setOnClickListener(getDialogLock().guard(View.OnClickListener {
            if (!isTryLookActive) {
                return@OnClickListener
            }
            // A fresh path from AiBaCache goes to saveImage. Results are observed on the main
            // thread so the activity start and dialog run there.
            val cameraProcessPredictor = AiBaCache.accessor.newSavePath()
            AiBaCache.accessor.saveImage(this@AiBaEditViewActivity, cameraProcessPredictor).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Bitmap> { bitmap ->
                EventUnit.showEventCollage()
                // The share page opens without its top bar, loads the share URL and tags events
                // with the "cosmetic" prefix.
                val sharePageWebViewActivityIntent = Intent(this@AiBaEditViewActivity, SharePageWebViewActivity::class.java)
                        .putExtra("HideTopBar", true)
                        .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl())
                        .putExtra("EVENT_PREFIX", "cosmetic")
                this@AiBaEditViewActivity.startActivity(sharePageWebViewActivityIntent)
            }, Consumer<Throwable> { throwable ->
                Log.e("AiBaEditViewActivity", "save image error$throwable")
                // The dialog shows only when the network is down; any other save failure is only
                // logged.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    AlertDialog.Builder(this@AiBaEditViewActivity).setDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }).show()
                }
            })
        }))
    }

    private val isTryLookActive: Boolean
        get() {
            // Readiness is read from the fragment on every access, not cached.
            return aiBaTryLookFragment.isReady()
        }
}
