/*
 * Bridges an in-app web store page and the native app: it builds the store URLs the page is loaded
 * from, and it answers the page's action callbacks by querying, purchasing, restoring,
 * downloading, deleting and opening makeup items. handleWebAction is the single entry point: it
 * decodes the callback URI's query parameters through DeeplinkParams and dispatches on the action
 * name. Every reply goes back as an IAPStruct event through notifyListeners to each ActionListener
 * in the shared static set, with the action name as its where value. Purchase and restore replies
 * are sent only after syncPurchaseState has stored the purchased collections on a background
 * scheduler. Replies that come from Rx or billing callbacks are delivered on the main thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SubscribeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f.CollectionSubItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PolicyLinkOpener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.UnlockHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LivePreviewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.billing.BillingListeners;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.json.JsonParser;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class IAPWebStoreHelper {

    /**
     * Path segments that buildItemStoreUrl will append. The check is case-sensitive, so
     * "MakeupCollection" is not accepted here even though "makeupcollection" is.
     */
    private static final List<String> ALLOWED_PATHS = ImmutableList.of("makeupcollection", "hd", "watermarkvideo", "watermarkphoto", "adfree", "selectphoto", "savephoto", "popup");

    /**
     * Status strings placed in download payloads and purchase records. sendPurchaseEvent treats
     * only a status equal to SUCCESS as a completed purchase.
     */
    private static String SUCCESS = "success";
    private static String FAIL = "fail";

    /**
     * Shared by every static method. notifyListeners walks this set, so a listener gets every
     * event while it is registered. A HashSet keeps no order, so the call order among listeners is
     * undefined. Adding the same listener twice has no extra effect.
     */
    private static final HashSet<ActionListener> listeners = new HashSet<>();

    /**
     * Receives every reply to the web page. where names the action, for example "iap_info",
     * "item_info", "MakeupCollection" or "delete_item". data carries a plain string such as the
     * topbar flag or an error text. model carries the event object, or null.
     */
    public interface ActionListener {
        void onActionResult(String data, String where, Model model);
    }

    /**
     * Builds the general store URL. The whole base URL is set as an encoded path, so it passes
     * through unchanged. A recognised source adds one feature segment, and then utm_source, lang
     * and appversion follow as query parameters. For example, source "setting_photo_quality" gives
     * the base URL, then "/hd", then "?utm_source=setting_photo_quality&lang=…&appversion=…". An
     * unrecognised source adds no segment but is still sent as utm_source. The method returns null
     * when no base URL is known.
     */
    public static String buildStoreUrl(String source) {
        final String baseUrl = getWebStoreBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);

        if (!TextUtils.isEmpty(source)) {
            switch (source) {
                case "click_photo_watermark":
                case "setting_photo_watermark":
                    builder.appendPath("watermarkphoto");
                    break;
                case "remove_video_watermark":
                case "setting_video_watermark":
                    builder.appendPath("watermarkvideo");
                    break;
                case "setting_photo_quality":
                    builder.appendPath("hd");
                    break;
            }
        }

        if (!TextUtils.isEmpty(source)) {
            builder.appendQueryParameter("utm_source", source);
        }

        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());

        return builder.build().toString();
    }

    /**
     * Same shape as buildStoreUrl, but the caller chooses the segment. A path outside
     * ALLOWED_PATHS is silently dropped rather than rejected, and utm_source is always appended.
     */
    public static String buildItemStoreUrl(String path, String utmSource) {
        final String baseUrl = getWebStoreBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        final Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        if (!TextUtils.isEmpty(path) && ALLOWED_PATHS.contains(path)) {
            builder.appendPath(path);
        }

        builder.appendQueryParameter("utm_source", utmSource);
        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());

        return builder.build().toString();
    }

    /**
     * Uses the collection store base rather than the web store base. When guid is empty the result
     * is the collection store root with only the lang and appversion parameters. openDeeplink uses
     * this URL as the page to return to.
     */
    public static String buildCollectionUrl(String guid) {
        final String baseUrl = getWebStoreBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        final Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);

        if (!TextUtils.isEmpty(guid)) {
            builder.appendPath("MakeupCollection").appendPath(guid);
        }

        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());

        return builder.build().toString();
    }

    /**
     * Builds the collection-type listing URL: the collection base, then "/type/MakeupCollection",
     * then lang and appversion. It returns null when no collection base URL can be found.
     */
    public static String buildCollectionTypeUrl() {
        String baseUrl = getWebStoreBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        builder.appendPath("type");
        builder.appendPath("MakeupCollection");
        builder.appendQueryParameter("lang", Value.getLanguage());
        builder.appendQueryParameter("appversion", Value.getAppVersion());

        return builder.build().toString();
    }

    /**
     * Picks one of four URLs from the init info. isCollection chooses collection store or web
     * store, and the test-server flag chooses the testbed or production variant. The cached copy
     * can only exist after a live response has been seen at least once.
     */
    public static String getWebStoreBaseUrl(boolean isCollection) {
        DomainResponse resp = YMKInitDomainHandler.getResponse();
        if (resp == null) {
            // No live init response yet: fall back to the cached one.
            try {
                JSONObject respDomainSettings = new JSONObject(PreferenceHelper.getInitDomainResponse());
                DomainResponse.InitInfo info = new DomainResponse.InitInfo(respDomainSettings.optJSONObject("info"));
                // Any failure here, such as no cached JSON, unparsable JSON or a missing "info"
                // object, is caught below and turns into null. Every URL builder above then
                // returns null as well.
                return isCollection ? YMKNetworkAPI.isTestServer() ? info.collectionStoreTestbedUrl : info.collectionStoreUrl :
                        YMKNetworkAPI.isTestServer() ? info.webStoreTestbedUrl : info.webStoreUrl;
            } catch (Throwable e) {
                return null;
            }
        }
        // Saves the live response on each call, so the fallback branch above can use the latest
        // one when the live response is not available.
        PreferenceHelper.setInitDomainResponse(resp.getResponseJson());
        return isCollection ? YMKNetworkAPI.isTestServer() ? resp.getInfo().collectionStoreTestbedUrl : resp.getInfo().collectionStoreUrl :
                YMKNetworkAPI.isTestServer() ? resp.getInfo().webStoreTestbedUrl : resp.getInfo().webStoreUrl;
    }

    /**
     * Uses the IAP base URL rather than the store bases. Only the "Look" and "MakeupCollection"
     * types add the type segment and itemGuid. Any other type yields the bare base URL with lang.
     * Unlike the other builders, this one does not add appversion.
     */
    public static String buildCollectionItemUrl(String type, String itemGuid) {
        final String baseUrl = getIapBaseUrl();

        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "Look":
                case "MakeupCollection":
                    builder.appendPath(type).appendPath(itemGuid);
                    break;
            }
        }

        builder.appendQueryParameter("lang", Value.getLanguage());
        return builder.build().toString();
    }

    /**
     * Follows the same live-or-cached pattern as getWebStoreBaseUrl, but returns the IAP URL or
     * its testbed variant. It also saves the live response to preferences.
     */
    public static String getIapBaseUrl() {
        DomainResponse resp = YMKInitDomainHandler.getResponse();
        if (resp == null) {
            try {
                JSONObject respDomainSettings = new JSONObject(PreferenceHelper.getInitDomainResponse());
                DomainResponse.InitInfo info = new DomainResponse.InitInfo(respDomainSettings.optJSONObject("info"));
                return YMKNetworkAPI.isTestServer() ? info.iapTestbedUrl : info.iapUrl;
            } catch (Throwable e) {
                return null;
            }
        }
        PreferenceHelper.setInitDomainResponse(resp.getResponseJson());
        return YMKNetworkAPI.isTestServer() ? resp.getInfo().iapTestbedUrl : resp.getInfo().iapUrl;
    }

    /**
     * where must not be null, because switching on a null String throws NullPointerException. The
     * first five actions need no parsed parameters. Every other action gets a DeeplinkParams and
     * goes to the inner switch, where each case parses only the query keys it needs. A where value
     * that no case matches does nothing and sends no reply.
     */
    public static void handleWebAction(final Activity activity, String where, Uri data, IAPUtils iapUtils, PolicyLinkOpener linkOpener) {
        DeeplinkParams params;
        switch (where) {
            case "layout":
                // The topbar flag defaults to true when the parameter is absent. It reaches
                // listeners as the string "true" or "false".
                notifyListeners(String.valueOf(data.getBooleanQueryParameter("topbar", true)), where, null);
                break;
            case "web_ready":
                notifyListeners("", where, null);
                break;
            case "action_back":
                notifyListeners("", where, null);
                break;
            case "action_skip":
                notifyListeners("", where, null);
                break;
            case "action_redirect":
                // parseRedirectUrl leaves null when the parameter is missing, so the emptiness
                // check below skips opening any link.
                params = new DeeplinkParams().setUri(data).parseRedirectUrl();
                if (!TextUtils.isEmpty(params.getRedirectUrl())) {
                    linkOpener.openPolicyLink(activity, params.getRedirectUrl());
                }
                break;
            default:
                params = new DeeplinkParams().setUri(data);
                switch (where) {
                    case "iap_state":
                        params.parseEid();
                        sendIapStateEvent(params);
                        break;
                    case "iap_info":
                        // The ids come from the "ids" key. handleIapInfo parses them as a JSON
                        // list of items that carry pids.
                        params.parseEid().parseIds("ids");
                        handleIapInfo(params, iapUtils);
                        break;
                    case "iap_purchase":
                        // The purchase target is a JSON item read from "target", and "item" holds
                        // the restore list. The restore flag decides which of the two flows runs.
                        params.parseEid().parseRestore().parseIds("item").parseItemGuid("target").parseSourceType();
                        // Records the purchase source before either flow starts, so any subscribe
                        // event sent later carries it.
                        SubscribeEvent.updateSource(params.getSourceGuid());
                        if (params.isRestore()) {
                            restoreSubscriptions(params, iapUtils, activity, true, linkOpener);
                        } else {
                            // The snapshot taken here holds the purchase state from before the
                            // billing flow. purchaseItem reports it if the purchase fails.
                            purchaseItem(params, iapUtils, activity, new PurchaseSnapshot());
                        }
                        break;
                    case "iap_restore":
                        params.parseEid().parseIds("item");
                        restoreSubscriptions(params, iapUtils, activity, false, linkOpener);
                        break;

                    case "item_info":
                        params.parseEid().parseIds("ids").parseType();
                        // Here ids holds a JSON list of item metadata. type is applied to every
                        // item before its download status is checked.
                        queryAndSendItems(params.getIds(), params.getType(), params.getEid(), iapUtils);
                        break;
                    case "preview_info":
                        params.parseEid().parseIds("guid").parseType();
                        // For preview_info the "guid" key fills the ids field, which
                        // loadItemsAndSendInfo uses as a single collection or look GUID.
                        loadItemsAndSendInfo(params.getIds(), params.getType(), params.getEid());
                        break;
                    case "delete_item":
                        params.parseEid().parseIds("item").parseType();
                        // For delete_item the "item" key holds one item's JSON metadata, not a
                        // list.
                        deleteItem(params.getIds(), params.getType(), params.getEid());
                        break;

                    case "app_info":
                        params.parseEid();
                        sendAppInfoEvent(params.getEid());
                        break;
                    case "action":
                        handleDeeplink(activity, data);
                        break;

                }
                break;
        }

    }

    /**
     * Returns early, with no reply, when the guid, the payload's sub-items or the action type is
     * empty. Only "MakeupCollection" starts a download. For any other action type nothing is sent
     * back. item.payload must be non-null, because its subItems are read before any check on
     * payload.
     */
    public static void downloadItem(final ItemMetaData item, String eid, String actionType) {
        if (TextUtils.isEmpty(item.guid) || CollectionUtils2.isEmpty(item.payload.subItems) || TextUtils.isEmpty(actionType)) {
            return;
        }

        switch (actionType) {
            case "MakeupCollection":
                // Stored on the item so that sendDownloadEvent can tag the reply with this eid and
                // with "MakeupCollection" as its where value.
                item.eid = eid;
                item.actionType = actionType;
                CollectionDownloadState.downloadCollection(item.payload, item.type)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ConsumerSingleObserver<>(
                                isSuccessful -> {
                                    Log.d("IAPWebStoreHelper", "downloadItem success: " + isSuccessful);
                                    // A result of false and an error both report "fail". The page
                                    // cannot tell them apart.
                                    if (isSuccessful) {
                                        sendDownloadEvent(item, true, item.actionType);
                                    } else {
                                        sendDownloadEvent(item, false, item.actionType);
                                    }
                                },
                                throwable -> {
                                    Log.e("IAPWebStoreHelper", "downloadItem error: ", throwable);
                                    sendDownloadEvent(item, false, item.actionType);
                                }
                        ));
                break;
        }
    }

    /**
     * Only acts on a MakeupCollection request that has a sub-item. SKU sub-items open a SKU
     * deeplink, look sub-items reopen or edit the collection, and every other sub-item opens a
     * single-item deeplink. The fromCamera flag chosen for each deeplink decides between the
     * camera host and the photo-pick path.
     */
    public static void useItem(final Activity activity, final IAPStruct.UseItemResponse request) {
        if (TextUtils.isEmpty(request.guid) || TextUtils.isEmpty(request.type) || !"MakeupCollection".equals(request.type) || request.subItem == null) {
            return;
        }

        final SubItemInfo subItem = request.subItem;
        String subApiType = subItem.apiType;
        String type = subItem.type;

        final Deeplink.DeeplinkVisitor visitor = new DeeplinkUrlFactory();
        if (ApiType.SKU.getValue().equalsIgnoreCase(subApiType)) {
            // fromCamera is true when the SKU's feature type is in FEATURE_TYPES. For example, a
            // lip colour SKU produces a camera deeplink instead of a photo-pick one.
            String deeplinkUrl = new SkuDeeplink(subItem.skuGUID, subItem.skuItemGUID, type, FEATURE_TYPES.contains(BeautyMode.valueOfDeepLinkType(type).getFeatureType())).accept(visitor);
            openDeeplink(activity, deeplinkUrl, request);
        } else {
            if (MakeupMode.valueOfType(type) == MakeupMode.LOOKS) {
                final Intent intent = activity.getIntent();
                if (intent == null) {
                    return;
                }

                // These extras exist when the activity was started from a collection page. When
                // both are present the collection is reopened in the same mode instead of building
                // a new deeplink. Any editMode other than "Edit" reopens it in Live mode.
                final String iapPageUrl = intent.getStringExtra("TRY_MAKEUP_COLLECTION");
                String editMode = intent.getStringExtra("editMode");

                if (!TextUtils.isEmpty(iapPageUrl) && !TextUtils.isEmpty(editMode)) {
                    switch (editMode) {
                        case "Edit":
                            ActionUrlHelper.openCollection(activity, Uri.parse(iapPageUrl), "Edit", intent);
                            break;
                        default:
                            ActionUrlHelper.openCollection(activity, Uri.parse(iapPageUrl), "Live", intent);
                            break;
                    }

                    return;
                }

                // Reached only when iapPageUrl is empty. In Edit mode the look is applied by
                // opening the editor with a UseTemplate for the sub-item under this collection,
                // rather than through a URL.
                if (!TextUtils.isEmpty(editMode) && editMode.equals("Edit")) {
                    // Marks this use as not coming from the store before the editor starts.
                    DownloadUseUtils.setUseFromStore(false);
                    final DownloadUseUtils.UseTemplate useTemplate = new DownloadUseUtils.UseTemplate(subItem.guid, MakeupMode.LOOKS, BeautyMode.UNDEFINED, true, request.guid);
                    final Intent intentToEditEntry = ActivityNavigator.createEditIntent(activity);
                    intentToEditEntry.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", useTemplate);
                    activity.startActivity(intentToEditEntry);
                    return;
                }

                // Builds a deeplink for the look within this collection in Live mode, and passes
                // the current intent along so the opened screen can read its extras.
                String url = new CollectionDeeplink(request.guid, subItem.guid, true).accept(visitor);
                ActionUrlHelper.openCollection(activity, Uri.parse(url), "Live", intent);
            } else {
                // Maps the sub-item type to a BeautyMode. That mode decides both the URL segment
                // and, through FEATURE_TYPES, whether the camera host is used.
                BeautyMode beautyMode = BeautyMode.valueOfMakeupItemType(type);
                final String deeplinkUrl = new UseItemDeeplink(subItem.guid, beautyMode, FEATURE_TYPES.contains(beautyMode.getFeatureType())).accept(visitor);
                openDeeplink(activity, deeplinkUrl, request);
            }
        }
    }

    /**
     * The extras tell LivePreviewActivity to preview the whole collection. The preview type is
     * "Look" when called from the edit-confirm dialog and "MakeupCollection" otherwise.
     */
    public static void openLivePreview(final Activity activity, final String iapPageUrl, final String collectionGuid, boolean isFromShowEditConfirmDialog, final String utmSource) {
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", isFromShowEditConfirmDialog ? "Look" : "MakeupCollection");
        intent.putExtra("TRY_MAKEUP_COLLECTION", iapPageUrl);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", collectionGuid);
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        intent.putExtra("UTM_SOURCE", utmSource);
        // Registers the collection as pending unlock before the preview starts, so it is already
        // set while the preview runs.
        UnlockHelper.setPendingUnlock(collectionGuid);
        // The same request code as openFreeTryPreview, so the caller's result handling cannot tell
        // which of the two previews returned.
        int previewActivityCode = 1205;
        activity.startActivityForResult(intent, previewActivityCode);
    }

    public static void openFreeTry(final Activity activity, final IAPStruct.FreeTryResponse freeTry) {
        openFreeTryPreview(activity, freeTry.item, freeTry.itemGUID);
    }

    /**
     * Passes the item to the web activity and removes it from the listeners before the preview
     * starts. As a result, the download event sent at the end reaches only the listeners that
     * remain, not this activity.
     */
    private static void openFreeTryPreview(final Activity activity, final ItemMetaData item, final String tryItemGuid) {
        if (activity instanceof IAPWebViewActivity) {
            ((IAPWebViewActivity) activity).setItemMetaData(item);
            removeListener((ActionListener) activity);
        }

        Intent intent = createLivePreviewIntent(activity, item, tryItemGuid);
        int previewActivityCode = 1205;
        activity.startActivityForResult(intent, previewActivityCode);

        sendDownloadEvent(item, true, item.actionType);
    }

    /**
     * Unlike openLivePreview, this intent adds the specific item GUID to try and the full item
     * metadata in its string form, and it does not add the collection URL or a UTM source.
     */
    private static Intent createLivePreviewIntent(Activity activity, ItemMetaData item, String tryItemGuid) {
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", item.type);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", item.guid);
        intent.putExtra("LIVE_PREVIEW_ITEM_GUID", tryItemGuid);
        intent.putExtra("LIVE_PREVIEW_ITEM_METADATA", item.toString());
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        return intent;
    }

    /**
     * Builds minimal metadata from the request. actionType is set to the request type, so the
     * success reply carries where "MakeupCollection".
     */
    private static void openDeeplink(final Activity activity, String deeplinkUrl, final IAPStruct.UseItemResponse item) {
        final ItemMetaData itemMetaData = new ItemMetaData();
        itemMetaData.eid = item.eid;
        itemMetaData.guid = item.guid;
        itemMetaData.type = item.type;
        itemMetaData.actionType = item.type;

        try {
            if (activity instanceof IAPWebViewActivity) {
                ((IAPWebViewActivity) activity).setItemMetaData(itemMetaData);
                removeListener((ActionListener) activity);
            }

            // The back-target intent reopens the collection's store page, so leaving the
            // deeplinked screen returns the user to that page. buildCollectionUrl may return null
            // when no base URL is known.
            Intent webIntent = ActivityNavigator.createWebStoreIntent(activity, buildCollectionUrl(item.guid));
            Intent intent = new Intent();
            intent.putExtra(activity.getString(R.string.BACK_TARGET_INTENT), webIntent);

            ActionUrlHelper.startActivityByActionUrl(deeplinkUrl, activity, intent);
        } catch (Throwable e) {
            Log.d("IAPWebStoreHelper", "openDeeplinkUrl ActionUrlHelper.startActivityByActionUrl failed", e);
            // The dialog is posted to the main thread because this method may run from any thread.
            // The early return skips the success download event, so the page gets no reply on
            // failure.
            AppContext.runOnMainThread(() -> showUnsupportedDeeplinkDialog(activity));
            return;
        }

        sendDownloadEvent(itemMetaData, true, itemMetaData.actionType);
    }

    private static void showUnsupportedDeeplinkDialog(Activity activity) {
        ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
    }

    /**
     * The reply's where value is item.actionType, not the where argument. For example, a delete
     * reply goes out as "delete_item" and a collection download as "MakeupCollection". The payload
     * holds only the item GUID and "success" or "fail".
     */
    private static void sendDownloadEvent(ItemMetaData item, boolean isSuccessful, String where) {
        final IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        switch (where) {
            case "delete_item":
                break;
        }

        event.eid = item.eid;
        event.payload = new IAPStruct.PayloadDownload(item.guid, isSuccessful ? SUCCESS : FAIL);
        notifyListeners("", item.actionType, event);
    }

    /**
     * Sends device and app details together with the init object. initObj is null when there is
     * neither a live nor a readable cached init response.
     */
    private static void sendAppInfoEvent(String eid) {
        final IAPStruct.PayloadAppInfo payload = new IAPStruct.PayloadAppInfo();
        payload.appInfo = buildAppInfo();
        payload.initObj = buildInitObject();

        IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        event.eid = eid;
        event.payload = payload;

        notifyListeners("", "app_info", event);
    }

    /**
     * Parses ids as a JSON list and drops null entries. Each item gets its type and download
     * status one at a time; concatMapSingle keeps the input order. The whole list then goes to the
     * purchase check on the main thread. The reply is sent once for the whole list, not once per
     * item.
     */
    private static void queryAndSendItems(final String ids, final String type, final String eid, final IAPUtils iapUtils) {
        Observable.fromIterable(Collections2.filter(Model.parseList(ItemMetaData.class, ids), IAPWebStoreHelper::isNonNull))
                .concatMapSingle(item -> {
                    item.type = type;
                    return getDownloadStatus(item).map(downloaded -> {
                        item.download = downloaded;
                        return item;
                    });
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers2.singleObserver(items -> purchaseOrSendItemInfo(items, eid, iapUtils, type)));
    }

    /**
     * Only "MakeupCollection" and "Look" are answered. An empty guid or type, or any other type,
     * sends no reply at all.
     */
    private static void loadItemsAndSendInfo(final String guid, final String type, final String eid) {
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(type)) {
            return;
        }

        switch (type) {
            case "MakeupCollection":
            case "Look":
                break;
            default:
                return;
        }

        // A look counts as a single item, so itemSize is 1. The title is read with fromCallable,
        // which runs the lookup only when subscribed.
        if (MakeupMode.valueOfType(type) == MakeupMode.LOOKS) {
            Single.fromCallable(() -> PanelDataCenter.getLookName(guid))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxSchedulers2.singleObserver(
                            lookName -> {
                                ItemMetaData item = new ItemMetaData();
                                item.contentTitle = lookName;
                                item.itemSize = 1;
                                item.selectedIndex = 0;
                                sendPreviewInfoEvent(item, eid);
                            }
                    ));
        } else {
            PanelDataCenter.getCollectionInfo(guid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxSchedulers2.singleObserver(
                            collectionInfo -> {
                                // The collection's stored metadata is parsed as a Payload. The
                                // item count is the number of its sub-items; for example, five
                                // sub-items give itemSize 5. The index is always 0.
                                Payload payload = JsonParser.INSTANCE.fromJson(collectionInfo.getCollectionMeta(), Payload.class);
                                ItemMetaData item = new ItemMetaData();
                                item.contentTitle = payload.title;
                                item.itemSize = payload.subItems.size();
                                item.selectedIndex = 0;
                                sendPreviewInfoEvent(item, eid);
                            }
                    ));
        }
    }

    /**
     * Refuses every deeplink in a China store build. Otherwise it accepts only a URI whose first
     * path segment equals the IAP page host string. A failed launch also shows the
     * unsupported-deeplink dialog, so the user always sees a response to a rejected link.
     */
    private static void handleDeeplink(final Activity activity, final Uri data) {
        if (StoreProvider.CURRENT.isChina()) {
            ActionUrlHelper.showMessageDialog(activity, R.string.bc_live_coin_billing_not_support, (dialog, which) -> dialog.dismiss());
            return;
        }

        final List<String> segments = data.getPathSegments();
        if (CollectionUtils2.isEmpty(segments) || !activity.getString(R.string.host_iap_page).equals(segments.get(0))) {
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
            return;
        }

        try {
            // Passes the activity's own intent along, so the target screen receives the same
            // extras this activity was started with.
            ActionUrlHelper.startActivityByActionUrl(data.toString(), activity, activity.getIntent());
        } catch (Throwable e) {
            Log.d("IAPWebStoreHelper", "handleDeeplink ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> {
                dialog.dismiss();
            });
        }
    }

    /**
     * Sends the title, item count and selected index under "preview_info" with the request's eid.
     */
    private static void sendPreviewInfoEvent(ItemMetaData item, String eid) {
        IAPStruct.PayloadPreviewInfoRequest event = new IAPStruct.PayloadPreviewInfoRequest();
        event.eid = eid;
        event.payload = new IAPStruct.PayloadDeeplinkPreviewInfo(item.contentTitle, item.itemSize, item.selectedIndex);

        notifyListeners("", "preview_info", event);
    }

    @SuppressLint("CheckResult")
    private static void deleteItem(final String item, final String type, final String eid) {
        final ItemMetaData itemMetaData = loadItemMetadata(item, type, eid);
        if (itemMetaData == null) {
            return;
        }

        itemMetaData.actionType = "delete_item";

        // Only collections can be deleted, matched here case-insensitively. For any other type no
        // deletion runs and a "fail" reply is sent at once.
        if ("MakeupCollection".equalsIgnoreCase(type)) {
            PanelDataCenter.deleteCollection(itemMetaData.guid).subscribe(
                    () -> sendDownloadEvent(itemMetaData, true, itemMetaData.actionType),
                    error -> {
                        Log.e("IAPWebStoreHelper", "deleteItem guid= " + itemMetaData.guid, error);
                        sendDownloadEvent(itemMetaData, false, itemMetaData.actionType);
                    }
            );
        } else {
            sendDownloadEvent(itemMetaData, false, itemMetaData.actionType);
        }
    }

    /**
     * Returns null when the JSON cannot be parsed into an ItemMetaData. Otherwise it attaches the
     * request type and eid so that replies can be routed.
     */
    private static ItemMetaData loadItemMetadata(String item, String type, String eid) {
        final ItemMetaData metaData = Model.fromJson(ItemMetaData.class, item);

        if (metaData != null) {
            metaData.type = type;
            metaData.eid = eid;
        }

        return metaData;
    }

    /**
     * Maps the download check to the strings the page expects: "downloaded" or "not". It gives ""
     * when the item has no type, without checking storage. Only collections are ever checked, so
     * any other type reports "not".
     */
    public static Single<String> getDownloadStatus(final ItemMetaData item) {
        if (TextUtils.isEmpty(item.type)) {
            return Single.just("");
        }

        return isDownloaded(item).map(isDownloaded -> {
            return isDownloaded ? "downloaded" : "not";
        });
    }

    private static Single<Boolean> isDownloaded(final ItemMetaData item) {
        if ("MakeupCollection".equals(item.type)) {
            return PanelDataCenter.isCollectionDownloaded(item.guid);
        }

        return Single.just(false);
    }

    /**
     * When the base item is owned, collectPurchaseIds has already marked every item as purchased
     * and returned an empty list, so billing is skipped. On a billing error the reply still goes
     * out, with purchase flags left as they came from the page JSON.
     */
    private static void purchaseOrSendItemInfo(List<ItemMetaData> items, String eid, IAPUtils iapUtils, String type) {
        ArrayList<String> purchaseIdList = collectPurchaseIds(items);

        if (!CollectionUtils2.isEmpty(purchaseIdList) && !IAPInfo.getInstance().isBaseItemPurchased()) {
            iapUtils.queryInventory(purchaseIdList, new BillingListeners.QueryListener() {
                @Override
                public void onQueried(List<String> purchasedSkus) {
                    for (ItemMetaData item : items) {
                        // An item counts as purchased only if its pid is in the owned SKU list.
                        // Items with no pid are marked not purchased here.
                        item.purchase = purchasedSkus.contains(item.pid);
                    }
                    sendItemInfoEvent(items, eid);
                }

                @Override
                public void onError(int errorCode) {
                    sendItemInfoEvent(items, eid);
                }
            });
        } else {
            sendItemInfoEvent(items, eid);
        }
    }

    private static void sendItemInfoEvent(List<ItemMetaData> itemMetaData, String eid) {
        IAPStruct.BCEventItemInfoRequest event = new IAPStruct.BCEventItemInfoRequest();
        event.eid = eid;
        event.payload = buildItemInfoPayloads(itemMetaData);

        notifyListeners("", "item_info", event);
    }

    /**
     * Keeps one entry per item, in the same order, with only the guid, the download status string
     * and the purchase flag.
     */
    private static List<IAPStruct.PayloadItemInfo> buildItemInfoPayloads(final List<ItemMetaData> itemList) {
        List<IAPStruct.PayloadItemInfo> payloads = new ArrayList<>();
        for (ItemMetaData item : itemList) {
            payloads.add(new IAPStruct.PayloadItemInfo(item.guid, item.download, item.purchase));
        }

        return payloads;
    }

    /**
     * Most values come from Value and device settings. The constant strings are fixed protocol
     * fields that the page reads.
     */
    private static IAPStruct.AppInfo buildAppInfo() {
        IAPStruct.AppInfo appInfo = new IAPStruct.AppInfo();

        Globals g = Globals.getInstance();
        appInfo.appversion = Value.getAppVersion();
        appInfo.hwid = Value.getHardwareId(g);
        appInfo.lang = Value.getLanguage();
        appInfo.country = CountrySettings.getCountryCode();
        appInfo.model = Value.MODEL;
        appInfo.phoneid = Value.getPhoneId();
        appInfo.platform = "Android";
        appInfo.product = "Face Makeup Camera ";
        appInfo.resolution = Value.getResolution(g);
        appInfo.sr = Value.getScreenResolution(g);
        appInfo.timezone = Value.getTimeZone();
        appInfo.vendor = Value.VENDOR;
        appInfo.version = "1.0";
        appInfo.versiontype = "for Android";
        appInfo.umaId = UMAUniqueID.getId(g);
        appInfo.osversion = Build.VERSION.SDK_INT;

        // A China store build reports buildType "CN" and iap false, so the page can hide
        // purchasing. Other builds leave buildType unset.
        if (StoreProvider.CURRENT.isChina()) {
            appInfo.buildType = "CN";
            appInfo.iap = false;
        } else {
            appInfo.iap = true;
        }

        // hd is true only when the saved photo quality is SMART_HD.
        appInfo.hd = PreferenceHelper.getPhotoQuality() == PhotoQuality.SMART_HD;
        appInfo.subscribeVer = "2.0";
        List<IAPStruct.TemplateVerList> verList = new ArrayList<>();
        verList.add(new IAPStruct.TemplateVerList("MakeupCollection", Float.valueOf("4.0")));
        // Sent as the string form of the list, not as a nested JSON array.
        appInfo.templateVer = verList.toString();
        appInfo.videoRecord = com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures.isSupportedDevice();
        appInfo.adUnitContetVer = "7.0";
        return appInfo;
    }

    /**
     * The live response is copied field by field. The cached fallback instead parses the whole
     * stored JSON straight into InitObject. Any parse failure returns null.
     */
    private static IAPStruct.InitObject buildInitObject() {
        final DomainResponse initDomain = YMKInitDomainHandler.getResponse();
        if (initDomain == null) {
            try {
                final String responseJson = PreferenceHelper.getInitDomainResponse();
                return Model.fromJson(IAPStruct.InitObject.class, new JSONObject(responseJson));
            } catch (Exception e) {
                return null;
            }
        } else {
            IAPStruct.InitObject initObject = new IAPStruct.InitObject();
            initObject.status = initDomain.getStatus().toString();
            initObject.adDomain = initDomain.getAdDomain();
            initObject.adTestbedDomain = initDomain.getAdTestbedDomain();
            initObject.feedbackdomain = initDomain.getFeedbackDomain();
            initObject.feedbacktestbeddomain = initDomain.getFeedbackTestbedDomain();
            initObject.productiondomain = initDomain.getProductionDomain();
            initObject.testbeddomain = initDomain.getTestbedDomain();
            initObject.appVersion = initDomain.getAppVersion();
            initObject.sendFeedback = initDomain.getSendFeedback();
            initObject.countryCode = CountrySettings.getCountryCode();
            initObject.adHours = initDomain.getAdHours();
            initObject.heServerDomain = initDomain.getHeServerDomain();
            initObject.amazonCDNDomain = initDomain.getAmazonCdnDomain();
            initObject.allowNotifyEndHour = initDomain.getAllowNotifyEndHour();
            initObject.allowNotifyStartHour = initDomain.getAllowNotifyStartHour();
            initObject.pollMins = initDomain.getPollMins();
            initObject.perfectcorpdomain = initDomain.getPerfectcorpDomain();
            initObject.perfectcorptestbeddomain = initDomain.getPerfectcorpTestbedDomain();

            return initObject;
        }
    }

    /**
     * Reports two flags: whether the base item is purchased and whether the SKU item is purchased.
     */
    private static void sendIapStateEvent(DeeplinkParams params) {
        final IAPStruct.PayloadIapState payload = new IAPStruct.PayloadIapState(IAPInfo.getInstance().isBaseItemPurchased(), IAPInfo.getInstance().isSkuItemPurchased());

        IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        event.eid = params.getEid();
        event.payload = payload;
        notifyListeners("", "iap_state", event);
    }

    /**
     * Replies with one entry per item that has a pid. Each entry carries the page's own price and
     * amount and whether the SKU is owned. Items without a pid are left out. When the base item is
     * owned, collectPurchaseIds returns an empty list, so this path reports "iap_error" as well.
     */
    private static void handleIapInfo(DeeplinkParams params, IAPUtils iapUtils) {
        List<ItemMetaData> infoMetaData = Model.parseList(ItemMetaData.class, params.getIds());
        ArrayList<String> purchaseIdList = collectPurchaseIds(infoMetaData);

        if (CollectionUtils2.isEmpty(purchaseIdList)) {
            notifyListeners("[getIapInfo] getPurchaseIdList is empty", "iap_error", null);
            return;
        }

        iapUtils.queryInventory(purchaseIdList, new BillingListeners.QueryListener() {
            @Override
            public void onQueried(List<String> purchasedSkus) {
                IAPStruct.IapInfoRequest event = new IAPStruct.IapInfoRequest();
                event.eid = params.getEid();
                event.payload = new ArrayList<>();
                for (ItemMetaData item : infoMetaData) {
                    if (!TextUtils.isEmpty(item.pid)) {
                        event.payload.add(new IAPStruct.PayloadIapInfo(item.pid, item.price, item.amount, purchasedSkus.contains(item.pid)));
                    }
                }
                notifyListeners("", "iap_info", event);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners("[getIapInfo] query failed: " + errorCode, "iap_error", null);
            }
        });
    }

    /**
     * Has two effects. When the base item is owned, it sets purchase to true on every item and
     * returns an empty list. Otherwise it leaves the flags unchanged and collects every non-empty
     * pid, duplicates included.
     */
    private static ArrayList<String> collectPurchaseIds(List<ItemMetaData> infoMetaData) {
        ArrayList<String> purchaseIdList = new ArrayList<>();
        for (ItemMetaData itemMetaData : infoMetaData) {
            if (IAPInfo.getInstance().isBaseItemPurchased()) {
                itemMetaData.purchase = true;
            } else {
                if (!TextUtils.isEmpty(itemMetaData.pid)) {
                    purchaseIdList.add(itemMetaData.pid);
                }
            }
        }

        return purchaseIdList;
    }

    /**
     * The restore list arrives as JSON in the ids field. A missing or unparsable list becomes an
     * empty one, so the returned list and its subscribe field are never null. The extra pid is
     * added only when it is non-empty.
     */
    private static IAPStruct.SubscribedList appendSubscribedItem(String pid, DeeplinkParams params) {
        IAPStruct.SubscribedList restoreList = Model.fromJson(IAPStruct.SubscribedList.class, params.getIds());

        if (restoreList == null) {
            restoreList = new IAPStruct.SubscribedList();
        }

        if (restoreList.subscribe == null) {
            restoreList.subscribe = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(pid)) {
            restoreList.subscribe.add(new IAPStruct.IapItem(pid));
        }

        return restoreList;
    }

    @SuppressLint("CheckResult")
    private static void restoreSubscriptions(final DeeplinkParams params, final IAPUtils iapUtils, final Activity activity, final boolean isFromIapPurchase, PolicyLinkOpener linkOpenrt) {
        if (isFromIapPurchase && !params.isRestore()) {
            throw new RuntimeException("Don't need to restore and call wrong function");
        }

        IAPStruct.SubscribedList restoreList = appendSubscribedItem(IapSkuIds.getSkuForTestStatus(), params);
        Set<String> restoreSet = new HashSet<>();

        for (IAPStruct.IapItem item : restoreList.subscribe) {
            if (!TextUtils.isEmpty(item.pid)) {
                restoreSet.add(item.pid);
            }
        }

        if (restoreSet.isEmpty()) {
            showNetworkErrorAndRestore(params, activity, isFromIapPurchase);
        } else {
            NetworkRequests.fetchStringList().map(new Function() {
                @Override
                public Object apply(Object object) throws Exception {
                    return mergePids((ArrayList<String>) object);
                }

                // Adds the fetched pids to the set shared with the enclosing method. Duplicates
                // collapse, and the returned list has no defined order.
                public ArrayList<String> mergePids(ArrayList<String> object) {
                    restoreSet.addAll(object);
                    return new ArrayList<>(restoreSet);
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                @Override
                public void accept(Object pids) throws Exception {
                    onPidsReady((ArrayList<String>) pids);
                }

                public void onPidsReady(ArrayList<String> pids) {
                    restorePurchasedItems(params, pids, iapUtils, activity, isFromIapPurchase, linkOpenrt);
                }
            }, new Consumer() {
                @Override
                public void accept(Object throwable) throws Exception {
                    onRestoreError((Throwable) throwable);
                }

                public void onRestoreError(Throwable throwable) {
                    showNetworkErrorAndRestore(params, activity, isFromIapPurchase);
                }
            });
        }

    }

    /**
     * Asks billing about every merged pid. In the purchase flow the reply carries no purchase
     * record, only the freshly built snapshot's pid list and state. In the restore flow it lists
     * every owned SKU. A billing error falls back to the network-error reply.
     */
    private static void restorePurchasedItems(final DeeplinkParams params, ArrayList<String> items, IAPUtils iapUtils, final Activity activity, boolean isFromIapPurchase, PolicyLinkOpener linkOpenrt) {
        boolean isRestore = IAPInfo.getInstance().isSkuItemPurchased();
        iapUtils.queryItems(true, items, new BillingListeners.QueryListener() {
            @Override
            public void onQueried(List<String> purchasedSkus) {
                // Built after the query returns, so the state and pid list reflect any purchases
                // the query restored.
                PurchaseSnapshot snapshot = new PurchaseSnapshot();
                if (isFromIapPurchase) {
                    syncAndSendPurchase(null, snapshot.pidList, snapshot.state, params, activity);
                } else {
                    ArrayList<IAPStruct.IapItem> owned = new ArrayList<>();
                    for (String pid : purchasedSkus) {
                        owned.add(new IAPStruct.IapItem(pid));
                    }
                    syncAndSendRestore(snapshot.state, owned, params, activity);
                }
            }

            @Override
            public void onError(int errorCode) {
                showNetworkErrorAndRestore(params, activity, isFromIapPurchase);
            }
        });
    }

    /**
     * Shows a toast whose text depends on whether any network is available, then replies with the
     * current snapshot. The purchase flow sends a null purchase record and null pid list. The
     * restore flow sends the snapshot's pids.
     */
    private static void showNetworkErrorAndRestore(DeeplinkParams params, Activity activity, boolean isFromIapPurchase) {
        ToastUtils.show(ConnectionUtils.isNetworkAvailable() ? R.string.network_server_not_available : R.string.network_not_available);
        PurchaseSnapshot snapshot = new PurchaseSnapshot();

        if (isFromIapPurchase) {
            syncAndSendPurchase(null, null, snapshot.state, params, activity);
        } else {
            syncAndSendRestore(snapshot.state, snapshot.pidList.pids, params, activity);
        }
    }

    /**
     * The target JSON is parsed twice, once as an IapItem for the pid and once for the trial days.
     * A missing pid is reported like a network failure in the purchase flow. The trial day count
     * is kept within 0 to 366.
     */
    private static void purchaseItem(final DeeplinkParams params, final IAPUtils iapUtils, final Activity activity, final PurchaseSnapshot snapshot) {
        IAPStruct.IapItem iapItem = Model.fromJson(IAPStruct.IapItem.class, params.getItemGuid());
        IAPStruct.TrialDay trialDay = Model.fromJson(IAPStruct.TrialDay.class, params.getItemGuid());

        if (iapItem == null || TextUtils.isEmpty(iapItem.pid)) {
            showNetworkErrorAndRestore(params, activity, true);
            Log.d("IAPWebStoreHelper", "Purchase fail. Parse Error.");
            return;
        }

        int trialPeriodDay = clampDayCount(Objects.requireNonNull(trialDay).getTrialDayOrDefault());

        iapUtils.purchaseItem(activity, iapItem.pid, true, new BillingListeners.PurchaseListener() {
            @Override
            public void onPurchased(String sku) {
                // A new snapshot is taken after purchase so the reply shows the new ownership
                // state. The failure path reuses the snapshot from before the purchase.
                PurchaseSnapshot purchased = new PurchaseSnapshot();
                syncAndSendPurchase(new IAPStruct.IapPurchase(sku, SUCCESS), purchased.pidList, purchased.state, params, activity);
            }

            @Override
            public void onError(int errorCode) {
                syncAndSendPurchase(new IAPStruct.IapPurchase(iapItem.pid, "fail"), snapshot.pidList, snapshot.state, params, activity);
            }
        });
    }

    /**
     * Keeps a day count within 0 to 366. For example, -5 becomes 0, 400 becomes 366 and 30 stays
     * 30.
     */
    private static int clampDayCount(int dayCount) {
        if (dayCount < 0) {
            return 0;
        } else if (dayCount > 366) {
            return 366;
        } else {
            return dayCount;
        }
    }

    /**
     * Calls each registered listener in turn on the calling thread. A listener must not add or
     * remove listeners from inside onActionResult, because the HashSet iterator is fail-fast and
     * would throw ConcurrentModificationException.
     */
    private static void notifyListeners(String data, String where, Model model) {
        for (ActionListener l : listeners) {
            l.onActionResult(data, where, model);
        }
    }

    /**
     * IAPPayloads.load runs as soon as this method is called, on the caller's thread. The
     * collection inserts and the preference writes run on the background scheduler when the
     * Completable is subscribed. flatMapSingle may run inserts concurrently, so the saved GUID
     * list need not match the payload order.
     */
    private static Completable syncPurchaseState() {
        final IAPPayloads.Snapshot bundle = IAPPayloads.load();
        final Collection<Payload> payloads = bundle.getPayloads();
        final Map<String, MakeupItemMetadata> metadataMap = bundle.getMetadataMap();

        return Observable.fromIterable(payloads)
                .flatMapSingle(payload -> PanelDataCenter.insertCollection(payload).andThen(Single.just(payload.collectionGUID)))
                .toList()
                .flatMapCompletable(purchasedCollectionList -> {
                    PreferenceHelper.setPurchasedCollections(purchasedCollectionList);

                    // Stores each collection's metadata as its JSON string, keyed by GUID. Null
                    // entries are skipped, and the whole map is written as one JSON preference
                    // value.
                    final Map<String, String> guidToStateMap = new HashMap<>();
                    for (String guid : metadataMap.keySet()) {
                        MakeupItemMetadata metadata = metadataMap.get(guid);
                        if (metadata != null) {
                            guidToStateMap.put(guid, metadata.toJson().toString());
                        }
                    }
                    PreferenceHelper.setCollectionMetadata(JsonParser.INSTANCE.toJson(guidToStateMap));
                    return Completable.complete();
                })
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
    }

    /**
     * The purchase reply waits until syncPurchaseState completes and is then sent on the main
     * thread, so listeners see the stored collections already in place.
     */
    private static void syncAndSendPurchase(IAPStruct.IapPurchase iapPurchase, IAPStruct.PidList pidList, IAPStruct.PayloadIapState state, DeeplinkParams params, Activity activity) {
        syncPurchaseState().observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.completableObserver(() -> sendPurchaseEvent(iapPurchase, activity, params, pidList, state)));
    }

    /**
     * A purchase whose status is "success" sets RESULT_OK on the activity and logs a "yes"
     * subscribe event with its pid. A null record or any other status logs "no". The reply is sent
     * in both cases.
     */
    private static void sendPurchaseEvent(IAPStruct.IapPurchase iapPurchase, Activity activity, DeeplinkParams params, IAPStruct.PidList pidList, IAPStruct.PayloadIapState state) throws Exception {
        if (iapPurchase != null && iapPurchase.status.equals(SUCCESS)) {
            activity.setResult(Activity.RESULT_OK);
            new SubscribeEvent.Builder("yes", iapPurchase.pid).send();
        } else {
            new SubscribeEvent.Builder("no", null).send();
        }

        IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        event.eid = params.getEid();
        event.payload = new IAPStruct.PayloadIapPurchase(iapPurchase, pidList, state);

        notifyListeners("", "iap_purchase", event);
    }

    /**
     * Like syncAndSendPurchase, this sends the restore reply only after the sync completes, on the
     * main thread.
     */
    private static void syncAndSendRestore(final IAPStruct.PayloadIapState payload, final ArrayList<IAPStruct.IapItem> pidList, final DeeplinkParams params, final Activity activity) {
        syncPurchaseState()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.completableObserver(() -> sendRestoreEvent(pidList, activity, params, payload)));
    }

    /**
     * RESULT_OK is set whenever a pid list is present, even an empty one.
     */
    private static void sendRestoreEvent(ArrayList pidList, Activity activity, DeeplinkParams params, IAPStruct.PayloadIapState payload) throws Exception {
        if (pidList != null) {
            activity.setResult(Activity.RESULT_OK);
        }

        IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        event.eid = params.getEid();
        event.payload = new IAPStruct.PayloadIapRestore(pidList, payload);

        notifyListeners("", "iap_restore", event);
    }

    /**
     * Null is ignored. Registration lasts until removeListener, because the set holds a strong
     * reference.
     */
    public static void addListener(ActionListener a) {
        if (a != null) {
            listeners.add(a);
        }
    }

    public static void removeListener(ActionListener a) {
        if (a != null) {
            listeners.remove(a);
        }
    }

    /**
     * Captures the purchase state at the moment of construction. state holds the base and SKU
     * purchase flags. pidList holds the test-status SKU when the SKU item is owned, then the
     * subscription SKU when the base item is owned. For example, if both are owned it holds two
     * entries in that order. If neither is owned it is empty.
     */
    public static class PurchaseSnapshot {
        final boolean restoreEnabled;
        final boolean purchaseEnabled;
        IAPStruct.PayloadIapState state;
        IAPStruct.PidList pidList;

        PurchaseSnapshot() {
            this.restoreEnabled = IAPInfo.getInstance().isSkuItemPurchased();
            this.purchaseEnabled = IAPInfo.getInstance().isBaseItemPurchased();
            this.state = new IAPStruct.PayloadIapState(purchaseEnabled, restoreEnabled);
            this.pidList = new IAPStruct.PidList();

            if (this.restoreEnabled) {
                this.pidList.pids.add(new IAPStruct.IapItem(IapSkuIds.getSkuForTestStatus()));
            }

            if (this.purchaseEnabled) {
                this.pidList.pids.add(new IAPStruct.IapItem(IapBaseItem.getSubscriptionSku()));
            }
        }
    }

    /**
     * Feature types whose items open in the live camera. For any other feature type, the use-item
     * and SKU deeplinks use the photo-pick path instead.
     */
    private static final List<SkuBeautyMode.FeatureType> FEATURE_TYPES = ImmutableList.of(
            LiveCategoryCtrl.LiveCategory.HAIR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_LINER.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYELASHES.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.LIP_COLOR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.BLUSH.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_CONTACT.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.FOUNDATION.getFeatureType()
    );

    /**
     * Each deeplink calls the visit method that matches its own class. DeeplinkUrlFactory then
     * builds the URL string for it without type checks.
     */
    @FunctionalInterface
    private interface Deeplink {
        String accept(DeeplinkVisitor visitor);

        interface DeeplinkVisitor {
            String visitCollection(CollectionDeeplink deeplink);

            String visitUseItem(UseItemDeeplink deeplink);

            String visitSku(SkuDeeplink deeplink);
        }
    }

    /**
     * Describes a look within a collection. isLive selects the Live or Edit editMode value in the
     * URL.
     */
    private static class CollectionDeeplink implements Deeplink {
        private String guid;
        private final String lookGuid;
        private final boolean isLive;

        CollectionDeeplink(String guid, String lookGuid, boolean isLive) {
            this.guid = guid;
            this.lookGuid = lookGuid;
            this.isLive = isLive;
        }

        @Override
        public String accept(DeeplinkVisitor visitor) {
            return visitor.visitCollection(this);
        }
    }

    /**
     * Describes one makeup item. beautyMode supplies the URL segment and decides between a palette
     * and a pattern parameter.
     */
    private static class UseItemDeeplink implements Deeplink {
        private final String guid;
        private final BeautyMode beautyMode;
        private final boolean fromCamera;

        UseItemDeeplink(String guid, BeautyMode beautyMode, boolean fromCamera) {
            this.guid = guid;
            this.beautyMode = beautyMode;
            this.fromCamera = fromCamera;
        }

        @Override
        public String accept(DeeplinkVisitor visitor) {
            return visitor.visitUseItem(this);
        }
    }

    /**
     * Describes a SKU item. deepLinkType is used as the path segment as given.
     */
    private static class SkuDeeplink implements Deeplink {
        private final String skuGuid;
        private final String skuItemGuid;
        private final String deepLinkType;
        private final boolean fromCamera;

        SkuDeeplink(String skuGuid, String skuItemGuid, String deepLinkType, boolean fromCamera) {
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.deepLinkType = deepLinkType;
            this.fromCamera = fromCamera;
        }

        @Override
        public String accept(DeeplinkVisitor visitor) {
            return visitor.visitSku(this);
        }
    }

    /**
     * Turns each deeplink kind into an app-scheme URI. Collections always use the action host. The
     * other two kinds use the camera host when fromCamera is true, and otherwise the action host
     * with the photo-pick path.
     */
    private static class DeeplinkUrlFactory implements Deeplink.DeeplinkVisitor {
        @Override
        public String visitCollection(CollectionDeeplink deeplink) {
            final Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(ColorUtils.getString(R.string.appscheme))
                    .authority(ColorUtils.getString(R.string.action));
            uriBuilder.path(ColorUtils.getString(R.string.tryMakeupCollection));
            // The collection GUID is optional. LkGuid, editMode and the two version parameters are
            // always added, even when lookGuid is null.
            if (!TextUtils.isEmpty(deeplink.guid)) {
                uriBuilder.appendQueryParameter("guid", deeplink.guid);
            }
            uriBuilder.appendQueryParameter("LkGuid", deeplink.lookGuid);
            uriBuilder.appendQueryParameter("editMode", deeplink.isLive ? "Live" : "Edit");
            uriBuilder.appendQueryParameter("MkVer", "38.0");
            uriBuilder.appendQueryParameter("CoVer", "4.0");
            return uriBuilder.build().toString();
        }

        @Override
        public String visitUseItem(UseItemDeeplink deeplink) {
            final Uri.Builder builder = buildBaseUri(deeplink.fromCamera);
            // Without the camera, the photo-pick path comes first, so the item segment is appended
            // after it.
            if (!deeplink.fromCamera) {
                builder.path(ColorUtils.getString(R.string.a_pickphoto));
            }

            final BeautyMode beautyMode = deeplink.beautyMode;
            // Palette-based modes send the GUID as PaletteGuid and all others as PatternGuid.
            final String argumentName = DownloadUseUtils.UseTemplate.usesPalette(beautyMode) ? "PaletteGuid" : "PatternGuid";
            final String deeplinkType = beautyMode.getDeepLinkType();
            // When the mode has no deeplink type, the URL carries neither an item segment nor the
            // GUID, so only the base URI is returned.
            if (!TextUtils.isEmpty(deeplinkType)) {
                builder.appendPath(deeplinkType).appendQueryParameter(argumentName, deeplink.guid);
            } else {
                Log.d("IAPWebStoreHelper", "useItem deepLinkType is null");
            }

            return builder.build().toString();
        }

        @Override
        public String visitSku(SkuDeeplink deeplink) {
            final Uri.Builder builder = buildBaseUri(deeplink.fromCamera);
            if (!deeplink.fromCamera) {
                builder.path(ColorUtils.getString(R.string.a_pickphoto));
            }
            builder.appendPath(deeplink.deepLinkType)
                    .appendQueryParameter("SkuGuid", deeplink.skuGuid)
                    .appendQueryParameter("SkuItemGuid", deeplink.skuItemGuid);
            return builder.build().toString();
        }

        /**
         * Both hosts share the app scheme and differ only in authority.
         */
        private static Uri.Builder buildBaseUri(boolean fromCamera) {
            return fromCamera ? buildMakeupCamUri() : buildStoreUri();
        }

        private static Uri.Builder buildStoreUri() {
            return new Uri.Builder()
                    .scheme(ColorUtils.getString(R.string.appscheme))
                    .authority(ColorUtils.getString(R.string.action));
        }

        private static Uri.Builder buildMakeupCamUri() {
            return new Uri.Builder()
                    .scheme(ColorUtils.getString(R.string.appscheme))
                    .authority(ColorUtils.getString(R.string.host_makeupcam));
        }
    }

    /**
     * Matched case-insensitively against the apiType strings in sub-items.
     */
    public enum ApiType {
        MAKEUP_ITEM("makeupitem"),
        SKU("sku");

        private final String value;

        ApiType(String v) {
            value = v;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Four GUID lists that classifyItemIds fills. SKU entries hold SKU GUIDs, and the rest hold
     * item GUIDs.
     */
    public static class ItemIdBuckets {
        public List<String> skuIds = new ArrayList<>();
        public List<String> lookIds = new ArrayList<>();
        public List<String> categoryIds = new ArrayList<>();
        public List<String> otherIds = new ArrayList<>();
    }

    /**
     * Sorts sub-items by API type and then by makeup type. SKUs go to skuIds and looks go to
     * lookIds. Makeup items with a defined beauty mode go to categoryIds when their category is
     * supported, or to otherIds when it is not. Items with an undefined beauty mode or any other
     * API type are dropped. For example, a "sku" item adds its SKU GUID, not its own GUID.
     */
    public static ItemIdBuckets classifyItemIds(Iterable<CollectionSubItem> collectionSubItems) {
        final ItemIdBuckets idBuckets = new ItemIdBuckets();
        for (CollectionSubItem item : collectionSubItems) {
            if (ApiType.SKU.getValue().equalsIgnoreCase(item.getApiType())) {
                idBuckets.skuIds.add(item.getSkuGuid());
            } else if (ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(item.getApiType())) {
                if (MakeupMode.valueOfType(item.getType()) == MakeupMode.LOOKS) {
                    idBuckets.lookIds.add(item.getGuid());
                } else {
                    if (BeautyMode.valueOfMakeupItemType(item.getType()) != BeautyMode.UNDEFINED) {
                        if (CategoryType.isSupportedCategory(CategoryType.fromBeautyMode(BeautyMode.valueOfMakeupItemType(item.getType())))) {
                            idBuckets.categoryIds.add(item.getGuid());
                        } else {
                            idBuckets.otherIds.add(item.getGuid());
                        }
                    }
                }
            }
        }

        return idBuckets;
    }

    @com.pf.common.annotation.JsonModel
    public static class Payload extends Model {
        public String collectionGUID;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;
        public List<SubItemInfo> subItems;

        /**
         * Returns the first sub-item whose guid matches, or null if none matches. TextUtils.equals
         * treats two nulls as equal, so a null guid matches a sub-item with a null guid. subItems
         * must be non-null.
         */
        public SubItemInfo findSubItem(CharSequence guid) {
            for (SubItemInfo item : subItems) {
                if (TextUtils.equals(item.guid, guid)) {
                    return item;
                }
            }
            return null;
        }
    }

    @com.pf.common.annotation.JsonModel
    public static class ThumbnailInfo extends Model {
        public String list;
        public String viewPage;
    }

    @com.pf.common.annotation.JsonModel
    public static class SubItemInfo extends Model {
        public String guid;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;
        public String type;
        public String categoryName;
        public String apiType;
        public String skuGUID;
        public String skuItemGUID;
    }

    /**
     * Used as the filter in queryAndSendItems to drop null entries parsed from the page's list.
     */
    private static boolean isNonNull(ItemMetaData data) {
        return data != null;
    }

    /**
     * Mutable state for one item while a request is handled. download holds the string from
     * getDownloadStatus, and purchase is set from billing results. actionType becomes the where
     * value of download and delete replies.
     */
    public static class ItemMetaData extends Model {
        public String eid;
        public String contentTitle;
        public boolean purchase;
        public String guid;
        public String type;
        public String actionType;
        public ThumbnailInfo thumbnail;
        public Payload payload;
        public String download;
        public String pid;
        public String amount;
        public String price;
        public long lastModified;
        public String expiredDate;
        public int selectedIndex;
        public int itemSize;
        public int months;
    }

    public static class DownloadItemMetadata extends Model {
        public String guid;
        public String expiredDate;
        public long lastModified;
        public String price;
        public String download;
        public Payload payload;
        public boolean purchase;
        public ThumbnailInfo thumbnail;
    }

    /**
     * Collects the decoded query values for one callback. The parse methods return this so they
     * can be chained. Each one reads its key from uri, so setUri must be called first. A key that
     * is missing makes URLDecoder throw, and the value becomes "", except the redirect URL, which
     * becomes null.
     */
    private static class DeeplinkParams {
        private String eid;
        private String ids;
        private String type;
        private boolean restore;
        private String itemGuid;
        private String redirectUrl;
        private String sourceType;
        Uri uri;

        public DeeplinkParams setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public String getEid() {
            return eid;
        }

        public String getIds() {
            return ids;
        }

        String getType() {
            return type;
        }

        /**
         * Returns the decoded "SourceType" parameter. handleWebAction passes it to SubscribeEvent
         * as the purchase source.
         */
        public String getSourceGuid() {
            return sourceType;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public boolean isRestore() {
            return restore;
        }

        private DeeplinkParams parseEid() {
            try {
                eid = URLDecoder.decode(uri.getQueryParameter("eid"), "UTF-8");
            } catch (Exception e) {
                eid = "";
                e.printStackTrace();
            }

            return this;
        }

        /**
         * The caller chooses the key, because different actions carry their list or item under
         * "ids", "guid" or "item".
         */
        private DeeplinkParams parseIds(String key) {
            try {
                ids = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                ids = "";
                e.printStackTrace();
            }

            return this;
        }

        private DeeplinkParams parseItemGuid(String key) {
            try {
                itemGuid = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                itemGuid = "";
                e.printStackTrace();
            }

            return this;
        }

        private DeeplinkParams parseType() {
            try {
                type = URLDecoder.decode(uri.getQueryParameter("type"), "UTF-8");
            } catch (Exception e) {
                type = "";
                e.printStackTrace();
            }

            return this;
        }

        private DeeplinkParams parseRedirectUrl() {
            try {
                redirectUrl = URLDecoder.decode(uri.getQueryParameter("RedirectUrl"), "UTF-8");
            } catch (Exception e) {
                redirectUrl = null;
                Log.printStackTrace(e);
            }

            return this;
        }

        private DeeplinkParams parseSourceType() {
            try {
                sourceType = URLDecoder.decode(uri.getQueryParameter("SourceType"), "UTF-8");
            } catch (Exception e) {
                sourceType = "";
                e.printStackTrace();
            }

            return this;
        }

        /**
         * Read without URL decoding. A missing key gives false, so a purchase callback without
         * "restore" runs the purchase flow.
         */
        private DeeplinkParams parseRestore() {
            restore = uri.getBooleanQueryParameter("restore", false);

            return this;
        }
    }
}
