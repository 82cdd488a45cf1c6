/*
 * Shows a web store page in a WebView next to a live camera preview and applies makeup looks from
 * a collection or a download to that camera. onCreate parses the fragment arguments into a
 * collection request, a download request or a direct state restore. The network chains wait on
 * readySubject, which onResume completes. When data is ready, restoreState or setItemGuid fills
 * the selection fields, applyNewUrl loads the page and applyEffect applies the chosen look. Page
 * messages come in through onActionResult and go back over jsBridge, and flings step selectedIndex
 * with wrap-around.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.torletro.beautycircle.utility.js.JsMessenger
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.ApplyTask
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPStruct
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper.ApiType
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper.ItemMetaData
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper.SubItemInfo
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CollectionDownloadState
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PolicyLinkOpener
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LivePreviewCameraCtrl
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.WebViewFragment
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.MoreExecutors
import com.perfectcorp.model.Model
import com.pf.common.futures.FluentFuture
import com.pf.common.network.DownloadTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.utility.ActivityChecker
import com.pf.common.utility.CollectionUtils2
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.UrlParser
import com.pf.common.rx.RxSchedulers
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject

import java.util.ArrayList
import java.util.Collections
import java.util.Objects

import w.dialogs.AlertDialog

/**
 * Uses the webView, url and jsBridge members of WebViewFragment. Registers itself as an
 * IAPWebStoreHelper.ActionListener from onResume until onDestroy.
 */
class LivePreviewFragment : WebViewFragment(), IAPWebStoreHelper.ActionListener {
    private var itemMetaData: ItemMetaData? = null
    private var collectionTitle: String = ""
    /**
     * Number of subItems that are makeup items in LOOKS mode, used as a format argument of the
     * collection text. setItemGuid forces it to 1.
     */
    private var lookCount = 0
    /**
     * Index into subItems. restoreState sets it to -1 when no sub item matches itemGuid, and
     * applyEffect then does nothing unless liveType is Look.
     */
    private var selectedIndex = 0
    /**
     * Set by restoreState and setItemGuid and never cleared in this class. While it is true,
     * onActivityCreated fills the collection text and every onResume reloads the page.
     */
    private var hasPendingData = false

    /**
     * Held so that onDestroy can cancel it. The doFinally step of the collection chain sets it
     * back to null.
     */
    private var downloadTask: DownloadTask? = null
    /**
     * Held so that onDestroy can cancel it. The doFinally step of the download chain sets it back
     * to null.
     */
    private var applyTask: ApplyTask.Request? = null

    private var subItems: List<SubItemInfo> = ArrayList()
    private var itemGuid: String? = ""
    private var liveType: String? = ""

    private lateinit var baseSupport: BaseFragmentActivity.Support
    private var collectionTextView: TextView? = null
    private lateinit var livePreviewCameraCtrl: LivePreviewCameraCtrl
    private val disposables = CompositeDisposable()
    /**
     * Gate for the network chains that parseArguments starts in onCreate. A CompletableSubject
     * replays its completion, so a chain subscribed after the first onResume proceeds at once.
     */
    private val readySubject: CompletableSubject =
        CompletableSubject.create()

    /**
     * Filled from the UTM_SOURCE argument. applyNewUrl adds it as utm_source only when it is
     * non-empty.
     */
    private var utmSource = ""

    /**
     * Routes page messages by deep link type. preview_info is answered with the native index,
     * action_back goes to handleBackPress, web_ready re-notifies the bridge and layout is dropped.
     */
    override fun onActionResult(s: String?, deepLinkType: String?, model: Model?) {
        Log.d("LivePreviewWebViewFragment", "onActionComplete deepLinkType: $deepLinkType, jsonResponse: $model")

        if (deepLinkType != null) {
            when (deepLinkType) {
                "preview_info" -> {
                    model?.let {
                        if (it is IAPStruct.PayloadPreviewInfoRequest) {
                            // Overwrites the page's index with the fragment's own selectedIndex,
                            // so the reply reflects the native selection.
                            it.payload.selectedIndex = selectedIndex
                            sendToJs(it)
                        }
                    }

                    return
                }
                "action_back" -> {
                    handleBackPress()
                    return
                }
                "web_ready" -> {
                    jsBridge?.notifyReady()
                    return
                }
                "layout" -> return
                else -> Unit
            }
        }

        // Any other type, and a null type, echo the model back to the page unchanged.
        sendToJs(model)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When the host is not a BaseFragmentActivity, this wraps the activity in a new Support.
        // baseSupport must exist before openDefaultSession runs. The network chains only call it
        // after onResume, which follows this method.
        baseSupport =
            if (activity is BaseFragmentActivity) (activity as BaseFragmentActivity).support else BaseFragmentActivity.Support(activity!!)

        collectionTextView = view?.findViewById(R.id.collectionText)
        // parseArguments may restore state in onCreate, before the view exists, so the text is set
        // here. collectionTitle and lookCount are passed to the format string in that order.
        if (hasPendingData) {
            collectionTextView?.text =
                    String.format(getText(R.string.live_preview_collection_text) as String, collectionTitle, lookCount)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.live_preview_webview_fragment_layout,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both must exist before handleUrl passes them to IAPWebStoreHelper. onDestroy disposes
        // iapUtils.
        iapUtils = IAPUtils()
        freeTrialPurchaseHelper = PolicyLinkOpener()

        // Can subscribe network chains, but none of them starts work before readySubject completes
        // in onResume.
        parseArguments()

        // If the key is present with a null value, the error is logged and utmSource keeps its
        // initial value.
        if (arguments != null && arguments!!.containsKey("UTM_SOURCE")) {
            val stringExtra = arguments!!.getString("UTM_SOURCE")

            if (stringExtra != null) {
                utmSource = stringExtra
            } else {
                Log.e("LivePreviewWebViewFragment","utm source is null!!, please check why put null in source parameter")
            }
        }
    }

    override fun onResume() {
        // Added before super.onResume and removed only in onDestroy, so the listener stays
        // registered while the fragment is paused.
        IAPWebStoreHelper.addListener(this)

        super.onResume()
        // Runs on every resume once data is ready, so each return to the fragment reloads the page
        // with the rebuilt url.
        if (hasPendingData) {
            applyNewUrl()
        }

        // Lets the pending collection/download requests start.
        readySubject.onComplete()
    }

    /**
     * Starts from the current url, adds signin=1 and the optional utm_source, and stores the
     * result back into url, so the next call builds on it. The page is loaded, and pending
     * purchases resumed, only when webView exists.
     */
    private fun applyNewUrl() {
        val builder = UrlParser(this.url)
        builder.addQueryParameter("signin", "1")
        if (!TextUtils.isEmpty(utmSource)) {
            builder.addQueryParameter("utm_source", utmSource)
        }
        this.url = builder.build()
        if (null != webView) {
            webView.loadUrl(this.url)
            freeTrialPurchaseHelper.resumePending()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView too, so page activity halts while the fragment is not visible.
        webView?.onPause()
    }

    override fun onDestroy() {
        // The bridge is released first. Disposing the subscriptions then stops pending chains and
        // runs their doFinally steps, which close busy sessions. Any task still held is cancelled
        // last.
        jsBridge?.release()

        disposables.dispose()
        IAPWebStoreHelper.removeListener(this)
        iapUtils.dispose()
        downloadTask?.cancel()
        applyTask?.cancel()

        super.onDestroy()
    }

    /**
     * Installs pageClient, so finished pages and url navigation go through onPageFinished and
     * handleUrl.
     */
    override fun attachWebViewClient(view: WebView) {
        webView.webViewClient = this.pageClient
    }

    /**
     * Steps back in the WebView history first. Only when there is none, and the PermissionChecker
     * passes, does it forward to the activity's back press. requireNonNull throws if the fragment
     * is detached.
     */
    private fun handleBackPress() {
        if (canGoBack()) {
            webView.goBack()
        } else {
            val permissionChecker = PermissionChecker.forActivity(activity)
            if (permissionChecker.pass()) {
                Objects.requireNonNull<FragmentActivity>(
                    activity
                ).onBackPressed()
            }
        }
    }

    private fun canGoBack(): Boolean {
        // Returns false when the WebView is null.
        return null != webView && webView.canGoBack()
    }

    private fun sendToJs(model: Model?) {
        if (null != jsBridge) {
            // When jsBridge is null the message is dropped silently.
            JsMessenger.send(jsBridge, model)
        }
    }


    private fun openDefaultSession(): BusySession {
        return baseSupport.openDefaultSession()
    }

    private lateinit var iapUtils: IAPUtils
    private lateinit var freeTrialPurchaseHelper: PolicyLinkOpener
    /** True until the first real page has loaded; onPageFinished then clears the WebView history once. */
    private var needsHistoryClear = true

    /**
     * Shared by every page load in this fragment. Errors are only logged.
     */
    private val pageClient: WebViewClient =
        object : WebViewClient() {
            override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.d("LivePreviewWebViewFragment", "WebView onReceivedError: $errorCode, description: $description")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // about:blank loads are skipped, so a blank placeholder neither clears the history
                // nor notifies the bridge. Clearing after the first real page stops back presses
                // from returning to pages loaded before it.
                if ("about:blank" != url) {
                    if (needsHistoryClear && null != webView) {
                        needsHistoryClear = false
                        webView.clearHistory()
                    }

                    // Notifies the bridge after each non-blank page finishes, not only the first
                    // one.
                    if (null != jsBridge && !TextUtils.isEmpty(url)) {
                        jsBridge.notifyReady()
                    }
                }
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                // When handleUrl returns true the WebView does not load the url itself. Otherwise
                // the default decision applies.
                return this@LivePreviewFragment.handleUrl(webView, url) || super.shouldOverrideUrlLoading(webView, url)
            }
        }

    /**
     * Returns true when the url is consumed here. The IAP-page check and the ymk scheme handling
     * run before that decision, as side effects.
     */
    private fun handleUrl(webView: WebView?, url: String?): Boolean {
        val uri: Uri
        try {
            // Uri.parse throws on a null url.
            uri = Uri.parse(url)
        } catch (e: NullPointerException) {
            return true
        }

        val scheme = uri.scheme
        val host = uri.host
        val pathSegments = uri.pathSegments
        // When the first path segment equals the host_iap_page string, 1205 is stored under
        // LIVE_PREVIEW_REQUEST_CODE_KEY in the activity's intent.
        if (!CollectionUtils2.isEmpty(pathSegments) && getString(R.string.host_iap_page) == pathSegments[0]) {
            val act = activity
            if (act != null) {
                val inst = act.intent
                inst?.putExtra("LIVE_PREVIEW_REQUEST_CODE_KEY", 1205)
            }
        }

        if (!TextUtils.isEmpty(scheme) && "ymk".equals(scheme)) {
            if (host != null) {
                val activity = getActivity()
                IAPWebStoreHelper.handleWebAction(
                    activity,
                    host,
                    uri,
                    iapUtils,
                    freeTrialPurchaseHelper
                )
            } else {
                try {
                    val intent = Intent("android.intent.action.VIEW", uri)
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("LivePreviewWebViewFragment","Not support deeplink : " + uri.toString())
                    // Returning false when no activity takes the intent lets the WebView try to
                    // load the url itself.
                    return false
                }

            }
        }

        // http(s) pages are loaded by the WebView itself; any other url is consumed here.
        return !(!TextUtils.isEmpty(scheme) && (scheme.equals("http", ignoreCase = true)
                || scheme.equals("https", ignoreCase = true)))
    }



    /**
     * Reads a TRY_MAKEUP_COLLECTION url. Its guid parameter wins over DlUrl, and LkGuid goes to
     * both paths. Without that argument, the arguments bundle itself is handed to restoreState.
     */
    private fun parseArguments() {
        if (arguments != null) {
            val tryMakeUpUrl = arguments?.getString("TRY_MAKEUP_COLLECTION")
            if (!TextUtils.isEmpty(tryMakeUpUrl)) {
                try {
                    val uri = Uri.parse(tryMakeUpUrl)
                    val guid = uri.getQueryParameter("guid")
                    val dlUrl = uri.getQueryParameter("DlUrl")
                    val lkGuid = uri.getQueryParameter("LkGuid")

                    if (!TextUtils.isEmpty(guid)) {
                        // A url with both guid and DlUrl takes this branch.
                        applyFromCollection(guid, lkGuid)
                    } else if (!TextUtils.isEmpty(dlUrl)) {
                        applyFromDownload(lkGuid, dlUrl)
                    } else {
                        throw IllegalArgumentException("Deeplink didn't contain collection guid or download url! deeplink=" + tryMakeUpUrl)
                    }
                } catch (t: Throwable) {
                    Log.e("LivePreviewWebViewFragment","apply from deeplink failed", t)

                    // Also covers applyFromDownload's IllegalArgumentException when LkGuid or
                    // DlUrl is missing.
                    this.showMoreError()
                }
            } else {
                restoreState(arguments)
            }
        }
    }

    /**
     * Waits for readySubject and opens a busy session on the main thread. It then fetches the
     * resource list for the single guid, starts a download of the first entry's payload and waits
     * for it. On success the result is turned into a bundle and fed through restoreState, as if it
     * had arrived as arguments.
     */
    private fun applyFromCollection(guid: String?, lkGuid: String?) {
        val metaData = ItemMetaData()
        var busySession: BusySession? = null
        // disposables owns the subscription, so onDestroy cancels it.
        disposables.add(
            readySubject
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { busySession = baseSupport.openDefaultSession() }
                .andThen(NetworkRequests.ResourceListRequest(Collections.singletonList(guid)).execute()
                    .flatMap { response ->
                        metaData.payload = response.entries[0].payload
                        // An empty entries list throws here, and the error callback then shows the
                        // error dialog.
                        downloadTask = CollectionDownloadState.startCollectionDownload(response.entries[0].payload)
                        downloadTask?.toSingle()
                    })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    downloadTask = null
                    busySession?.close()
                }
                .subscribe(
                    {
                        val bundle = Bundle()
                        bundle.putString("LIVE_PREVIEW_ITEM_GUID", lkGuid)
                        // restoreState reads this string back with Model.fromJson.
                        bundle.putString("LIVE_PREVIEW_ITEM_METADATA", metaData.toString())
                        if (arguments != null) {
                            // When arguments exist but lack LIVE_PREVIEW_TYPE, liveType ends up
                            // null, and applyEffect then takes the sub-item branch.
                            bundle.putString("LIVE_PREVIEW_TYPE", arguments?.getString("LIVE_PREVIEW_TYPE"))
                        } else {
                            bundle.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                        }

                        restoreState(bundle)

                        // collectionTextView is null until onActivityCreated has run.
                        if ( collectionTextView != null) {
                            collectionTextView?.text =
                                    String.format(getText(R.string.live_preview_collection_text) as String, collectionTitle, lookCount)
                        }

                        // The page is reloaded first, then the effect at the restored
                        // selectedIndex is applied.
                        applyNewUrl()
                        applyEffect(selectedIndex)
                    },
                    { this.showMoreError() }
                )
        )
    }

    /**
     * Both values are required. It builds a high-priority ApplyTask with the MAKEUP_PREMIUM source
     * type and runs it after readySubject completes, under a busy session.
     */
    private fun applyFromDownload(lkGuid: String?, dlUrl: String?) {
        if (lkGuid == null || dlUrl == null) {
            throw IllegalArgumentException()
        }

        var busySession: BusySession? = null
        applyTask = ApplyTask.Builder.create(dlUrl, lkGuid)
            .priority(NetworkTaskManager.TaskPriority.HIGH)
            .sourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
            .build()
        disposables.add(readySubject
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { busySession = baseSupport.openDefaultSession() }
            .andThen(applyTask!!.execute(true))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                applyTask = null
                busySession?.close()
            }
            .subscribe(
                {
                    // Switches to single-look mode, so applyEffect applies lkGuid directly. The
                    // collection text is hidden because there is no collection.
                    setItemGuid(lkGuid)
                    collectionTextView?.visibility = View.INVISIBLE
                    applyNewUrl()
                    applyEffect(selectedIndex)
                })
            { this.showMoreError() }
        )
    }

    /**
     * Parses the metadata JSON. The title and subItems are taken only when the payload has sub
     * items; otherwise the previous values stay.
     */
    private fun restoreState(arguments: Bundle?) {
        if (arguments != null) {
            itemGuid = arguments.getString("LIVE_PREVIEW_ITEM_GUID")
            val metaData = arguments.getString("LIVE_PREVIEW_ITEM_METADATA")
            liveType = arguments.getString("LIVE_PREVIEW_TYPE")
            itemMetaData = Model.fromJson(ItemMetaData::class.java, metaData)
            itemMetaData?.let {
                if (!CollectionUtils2.isEmpty(it.payload.subItems)) {
                    collectionTitle = it.payload.title
                    subItems = it.payload.subItems
                }
            }

            var curItem: SubItemInfo? = null
            // SKU items match on skuGUID and all others on guid. The first match is kept, and
            // curItem stays null when none matches.
            for (item in subItems) {
                curItem = item
                val isReach = if (ApiType.SKU.value.equals(item.apiType)) item.skuGUID.equals(itemGuid) else item.guid.equals(itemGuid)
                if (isReach) {
                    break
                } else {
                    curItem = null
                }
            }

            // Example: sub items [makeup look, makeup look, sku] give lookCount 2.
            var count = 0
            for (item in subItems) {
                if (ApiType.MAKEUP_ITEM.value.equals(item.apiType, ignoreCase = true)) {
                    if (MakeupMode.LOOKS == MakeupMode.valueOfType(item.type)) {
                        count++
                    }
                }
            }
            lookCount = count

            // A match at the third item gives 2. With no match, indexOf(null) gives -1, as long as
            // the list has no null entries.
            selectedIndex = subItems.indexOf(curItem)
            // Set even when the bundle carried no metadata, so onResume still reloads the page.
            hasPendingData = true
        }
    }

    /**
     * Single-look mode: liveType Look makes applyEffect ignore subItems and apply itemGuid.
     */
    private fun setItemGuid(lkGuid: String?) {
        itemGuid = lkGuid
        liveType = "Look"
        lookCount = 1
        selectedIndex = 0
        hasPendingData = true
    }

    /**
     * Tells the page the native selection changed by sending an nf.preview.info.update event that
     * carries the index.
     */
    private fun updatePreviewInfo(selectedIndex: Int) {
        Log.d("LivePreviewWebViewFragment","updatePreviewInfo selectedIndex: $selectedIndex")

        val appRequest = IAPStruct.BCEventAppRequest()
        appRequest.eid = "nf.preview.info.update"
        appRequest.payload = IAPStruct.PayloadPreviewInfo(selectedIndex)
        JsMessenger.send(jsBridge, appRequest)
    }

    /**
     * When liveType is Look (any case), itemGuid is applied whatever the index. Otherwise the
     * index must lie within subItems. A Look sub item is applied by guid and any other item goes
     * to applySku.
     */
    private fun applyEffect(selectedIndex: Int) {
        Log.d("LivePreviewWebViewFragment","applyEffect index: $selectedIndex")

        if ("Look".equals(liveType, ignoreCase = true)) {
            applyLook(itemGuid)
        } else if (!CollectionUtils2.isEmpty(subItems) && selectedIndex >= 0 && selectedIndex < subItems.size) {
            val curItem = subItems[selectedIndex]
            if ("Look".equals(curItem.type, ignoreCase = true)) {
                applyLook(curItem.guid)
            } else {
                applySku(curItem.skuGUID, curItem.skuItemGUID)
            }
        }
    }


    /**
     * Loads the look, prepares it with ApplyTask, decodes it against the camera's applyEffectCtrl
     * and applies it to the camera settings. setCameraCtrl must have run first, or the lateinit
     * access throws.
     */
    private fun applyLook(itemGuid: String?) {
        val busySession = openDefaultSession()

        disposables.add(PanelDataCenter.getLook(itemGuid)
                .observeOn(Schedulers.io())
                .doFinally(busySession::close)
                .subscribe({ look ->
                    val future1 = ApplyTask.prepare(look)
                    // directExecutor runs each transform on whichever thread completed the
                    // previous future.
                    val future2 = FluentFuture.from(future1)
                        .transformAsync(AsyncFunction<YMKPrimitiveData.Look, ApplyEffectCtrl.ApplyEffectRequest> { LookEffectPanel.decodeLook(livePreviewCameraCtrl.cameraSettings.applyEffectCtrl, look) }, MoreExecutors.directExecutor())
                        .transformAsync(AsyncFunction<ApplyEffectCtrl.ApplyEffectRequest, ApplyEffectCtrl.ApplyEffectRequest> { data -> livePreviewCameraCtrl.cameraSettings.apply(data!!) }, MoreExecutors.directExecutor())


                    future2.addCallback(object : FutureCallback<ApplyEffectCtrl.ApplyEffectRequest> {
                            override fun onSuccess(data: ApplyEffectCtrl.ApplyEffectRequest?) {
                                // The look name is set only when the apply step returns a non-null
                                // request.
                                data?.let { livePreviewCameraCtrl.setLookName(look.displayName) }
                            }

                            override fun onFailure(error: Throwable) {
                                Log.e("LivePreviewWebViewFragment", "apply look failed", error)
                            }
                        }, MoreExecutors.directExecutor())
                }, RxSchedulers.ERROR_CONSUMER))
    }

    private fun applySku(skuGuid: String?, skuItemGuid: String?) {
        Single.fromCallable { false }
    }

    /**
     * Shown only when both the fragment and the activity pass their checks. OK sets RESULT_OK and
     * finishes the activity.
     */
    private fun showPurchaseSuccess() {
        val permissionChecker = ActivityChecker.allOf(
            ActivityChecker.forFragment(this as Fragment),
            ActivityChecker.forActivity(activity)
        )
        if (permissionChecker.pass()) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setDefaultStyle()
                .setMessage(R.string.purchased_successfully)
                .setPositiveButton(R.string.dialog_Ok) { _, _ ->
                    val activity1 = activity
                    activity1?.setResult(Activity.RESULT_OK)

                    val act = activity
                    act?.finish()
                }
                .show()
        }
    }

    /**
     * Same dialog flow as showPurchaseSuccess, but with the more_error message.
     */
    private fun showMoreError() {
        val permissionChecker = ActivityChecker.allOf(
            ActivityChecker.forFragment(this as Fragment),
            ActivityChecker.forActivity(activity)
        )
        if (permissionChecker.pass()) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setDefaultStyle()
                .setMessage(R.string.more_error)
                .setPositiveButton(R.string.dialog_Ok) { _, _ ->
                    val activity1 = activity
                    activity1?.setResult(Activity.RESULT_OK)

                    val act = activity
                    act?.finish()
                }
                .show()
        }
    }

    /**
     * Must be called before any look is applied.
     */
    fun setCameraCtrl(cameraCtrl: LivePreviewCameraCtrl) {
        this.livePreviewCameraCtrl = cameraCtrl
    }

    /**
     * LEFT moves to the next item and RIGHT to the previous one. Example with 4 items: index 3
     * plus LEFT gives 4 and wraps to 0, and index 0 plus RIGHT gives -1 and wraps to 3. With no
     * items, RIGHT yields -1.
     */
    fun onFling(direction: FlingGestureListener.Direction) {
        var position = selectedIndex

        if (direction === FlingGestureListener.Direction.LEFT) {
            ++position
        } else if (direction === FlingGestureListener.Direction.RIGHT) {
            --position
        }

        // Wrap around at both ends of the item list.
        if (position < 0) {
            selectedIndex = subItems.size - 1
        } else if (position >= subItems.size) {
            selectedIndex = 0
        } else {
            selectedIndex = position
        }


        // The page is told the new index before the effect is applied.
        updatePreviewInfo(selectedIndex)
        applyEffect(selectedIndex)
    }

    /**
     * Applies the effect at the current index again, without changing the selection.
     */
    fun reapplyCurrent() {
        applyEffect(selectedIndex)
    }

    /**
     * The success dialog is shown whenever showDlg is true.
     */
    fun onPurchaseResult(isSuccess: Boolean, showDlg: Boolean) {
        if (showDlg) {
            this.showPurchaseSuccess()
        }
    }

    companion object {
    }
}
