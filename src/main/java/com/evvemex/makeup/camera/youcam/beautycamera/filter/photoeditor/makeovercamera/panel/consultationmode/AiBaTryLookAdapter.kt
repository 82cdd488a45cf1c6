/*
 * Adapter for a list of try-on looks, each showing a thumbnail, a match percentage and a download
 * progress bar. prepareLook checks whether a look's template is already installed and calls
 * downloadLook if it is missing or outdated. Both steps share AiBaCache, which maps an item's
 * lookId to the guid of the downloaded template. applyLook then reads that mapping, decodes the
 * template and applies it to the camera. RecyclerProgressListener sends download progress back to
 * whichever row currently shows the look.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.MakeoverCameraController
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LookEffectPanel
import com.pf.common.futures.FluentFuture
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.CollectionUtils2
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.ApplyTask
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

open class AiBaTryLookAdapter(activity: Activity, items: List<LookItem>): ListAdapter<AiBaTryLookAdapter.LookItem, AiBaTryLookAdapter.LookViewHolder>(activity, ViewType.values().toList()) {

    /**
     * Loads the initial items as soon as the adapter is built, so the list is filled before the
     * first bind.
     */
    init {
        replaceItems(items)
    }


    /**
     * Every row uses the single LOOK view type, so the position is ignored.
     */
    override fun getItemViewType(position: Int) = AiBaTryLookAdapter.ViewType.LOOK.ordinal

    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Activated and selected both follow the same selection state, so the row's layout can
        // style either one.
        holder.itemView.isActivated = isItemSelected(position)
        holder.itemView.isSelected = isItemSelected(position)
        holder.bind(getItem(position))
    }


    /**
     * Runs the check on the io scheduler and delivers the result on the main thread. The Single
     * emits the caller's lookId, not the template guid. doFinally calls onDownloadComplete on
     * success, error or disposal, which hides the row's progress bar. If the activity is not a
     * BaseFragmentActivity, an error Single is returned and onDownloadComplete is never called.
     */
    fun prepareLook(activity: Activity,lookId: String, zipUrl: String, downloadProgressListener: DownloadProgressListener): Single<String> {
        if (activity is BaseFragmentActivity) {
            // The cache turns the item's lookId into the template guid that PanelDataCenter knows
            // about.
            return PanelDataCenter.getLook(AiBaCache.getLookId(lookId))
                    .flatMap {
                        when {
                            // if lookId has downloaded, return it
                            !PanelDataCenter.needsDownload(it) && !PanelDataCenter.needsUpdate(it.guid) -> Single.just(lookId)

                            // else download pattern
                            else -> downloadLook(activity, lookId, zipUrl, downloadProgressListener)
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        downloadProgressListener.onDownloadComplete()
                    })
        } else {
            // Fails without starting any lookup or download.
            return Single.error(Throwable("activity isn't BaseFragmentActivity"))
        }
    }



    /**
     * Opens a busy session on the activity and closes it once the look lookup Single ends or is
     * disposed. The Single is registered with the activity through addDisposable. Decoding and
     * applying run afterwards as a Guava future chain, with every step on a direct executor.
     */
    fun applyLook(activity: Activity, aiBaTryLookCameraCtrl:MakeoverCameraController, lookId: String) {

        val downloadedLookId = AiBaCache.getLookId(lookId)
        Log.d("AiBaTryLookAdapter", "apply look with downloadedLookId: $downloadedLookId")
        if (activity is BaseFragmentActivity) {
            val busySession = activity.openDefaultSession()
            // The result is observed on io, so ApplyTask.prepare and the decode start off the main
            // thread.
            activity.addDisposable(Single.wrap(PanelDataCenter.getLook(downloadedLookId))
                        .observeOn(Schedulers.io())
                        .doFinally(Action {
                            busySession.close()
                        })
                    .subscribe(Consumer { look ->
                        FluentFuture.from(ApplyTask.prepare(look))
                                .transformAsync({ _ -> LookEffectPanel.decodeLook(aiBaTryLookCameraCtrl.cameraSettings.applyEffectCtrl, look) }, MoreExecutors.directExecutor())
                                .transformAsync({ req ->
                                    when (getSelectedItem().lookId == lookId) {
                                        // The look is applied only if it is still the selected
                                        // item when decoding finishes. Otherwise the future is
                                        // cancelled, which ends in onFailure and is only logged.
                                        // This stops a slow decode from overwriting a newer
                                        // selection.
                                        true -> FluentFuture.from(aiBaTryLookCameraCtrl.cameraSettings.apply(req!!))
                                        else -> Futures.immediateCancelledFuture()
                                    }
                                }, MoreExecutors.directExecutor())
                                .addCallback(object : FutureCallback<ApplyEffectCtrl.ApplyEffectRequest?> {
                                    // A null request changes nothing. A non-null request records
                                    // lookId as the applied look and shows the name taken from the
                                    // applied template's guid.
                                    override fun onSuccess(r: ApplyEffectCtrl.ApplyEffectRequest?) {
                                        if (r != null) {
                                            AiBaCache.setLookId(lookId)
                                            aiBaTryLookCameraCtrl.setLookName(PanelDataCenter.getLookName(r.look.guid))
                                        }
                                    }

                                    override fun onFailure(t: Throwable) {
                                        Log.e("AiBaTryLookAdapter", "apply look failed", t)
                                    }
                                }, MoreExecutors.directExecutor())
                    }, RxSchedulers.ERROR_CONSUMER));
        }
    }

    /**
     * Builds a high-priority look download for zipUrl and returns its Single.
     */
    fun downloadLook(activity: Activity, lookId: String, zipUrl:String, downloadProgressListener: DownloadProgressListener): Single<String> {
        val task = DownloadMakeupHelper.LookDownloader.create(zipUrl, lookId)
                .setProgressConsumer(Consumer {
                    // Progress callbacks are moved to the UI thread because the listener updates
                    // views. RecyclerProgressListener treats the value as a fraction, so 0.42
                    // becomes 42 on the bar.
                    it?.let {
                        val percent = it.progress
                        activity.runOnUiThread({ downloadProgressListener.onDownloadProgress(percent) })
                    }

                })
                .setOnFinishedParsingListener(object: DownloadMakeupHelper.OnFinishedParsingListener {
                    override fun onFinishedParsing(processResult: TemplateUtils.ProcessResult?) {
                        // A null result or an empty look list stores no mapping.
                        // AiBaCache.getLookId then has nothing new to return for this lookId.
                        if (processResult == null || CollectionUtils2.isEmpty(processResult.lookInfos)) {
                            return
                        }

                        // Only the first parsed look is used. Its guid becomes the cached template
                        // id for the item's lookId.
                        val item = processResult.lookInfos[0]
                        val templateLookId = item.guid
                        AiBaCache.putLookId(lookId, templateLookId)
                    }
                })
                .setPriority(NetworkTaskManager.TaskPriority.HIGH).build().download(true)

        return task
    }



    enum class ViewType : ActionTriggers.ViewTypeFactory<LookViewHolder> {
        LOOK {
            // Inflates from the parent's context instead of the inflater passed in, and does not
            // attach the view to the parent, as RecyclerView requires.
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?): LookViewHolder {
                val v = LayoutInflater.from(parent?.context).inflate(R.layout.item_ai_ba_try_look, parent, false)
                return LookViewHolder(v)
            }
        };

    }

    class LookViewHolder(itemView: View) : ActionTriggers.TriggerEvent(itemView) {
        private val imageView = itemView.findViewById<ImageView>(R.id.similarLookImage)
        private val percentText = itemView.findViewById<TextView>(R.id.similarPercentText)
        private val progressBarContainer = itemView.findViewById<View>(R.id.progressBarContainer)
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)

        fun bindClick(requestCode: Int) {
            itemView.setOnClickListener {
                // A negative adapterPosition means the holder is no longer bound to a row, so the
                // click is ignored.
                if (adapterPosition < 0) return@setOnClickListener
                handleClick()
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: LookItem) {
            // Recycled holders may still show a previous download's bar, so it is hidden and set
            // back to zero before rebinding.
            resetProgress()

            Glide.with(imageView).load(item.imageUrl).apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView)
            // The percent is shown as is, so 87 is displayed as "87%".
            percentText.text = "${item.percent}%"
        }

        fun setProgressVisible(visible: Boolean) {
            progressBarContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun setProgress(progress: Int) {
            // Values outside 0..100 are dropped without touching the bar.
            if (progress !in 0..100) return
            // The first valid progress value makes a hidden bar visible again.
            if (progressBarContainer.visibility != View.VISIBLE) setProgressVisible(true)
            progressBar.progress = progress
        }

        private fun resetProgress() {
            setProgressVisible(false)
            progressBar.progress = 0
        }

    }

    /**
     * Every field has a default, so a LookItem can be built with no arguments.
     */
    class LookItem(val lookId: String = "", val imageUrl: String = "", val percent: Int = 0, val zipUrl: String = "") : ListAdapter.ListItem

    interface DownloadProgressListener {
        fun onDownloadProgress(progress: Double)
        fun onDownloadComplete()
    }

    /**
     * Holds the RecyclerView through a WeakReference so a running download does not keep the list
     * alive. The row is looked up again on every callback, so the update follows the look even
     * after scrolling or reordering.
     */
    inner class RecyclerProgressListener(private val recyclerViewRef: WeakReference<RecyclerView>, private val lookId: String) : DownloadProgressListener {

        override fun onDownloadProgress(progress: Double) {
            // A fraction such as 0.5 becomes 50. If no holder is bound for that position, for
            // example because the row is off screen, the update is dropped.
            getRecyclerViewHolder()?.setProgress((progress * 100).toInt())
        }

        override fun onDownloadComplete() {
            getRecyclerViewHolder()?.setProgressVisible(false)
        }

        private fun getRecyclerViewHolder(): LookViewHolder? {
            // The holder is found by the look's current position, not by a stored view.
            return recyclerViewRef.get()?.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder?
        }

    }

    /**
     * Scans the items in order and returns the first index whose lookId matches, or -1 if none
     * does. Duplicate ids resolve to the first match.
     */
    fun indexOfLook(lookId: String): Int {
        return (0 until itemCount).firstOrNull { getItem(it).lookId == lookId } ?: -1
    }
}
