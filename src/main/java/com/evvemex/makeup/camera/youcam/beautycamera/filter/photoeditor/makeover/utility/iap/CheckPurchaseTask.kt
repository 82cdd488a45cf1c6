/*
 * Chains purchase checks one after another on the IO scheduler and publishes their outcome through
 * volatile fields. Each checkPurchase call appends a deferred check to the previous completable,
 * and failures complete instead of erroring. A check reads subscription and account-hold state. If
 * the user is subscribed or on hold, it classifies the collection items into collectionItemGuid
 * and clears the locked list. Otherwise it deletes the makeup collection, or restricts it and
 * stores the restricted SKUs in result.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap

import android.annotation.SuppressLint
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f.CollectionSubItem
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

internal object CheckPurchaseTask {

    private const val TAG = "CheckPurchaseTask"

    @Volatile
    var completable: Completable = Completable.complete()
        private set

    @Volatile var collectionItemGuid = IAPWebStoreHelper.ItemIdBuckets()

    /** The SKUs of collections the user no longer holds (restricted): SkuUnit leaves them out. */
    class Result(@JvmField val lockedGuids: List<String>)

    @Volatile var result = Result(emptyList())

    @SuppressLint("CheckResult")
    fun checkPurchase(): Completable {
        Log.d(TAG, "run()")
        // defer builds the check's completable only when the chain reaches it, after the earlier
        // link completes; onErrorComplete turns any failure into completion so the chain keeps
        // going.
        val checkPurchase = completable
            .andThen(Completable.defer(PurchaseCheckCallable))
            .onErrorComplete()
            .subscribeOn(Schedulers.io())

        completable = checkPurchase

        // Subscribed here so the check starts even if the caller ignores the returned completable;
        // errors go to RxSchedulers.logError.
        completable.subscribe(CompleteLogger, RxSchedulers.logError)

        return completable
    }

    private val PurchaseCheckCallable = Callable<CompletableSource> {
        val senior: IAPInfo = IAPInfo.getInstance()
        val hasSubscription = senior.isSubscribed()
        val isAccountHold = IapBaseItem.isAccountOnHold()

        val isNeedToDeleteMakeupCollection = IapBaseItem.isNeedToDeleteMakeupCollection()
        Log.d(TAG, "isSubscribed: $hasSubscription")
        Log.d(TAG, "isAccountHold: $isAccountHold")
        Log.d(TAG, "isNeedToDeleteMakeupCollection: $isNeedToDeleteMakeupCollection")

        // Subscribed or on hold: items are only classified, and no SKUs are locked.
        if (isAccountHold || hasSubscription) {
            return@Callable PanelDataCenter.getCollectionSubItems().flatMapCompletable(CollectionItemsMapper)
        }
        // Otherwise the collection is either deleted, or restricted first, and then its items' SKU
        // ids become the locked list.
        when (isNeedToDeleteMakeupCollection) {
            true -> PanelDataCenter.deleteMakeupCollection()
            else -> PanelDataCenter.restrictMakeupCollection().andThen(PanelDataCenter.getCollectionSubItems().flatMapCompletable(LockedSkusMapper))
        }
    }

    private val CompleteLogger = Action {
        Log.d(TAG, "run() complete")
    }

    private object CollectionItemsMapper : Function<List<CollectionSubItem>, Completable> {

        override fun apply(it: List<CollectionSubItem>): Completable {
            return Completable.fromRunnable {
                collectionItemGuid = IAPWebStoreHelper.classifyItemIds(it)
                result = Result(emptyList())
            }
        }
    }

    private object LockedSkusMapper : Function<List<CollectionSubItem>, Completable> {

        override fun apply(it: List<CollectionSubItem>): Completable {
            return Completable.fromRunnable {
                result = Result(IAPWebStoreHelper.classifyItemIds(it).skuIds)
            }
        }
    }
}
