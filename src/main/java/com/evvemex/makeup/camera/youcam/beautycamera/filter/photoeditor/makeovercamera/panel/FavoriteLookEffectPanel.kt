/*
 * A camera panel fragment for favorite looks that reports how many favorites there are each time
 * it resumes. It loads the favorite look GUIDs and splits them by source type into custom looks
 * and all other looks. It then sends the totals in a tab-page-show event on the main thread, built
 * from the camera's mode and tab category. Failures go to the shared ErrorLogger.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

import android.os.Bundle
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single

class FavoriteLookEffectPanel : CameraPanelFragment() {
    private var viewCache: HashMap<*, *>? = null

    override fun setMenuVisibility(menuVisible: Boolean) {
        // The argument is ignored and false is always passed up, so this panel never shows an
        // options menu.
        super.setMenuVisibility(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initPanel()
    }

    override fun onResume() {
        super.onResume()
        // The counts are reloaded on every resume, so each return to this tab sends another event.
        loadFavoriteCounts()
    }

    private fun loadFavoriteCounts() {
        addDisposable(PanelDataCenter.getMakeupCamFavoriteLookGuids().flatMap(io.reactivex.functions.Function<List<String>, Single<LookCounts>> { lookGUIDs ->
            val allTotal = lookGUIDs.size
            // For example, with GUIDs [a, b, c] where only a is CUSTOM, the totals are favorite 3,
            // pfLook 2, myLook 1.
            var myLookTotal = 0
            var pfLookTotal = 0
            lookGUIDs.forEach {
                val look = PanelDataCenter.getLookData(it)
                if (look.sourceType == YMKPrimitiveData.SourceType.CUSTOM) {
                    ++myLookTotal
                }else {
                    // Every source type other than CUSTOM, including null, is counted here.
                    ++pfLookTotal
                }
            }
            Single.just(LookCounts(allTotal, pfLookTotal, myLookTotal))
        })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<LookCounts> { lookCounts ->
                    Log.d("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids succeed with favoriteTotal: ${lookCounts.favoriteTotal}, pfLookTotal: ${lookCounts.pfLookTotal}, myLookTotal: ${lookCounts.myLookTotal}")
                    // This runs after observeOn, so the event is built and sent on the Android
                    // main thread.
                    YMKLiveCamEvent(YMKLiveCamEvent.Operation.TAB_PAGE_SHOW, camera.mode, camera.tabCategory)
                            .setFavoriteCounts(lookCounts.favoriteTotal, lookCounts.pfLookTotal, lookCounts.myLookTotal).send()
                }, ErrorLogger.instance))
    }

    /**
     * Holds the three totals as they pass from the counting step to the subscriber.
     */
    private class LookCounts(val favoriteTotal: Int,  val pfLookTotal: Int, val myLookTotal: Int)

    override fun isFavoritePanel() = true

    fun clearViewCache() {
        viewCache?.apply {
            clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object

}
