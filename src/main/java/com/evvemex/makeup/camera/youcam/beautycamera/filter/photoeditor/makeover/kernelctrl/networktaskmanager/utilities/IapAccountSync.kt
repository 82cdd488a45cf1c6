/*
 * Keeps the app's subscription flag in step with the signed-in account. fetchIapStatus resolves to
 * false without calling the server when no account token exists. It uses the cached flag when the
 * same user was checked within the last day, and otherwise asks the server and parses the first
 * result. Any error becomes false. Once the listener is registered, each account change runs
 * syncIap, which fetches with force on a background scheduler and then, on the main thread,
 * reports a subscribed state to the server.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils

import com.torletro.beautycircle.model.network.NetworkUser
import com.torletro.beautycircle.utility.AccountManager
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networkmanager.request.CheckAccountHoldTask
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IapBaseItem
import com.perfectcorp.model.network.account.UserInfo
import com.pf.common.utility.Log

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object IapAccountSync {

    private var accountListener: AccountManager.AccountListener? = null
    private var checkDisposable: Disposable? = null

    fun registerAccountListener() {
        // Stores the AccountChangeListener singleton on the first call and passes that same object
        // on every later call.
        AccountManager.addAccountListener(accountListener ?: AccountChangeListener.also { accountListener = AccountChangeListener })
    }

    fun isBcSigned() = AccountManager.getAccountToken() != null

    fun fetchIapStatus(bForce: Boolean): Single<Boolean> {
        // isBcSigned is read when fetchIapStatus is called, not when the Single is subscribed. The
        // onErrorReturn below turns any failure into false, so the returned Single never emits an
        // error.
        return Single.just(isBcSigned())
                .flatMap { isSign: Boolean ->
                    if (isSign) {
                        checkIap(bForce)
                    } else {
                        Single.just(restoreFalse())
                    }
                }
                .onErrorReturn(RestoreOnErrorFunction)
    }

    private fun checkIap(bForce: Boolean): Single<Boolean> {
        // Check IAP Cache if it is checked, and if the account is not changed.
        return if (!bForce && !isIdChanged()) {
            // Taken only when not forced and isIdChanged is false, meaning the stored user id
            // matches and the last check is under a day old.
            Log.log("Check Iap by local cache, bForce:$bForce")
            Single.just(IapBaseItem.isSubscribed())
        } else {
            Log.log("Check Iap Start bForce:$bForce")
            // The server response is reduced to its results list, and the first entry decides the
            // outcome.
            NetworkUser.checkIAP(AccountManager.getAccountToken())
                    .toSingle()
                    .map(CheckIapResultMapper)
                    .map(IapResultsParser)
        }
    }

    private fun isIdChanged(): Boolean {
        Log.log("is id change", IapBaseItem.getUserId() != AccountManager.getUserId(), " ; one day: ", IapBaseItem.isOverOneDay())
        // For example, after switching accounts the stored id still belongs to the previous user,
        // so this is true and the server is asked again.
        return IapBaseItem.getUserId() != AccountManager.getUserId() || IapBaseItem.isOverOneDay()
    }

    private object RestoreOnErrorFunction : Function<Throwable, Boolean> {
        override fun apply(t: Throwable): Boolean {
            return restoreOnError(t)
        }
    }

    private fun parseIapList(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
        Log.log("Server Response list size: $list")

        var bcResult = false
        // The break means only the first entry is examined. An empty list returns false and leaves
        // IAPInfo untouched.
        for (item in list) {
            bcResult = item.subscribed

            IAPInfo.getInstance().setSubscribed(item.subscribed)
            // The check time and user id are refreshed only for entries with account hold or an
            // order or product id. Without them, a later unforced check still goes to the server
            // if the id differs or a day has passed.
            if (item.accountHold ||
                    !TextUtils.isEmpty(item.orderId) ||
                    !TextUtils.isEmpty(item.productId)) {
                // Update time to flag variable.
                IapBaseItem.updateCheckTime()
                val uid = AccountManager.getUserId()
                IapBaseItem.setUserId(uid)
            }

            Log.log("parseBcResult success.")
            break
        }

        return bcResult
    }

    private fun restoreFalse(): Boolean {
        Log.log("Restore false")
        // Shared by the signed-out path and every error path, so both leave IAPInfo marked
        // unsubscribed.
        IAPInfo.getInstance().setSubscribed(false)
        return false
    }

    @SuppressLint("CheckResult")
    private fun syncIap() {
        Log.log("isBCSign:${isBcSigned()} , isSubscribe:${IapBaseItem.isSubscribed()}")
        // Fetch IAP status if the task is stop.
        if (checkDisposable == null || checkDisposable!!.isDisposed) {
            // Starts a forced fetch only when no earlier sync is still running. An account change
            // that arrives while one is in flight starts nothing new.
            checkDisposable = fetchIapStatus(true)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SubscribeStateConsumer, ErrorLogConsumer)
        }
    }

    private object SubscribeStateConsumer : Consumer<Boolean> {
        override fun accept(t: Boolean?) {
            refreshSubscription(t)
        }
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            logError(t)
        }
    }

    /**
     * If the user is signed in and subscribed, reports the subscription to the server and stores the current user id.
     */
    fun updateIapSubscription(bBcSign: Boolean) {
        // Both conditions must hold. A stale true flag after signing out sends nothing.
        if (isBcSigned() && bBcSign) {
            Log.log("Update Iap Start")
            NetworkUser.updateUserKey(AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.getSubscribeState())
            val uid = AccountManager.getUserId()
            // Recording the id makes the next isIdChanged compare against this account.
            IapBaseItem.setUserId(uid)
        }
    }

    private object AccountChangeListener : AccountManager.AccountListener {

        override fun onAccountChanged(userInfo: UserInfo?) {
            // Re-check the subscription whenever the account changes.
            syncIap()
        }
    }

    private object CheckIapResultMapper : Function<UserInfo.CheckIAPResponse, ArrayList<UserInfo.CheckIAPInfo>> {
        override fun apply(t: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            return extractResults(t)
        }
    }

    private object IapResultsParser : Function<ArrayList<UserInfo.CheckIAPInfo>, Boolean> {
        override fun apply(t: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
            return parseIapList(t)
        }
    }

    private fun refreshSubscription(bSubscribe: Boolean?) {
        // Update subscription status
        updateIapSubscription(IapBaseItem.isSubscribed())
    }

    private fun logError(e: Throwable?) {
        Log.log(e)
    }

    private fun restoreOnError(it: Throwable): Boolean {
        // Logs the failure, then clears the flag so the stream ends with false.
        Log.log(it)
        return restoreFalse()
    }

    private fun extractResults(it: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
        Log.log("Receive server response : $it ")
        return it.results
    }
}
