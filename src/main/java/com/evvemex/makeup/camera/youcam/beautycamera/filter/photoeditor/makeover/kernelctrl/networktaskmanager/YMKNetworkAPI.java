/*
 * Builds every backend address from one base chosen at call time. getServerUrl picks the test or
 * production base, service() appends the shared /service/V2/ root, and each URL getter names one
 * path under it. Content-pack calls and the alternate variants use a separate content base that
 * falls back to the main server. Request builders fill a UrlParser with the add*Params helpers,
 * whose values come from Value and AppContext. The init response is held by YMKInitDomainHandler:
 * isNoticeEnabled reads it, and reloadSettings and onEnvironmentKeyChanged clear it before
 * starting a new init task.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.EnvironmentInfo;
import com.pf.common.utility.UrlParser;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's backend: the server addresses, every service URL, the parameters that the requests
 * share, the init call, response statuses and the errors of the network layer. The servers' base
 * addresses are settings read at run time from system properties (ymk.server.url,
 * ymk.testserver.url, ymk.content.url), so a run can point them at this machine.
 */
public final class YMKNetworkAPI {

    /**
     * These defaults apply only when the matching system property is unset; getServerUrl chooses
     * between them on each call.
     */
    private static final String PRODUCTION_SERVER = "https://app-api.sample-host.example";
    private static final String TEST_SERVER = "https://app-api-test.sample-host.example";

    private YMKNetworkAPI() {
    }

    /** The test server is chosen in the developer settings. */
    public static boolean isTestServer() {
        // The setting is read on every call rather than cached, so a change in TestConfigHelper's
        // answer reaches the next URL built.
        return TestConfigHelper.getInstance().isTestServer();
    }

    public static String getServerUrl() {
        // Only the property of the taken branch is read: in test mode ymk.server.url is ignored,
        // and the reverse holds in production. The base is joined as is, so it should end without
        // a slash before /service/V2/ is added.
        return isTestServer() ? System.getProperty("ymk.testserver.url", TEST_SERVER)
                : System.getProperty("ymk.server.url", PRODUCTION_SERVER);
    }

    public static String getContentServerUrl() {
        // This falls back to the main server, which itself follows the test setting. With
        // ymk.content.url unset, content calls go to the same host as everything else, whether
        // test or production.
        return System.getProperty("ymk.content.url", getServerUrl());
    }

    public static String getApiUrl() {
        return getServerUrl();
    }

    private static String service(String path) {
        // Every service URL is the server followed by /service/V2/ and the path, e.g.
        // getMakeupList becomes the base plus /service/V2/getMakeupList. The server is resolved
        // here on each call, so a URL string handed out earlier keeps the old host after the test
        // setting changes.
        return getServerUrl() + "/service/V2/" + path;
    }

    /** The looks shown with a tutorial. */
    public static String getMakeupListUrl() {
        return service("getMakeupList");
    }

    public static String getSkincareStatusUrl() {
        return service("getSkincareStatus");
    }

    public static String getSkincareDataUrl() {
        return service("getSkincareData");
    }

    public static String getLuxuryStatusUrl() {
        return service("getLuxuryStatus");
    }

    public static String getMakeupCollectionListUrl() {
        return service("getMakeupCollectionList");
    }

    public static String getPromotionPagesUrl() {
        return service("getPromotionPages");
    }

    public static String getCollageTemplatesUrl() {
        return service("getCollageTemplates");
    }

    public static String getSkincareBrandsUrl() {
        return service("getSkincareBrands");
    }

    public static String getSkincareProductsUrl() {
        return service("getSkincareProducts");
    }

    public static String getModelInfoUrl() {
        return service("getModelInfo");
    }

    public static String getAlbumUrl() {
        return service("getAlbum");
    }

    public static String getTemplateListUrl() {
        return service("getTemplateList");
    }

    public static String getLookUrl() {
        return service("getLook");
    }

    public static String getFeedbackUri() {
        return service("feedback");
    }

    /**
     * This is the app's cache directory path, not a URL.
     */
    public static String getCachePath() {
        return AppContext.get().getCacheDir().getPath();
    }

    /** The date format of the date parameters, in UTC. */
    public static DateFormat getDateFormat() {
        // A fresh SimpleDateFormat is made per call because that class keeps mutable state and is
        // not safe to share between threads. Locale.US keeps the digits ASCII whatever the device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without this line the formatter would use the device's default zone, and the same
        // instant would print differently across devices.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The device id sent as "mid". */
    public static String getMid() {
        // This is an empty string, not null, when the Android id is unavailable (see
        // Value.getHardwareId).
        return Value.getPhoneId();
    }

    /** No device is exempt from the consultation expiry check. */
    public static boolean isExpiryExempt() {
        return false;
    }

    /** The launcher's notice line shows when the init response carries a notice. */
    public static boolean isNoticeEnabled() {
        DomainResponse response = YMKInitDomainHandler.getResponse();
        // This is false before the first init response arrives, and again after reloadSettings or
        // onEnvironmentKeyChanged clear it, until a new response comes.
        return response != null && response.isNoticeEnabled();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager may be null, and getActiveNetworkInfo gives null when no network is active;
        // both cases report false instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable, because isConnected
        // must be true.
        return info != null && info.isConnected();
    }

    /** Platform, product and app version: the parameters every request carries. */
    public static void addCommonParameters(UrlParser parser) {
        // The version is an empty string when the package lookup fails, so the parameter is still
        // sent.
        parser.addParameter("platform", "Android");
        parser.addParameter("product", AppContext.get().getPackageName());
        parser.addParameter("version", Value.getAppVersion());
    }

    public static void addVersionParams(UrlParser parser, Value.VersionType type) {
        // This already adds the common parameters, so a caller using it does not call
        // addCommonParameters as well. The type is sent by its enum name, e.g.
        // versiontype=MAKEUP_COLLECTION.
        addCommonParameters(parser);
        parser.addParameter("versiontype", type.name());
    }

    public static void addLocaleParams(UrlParser parser) {
        // Locale is the language and country joined by an underscore, such as en_US, or the bare
        // language when the default locale has no country. Timezone is the default zone's ID.
        parser.addParameter("locale", Value.getLanguage());
        parser.addParameter("timezone", Value.getTimeZone());
    }

    public static void addDeviceParams(UrlParser parser) {
        parser.addParameter("model", Value.MODEL);
        parser.addParameter("vendor", Value.VENDOR);
        // phoneid is the same Android id as getMid and may be empty.
        parser.addParameter("phoneid", Value.getPhoneId());
    }

    /** Runs the init call on the network task manager; the future gives the response JSON. */
    public static ListenableFuture<String> initDomain() {
        // This only starts the task and returns its future; the JSON result and any failure arrive
        // through that future.
        return NetworkTaskManagerProvider.getTaskManager().runInitTask();
    }

    /** Drops the kept init response and asks the server again (the SKU console's server changed). */
    public static ListenableFuture<String> reloadSettings() {
        // Clearing first means that while the new call is in flight, or if it fails, callers see
        // no response instead of the old server's. It also passes null upgrade info to
        // UpgradeDialogUnit.
        YMKInitDomainHandler.setResponse(null);
        return initDomain();
    }

    /** A new environment drops the kept init response and asks the server again. */
    public static void onEnvironmentKeyChanged() {
        // The key is stored before the reload, so it is in the preferences even if the init call
        // fails.
        PreferenceHelper.setEnvironmentKey(EnvironmentInfo.getEnvironmentKey());
        YMKInitDomainHandler.setResponse(null);
        // The returned future is dropped, so the result and any error of this reload are not
        // observed here.
        initDomain();
    }

    public static String getErrorMessage(Throwable error) {
        // A NoConnectionException, or any error while the device has no connection, shows
        // network_not_available. Anything else, e.g. a StatusErrorException while the network is
        // up, shows please_try_again. The error's own message is never shown.
        return AppContext.get().getString(error instanceof NoConnectionException || !isNetworkAvailable()
                ? R.string.network_not_available : R.string.please_try_again);
    }

    /**
     * The AI services sit under an ai/ segment of the same service root, e.g. ai/upload and
     * ai/batch-upload.
     */
    public static String aiBatchUploadUrl() {
        return service("ai/batch-upload");
    }

    public static String aiUploadUrl() {
        return service("ai/upload");
    }

    public static String warmUpUrl() {
        return service("ai/warm-up");
    }

    public static String recommendProductsUrl() {
        return service("ai/recommend-products");
    }

    public static String storeUrl() {
        return service("store");
    }

    public static String getAdUnitUrl() {
        return service("getAdUnit");
    }

    public static String getAdUnitsUrl() {
        return service("getAdUnits");
    }

    public static String getAppVersionUrl() {
        return service("getAppVersion");
    }

    public static String getBannerUrl() {
        return service("getBanners");
    }

    /**
     * Brand calls share a brand/ segment: activate, email, payload, settings, stores and switch.
     */
    public static String getBrandActivationUrl() {
        return service("brand/activate");
    }

    public static String getBrandEmailUrl() {
        return service("brand/email");
    }

    public static String getBrandPayloadUrl() {
        return service("brand/payload");
    }

    public static String getBrandSettingsUrl() {
        return service("brand/settings");
    }

    public static String getBrandStoreUrl() {
        return service("brand/stores");
    }

    public static String getBrandSwitchUrl() {
        return service("brand/switch");
    }

    public static String getCategoryUrl() {
        return service("getCategory");
    }

    public static String getConfigUrl() {
        return service("getConfig");
    }

    public static String getContactUsUrl() {
        return service("contactUs");
    }

    public static String getContestUrl() {
        return service("event/contest");
    }

    public static String getCountryLangUrl() {
        return service("getCountryLang");
    }

    public static String getCountryUrl() {
        return service("getCountry");
    }

    public static String getCustomerUrl() {
        return service("getCustomers");
    }

    public static String getEventQueryUrl() {
        return service("event/query");
    }

    public static String getFilmIdsUrl() {
        return service("getFilmsByIds");
    }

    public static String getIdsLookupUrl() {
        return service("lookupIds");
    }

    public static String getItemDetailUrl() {
        return service("getItemDetail");
    }

    public static String getLanguageConfigUrl() {
        return service("getLanguageConfig");
    }

    public static String getLanguageUrl() {
        return service("getLanguage");
    }

    public static String getLauncherFeedUrl() {
        return service("getLauncherFeed");
    }

    public static String getListByGuidsUrl() {
        return service("getListByGuids");
    }

    public static String getListUrl() {
        return service("getList");
    }

    public static String getLocaleUrl() {
        return service("getLocale");
    }

    public static String getMakeupCategoryUrl() {
        return service("getMakeupCategory");
    }

    public static String getMakeupCollectionUrl() {
        return service("getMakeupCollection");
    }

    public static String getMakeupConfigUrl() {
        return service("getMakeupConfig");
    }

    public static String getMakeupIdUrl() {
        return service("getMakeupId");
    }

    public static String getMakeupItemListUrl() {
        return service("getMakeupItemList");
    }

    public static String getMkIdsUrl() {
        return service("getMakeupByIds");
    }

    public static String getMoreMakeupUrl() {
        return service("getMoreMakeup");
    }

    public static String getMoreViewCategoryUrl() {
        return service("getMoreViewCategory");
    }

    public static String getMoreViewPageUrl() {
        return service("getMoreViewPage");
    }

    public static String getNameUrl() {
        return service("getName");
    }

    public static String getPayloadUrl() {
        return service("getPayload");
    }

    public static String getPhoneConfigUrl() {
        return service("getPhoneConfig");
    }

    public static String getProductInfoUrl() {
        return service("getProductInfo");
    }

    public static String getReplacedECLinkUrl() {
        return service("getReplacedECLink");
    }

    public static String getSendMessageUrl() {
        return service("sendMessage");
    }

    public static String getSettingsUrl() {
        return service("getSettings");
    }

    /**
     * SKU lookups sit under sku/, and the v2 variant sits one level deeper as sku/v2/getByGuids.
     */
    public static String getSkuByBarcodesUrl() {
        return service("sku/getByBarcodes");
    }

    public static String getSkuByGuidsV2Url() {
        return service("sku/v2/getByGuids");
    }

    public static String getSkuSetListUrl() {
        return service("sku/getSkuSetList");
    }

    public static String getSkuSetTreeUrl() {
        return service("sku/getSkuSetTree");
    }

    public static String getSkuTreeUrl() {
        return service("sku/getTree");
    }

    public static String getSubscriptionIdsUrl() {
        return service("getSubscriptionIds");
    }

    public static String getTemplateUrl() {
        return service("getTemplate");
    }

    public static String getTemplateVersionUrl() {
        return service("getTemplateVersion");
    }

    public static String getTidsUrl() {
        return service("getTemplatesByIds");
    }

    public static String getUploadFileUrl() {
        return service("upload/file");
    }

    public static String getUploadZipUrl() {
        return service("upload/zip");
    }

    public static String getVendorsUrl() {
        return service("getVendors");
    }

    public static String getNoticeUrl() {
        return service("getNotice");
    }

    public static String getMakeupByBrandUrl() {
        return service("getMakeupByBrand");
    }

    public static String getEventListUrl() {
        return service("event/getList");
    }

    public static String getEventItemsUrl() {
        return service("event/getItems");
    }

    /** The content packs' services are on the content server. */
    public static String getContentUrl(String name) {
        // This adds a content/ segment that the main services lack, e.g. getList gives the content
        // server plus /service/V2/content/getList.
        return getContentServerUrl() + "/service/V2/content/" + name;
    }

    /** The alternate URL serves the same call from the content server. */
    public static String getMakeupItemByGuidsUrl(boolean useAlternateUrl) {
        // With ymk.content.url unset, both choices resolve to the same host, so the flag changes
        // nothing. The path stays fixed and only the host differs.
        return (useAlternateUrl ? getContentServerUrl() : getServerUrl()) + "/service/V2/getMakeupItemByGuids";
    }

    /** The alternate URL serves the same call from the content server. */
    public static String getSkuByGuidsUrl(boolean useAlternateUrl) {
        return (useAlternateUrl ? getContentServerUrl() : getServerUrl()) + "/service/V2/sku/getByGuids";
    }

    /** The alternate URL serves the same call from the content server. */
    public static String getSkuByGuidsMainBodyUrl(boolean useAlternateUrl) {
        return (useAlternateUrl ? getContentServerUrl() : getServerUrl()) + "/service/V2/sku/getMainBodyByGuids";
    }

    /** The status that every response carries. */
    public enum ResponseStatus {
        OK, ERROR, NOTFOUND, EXPIRED, EXCEEDLIMITATION, NOTALLOWED, UNKNOWN_STATUS
    }

    /** A file to download: its id, the name it is kept under, and its address. */
    public static class AssetRequest {
        /**
         * All three fields are public and final, so a request is fixed once built and is read
         * directly without getters.
         */
        public final long id;
        public final String name;
        public final URI uri;

        public AssetRequest(long id, String name, URI uri) {
            this.id = id;
            this.name = name;
            this.uri = uri;
        }
    }

    /** The QR code image of a photo's share page. */
    public static class PhotoQrCodeRequest extends AssetRequest {
        /**
         * This adds no fields; the subtype only lets code tell a QR image download apart from
         * other assets.
         */
        public PhotoQrCodeRequest(long id, String name, URI uri) {
            super(id, name, uri);
        }
    }

    /**
     * This is unchecked, so it and its subclasses pass through lambdas, converters and Rx chains
     * without throws clauses.
     */
    public static class NetworkException extends RuntimeException {
        public NetworkException() {
        }

        public NetworkException(String message) {
            super(message);
        }
    }

    public static class StatusErrorException extends NetworkException {
    }

    /**
     * getErrorMessage checks for this type, so the no-network text is shown even when the
     * connectivity check still reports a connection.
     */
    public static class NoConnectionException extends NetworkException {
    }

    public static class DownloadFailedException extends NetworkException {
    }

    /**
     * The message constructor lets a caller say which template was missing; the empty one leaves
     * the message null.
     */
    public static class TemplateNotFoundException extends NetworkException {
        public TemplateNotFoundException() {
        }

        public TemplateNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Like the other empty exception types here, this carries no message and no state; only its
     * type tells the caller the cause.
     */
    public static class TemplateVersionTooLowException extends NetworkException {
    }

    public static class TemplateOutOfDateException extends NetworkException {
    }

    public static class TemplateNotSupportException extends NetworkException {
    }
}
