/*
 * Lists looks similar to a cached AI result, lets the user pick one, downloads and applies it to
 * the camera controller, and shows a preview image that slides in and out. onCreateView binds the
 * views, then onActivityCreated resolves the support object and builds the look list on an io
 * thread. On success the adapter is created, the look named in the arguments (or the first one) is
 * selected, the slide animations are built and the preview toggle is wired up. Subscriptions are
 * registered through baseSupport, and the camera controller must be set before a selected look
 * finishes preparing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.MakeoverCameraController
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.pf.common.glide.module.GlideImageLoader
import com.pf.common.utility.ColorUtils
import com.pf.common.utility.Log

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.concurrent.Callable

import w.dialogs.AlertDialog

open class AiBaTryLookFragment2 : Fragment() {

    /**
     * Assigned in onActivityCreated and used to register every Rx subscription this fragment
     * starts.
     */
    lateinit var baseSupport: BaseFragmentActivity.Support
    /**
     * Lateinit: setAiBaTryLookCameraCtrl must run before selectLook's success callback applies a
     * look, or that access throws.
     */
    private lateinit var aiBaTryLookCameraCtrl: MakeoverCameraController
    private lateinit var rootView: View
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    /**
     * Assigned only in showSimilarLooks, and only while an activity is attached; isReady checks
     * whether that happened.
     */
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    private lateinit var largeLookContainer: View
    private lateinit var largeLook: View
    lateinit var largeLookImage: ImageView
    private lateinit var openImageBtn: View
    private lateinit var closeImageBtn: View
    /**
     * Both animators are built in createAnimations, which runs only after the looks have loaded,
     * so the toggle listener is attached only after they exist.
     */
    private lateinit var closeAnimation: ObjectAnimator
    private lateinit var openAnimation: ObjectAnimator

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the host is not a BaseFragmentActivity, a new Support is wrapped around the plain
        // activity.
        baseSupport = if (activity is BaseFragmentActivity) {
            (activity as BaseFragmentActivity).support
        } else {
            BaseFragmentActivity.Support(activity!!)
        }
        // Loading starts here, after onCreateView, so the views the success callback touches are
        // already bound.
        loadSimilarLooks()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout, container, false)
        aiBaTryLookRecyclerView = rootView.findViewById(R.id.aiBaTryLookRecyclerView)
        largeLookContainer = rootView.findViewById(R.id.largeLookContainer)
        largeLook = rootView.findViewById(R.id.largeLook)
        largeLookImage = rootView.findViewById(R.id.largeLookImage)
        openImageBtn = rootView.findViewById(R.id.openImageBtn)
        closeImageBtn = rootView.findViewById(R.id.closeImageBtn)

        return rootView
    }

    /**
     * The close animation slides the container left from 0 to -LARGE_LOOK_WIDTH pixels, and the
     * open animation reverses it, each over 300 ms. If the width resolves to 285 px, the container
     * ends at -285 when closed. Close swaps the buttons when it ends, while open swaps them as it
     * starts.
     */
    private fun createAnimations() {
        closeAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", 0f, -LARGE_LOOK_WIDTH.toFloat())
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        openImageBtn.visibility = View.VISIBLE
                        closeImageBtn.visibility = View.INVISIBLE
                    }
                })
                duration = 300
            }

        openAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", (-LARGE_LOOK_WIDTH).toFloat(), 0f)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {
                        openImageBtn.visibility = View.INVISIBLE
                        closeImageBtn.visibility = View.VISIBLE
                    }
                })
                duration = 300
            }
    }

    fun setAiBaTryLookCameraCtrl(cameraCtrl: MakeoverCameraController) {
        this.aiBaTryLookCameraCtrl = cameraCtrl
    }

    /** The try-look page is loaded: its similar looks are listed. */
    fun isReady(): Boolean = ::aiBaTryLookAdapter.isInitialized

    /**
     * Throws if the adapter is not initialized yet. It compares the selected item's lookId with
     * the look id held in AiBaCache.
     */
    fun isCurrentLookSelected(): Boolean {
        return aiBaTryLookAdapter.selectedItem.run {
            AiBaCache.getCurrentLookId() == this.lookId
        }
    }

    /**
     * The order inside the success callback matters: the adapter must exist before a look is
     * selected, and the animators must exist before the click listener can start them.
     */
    private fun loadSimilarLooks() {
        baseSupport.addDisposable(loadSimilarLooksSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.debug("AiBaTryLookFragment", "prepare data success: $it")
                showSimilarLooks(it)
                // If no activity was attached, showSimilarLooks created no adapter, so every later
                // step that needs it is skipped.
                if (!isReady()) return@subscribe
                selectLookFromArguments()
                createAnimations()
                // Toggles the large look preview between its open and closed positions
                largeLookContainer.setOnClickListener {
                    // A visible open button means the preview is currently closed.
                    if (openImageBtn.visibility == View.VISIBLE) {
                        openAnimation.start()
                    } else {
                        closeAnimation.start()
                    }
                }
            }, PrepareErrorHandler()))
    }

    open fun showSimilarLooks(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        activity?.let { activity ->
            aiBaTryLookAdapter = AiBaTryLookAdapter(activity, similarLooks).apply {
                setOnItemTriggerListener(object : ActionTriggers.OnItemTriggerListener {
                    override fun onTrigger(sender: ActionTriggers.TriggerEvent): Boolean {
                        // Tapping the look that is already selected does nothing, and the trigger
                        // is always reported as handled.
                        val isDifferentLook = aiBaTryLookAdapter.getSelectedPosition() != sender.position
                        if (isDifferentLook) {
                            selectLook(sender.position)
                        }
                        return true
                    }
                })
            }

            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    /**
     * The id from the arguments picks the position when it is found. A missing bundle, a missing
     * key, a null string or an unknown id (negative index) all fall back to 0. For example, an id
     * found at index 3 selects 3, while an unknown id selects 0.
     */
    private fun selectLookFromArguments() {
        val lookPosition = arguments?.let argumentsLet@{
            if (it.containsKey("AI_BA_TRY_LOOK_ID")) {
                val lookIdArg = it.getString("AI_BA_TRY_LOOK_ID")
                lookIdArg?.let {
                    val lookPositionFromArg = aiBaTryLookAdapter.indexOfLook(lookIdArg)
                    if (lookPositionFromArg >= 0) {
                        return@argumentsLet lookPositionFromArg
                    }
                }
            }
            return@argumentsLet 0
        } ?: 0

        selectLook(lookPosition)
    }

    /**
     * The adapter's selection is set before the look is prepared, so the list highlights the
     * choice at once. A failure while offline moves it back to the cached current look.
     */
    open fun selectLook(position: Int) {
        aiBaTryLookAdapter.selectedPosition = position
        val item = aiBaTryLookAdapter.selectedItem
        RecyclerViewScroller.scrollToPosition(aiBaTryLookRecyclerView, position)
        showLookIdDebug(item.lookId)
        baseSupport.addDisposable(aiBaTryLookAdapter.prepareLook(
            activity!!, item.lookId, item.zipUrl, aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), item.lookId))
            .subscribe({
                // An empty or null prepare result skips both the image load and applying the look.
                if (!TextUtils.isEmpty(it)) {
                    GlideImageLoader.with(activity!!)
                        .load(item.imageUrl)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
                        .into(largeLookImage)
                    Log.debug("AiBaTryLookFragment", "use look with lookId: $it")
                    aiBaTryLookAdapter.applyLook(activity!!, aiBaTryLookCameraCtrl, it!!)
                }
            }, {
                Log.e("AiBaTryLookFragment", "use look error: ", it)
                // When the network is available, the error is only logged and the new selection
                // stays.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    val position = aiBaTryLookAdapter.indexOfLook(AiBaCache.getCurrentLookId())
                    aiBaTryLookAdapter.selectedPosition = position
                    AlertDialog.Builder(activity!!)
                        .setDefaultStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, DismissClickListener)
                        .show()
                }
            }))
    }

    /**
     * Does nothing outside debug mode; otherwise it reveals the debug text view with the look id.
     */
    fun showLookIdDebug(lookId: String) {
        if (!TestConfigHelper.getInstance().isDebugMode()) {
            return
        }

        rootView.findViewById<TextView>(R.id.debugMessage)
            .apply {
                visibility = View.VISIBLE
                text = "Look id: $lookId"
            }
    }

    /**
     * A single shared listener whose only action is to dismiss the dialog.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * fromCallable defers building the list until subscription, so it runs on the io scheduler
     * chosen in loadSimilarLooks.
     */
    private fun loadSimilarLooksSingle(): Single<List<AiBaTryLookAdapter.LookItem>> {
        return Single.fromCallable(SimilarLooksCallable())
    }

    companion object {

        /**
         * Resolved to pixels once, when the companion is initialized.
         */
        private val LARGE_LOOK_WIDTH: Int = ColorUtils.getDimensionPixelSize(R.dimen.t95dp)
    }

    class SimilarLooksCallable : Callable<List<AiBaTryLookAdapter.LookItem>> {

        override fun call(): List<AiBaTryLookAdapter.LookItem> {
            return buildSimilarLooks()
        }

        fun buildSimilarLooks(): List<AiBaTryLookAdapter.LookItem> {
            val similarLooks = ArrayList<AiBaTryLookAdapter.LookItem>()
            // When the cache still holds emptyResponse, an empty list is returned.
            if (AiBaCache.response != AiBaCache.emptyResponse) {
                val response = AiBaCache.response
                val urlToArray = response.basePath
                for (item in response.looks) {
                    val id = item.id.toString()
                    // The fraction becomes a truncated whole percentage: 0.875 gives 87.5, which
                    // becomes 87.
                    val score = (item.percent.toFloat() * 100).toInt()
                    // The base path is joined to each relative path by plain concatenation, with
                    // no separator added.
                    val imageUrl = urlToArray + item.imagePath
                    val zipUrl = urlToArray + item.zipPath
                    similarLooks.add(AiBaTryLookAdapter.LookItem(id, imageUrl, score, zipUrl))
                }
            }
            return similarLooks
        }
    }

    class PrepareErrorHandler : Consumer<Any> {
        override fun accept(t: Any?) {
            // RxJava hands error consumers a Throwable, so the cast only narrows the declared
            // type.
            logPrepareError(t as Throwable?)
        }

        fun logPrepareError(t: Throwable?) {
            Log.e("AiBaTryLookFragment", "prepare data error: ", t)
        }
    }
}
