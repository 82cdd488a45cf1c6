/*
 * Shows the similar-look list in the editor and applies the look the user taps. showSimilarLooks
 * installs an AiBaTryLookEditAdapter whose taps go to selectLook. selectLook marks and scrolls to
 * the item, has the adapter prepare the look, and on success swaps the large preview and applies
 * the look under the id that was emitted. If preparing fails while the network is down, the
 * selection goes back to the look currently applied and a dialog is shown.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.content.DialogInterface
import android.text.TextUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.pf.common.glide.module.GlideImageLoader
import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import w.dialogs.AlertDialog

class AiBaTryLookFragment : AiBaTryLookFragment2() {

    override fun showSimilarLooks(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        if (activity == null) return

        aiBaTryLookAdapter = AiBaTryLookEditAdapter(activity!!, similarLooks)
        aiBaTryLookAdapter.setOnItemTriggerListener(object : ActionTriggers.OnItemTriggerListener {
            override fun onTrigger(sender: ActionTriggers.TriggerEvent): Boolean {
                // A tap on the item that is already selected is ignored, and returning true
                // reports every tap as handled.
                if (aiBaTryLookAdapter.selectedPosition != sender.position) {
                    selectLook(sender.position)
                }
                return true
            }
        })
        aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
    }

    override fun selectLook(position: Int) {
        aiBaTryLookAdapter.selectedPosition = position

        val lookItem = aiBaTryLookAdapter.selectedItem
        RecyclerViewScroller.scrollToPosition(aiBaTryLookRecyclerView, position)

        showLookIdDebug(lookItem.lookId)

        // The cast holds only after showSimilarLooks has installed the edit adapter. The
        // subscription is kept in baseSupport's disposables.
        baseSupport.addDisposable(
            (aiBaTryLookAdapter as AiBaTryLookEditAdapter).prepareLook(
                activity!!,
                lookItem.lookId,
                lookItem.zipUrl,
                aiBaTryLookAdapter.RecyclerProgressListener(
                    WeakReference(aiBaTryLookRecyclerView),
                    lookItem.lookId
                )
            ).subscribe(Consumer {
                // An empty or null id means nothing is shown or applied, and no error is reported.
                if (!TextUtils.isEmpty(it)) {
                    // The preview image is swapped without a transition.
                    GlideImageLoader.with(activity!!)
                        .load(lookItem.imageUrl)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
                        .into(largeLookImage)

                    Log.d("AiBaTryLookFragment", "use look with lookId: $it")
                    (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLookWithActivity(activity!!, it!!)
                }
            }, Consumer {
                Log.e("AiBaTryLookFragment", "use look error: ", it)

                // With the network up, the failure is only logged and the failed item stays
                // selected.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    // fall back to the look that is currently applied
                    val index = aiBaTryLookAdapter.indexOfLook(
                        AiBaCache.getCurrentLookId()
                    )
                    aiBaTryLookAdapter.selectedPosition = index

                    AlertDialog.Builder(activity!!)
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, DismissClickListener.DISMISS_LISTENER)
                        .show()
                }
            })
        )
    }

    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }

        companion object {

            /**
             * A single stateless instance is shared by every dialog that uses it.
             */
            val DISMISS_LISTENER = DismissClickListener()
        }
    }
}
