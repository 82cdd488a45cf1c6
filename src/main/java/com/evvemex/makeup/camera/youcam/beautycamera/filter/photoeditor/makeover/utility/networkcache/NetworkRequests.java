/*
 * Wraps the app's server calls as request objects that each yield an RxJava Single. A caller
 * builds one of the nested request classes, can adjust the cache strategy, priority or request
 * option inherited from CacheableRequest, and then calls execute. Most execute methods pair a
 * RequestTask builder from the request helper classes with a data handler and pass both to the
 * current cache strategy's apply. BaseRequest.request defers the task so its settings are read at
 * subscription, then runs it on the shared task manager with the io scheduler. Builders made
 * through newTask also carry a callback that logs replies that are empty or whose JSON status is
 * not "ok".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.AiBatchUploadRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.AiUploadRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BannerConfigRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BannerRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BrandActivationRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BrandSwitchRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.SkuSetsRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CustomerRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.SubscriptionIdRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.ItemDetailRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.MakeupCollectionRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.MoreMakeupRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.MessageRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.NameRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RecommendProductsRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.S3UploadRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.StoreRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.TwoStringRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.WarmUpRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AlbumResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PromotionPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ContestResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DisplayMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ModelInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AccountStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TwoStringResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.SkuGuidListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuCacheResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuIdsCacheStrategy;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuListCacheStrategy;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuTreeByTypeDataHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuTypeCacheStrategy;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.check.Checks;
import com.pf.common.json.JsonHelper;
import com.pf.common.annotation.JsonModel;
import com.pf.common.network.CacheableRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtility;
import com.pf.common.utility.Log;
import com.pf.common.utility.TextUtility;
import com.pf.common.utility.UrlParser;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class NetworkRequests
{
    /**
     * Single io scheduler given to toSingle in BaseRequest.request; every execute in this class
     * reaches the network through that method, so all tasks share it.
     */
    private static final Scheduler SCHEDULER = Schedulers.io();
    /**
     * Logging-only response check: it returns nothing and never changes the reply, so a reply it
     * logs still reaches the converter and the caller's Single unchanged.
     */
    private static void logFailure(final String url, final String response)
    {
        // An empty body is logged and the method stops here, so the JSON parser is never handed an
        // empty string.
        if (TextUtility.isEmpty(response)) {
            Log.e("RequestTask", "URL:" + url + ", failed with empty response");
            return;
        }
        // Only the status field is read; the rest of the body is ignored here and is written out
        // in full only when the status check below fails.
        StatusResponse obj = JsonHelper.PARSER.fromJson(response, StatusResponse.class);
        // The comparison ignores case, so a body with status "OK" or "ok" passes silently, while
        // status "error", a missing object or a null parse result logs the URL and the whole body.
        if ((obj == null || !"ok".equalsIgnoreCase(obj.status))) {
            Log.e("RequestTask", "URL:" + url + ", failed with wrong status. " + response);
        }
    }

    /**
     * Method reference adapting logFailure to the builder's callback type, so the same instance is
     * shared by every builder made through newTask.
     */
    private static final RequestTask.ResponseCallback RESPONSE_LOGGER = NetworkRequests::logFailure;

    /**
     * Preferred way for the request classes to build a task: it pairs the URL provider with the
     * converter and attaches the shared failure logger, so a new request type built this way gets
     * the logging with no extra code.
     */
    public static <Result> RequestTask.Builder<Result> newTask(RequestProvider request, ResponseConverter<Result> parser)
    {
        return new RequestTask.Builder<>(request, parser).setResponseCallback(RESPONSE_LOGGER);
    }

    /**
     * Always goes to the network at normal priority. subscribeOn moves the deferred setup in
     * BaseRequest.request onto the computation scheduler, and observeOn delivers the list there
     * too, so callers must switch threads themselves before touching views.
     */
    public static Single<ArrayList<String>> fetchStringList() {
        return new DefaultListRequest().setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.NORMAL).execute().subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation());
    }

    /**
     * Minimal JSON model holding only the status field that logFailure checks; other fields in the
     * body are not mapped.
     */
    @JsonModel
    private final static class StatusResponse
    {
        private final String status;

        /**
         * Starts status as an empty string, so when the parser builds the object through this
         * constructor and the body has no status field, the value is "" rather than null and the
         * equalsIgnoreCase check still logs it.
         */
        private StatusResponse() {
            status = "";
        }
    }

    /**
     * Subscription id list request used by fetchStringList; the caller there sets ALWAYS_NETWORK
     * before execute, so the SubscriptionIdsStrategy handler is applied under that strategy.
     */
    private static class DefaultListRequest extends BaseRequest<ArrayList<String>>
    {
        @Override
        public Single<ArrayList<String>> execute()
        {
            return cacheStrategy.apply(new DataHandlers.SubscriptionIdsStrategy(), request(SubscriptionIdRequests.request()));
        }
    }

    /**
     * Request keyed on a SKU query: the query's guids and the query itself go both to the
     * SkuIdsCacheStrategy handler and to the network task, so the cache key and the request always
     * describe the same ids.
     */
    public static class SkuRequest extends BaseRequest<SkuCacheResult> {
        private final Collection<String> ids;
        private final SkuQuery.Param sku;

        /**
         * The guids field is read from sku1 before sku1 itself is checked, so both the param and
         * its guids must be non-null when the request is built.
         */
        public SkuRequest(SkuQuery.Param sku1) {
            ids = Checks.checkNotNull(sku1.guids);
            sku = Checks.checkNotNull(sku1);
        }

        @Override
        public Single<SkuCacheResult> execute()
        {
            // Same ids and param reach both arguments; changing one side without the other would
            // let the cached result stop matching what was requested.
            return cacheStrategy.apply(new SkuIdsCacheStrategy(ids, sku), request(RequestBuilderHelper.skuIdsTask(ids, sku)));
        }
    }

    /**
     * Four-value request whose reply passes through unchanged; all four values are checked
     * non-null at construction, so a null fails here rather than while the URL is built.
     */
    public static class MultiFieldRequest extends BaseRequest<Object> {
        private final String first;
        private final Collection<String> ids;
        private final String second;
        private final String third;

        public MultiFieldRequest(String first1, Collection<String> collection, String second1, String third1) {
            first = Checks.checkNotNull(first1);
            ids = Checks.checkNotNull(collection);
            second = Checks.checkNotNull(second1);
            third = Checks.checkNotNull(third1);
        }

        @Override
        public Single<Object> execute()
        {
            // Built through newTask, so this task carries the failure logger; PassThroughStrategy
            // means the handler adds no processing of its own.
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(newTask(MessageRequests.urlProvider(first, ids, second, third), MessageRequests.responseConverter())));
        }
    }

    /**
     * Two-string request through newTask with a pass-through handler; both strings are required
     * non-null when the object is built.
     */
    public static class TwoStringRequest extends BaseRequest<TwoStringResponse> {
        private final String first;
        private final String second;

        public TwoStringRequest(String first1, String second1) {
            first = Checks.checkNotNull(first1);
            second = Checks.checkNotNull(second1);
        }

        @Override
        public Single<TwoStringResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(newTask(TwoStringRequests.createRequest(first, second), TwoStringRequests.responseConverter())));
        }
    }

    /**
     * Takes no arguments; the SkuSetIdListDataHandler receives the parsed reply under whatever
     * cache strategy the caller set.
     */
    public static final class ConfigRequest extends BaseRequest<SkuSetsResponse> {
        @Override
        public Single<SkuSetsResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.SkuSetIdListDataHandler(), request(newTask(SkuSetsRequests.createRequest(), SkuSetsRequests.responseConverter())));
        }
    }

    /**
     * Takes no arguments; unlike the newTask-based requests, the task comes ready-made from
     * RequestBuilderHelper.defaultConfigTask.
     */
    public static class DefaultConfigRequest extends BaseRequest<CollectionListResponse> {
        @Override
        public Single<CollectionListResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.DefaultConfigHandler(), request(RequestBuilderHelper.defaultConfigTask()));
        }
    }

    /**
     * Banner config request with a pass-through handler and the newTask failure logger.
     */
    public static class BannerConfigRequest  extends BaseRequest<BannerConfigResponse> {
        @Override
        public Single<BannerConfigResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(newTask(BannerConfigRequests.createRequest(), BannerConfigRequests.responseConverter())));
        }
    }

    /**
     * Upload request for a file; the file and both strings must be non-null, while flagOne is
     * passed to S3UploadRequests as given.
     */
    public static class FileRequest extends BaseRequest<UploadResponse> {
        private final File file;
        private final boolean flagOne;
        private final String first;
        private final String second;

        /**
         * Short form: new FileRequest(f) is the same as new FileRequest(f, false, "", ""), so the
         * two strings are empty rather than null and pass the checks.
         */
        public FileRequest(File file1) {
            this(file1, false, "", "");
        }

        public FileRequest(File file1, boolean flag_one, String first1, String second1) {
            file = Checks.checkNotNull(file1);
            flagOne = flag_one;
            first = Checks.checkNotNull(first1);
            second = Checks.checkNotNull(second1);
        }

        @Override
        public Single<UploadResponse> execute()
        {
            // The same four values build the upload request, and the UploadStrategy handler
            // receives the converted UploadResponse.
            return cacheStrategy.apply(new DataHandlers.UploadStrategy(), request(newTask(S3UploadRequests.createRequest(file, flagOne, first, second), S3UploadRequests.responseConverter())));
        }
    }

    /**
     * Recommendation request; neither the id nor the flag is checked here, so a null id reaches
     * RecommendProductsRequests.createRequest unchanged.
     */
    public static class ItemRequest extends BaseRequest<AiRecommendResponse> {
        private final String id;
        private final boolean withDetails;

        public ItemRequest(String id1, boolean with_details) {
            id = id1;
            withDetails = with_details;
        }

        @Override
        public Single<AiRecommendResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.RecommendStrategy(), request(newTask(RecommendProductsRequests.createRequest(id, withDetails), RecommendProductsRequests.createResponse())));
        }
    }

    /**
     * Skips cacheStrategy entirely: execute returns the deferred network single directly, so a
     * setCacheStrategy call has no effect on this request.
     */
    public static class NamedPairRequest extends BaseRequest<BaseResponse> {
        private final String first;
        private final String second;

        public NamedPairRequest(String first1, String second1) {
            first = first1;
            second = second1;
        }

        @Override
        public Single<BaseResponse> execute()
        {
            return request(RequestBuilderHelper.fetchPayloadLazy(first, second));
        }
    }

    /**
     * Like NamedPairRequest this bypasses the cache strategy, and neither key nor value is checked
     * for null before reaching fetchPayload.
     */
    public static class PairResourceRequest extends BaseRequest<BaseResponse> {
        private final String key;
        private final String value;

        public PairResourceRequest(String key1, String value1) {
            key = key1;
            value = value1;
        }

        @Override
        public Single<BaseResponse> execute()
        {
            return request(RequestBuilderHelper.fetchPayload(key, value));
        }
    }

    /**
     * Takes no arguments; the reply is a SkincareDataList handed to SkincareDataListDataHandler
     * under the caller's cache strategy.
     */
    public static class BundleRequest extends BaseRequest<SkincareDataList> {
        @Override
        public Single<SkincareDataList> execute()
        {
            return cacheStrategy.apply(new DataHandlers.SkincareDataListDataHandler(), request(RequestBuilderHelper.bundleTask()));
        }
    }

    /**
     * Three non-null strings go to BrandActivationRequests in the order given, and the reply
     * passes through BrandActivationStrategy.
     */
    public static class BrandActivationRequest extends BaseRequest<BrandActivationResponse> {
        private final String first;
        private final String second;
        private final String third;

        public BrandActivationRequest(String first1, String second1, String third1) {
            first = Checks.checkNotNull(first1);
            second = Checks.checkNotNull(second1);
            third = Checks.checkNotNull(third1);
        }

        @Override
        public Single<BrandActivationResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.BrandActivationStrategy(), request(newTask(BrandActivationRequests.createRequest(first, second, third), BrandActivationRequests.responseConverter())));
        }
    }

    /**
     * Upload that bypasses the cache strategy; none of its four values are checked, so nulls reach
     * uploadZip as given.
     */
    public static class FileBundleRequest extends BaseRequest<BaseResponse> {
        private final String name;
        private final File file;
        private final String first;
        private final String second;

        public FileBundleRequest(String name1, File file1, String first1, String second1) {
            name = name1;
            file = file1;
            first = first1;
            second = second1;
        }

        @Override
        public Single<BaseResponse> execute()
        {
            return request(RequestBuilderHelper.uploadZip(name, file, first, second));
        }
    }

    /**
     * Sends the file together with a caller-given length; the length is not compared with the
     * file's real size here.
     */
    public static class FileSizeRequest extends BaseRequest<LookSetResponse> {
        private final File file;
        private final long length;

        public FileSizeRequest(File file1, long length_1) {
            file = Checks.checkNotNull(file1);
            length = length_1;
        }

        @Override
        public Single<LookSetResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.LookSetStrategy(), request(newTask(AiBatchUploadRequests.createRequest(file, length), AiBatchUploadRequests.createResponse())));
        }
    }

    /**
     * Single-file upload through AiUploadRequests; only the file is required, and
     * UploadRetryStrategy receives the reply.
     */
    public static class FileUploadRequest extends BaseRequest<UploadResponse> {
        private final File file;

        public FileUploadRequest(File file1) {
            file = Checks.checkNotNull(file1);
        }

        @Override
        public Single<UploadResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.UploadRetryStrategy(), request(newTask(AiUploadRequests.createRequest(file), AiUploadRequests.createResponse())));
        }
    }

    /**
     * The iterable is passed to iterableTask unchecked and unchanged; RacingModeDataHandler
     * receives the reply without seeing the items.
     */
    public static class IterableRequest extends BaseRequest<RacingModeResponse> {
        private final Iterable<String> items;

        public IterableRequest(Iterable<String> items1) {
            items = items1;
        }

        @Override
        public Single<RacingModeResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.RacingModeDataHandler(), request(RequestBuilderHelper.iterableTask(items)));
        }
    }

    /**
     * The same ids collection feeds both the ResultPagesDataHandler and the task; it is not
     * null-checked.
     */
    public static final class ResultPagesRequest extends BaseRequest<GetResultPagesResponse> {
        private final Collection<String> ids;

        public ResultPagesRequest(Collection<String> ids_1) {
            ids = ids_1;
        }

        @Override
        public Single<GetResultPagesResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.ResultPagesDataHandler(ids), request(RequestBuilderHelper.resultPagesTask(ids)));
        }
    }

    /**
     * Brand list request built from skincare brand entries: the entries go to the handler, while
     * only their ids go to the network task.
     */
    public static class ResourceIdListRequest extends BaseRequest<SkincareBrandList> {
        private final Collection<SkincareDataList.BrandEntry> items;

        public ResourceIdListRequest(Collection<SkincareDataList.BrandEntry> items_1) {
            items = items_1;
        }

        @Override
        public Single<SkincareBrandList> execute()
        {
            // Collections2.transform returns a lazy view, so resourceIdOf runs whenever
            // resourceIdListTask iterates it, and later changes to items show through.
            return cacheStrategy.apply(new DataHandlers.SkincareBrandStrategy(items), request(RequestBuilderHelper.resourceIdListTask(Collections2.transform(items, item -> resourceIdOf(item)))));
        }

        /**
         * Rejects a null entry at the moment the view is iterated, not when the request is built.
         */
        private static String resourceIdOf(SkincareDataList.BrandEntry item)
        {
            Checks.checkNotNull(item);
            return item.getId();
        }
    }

    /**
     * Item detail request that goes to the network unless the caller picks another strategy.
     */
    public static class ResourceByIdRequest extends BaseRequest<BrandListResponse> {
        private final String id;

        /**
         * Sets ALWAYS_NETWORK at construction; a later setCacheStrategy call on the object
         * replaces it, since execute reads the field only when it runs.
         */
        public ResourceByIdRequest(String id1) {
            id = Checks.checkNotNull(id1);
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public Single<BrandListResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(newTask(ItemDetailRequests.createRequest(id), ItemDetailRequests.responseConverter())));
        }
    }

    /**
     * Consultation list request; the ids list must be non-null.
     */
    public static class ConsultationListRequest extends BaseRequest<List<CollageEntity>> {
        private final List<String> ids;

        public ConsultationListRequest(List<String> ids1) {
            ids = Checks.checkNotNull(ids1);
        }

        @Override
        public Single<List<CollageEntity>> execute()
        {
            // The default brand id is read from ConsultationModeUnit each time execute runs, not
            // at construction, together with the fixed string "5", and the same ids key the
            // CollageListStrategy handler.
            return cacheStrategy.apply(new DataHandlers.CollageListStrategy(ids), request(RequestBuilderHelper.consultationListTask(ids, ConsultationModeUnit.getDefaultBrandId(), String.valueOf(5))));
        }
    }

    /**
     * Banner request where the second string is used only by the handler; the network task is
     * built from the ad unit type alone.
     */
    public static class BannerRequest  extends BaseRequest<BannerResponse> {
        private final BannerUtils.BannerAdUnitType adUnitType;
        private final String second;

        public BannerRequest(BannerUtils.BannerAdUnitType banner_ad_unit_type, String second1) {
            adUnitType = banner_ad_unit_type;
            second = second1;
        }

        @Override
        public Single<BannerResponse> execute()
        {
            // adUnitType.getType() is called here, so a null ad unit type is not caught at
            // construction and fails only when execute runs.
            return cacheStrategy.apply(new DataHandlers.BannerDataHandler(adUnitType.getType(), second), request(BannerRequests.fetchBanner(adUnitType)));
        }
    }

    /**
     * Contest list request; both the ids and the contest type must be non-null, and the reply
     * passes through unchanged.
     */
    public static class ContestListRequest extends BaseRequest<ContestResponse> {
        private final List<String> ids;
        private final RequestBuilderHelper.ContestType contestType;

        public ContestListRequest(List<String> ids_1, RequestBuilderHelper.ContestType type) {
            ids = Checks.checkNotNull(ids_1);
            this.contestType = Checks.checkNotNull(type);
        }

        @Override
        public Single<ContestResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(RequestBuilderHelper.contestListTask(ids, contestType)));
        }
    }

    /**
     * The same ids key the PromotionPageStrategy handler and the collectionIdsTask request.
     */
    public static class CollectionIdRequest extends BaseRequest<PromotionPageResponse.Pages> {
        private final Collection<String> ids;

        public CollectionIdRequest(Collection<String> ids_1) {
            ids = Checks.checkNotNull(ids_1);
        }

        @Override
        public Single<PromotionPageResponse.Pages> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PromotionPageStrategy(ids), request(RequestBuilderHelper.collectionIdsTask(ids)));
        }
    }

    /**
     * Store device-info request by id; the id must be non-null and the task carries the newTask
     * failure logger.
     */
    public static class SingleStringRequest extends BaseRequest<DeviceInfoResponse> {
        private final String id;

        public SingleStringRequest(String id1) {
            id = Checks.checkNotNull(id1);
        }

        @Override
        public Single<DeviceInfoResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.DeviceInfoStrategy(), request(newTask(StoreRequests.createRequest(id), StoreRequests.createResponse())));
        }

        /** The store's device info (the request's reply), as StatusMonitor asks it. */
        public Single<DeviceInfoResponse> getDeviceInfo() {
            // Each call builds a new Single through execute, so two calls give two independent
            // pipelines rather than a shared one.
            return execute();
        }
    }

    /**
     * Returns the raw reply body as a String: StringResponse skips JSON parsing, and the method is
     * forced to GET after newTask builds the task.
     */
    public static class ServerTimeRequest extends BaseRequest<String> {
        @Override
        public Single<String> execute()
        {
            return cacheStrategy.apply(new DataHandlers.StringCacheStrategy(), request(newTask(WarmUpRequests.createRequest(), new ResponseConverter.StringResponse()).setMethod(RequestTask.RequestMethod.GET)));
        }
    }

    /**
     * Both strings are required and are passed in the same order to the BrandStoreDataHandler and
     * to the brand store setting request.
     */
    public static class ResourcePairIdRequest extends BaseRequest<BrandStoreResponse> {
        private final String first;
        private final String second;

        public ResourcePairIdRequest(String first1, String second1) {
            first = Checks.checkNotNull(first1);
            second = Checks.checkNotNull(second1);
        }

        @Override
        public Single<BrandStoreResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.BrandStoreDataHandler(first, second), request(RequestBuilderHelper.createBrandStoreSettingRequest(first, second)));
        }
    }

    /**
     * Makeup collection request whose handler key comes from a URL built separately from the
     * network task, using the same ids.
     */
    public static class ResourceListRequest extends BaseRequest<MakeupCollectionResponse> {
        private final List<String> ids;

        public ResourceListRequest(List<String> ids_1) {
            ids = Checks.checkNotNull(ids_1);
        }

        @Override
        public Single<MakeupCollectionResponse> execute()
        {
            // The handler's key is the request URL that fetchMakeupCollections builds from the same
            // ids; both are built eagerly when execute runs.
            String requestUrl = MakeupCollectionRequests.makeupCollectionRequest(ids).get().toUrlString();
            return cacheStrategy.apply(new DataHandlers.MakeupCollectionDataHandler(requestUrl), request(RequestBuilderHelper.resourceListTask(ids)));
        }
    }

    /**
     * Takes no arguments; the ModelInfoResponse reply passes through unchanged.
     */
    public static final class EmptyRequest extends BaseRequest<ModelInfoResponse> {
        @Override
        public Single<ModelInfoResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(RequestBuilderHelper.emptyTask()));
        }
    }

    /**
     * The item source is used only by CategoryHandler; the network task takes no arguments.
     */
    public static final class CategoryRequest extends BaseRequest<CategoryResponse> {
        private final ItemSource source;

        public CategoryRequest(ItemSource itemsource) {
            source = Checks.checkNotNull(itemsource);
        }

        @Override
        public Single<CategoryResponse> execute()
        {
            // The handler gets the source so the category reply can be handled per source, while
            // categoryTask is identical for every source.
            return cacheStrategy.apply(new DataHandlers.CategoryHandler(source), request(RequestBuilderHelper.categoryTask()));
        }
    }

    /**
     * Bypasses the cache strategy; the guid list must be non-null and the template reply comes
     * straight from the network single.
     */
    public static final class TemplatesByIdsRequest extends BaseRequest<TemplateParser.TemplateResponse> {
        private final List<String> guids;

        public TemplatesByIdsRequest(List<String> list) {
            guids = Checks.checkNotNull(list);
        }

        @Override
        public Single<TemplateParser.TemplateResponse> execute()
        {
            return request(RequestBuilderHelper.templatesByGuidsTask(guids));
        }
    }

    /**
     * Takes no arguments; the ConfigResponse goes to PerfectColorProductsDataHandler.
     */
    public static class ProfileRequest extends BaseRequest<ConfigResponse> {
        @Override
        public Single<ConfigResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PerfectColorProductsDataHandler(), request(RequestBuilderHelper.fetchConfig()));
        }
    }

    /**
     * As with CategoryRequest, the source reaches only the AlbumHandler and albumTask takes no
     * arguments.
     */
    public static final class AlbumRequest extends BaseRequest<AlbumResponse> {
        private final ItemSource source;

        public AlbumRequest(ItemSource itemsource) {
            source = Checks.checkNotNull(itemsource);
        }

        @Override
        public Single<AlbumResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.AlbumHandler(source), request(RequestBuilderHelper.albumTask()));
        }
    }

    /**
     * The long id is given only to CustomerStatusDataHandler; longIdTask is built with no
     * arguments, so the id never enters the request itself.
     */
    public static final class LongRequest extends BaseRequest<LuxuryStatusResponse> {
        private final long id;

        public LongRequest(long id1) {
            id = id1;
        }

        @Override
        public Single<LuxuryStatusResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.CustomerStatusDataHandler(id), request(RequestBuilderHelper.longIdTask()));
        }
    }

    /**
     * Paged request: the notice goes to the handler, while page and page size go only to the task.
     */
    public static final class PagedRequest extends BaseRequest<MoreViewPageResponse> {
        private final NoticeRequest notice;
        private final int page;
        private final int pageSize;

        /**
         * Only the notice is checked; page and size are passed on unvalidated, so zero or negative
         * values reach pagedTask as given.
         */
        public PagedRequest(NoticeRequest Notice, int i, int j) {
            notice = Checks.checkNotNull(Notice);
            page = i;
            pageSize = j;
        }

        @Override
        public Single<MoreViewPageResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.FilmCategoryListStrategy(notice), request(RequestBuilderHelper.pagedTask(page, pageSize)));
        }
    }

    /**
     * Category metadata request built from tree nodes: the nodes go to the handler and their ids
     * to the network task.
     */
    public static class MakeupTreeRequest extends BaseRequest<List<MakeupCategory>> {
        private final List<MakeupItemTreeManager.Category> items;

        public MakeupTreeRequest(List<MakeupItemTreeManager.Category> list) {
            items = list;
        }

        @Override
        public Single<List<MakeupCategory>> execute()
        {
            // A raw Guava Function maps each Category to its id through a lazy view, so ids are
            // read when fetchCategories iterates it and a null items list fails here.
            Collection collection = Collections2.transform(items, new Function() {
                public Long toGroupId(MakeupItemTreeManager.Category node) {
                    return node.id;
                }

                @Override
                public Object apply(Object input) {
                    return toGroupId((MakeupItemTreeManager.Category) input);
                }
            });

            // The handler receives the original Category list, not the id view, so it can match
            // each reply entry back to its node.
            return cacheStrategy.apply(new DataHandlers.MakeupCategoryMetadataDataHandler(items), request(RequestBuilderHelper.fetchCategories(collection)));
        }
    }

    /**
     * Paged film list request; all four values go to FilmListStrategy, and the same id, page and
     * size go to the task, keeping handler and request aligned.
     */
    public static final class PagedMakeupRequest extends BaseRequest<Collection<FilmEntity>> {
        private final NoticeRequest notice;
        private final long id;
        private final int page;
        private final int pageSize;

        public PagedMakeupRequest(NoticeRequest Notice, long l, int i, int j) {
            notice = Checks.checkNotNull(Notice);
            id = l;
            page = i;
            pageSize = j;
        }

        @Override
        public Single<Collection<FilmEntity>> execute()
        {
            return cacheStrategy.apply(new DataHandlers.FilmListStrategy(notice, id, page, pageSize), request(RequestBuilderHelper.pagedMakeupTask(id, page, pageSize)));
        }
    }

    /**
     * Takes no arguments; the reply is a NoticeRequest handled by StatusDataHandler.
     */
    public static class DefaultRequest extends BaseRequest<NoticeRequest> {
        @Override
        public Single<NoticeRequest> execute()
        {
            return cacheStrategy.apply(new DataHandlers.StatusDataHandler(), request(RequestBuilderHelper.defaultTask()));
        }
    }

    /**
     * Sku set request with two optional settings applied fluently before execute: an on-only flag
     * and a mode that defaults to DEFAULT.
     */
    public static final class SkuSetRequest extends BaseRequest<SkuSetResponse> {
        private boolean enabled;
        private GetSkuSetList.Mode mode;
        private final Collection<String> skuIds;

        /**
         * The id collection is not null-checked, and mode starts at DEFAULT so execute never sends
         * a null mode.
         */
        public SkuSetRequest(Collection<String> collection) {
            mode = GetSkuSetList.Mode.DEFAULT;
            skuIds = collection;
        }

        /**
         * There is no way back once set: enabled starts false and this only turns it on.
         */
        public SkuSetRequest enableOption() {
            enabled = true;
            return this;
        }

        /**
         * Passing null resets to DEFAULT, so setMode(null) after setMode(m) leaves the request in
         * DEFAULT mode rather than null.
         */
        public SkuSetRequest setMode(GetSkuSetList.Mode mode1) {
            if (mode1 == null) {
                mode = GetSkuSetList.Mode.DEFAULT;
            } else {
                mode = mode1;
            }
            return this;
        }

        @Override
        public Single<SkuSetResponse> execute()
        {
            // TransientCacheStrategy is the handler whatever options are set; the ids, flag and
            // mode are read at execute time, so setters must run before this.
            return cacheStrategy.apply(new DataHandlers.TransientCacheStrategy<>(), request(newTask(GetSkuSetList.createRequest(skuIds, enabled, mode), GetSkuSetList.responseConverter())));
        }
    }

    /**
     * Skincare product request: the entries go to SkincareProductStrategy, and a lazy view of
     * their ids goes to the network task.
     */
    public static  class ItemListRequest  extends BaseRequest<SkincareProductList> {
        private final Collection<SkincareDataList.ProductEntry> items;

        public ItemListRequest(Collection<SkincareDataList.ProductEntry> items1) {
            items = items1;
        }

        /**
         * Rejects a null entry when the id view is iterated by itemListTask.
         */
        private static String idOf(SkincareDataList.ProductEntry item)
        {
            Checks.checkNotNull(item);
            return item.getId();
        }

        @Override
        public Single<SkincareProductList> execute()
        {
            // The anonymous raw Function only casts and delegates to idOf; a non-ProductEntry
            // element would fail the cast at iteration.
            return cacheStrategy.apply(new DataHandlers.SkincareProductStrategy(items), request(RequestBuilderHelper.itemListTask(Collections2.transform(items, new Function() {
                @Override
                public Object apply(Object input)
                {
                    return idOf((SkincareDataList.ProductEntry) input);
                }
            }))));
        }
    }

    /**
     * Takes no arguments; the vendor reply goes to SkuBrandOrderDataHandler.
     */
    public static class MakeupListRequest extends BaseRequest<VendorsResponse> {
        @Override
        public Single<VendorsResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.SkuBrandOrderDataHandler(), request(RequestBuilderHelper.fetchVendors()));
        }
    }

    /**
     * SKU metadata request that picks its cache handler by whether SKU guid entries were supplied.
     */
    public static final class SkuMetadataRequest extends BaseRequest<Collection<SkuMetadata>> {
        private final Collection<SkuGuidListResponse.SkuGuidEntry> sources;
        private final SkuQuery.Param sku;

        public SkuMetadataRequest(SkuQuery.Param sku1) {
            // Leaves sources null, which sends execute down the SkuListCacheStrategy branch.
            this(sku1, null);
        }

        public SkuMetadataRequest(SkuQuery.Param sku1, Collection<SkuGuidListResponse.SkuGuidEntry> sources1) {
            sku = Checks.checkNotNull(sku1);
            sources = sources1;
        }

        @Override
        public Single<Collection<SkuMetadata>> execute()
        {
            // Empty or absent sources, as judged by CollectionUtility.isEmpty, choose
            // SkuListCacheStrategy(sku); otherwise SkuTypeCacheStrategy gets the entries as well.
            // Both branches use the same skuMetadataTask(sku) request.
            return cacheStrategy.apply(CollectionUtility.isEmpty(sources) ? new SkuListCacheStrategy(sku) : new SkuTypeCacheStrategy(sources, sku), request(RequestBuilderHelper.skuMetadataTask(sku)));
        }
    }

    /**
     * Customer request keyed by the URL CustomerRequests builds from the ids; the ids are not
     * null-checked.
     */
    public static final class StringListRequest extends BaseRequest<CustomerResponse> {
        private final Collection<String> ids;

        public StringListRequest(Collection<String> collection) {
            ids = collection;
        }

        @Override
        public Single<CustomerResponse> execute()
        {
            // The URL is built eagerly, before subscription, and only its string form reaches the
            // handler, while stringListTask builds the request separately from the same ids.
            UrlParser urlParser = CustomerRequests.customerRequest(ids).get();
            return cacheStrategy.apply(new DataHandlers.CustomerDataHandler2(urlParser.toUrlString()), request(RequestBuilderHelper.stringListTask(ids)));
        }
    }

    /**
     * Request for the SKU guid tree of one id under a query; the handler and the task both get the
     * id and the query.
     */
    public static class SkuItemRequest extends BaseRequest<SkuGuidListResponse> {
        private final String skuId;
        private final SkuQuery.Param sku;

        public SkuItemRequest(String s, SkuQuery.Param sku1) {
            skuId = Checks.checkNotNull(s);
            sku = Checks.checkNotNull(sku1);
        }

        @Override
        public Single<SkuGuidListResponse> execute()
        {
            // The handler is keyed on the query's notice and skuId; both the id and the query must be
            // non-null.
            return cacheStrategy.apply(new SkuTreeByTypeDataHandler(sku.notice, skuId, sku), request(RequestBuilderHelper.skuItemTask(skuId, sku)));
        }
    }

    /**
     * Template list request; the flag defaults to true and can be changed before execute.
     */
    public static final class TemplateListRequest extends BaseRequest<TemplateListResponse> {
        private boolean enabled;
        private final List<String> ids;
        private final ItemSource source;

        public TemplateListRequest(List<String> list, ItemSource itemsource) {
            // Starts enabled, so a request built without calling setEnabled sends true to
            // templateListTask.
            enabled = true;
            ids = Checks.checkNotNull(list);
            source = Checks.checkNotNull(itemsource);
        }

        /**
         * Fluent setter; it must be called before execute, since execute reads the flag when it
         * builds the task.
         */
        public TemplateListRequest setEnabled(boolean enabled1) {
            enabled = enabled1;
            return this;
        }

        @Override
        public Single<TemplateListResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.TemplateListHandler(source), request(RequestBuilderHelper.templateListTask(ids, enabled)));
        }
    }

    /**
     * Takes no arguments; the reply is a list of strings produced through LauncherFeedDataHandler.
     */
    public static final class TagListRequest extends BaseRequest<List<String>> {
        @Override
        public Single<List<String>> execute()
        {
            return cacheStrategy.apply(new DataHandlers.LauncherFeedDataHandler(), request(RequestBuilderHelper.fetchLauncherFeed()));
        }
    }

    /**
     * The id goes only to CustomerDataHandler; fetchCustomerInfo takes no arguments, so the
     * request is the same for every id.
     */
    public static final class SingleLongRequest extends BaseRequest<CustomerResponseParser> {
        private final long id;

        public SingleLongRequest(long id1) {
            id = id1;
        }

        @Override
        public Single<CustomerResponseParser> execute()
        {
            return cacheStrategy.apply(new DataHandlers.CustomerDataHandler(id), request(RequestBuilderHelper.fetchCustomerInfo()));
        }
    }

    /**
     * Takes no arguments; the skincare status reply is handled by SkincareStatusDataHandler.
     */
    public static class DetailRequest extends BaseRequest<SkincareStatusResponse> {
        @Override
        public Single<SkincareStatusResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.SkincareStatusDataHandler(), request(RequestBuilderHelper.detailTask()));
        }
    }

    /**
     * Brand switch request with two required strings and a pass-through handler.
     */
    public static class ResourcePairRequest extends BaseRequest<AccountStatusResponse> {
        private final String first;
        private final String second;

        public ResourcePairRequest(String first1, String second1) {
            first = Checks.checkNotNull(first1);
            second = Checks.checkNotNull(second1);
            // ALWAYS_NETWORK is the default here; a later setCacheStrategy call still replaces it
            // before execute.
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public Single<AccountStatusResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.PassThroughStrategy<>(), request(newTask(BrandSwitchRequests.createRequest(first, second), BrandSwitchRequests.responseConverter())));
        }
    }

    /**
     * Makeup item metadata request by guids, with two optional flags and an optional activity that
     * can cancel the result.
     */
    public static class MakeupItemsRequest  extends BaseRequest<List<MakeupItemMetadata>> {
        private final Collection<String> ids;
        private final boolean flagOne;
        private final boolean flagTwo;

        /**
         * new MakeupItemsRequest(ids) equals new MakeupItemsRequest(ids, false, false), and the
         * two-argument form sets only the first flag, for example (ids, true) gives (ids, true,
         * false).
         */
        public MakeupItemsRequest(Collection<String> collection) {
            this(collection, false, false);
        }

        public MakeupItemsRequest(Collection<String> collection, boolean flag_one) {
            this(collection, flag_one, false);
        }

        public MakeupItemsRequest(Collection<String> collection, boolean flag_one, boolean flag_two) {
            ids = Checks.checkNotNull(collection);
            flagOne = flag_one;
            flagTwo = flag_two;
        }

        @Override
        public Single<List<MakeupItemMetadata>> execute()
        {
            // The ids key the MakeupItemMetadataDataHandler and are sent with true and
            // Relation.NONE fixed; only the two flags vary between requests.
            return cacheStrategy.apply(new DataHandlers.MakeupItemMetadataDataHandler(ids), request(RequestBuilderHelper.fetchMakeupItemsByGuids(ids, true, GetMakeupItemByGuids.Relation.NONE, flagOne, flagTwo)));
        }

        /**
         * Starts as a weak reference to null, so fetch never cancels unless withActivity was
         * called, and a weakly held activity that has been collected also lets the items through.
         */
        private java.lang.ref.Reference<android.app.Activity> activity = new java.lang.ref.WeakReference<>(null);

        /** Ties the request to the activity: fetch() fails (cancelled) when the activity is finishing by the time the reply comes. */
        public MakeupItemsRequest withActivity(android.app.Activity activity) {
            this.activity = new java.lang.ref.WeakReference<>(activity);
            return this;
        }

        /**
         * fetch is execute plus a check on the reply; calling execute directly skips the activity
         * check.
         */
        public Single<List<MakeupItemMetadata>> fetch() {
            // The check runs when the items arrive, not at subscription, so an activity that
            // starts finishing while the request is in flight turns the reply into a
            // CancellationException error.
            return execute().map(items -> {
                android.app.Activity tied = activity.get();
                if (tied != null && tied.isFinishing()) {
                    throw new java.util.concurrent.CancellationException("activity finishing");
                }
                return items;
            });
        }
    }

    /**
     * Base of every request here: it gives subclasses request(), which applies the inherited
     * priority and request option and starts the task on subscription.
     */
    public static abstract class BaseRequest<T>  extends CacheableRequest<T> {
        // Task settings are applied lazily, when the returned single is subscribed.
        final <NetworkResponse> Single<NetworkResponse> request(final RequestTask.Builder<NetworkResponse> task)
        {
            // Defer keeps the builder untouched until subscription, so setPriority or
            // setRequestOption called after execute but before subscribe is still applied, and
            // each subscription reapplies them to the same builder.
            return Single.defer((Callable) () -> {
                task.setPriority(priority);
                // A null option leaves whatever option the builder already holds.
                if (requestOption != null)
                    task.setRequestOption(requestOption);

                // The task is handed to the shared task manager from NetworkTaskManagerProvider
                // with the io scheduler.
                return task.toSingle(NetworkTaskManagerProvider.getTaskManager(), NetworkRequests.SCHEDULER);
            });
        }
    }

    /**
     * Name download request that always goes to the network: it reuses the parent's ids and
     * handler but ignores the cacheStrategy field.
     */
    public static class PagedNetworkRequest extends NetworkListRequest {
        public PagedNetworkRequest(List<String> list) {
            super(list);
        }

        @Override
        public Single<DownloadResponse> execute()
        {
            UrlParser urlParser = NameRequests.nameRequest(ids).get();
            // Uses the ALWAYS_NETWORK constant instead of the inherited cacheStrategy, so
            // setCacheStrategy has no effect on this subclass.
            return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(new DataHandlers.DownloadItemDataHandler(urlParser.toUrlString()), request(RequestBuilderHelper.fetchNames(ids)));
        }
    }

    /**
     * The name, id and display type all go to the task, while only the display type goes to
     * DisplayMakeupHandler.
     */
    public static class DisplayMakeupRequest extends BaseRequest<DisplayMakeupResponse> {
        private final String name;
        private final long id;
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        public DisplayMakeupRequest(String name1, long id1, MakeupItemTreeManager.DisplayMakeupType displayType1) {
            name = name1;
            id = id1;
            displayType = displayType1;
        }

        @Override
        public Single<DisplayMakeupResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.DisplayMakeupHandler(displayType), request(RequestBuilderHelper.displayMakeupTask(name, id, displayType)));
        }
    }

    /**
     * Name download request keyed by a URL string; PagedNetworkRequest extends it and reads the
     * protected ids directly.
     */
    public static class NetworkListRequest extends BaseRequest<DownloadResponse> {
        protected final List<String> ids;

        public NetworkListRequest(List<String> ids1) {
            ids = ids1;
        }

        @Override
        public Single<DownloadResponse> execute()
        {
            // The handler's URL is built from NameRequests, separately from fetchNames; ids is
            // not null-checked before either call.
            UrlParser urlParser = NameRequests.nameRequest(ids).get();
            return cacheStrategy.apply(new DataHandlers.DownloadItemDataHandler(urlParser.toUrlString()), request(RequestBuilderHelper.fetchNames(ids)));
        }
    }

    /**
     * Look request tied to an item source, with a type string and two flags.
     */
    public static final class LookRequest extends BaseRequest<LookResponse> {
        private final ItemSource source;
        private final String type;
        private final boolean flagOne;
        private final boolean flagTwo;

        /**
         * Short form: new LookRequest(src, true) becomes (src, "look", false, true), so the given
         * flag becomes the second flag and the first is always false.
         */
        public LookRequest(ItemSource itemsource, boolean flag) {
            this(itemsource, "look", false, flag);
        }

        /**
         * The source and type must be non-null; the flags pass straight to lookTask.
         */
        public LookRequest(ItemSource itemsource, String s, boolean flag, boolean flag1) {
            source = Checks.checkNotNull(itemsource);
            type = Checks.checkNotNull(s);
            flagOne = flag;
            flagTwo = flag1;
        }

        @Override
        public Single<LookResponse> execute()
        {
            return cacheStrategy.apply(new DataHandlers.LookHandler(source), request(RequestBuilderHelper.lookTask(type, flagOne, flagTwo)));
        }
    }

    /**
     * Paged makeup item request that derives its handler key from the very task it sends.
     */
    public static class PagedItemRequest extends BaseRequest<MakeupIdResponse> {
        private final long id;
        private final int page;
        private final int size;
        private final GetMakeupItemList.Order order;

        public PagedItemRequest(long id1, int page1, int size1, GetMakeupItemList.Order order1) {
            id = id1;
            page = page1;
            size = size1;
            order = Checks.checkNotNull(order1);
        }

        @Override
        public Single<MakeupIdResponse> execute()
        {
            // The task is built once and used twice, so the handler's URL and the request URL come
            // from the same provider and cannot drift apart.
            RequestTask.Builder<MakeupIdResponse> task = RequestBuilderHelper.pagedItemsTask(id, page, size, order);
            // createUrl runs eagerly in execute, so URL build errors surface when execute is
            // called, not at subscription.
            return cacheStrategy.apply(new DataHandlers.MakeupItemDataHandler(task.getRequestProvider().createUrl().toUrlString()), request(task));
        }
    }

    /**
     * Dated, paged request whose handler key comes from MoreMakeupRequests and whose network task
     * comes from datedResultsTask, both built from the same date, page and page size.
     */
    public static  class DatedResultRequest extends BaseRequest<MoreMakeupResponse> {
        private final Date date;
        private final int page;
        /**
         * Fixed at 15 in this class; it is sent with the task and also used in the handler's URL.
         */
        private int pageSize = 15;

        public DatedResultRequest(Date date1, int i) {
            date = date1;
            page = i;
        }

        @Override
        public Single<MoreMakeupResponse> execute()
        {
            // For page 3 this builds moreMakeupRequest(date, 3, 15) for the key and
            // datedResultsTask(date, 3, 15) for the request; a null date is not checked here.
            UrlParser urlParser = MoreMakeupRequests.moreMakeupRequest(date, page, pageSize).get();
            return cacheStrategy.apply(new DataHandlers.NoticeDataHandler(urlParser.toUrlString()), request(RequestBuilderHelper.datedResultsTask(date, page, pageSize)));
        }
    }

    /**
     * Makeup item request built from tree items: the items go to the handler and a lazy id view
     * goes to fetchMakeupIds.
     */
    public static class MakeupItemTreeRequest extends BaseRequest<List<MakeupItemMetadata>> {
        private final List<MakeupItemTreeManager.Item> items;

        public MakeupItemTreeRequest(List<MakeupItemTreeManager.Item> list) {
            this.items = list;
        }

        @Override
        public Single<List<MakeupItemMetadata>> execute() {
            // As in MakeupTreeRequest, the raw Function reads each node's id only when the view is
            // iterated; a null items list fails at this call.
            Collection ids = Collections2.transform(this.items, new Function() {
                public Long toItemId(MakeupItemTreeManager.Item node) {
                    return node.id;
                }

                @Override
                public Object apply(Object obj) {
                    return toItemId((MakeupItemTreeManager.Item) obj);
                }
            });
            // MakeupItemTreeDataHandler gets the original item list so replies can be matched back
            // to their tree items.
            return cacheStrategy.apply(new DataHandlers.MakeupItemTreeDataHandler(this.items), request(RequestBuilderHelper.fetchMakeupIds(ids)));
        }
    }
}
