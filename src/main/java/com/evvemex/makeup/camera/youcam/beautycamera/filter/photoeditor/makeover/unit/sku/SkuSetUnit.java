/*
 * Keeps the SKU sets of one beauty mode: it loads them through PanelDataCenter's SkuSetDao, groups
 * them by series into SkuSetState objects, and tracks the current set and brand setting under a
 * fair read/write lock. getSkuSetsObservable runs that load once and caches the Completable until
 * refresh clears it. loadAllSkuSets separately gathers set ids from the consultation brand or a
 * config request, fetches their details from the server in chunks of 30 and saves them through the
 * DAO. Each SkuSetState queries and caches its own details and patterns on demand. Static helpers
 * decode a pattern's color references and decide which set ids are excluded.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuPaletteRef;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSet;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetDetail;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SkuSetProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SkuSetUnit
{
    public final static String menuIconPath = SkuTemplateUtils.getImagePath("img_menu_hair_sku_l.png");

    @SuppressLint("StaticFieldLeak")
    public static final SkuSetUnit instance = new Builder(null, BeautyMode.UNDEFINED).build();
    /**
     * Process-wide ids added through addExcludedSkuSetIds; isExcluded merges them with the
     * exclusive-mode ids.
     */
    private static final Set<String> excludedSkuSetIds = new HashSet<>();

    /**
     * Used only by showDebugInfo, which first checks it with ActivityChecker.isAlive.
     */
    private final Activity activity;            //for debug info view

    private final BeautyMode beautyMode;

    private final SeriesChangeListener seriesChangeListener;
    /**
     * Keyed by series id (see registerSkuSet): one placeholder SKU metadata per series, built from
     * the first set registered for that series.
     */
    private final Map<String, List<SkuMetadata>> metadataBySkuSetId = new ConcurrentHashMap<>();
    /**
     * Series id to every SkuSetState of that series, in registration order.
     */
    private final Map<String, List<SkuSetState>> skuSetStatesByKey = new ConcurrentHashMap<>();
    private final Map<String, SkuSetState> skuSetStateById = new ConcurrentHashMap<>();            //skuSetGuid -> skuSetState
    private SkuUnit.Pattern2 brandSetting = SkuUnit.Pattern2.NONE;
    /**
     * Written under the write lock through updateCurrentSkuSet; EMPTY means no set is selected.
     */
    private SkuSetState currentSkuSet = SkuSetState.EMPTY;
    /**
     * Fair mode: waiting threads get the lock roughly in arrival order.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    private final Object cacheLock = new Object();
    /**
     * The cached result of loadSkuSets; volatile so the unlocked first check in
     * getSkuSetsObservable sees a fully published value.
     */
    private volatile Completable cachedSkuSets;


    SkuSetUnit(Builder builder)
    {
        beautyMode = builder.beautyMode;
        seriesChangeListener = builder.listener;
        activity = builder.activity;
    }

    private SkuSetState readCurrentSkuSet() throws Exception
    {
        return currentSkuSet;
    }
    public SkuSetState getCurrentSkuSet()
    {
        return callLocked(readLock, this::readCurrentSkuSet);
    }

    private SkuUnit.Pattern2 setBrandSetting(SkuUnit.Pattern2 p) throws Exception
    {
        brandSetting = p;
        return p;
    }
    public void updateBrandSetting(SkuUnit.Pattern2 pattern2)
    {
        callLocked(writeLock, () -> setBrandSetting(pattern2));
    }

    private SkuSetState setCurrentSkuSet(SkuSetState s) throws Exception
    {
        currentSkuSet = s;
        return s;
    }
    public void updateCurrentSkuSet(SkuSetState skuSet)
    {
        callLocked(writeLock, () -> setCurrentSkuSet(skuSet));
        // showDebugInfo runs after callLocked has released the lock, unless the caller already
        // holds it, as resetState does.
        showDebugInfo();
    }

    public void resetState()
    {
        // applyDefaults calls updateCurrentSkuSet and updateBrandSetting, which take the write
        // lock again. This works because ReentrantReadWriteLock lets the holding thread reacquire
        // it, and it makes the two resets appear to readers as one step.
        runLocked(writeLock, this::applyDefaults);
    }
    private void applyDefaults()
    {
        updateCurrentSkuSet(SkuSetState.EMPTY);     //reset state
        updateBrandSetting(SkuUnit.Pattern2.NONE);
    }

    public List<SkuMetadata> getMetadataList(String skuSetId)
    {
        // registerSkuSet fills this map by series id; the result is null when nothing is
        // registered under the key.
        return metadataBySkuSetId.get(skuSetId);
    }

    public List<SkuSetState> getSkuSetStates(String skuSetId)
    {
        return skuSetStatesByKey.get(skuSetId);
    }

    /** The SKUs of the given ids that are at hand (downloaded or cached), in order. */
    public List<SkuMetadata> getSkus(List<String> skuIds) {
        List<SkuMetadata> skus = new ArrayList<>();
        for (String id : skuIds) {
            SkuMetadata sku = SkuManager2
                    .getSkuDownloadCompletable().getSkuMetadata(id, true);
            // Ids whose metadata lookup returns null are dropped; for example, ids a, b, c with
            // nothing found for b yield the SKUs of a and c.
            if (sku != null) {
                skus.add(sku);
            }
        }
        return skus;
    }

    public SkuSetState getSkuSetState(String skuSetId)
    {
        return skuSetStateById.get(skuSetId);
    }

    private void showDebugInfo()
    {
        // Runs only when debug info is enabled and the activity is alive.
        if (!TestConfigHelper.getInstance().isDebugInfoEnabled() || !ActivityChecker.isAlive(activity))
        {
            return;
        }
        TextView textView = activity.findViewById(R.id.sku_debug_info_text);
        if (textView != null && currentSkuSet != SkuSetState.EMPTY)
        {
            // Details arrive asynchronously, so the text view is written on the main thread once
            // the set's cached details query emits.
            currentSkuSet.getDetails().observeOn(AndroidSchedulers.mainThread()).subscribe(RxSchedulers2.<Collection<SkuSetDetail>>observer(details -> writeDebugInfo(textView, details)));
        }
    }

    private void writeDebugInfo(TextView textView, Collection<SkuSetDetail> skuSetInfoIds) throws Exception
    {
        textView.setVisibility(View.VISIBLE);
        // One header line with the set guid, then one line per detail with its SKU guid and SKU
        // item guid.
        StringBuilder builder = new StringBuilder("sku set id: " + currentSkuSet.getSkuSet().getGuid() + "\n");
        for (SkuSetDetail detailItem : skuSetInfoIds)
        {
            builder.append("sku guid: ").append(detailItem.getSkuGuid()).append(", sku item guid: ").append(detailItem.getSkuItemGuid()).append("\n");
        }
        textView.setText(builder.toString());
    }

    public static SkuMetadata getMetadataFor(SkuSetState skuSetState)
    {
        return metadataOf(skuSetState.getSkuSet());
    }

    public static SkuMetadata metadataOf(SkuSet skuSet)
    {
        // Placeholder metadata with the fixed id SKU_SET_SKU_ID, carrying the set's name, type and
        // series id; all such placeholders share that id and differ only in these fields.
        return new SkuMetadata.Builder("SKU_SET_SKU_ID")
                    .setName(skuSet.getName())
                    .setType(skuSet.getType())
                    .setSeriesId(skuSet.getSeriesId())
                    .build();
    }
    //SkuSets
    private Completable loadSkuSets()
    {
        // Queries the sets for this mode's feature type, drops the sets registered by an earlier
        // load and runs registerSkuSet on each one.
        return PanelDataCenter.SkuSetDao.querySkuSets(beautyMode.getFeatureType().toString())
                .doOnSuccess(skuSets -> {
                    // The maps are cleared only after the query succeeds and before registration
                    // starts, so a failed query leaves the previous contents in place.
                    metadataBySkuSetId.clear();
                    skuSetStatesByKey.clear();
                    skuSetStateById.clear();
                })
                .flattenAsObservable(Functions.identity())
                .map(this::registerSkuSet).toList().ignoreElement().cache();
    }

    private Boolean registerSkuSet(SkuSet skuSet) throws Exception
    {
        //group by series id, each series has multiple skuSetState
        String seriesId = skuSet.getSeriesId();
        // Only the first set of a series creates the series placeholder. For example, sets A and B
        // in series s1 and C in s2 give s1 → placeholder from A and s2 → placeholder from C here,
        // while skuSetStatesByKey gets s1 → [A, B] and s2 → [C].
        if (metadataBySkuSetId.get(seriesId) == null)
        {
            SkuMetadata skuMetadata = new SkuMetadata.Builder("SKU_SET_SKU_ID")
                    .setName(skuSet.getName())
                    .setType(skuSet.getType())
                    .setSeriesId(skuSet.getSeriesId())
                    .build();
            metadataBySkuSetId.put(seriesId, Lists.newArrayList(skuMetadata));
        }

        // Creating the state starts its details query at once (see prepareDetails).
        SkuSetState skuSetState = new SkuSetState(skuSet);
        skuSetStateById.put(skuSet.getGuid(), skuSetState);

        List<SkuSetState> skuSetStates = skuSetStatesByKey.get(seriesId);
        if (skuSetStates != null)
        {
            skuSetStates.add(skuSetState);
            skuSetStatesByKey.put(seriesId, skuSetStates);
        }
        else
        {
            skuSetStatesByKey.put(seriesId, Lists.newArrayList(skuSetState));
        }

        // The return value only gives map something to emit; loadSkuSets discards it.
        return true;
    }

    public Completable getSkuSetsObservable()
    {
        // Double-checked locking: the unlocked check keeps later calls lock-free, and the check
        // inside cacheLock makes concurrent first calls share one load. loadSkuSets ends in
        // cache(), so every subscriber shares a single query and registration, and a failed run
        // replays its error until refresh.
        if(cachedSkuSets == null)
        {
            synchronized(cacheLock)
            {
                if(cachedSkuSets == null)
                {
                    return(cachedSkuSets = loadSkuSets());
                }
            }
        }
        return(cachedSkuSets);
    }

    protected void notifySeriesChange(SkuMetadata seriesMetadata, boolean isBadge)
    {
        // Never null here: the Builder replaces a null listener with NO_OP.
        this.seriesChangeListener.onSeriesChange(this, seriesMetadata, isBadge);
    }

    public static List<YMKPrimitiveData.DetectedColor> colorsOf(SkuSetSupportedPattern pattern)
    {
        // A null pattern, or references that decode to null or an empty list, yields an empty
        // list.
        if (pattern == null)
        {
            return Collections.emptyList();
        }
        String refJson = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
        // The COLOR_REFERENCES metadata value is parsed with Gson as a JSON array of
        // SkuColorReference.
        List<SkuSetSupportedPattern.SkuColorReference> colorRefList = BaseResult.GSON.fromJson(refJson, new TypeToken<ArrayList<SkuSetSupportedPattern.SkuColorReference>>()
        {
        }.getType());
        if (CollectionUtils2.isEmpty(colorRefList))
        {
            return Collections.emptyList();
        }
        List<YMKPrimitiveData.DetectedColor> colorList = new ArrayList<>();
        for(SkuSetSupportedPattern.SkuColorReference ref: colorRefList)
        {
            // Each reference adds all colors of its palette, with intensity and shine intensity
            // overwritten by the reference's values. For example, two references to three-color
            // palettes give six colors, and the first three carry the first reference's
            // intensities.
            List<YMKPrimitiveData.DetectedColor> ptnColorList = PanelDataCenter.getColors(PanelDataCenter.getPalette(ref.paletteGuid));
            // apply the pattern's intensities to the palette colors
            for (YMKPrimitiveData.DetectedColor item : ptnColorList)
            {
                item.setIntensity(ref.colorIntensity);
                item.setShineIntensity(ref.shineIntensity);
            }
            colorList.addAll(ptnColorList);
        }
        return colorList;
    }

    private static void runLocked(Lock lock, Runnable block)
    {
        // Adapts the Runnable to callLocked by returning null.
        callLocked(lock, () -> runAsCallable(block));
    }

    private static Void runAsCallable(Runnable block) throws Exception
    {
        block.run();
        return null;
    }

    private static <T> T callLocked(Lock lock, Callable<T> block)
    {
        try
        {
            lock.lock();
            return block.call();
        }
        catch (Throwable t)
        {
            // Any Throwable from the block goes through ExceptionUtils.propagate and is rethrown
            // unchecked, and finally releases the lock on both paths.
            throw ExceptionUtils.propagate(t);
        }
        finally
        {
            lock.unlock();
        }
    }

    public static Completable loadAllSkuSets()
    {
        // The consultation set ids are logged in either mode.
        for(String id : ConsultationModeUnit.getInstance().getSkuSetIds())
        {
            Log.log("SkuSetUnit", "SkuSetID: " + id);
        }
        // Chooses the id source by consultation mode, splits the ids into chunks of 30, sends one
        // set request per chunk, flattens every response's set items into one list and saves it.
        // For example, 65 ids make chunks of 30, 30 and 5, which means three requests.
        // flatMapSingle runs the requests concurrently, so items follow response order, and one
        // failed request fails the whole Completable.
        return Observable.just(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
                .flatMap(SkuSetUnit::selectSource)
                .map(SkuSetUnit::partitionIds)
                .flatMapIterable(Functions.identity())
                .flatMapSingle(SkuSetUnit::fetchSkuSetDetails)
                .flatMapIterable(SkuSetResponse::getSkuSetItems)
                .toList()
                .flatMapCompletable(SkuSetUnit::fetchSkuSets);
    }
    private static ObservableSource<List<String>> selectSource(Boolean isBrandSkuSet) throws Exception
    {
        if (isBrandSkuSet)
        {
            return loadSkuSetIdsFromBrand();
        }
        else
        {
            return loadSkuSetIdsFromServer();
        }
    }

    private static List<List<String>> partitionIds(List<String> idList) throws Exception
    {
        // Lists.partition gives consecutive views of at most 30 ids. An empty id list gives no
        // chunks, so no request is sent and an empty list reaches saveSkuSets.
        return Lists.partition(idList, 30);
    }

    private static SingleSource<SkuSetResponse> fetchSkuSetDetails(List<String> partitionList) throws Exception
    {
        return new NetworkRequests.SkuSetRequest(partitionList)
                .execute();
    }

    private static CompletableSource fetchSkuSets(List<SkuSetResponse.SkuSetItem> items) throws Exception
    {
        for(SkuSetResponse.SkuSetItem skuSetItem: items)
        {
            // Each set id is logged before the whole list is saved in one DAO call.
            Log.log("SkuSetUnit", "getSkuSetList, skuSetId: " + skuSetItem.skuSetId);
        }
        return PanelDataCenter.SkuSetDao.saveSkuSets(items);
    }

    private static Observable<List<String>> loadSkuSetIdsFromBrand()
    {
        Log.log("SkuSetUnit", "getSkuSetIDListFromBrandSetting");
        // fromCallable defers the read, so the ids are taken at subscription time rather than when
        // the Observable is built.
        return Observable.fromCallable((Callable<List<String>>) SkuSetUnit::readBrandSkuSetIds);
    }

    private static List readBrandSkuSetIds() throws Exception
    {
        return ConsultationModeUnit.getInstance().getSkuSetIds();
    }

    private static Observable<List<String>> loadSkuSetIdsFromServer()
    {
        Log.log("SkuSetUnit", "getSkuSetIDListFromServer");
        // A config request whose result lists the sets; only their ids are kept, in the server's
        // order.
        return new NetworkRequests.ConfigRequest()
                .execute().toObservable()
                .map(SkuSetUnit::extractSkuSetIds);
    }

    private static List<String> extractSkuSetIds(SkuSetsResponse response) throws Exception
    {
        List<String> skuSetIds = new ArrayList<>();
        List<SkuSetsResponse.SkuSet2> skuSetListFromServer = response.getResult();

        for (SkuSetsResponse.SkuSet2 item : skuSetListFromServer)
        {
            skuSetIds.add(item.skuSetId);
        }

        return skuSetIds;
    }

    //sku set states
    public static class SkuSetState
    {
        /**
         * Wraps SkuSet.EMPTY; its details query is never created, so getDetails and loadPalettes
         * emit empty collections and loadPatterns completes at once.
         */
        public static final SkuSetState EMPTY = new SkuSetState();

        private final SkuSet skuSet;
        /**
         * Owned copy: getProductItems exposes it read-only and setProductItems replaces its
         * contents.
         */
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> productItems = new ArrayList<>();
        /**
         * Guards the one-time creation of detailsObservable and loadCompletable and the write of
         * patterns.
         */
        private final Object lock = new Object();

        private volatile Single<Collection<SkuSetDetail>> detailsObservable;
        private volatile Completable loadCompletable;
        /**
         * Null until loaded or set; getFirstPattern treats null as having no pattern.
         */
        private volatile Collection<SkuSetSupportedPattern> patterns;

        private SkuSetState()
        {
            this.skuSet = SkuSet.EMPTY;
        }

        SkuSetState(SkuSet skuSet)
        {
            this.skuSet = skuSet;
            prepareDetails();
        }

        final void prepareDetails()
        {
            if(skuSet == SkuSet.EMPTY)
            {
                return;
            }
            if (detailsObservable == null)
            {
                synchronized (lock)
                {
                    if (detailsObservable == null)
                    {
                        // cache() makes later subscribers share one query result, and the empty
                        // subscription starts the query now, as soon as the state exists.
                        detailsObservable = PanelDataCenter.SkuSetDao.queryDetails(skuSet.getGuid()).cache();
                        detailsObservable.subscribe(RxSchedulers2.emptyObserver());
                    }
                }
            }
        }

        /** The set's palettes: one per set item (its SKU and SKU item); none for EMPTY. */
        public Single<Collection<SkuPaletteRef>> loadPalettes()
        {
            // Creates the query if it is still missing; for EMPTY, detailsObservable stays null
            // and the empty branch is taken.
            prepareDetails();
            if (detailsObservable == null)
            {
                return Single.just(Collections.emptyList());
            }
            return detailsObservable.map(details -> {
                Collection<SkuPaletteRef> palettes = new ArrayList<>();
                for (SkuSetDetail detail : details)
                {
                    palettes.add(SkuPaletteRef.of(detail));
                }
                return palettes;
            });
        }

        public Completable loadPatterns()
        {
            if(skuSet == SkuSet.EMPTY)
            {
                return Completable.complete();
            }
            
            // A load is created only when no patterns are held and none has started, so patterns
            // given through setPatterns skip the query. Once loadCompletable exists, it is
            // returned on every call and replays its first outcome, including an error.
            if (CollectionUtils2.isEmpty(patterns) && loadCompletable == null)
            {
                synchronized (lock)
                {
                    if (loadCompletable == null)
                    {
                        // storePatterns keeps the query result, and the Completable then drops the
                        // value.
                        loadCompletable =  PanelDataCenter.SkuSetDao.queryPatterns(skuSet.getGuid()).map(this::storePatterns).ignoreElement().cache();
                    }
                }
            }
            return loadCompletable != null ? loadCompletable : Completable.complete();
        }

        private Collection storePatterns(Collection patterns) throws Exception
        {
            synchronized (lock)
            {
                this.patterns = patterns;
            }

            return patterns;
        }

        public SkuSet getSkuSet()
        {
            return skuSet;
        }

        public Single<Collection<SkuSetDetail>> getDetails()
        {
            if (detailsObservable == null)
            {
                return Single.just(Collections.emptyList());
            }
            return detailsObservable;
        }

        public Collection<SkuSetSupportedPattern> getPatterns()
        {
            return patterns;
        }

        public void setPatterns(Collection<SkuSetSupportedPattern> patterns)
        {
            this.patterns = patterns;
        }

        public SkuSetSupportedPattern getFirstPattern()
        {
            if (patterns == null)
            {
                return null;
            }
            // Returns the first element in iteration order; Iterables.get throws
            // IndexOutOfBoundsException when the collection is non-null but empty.
            return Iterables.get(patterns, 0);
        }

        /**
         * Decodes the references the same way as colorsOf, but returns only each reference's
         * palette guid, in order, without loading colors.
         */
        public static List<String> colorPaletteIds(SkuSetSupportedPattern pattern)
        {
            if (pattern == null)
            {
                return Collections.emptyList();
            }
            String refJson = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
            List<SkuSetSupportedPattern.SkuColorReference> colorRefList = BaseResult.GSON.fromJson(refJson, new TypeToken<ArrayList<SkuSetSupportedPattern.SkuColorReference>>()
            {
            }.getType());
            if (CollectionUtils2.isEmpty(colorRefList))
            {
                return Collections.emptyList();
            }
            List<String> paletteList = new ArrayList<>();
            for(SkuSetSupportedPattern.SkuColorReference ref: colorRefList)
            {
                paletteList.add(ref.paletteGuid);
            }
            return paletteList;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> getProductItems() {
            return Collections.unmodifiableList(this.productItems);
        }

        public void setProductItems(List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> productItems) {
            this.productItems.clear();
            this.productItems.addAll(productItems);
        }

    }

    //builder
    public static class Builder
    {
        private final Activity activity;           //Activity for getting debug info view
        private final BeautyMode beautyMode;
        /**
         * Default that keeps a unit from ever holding a null listener.
         */
        private SeriesChangeListener listener = SeriesChangeListener.NO_OP;
        public Builder(Activity activity, BeautyMode mode)
        {
            this.beautyMode = mode;
            this.activity = activity;
        }

        public Builder setListener(SeriesChangeListener listener)
        {
            if (null == listener)
            {
                this.listener = SeriesChangeListener.NO_OP;
            }
            else
            {
                this.listener = listener;
            }
            return this;
        }

        public SkuSetUnit build()
        {
            return createUnit(beautyMode);
        }
        private SkuSetUnit createUnit(BeautyMode beautyMode)
        {
            // HAIR_DYE gets the HairDyeSkuSetUnit subclass, and every other mode gets a plain
            // SkuSetUnit.
            switch (beautyMode)
            {
                case HAIR_DYE:
                    return new HairDyeSkuSetUnit(this);
                default:
                    return new SkuSetUnit(this);
            }
        }
    }

    public static class HairDyeSkuSetUnit extends SkuSetUnit
    {
        public HairDyeSkuSetUnit(Builder builder)
        {
            super(builder);
        }

    }

    @FunctionalInterface
    public interface SeriesChangeListener
    {
        void onSeriesChange(SkuSetUnit unit, SkuMetadata seriesMetadata, boolean isBadge);

        /**
         * Listener that does nothing, used when none is given.
         */
        SeriesChangeListener NO_OP = SeriesChangeListener::ignore;

        static void ignore(SkuSetUnit unit, SkuMetadata seriesMetadata, boolean isBadge)
        {
            //ignore
        }
    }

    public static void addExcludedSkuSetIds(Collection<String> excludedSkuSetIdsToAdd)
    {
        excludedSkuSetIds.addAll(excludedSkuSetIdsToAdd);
    }

    public static boolean isExcluded(String skuSetId)
    {

        // A fresh list is built on each call, so adding the excluded ids never alters the static
        // set. Exclusive-mode ids count only while ExclusiveModeUnit is active.
        List<String> exelusiveSkuSetIds = exclusiveSkuSetIds();
        exelusiveSkuSetIds.addAll(excludedSkuSetIds);
        return exelusiveSkuSetIds.contains(skuSetId);
    }

    public static void clearExcludedSkuSetIds()
    {
        excludedSkuSetIds.clear();
    }

    private static List<String> exclusiveSkuSetIds()
    {
        List<String> exclusiveSkuSetIds = new ArrayList<>();
        if (ExclusiveModeUnit.isActive())
        {
            exclusiveSkuSetIds.addAll(ExclusiveModeUnit.getGuidsByType(ExclusiveModeUnit.ItemType.SKU_SET));
        }
        return exclusiveSkuSetIds;
    }
    public static boolean shouldShowNonDeletedSkuSet()
    {
        Log.log("SkuSetUnit", "check is need to show NonDeletedSkuSet ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable " + VideoConsultationUtility.isVideoConsultation());
        // True only when neither exclusive mode nor video consultation is on.
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isVideoConsultation();
    }

    /** Reports the picked SKU-set series (SkuUnit's SKU-set placeholder) to the series listener. */
    public void selectSku(SkuMetadata seriesMetadata, boolean isBadge)
    {
        notifySeriesChange(seriesMetadata, isBadge);
    }

    /** Drops the loaded sets, so the next getSkuSetsObservable loads them again. */
    public void refresh()
    {
        // Only the cached Completable is dropped; the maps keep their contents until the next load
        // succeeds and clears them.
        synchronized (cacheLock)
        {
            cachedSkuSets = null;
        }
    }
}
