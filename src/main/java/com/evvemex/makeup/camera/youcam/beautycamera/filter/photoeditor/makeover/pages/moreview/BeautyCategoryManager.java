/*
 * Keeps the list of makeup categories for a category page, filling it first from the local
 * database and then, when online, replacing it with a paged network response. The constructor
 * starts a cached background task that writes bundled default categories into the database
 * whenever the installed version code differs from the stored one. Both the database load and the
 * network chain wait for that task before they run. Each load fills three structures keyed by
 * category id: the records, their display info and an ordered id list. Registered listeners are
 * then told. getCategoryItem turns a list position into a view item whose thumbnail comes from a
 * bundled drawable when the cover URI matches, or else from Glide.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategoryDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.beautytip.SubCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeautyCategoryManager {
    public static float defaultScale = 1.0f;

    @FunctionalInterface
    public static interface CategoryListener {
        void onChanged();
    }
    /**
     * Listeners are called in the order they were added, after a load fills the maps. addListener
     * does not check for duplicates, so a listener added twice is called twice.
     */
    private final Collection<CategoryListener> listeners;
    private final Activity activity;

    /**
     * The order of this list sets the positions that getCategoryItem resolves, and contains checks
     * keep each id in it once. getCategoryItem casts it to ArrayList, which relies on the
     * constructor creating one.
     */
    private final Collection<Long> categoryIds;
    /** The category list version this app holds, sent with more-makeup requests. */
    public static volatile long categoryListVersion;
    private final Map<Long, FilmCategory> categoryMap;
    /**
     * Maps each bundled cover image URI to its drawable resource so loadThumbnail can skip the
     * download. A lookup only hits when a record's cover URI is equal to one of these keys.
     */
    private final Map<URI, Integer> thumbnailResIds;
    private final Map<Long, CategoryInfo> categoryInfos;
    /**
     * Because of cache(), the seeding step runs once and its outcome is replayed to every later
     * subscriber, so both load paths can safely chain after it.
     */
    private final Completable initTask;
    private final View.OnClickListener clickListener;
    /**
     * Filled from the last notice response that passed storeSubCategories. It stays null until
     * then, which getSubCategory handles.
     */
    private Map<Long, SubCategory> subCategoryMap;
    private int subCategoryCount;
    /**
     * Set when a network page arrives and never reset. After that, a database result that finishes
     * later is dropped so it cannot overwrite the network list.
     */
    private boolean networkLoaded;
    /**
     * Both start as already-disposed placeholders so clear() can dispose them before any load has
     * run.
     */
    private Disposable loadDisposable;
    private Disposable networkDisposable;

    public BeautyCategoryManager(Activity activity, View.OnClickListener clickListener) {
        categoryIds = new ArrayList<>();
        categoryMap = new HashMap<>();
        thumbnailResIds = new HashMap<>();
        categoryInfos = new HashMap<>();
        loadDisposable = Disposables.disposed();
        networkDisposable = Disposables.disposed();
        listeners = new ArrayList<>();
        this.activity = activity;
        this.clickListener = clickListener;
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_hot.jpg"), R.drawable.banner_hot);
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_new.jpg"), R.drawable.banner_new);
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_summer.jpg"), R.drawable.banner_summer);
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_celebrity.jpg"), R.drawable.banner_celebrity);
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_work.jpg"), R.drawable.banner_work);
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_date.jpg"), R.drawable.banner_date);
        thumbnailResIds.put(URI.create("https://app.sample-host.example/ymk/banner_party.jpg"), R.drawable.banner_party);
        initTask = createInitTask();
        // Subscribing here starts seeding right away on the background scheduler instead of at the
        // first refresh.
        initTask.subscribe(RxActions.ignore());
    }

    private Completable createInitTask() {
        return Completable.fromAction((Action) () -> initCategories())
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .cache();
    }

    // Seeds the bundled default categories once per app version.
    private void initCategories() throws Exception {
        // The default of 0 is used when nothing is stored, so a first install seeds unless the
        // real version code is itself 0.
        int storedVersionCode = PreferenceHelper.getLastVersionCode(0);
        int versionCode = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
        if (storedVersionCode != versionCode) {
            // The version is recorded before the inserts run, so a later launch of the same
            // version skips seeding even if an insert below threw.
            PreferenceHelper.setLastVersionCode(versionCode);
            // The seed is an inline JSON document of seven categories. Each has an id, names, a
            // cover image URI matching one of the bundled drawables, and image and text
            // rectangles.
            JSONArray categoryArray = (new JSONObject("{\"status\":\"OK\",\"categoryList\":[{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93},{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76},{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://app.sample-host.example/ymk/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}],\"totalCount\":7}")).getJSONArray("categoryList");
            int count = categoryArray.length();
            for (int index = 0; index < count; index++) {
                JSONObject categoryJson = (JSONObject)categoryArray.get(index);
                FilmCategory categoryRecord = new FilmCategory(categoryJson);
                // The stored position is index + 1, so stored order is 1-based and follows the
                // array order.
                FilmCategoryDao.insert(AppContextHolder.getWritableDatabase(), index + 1, categoryRecord);
            }
        }
    }

    /**
     * Empties the three category structures and cancels pending loads. networkLoaded and
     * subCategoryMap are kept, so after clear() a database result is still ignored if a network
     * page arrived earlier.
     */
    public void clear() {
        this.categoryMap.clear();
        this.categoryIds.clear();
        this.categoryInfos.clear();
        this.loadDisposable.dispose();
        this.networkDisposable.dispose();
    }

    /**
     * The two loads run independently. The networkLoaded flag makes the network page win whichever
     * finishes last.
     */
    public void refresh() {
        loadCategoriesFromDb();
        loadFromNetwork();
    }

    private void loadCategoriesFromDb() {
        // Waiting on initTask lets a first launch read the freshly inserted defaults. The query
        // runs in the background, and the result is handled on the main thread, where the maps are
        // changed.
        this.loadDisposable = this.initTask.observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .andThen(Single.fromCallable((Callable<Collection>) BeautyCategoryManager::loadCategoryRecords))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(collection -> onCategoriesLoaded(collection), RxSchedulers.ERROR_CONSUMER);
    }

    private static Collection loadCategoryRecords() throws Exception {
        return FilmCategoryDao.getAll(AppContextHolder.getReadableDatabase());
    }

    /**
     * Records are added or overwritten by id without clearing first. A repeated refresh therefore
     * keeps earlier ids at their positions and only appends new ones.
     */
    private void onCategoriesLoaded(Collection<FilmCategory> categories) throws Exception {
        if (!this.networkLoaded) {
            for (FilmCategory categoryRecord : categories) {
                if (categoryRecord != null) {
                    this.categoryMap.put(categoryRecord.getCategoryId(), categoryRecord);
                    this.categoryInfos.put(categoryRecord.getCategoryId(), toCategoryInfo(categoryRecord));
                    if (!this.categoryIds.contains(categoryRecord.getCategoryId()))
                        this.categoryIds.add(categoryRecord.getCategoryId());
                }
            }
            notifyListeners();
        }
    }

    /**
     * When offline, nothing is requested and the waiting cursor is not shown.
     */
    private void loadFromNetwork() {
        if (!YMKNetworkAPI.isNetworkAvailable())
            return;
        setWaiting(true);
        // Order: seeding finishes, then the notice request runs, its sub-categories are stored,
        // and a category page sized to the sub-category count is fetched. doFinally hides the
        // waiting cursor whether the chain succeeds, fails or is disposed.
        this.networkDisposable = this.initTask.andThen((new NetworkRequests.DefaultRequest()).build())
                .map(response -> storeSubCategories(response))
                .flatMap(
                        (Function<NoticeRequest, SingleSource<MoreViewPageResponse>>) response -> fetchCategoryPage(response)
                )
                .compose(RxHangUpSingle.bindTo(ActivityChecker.lifecycleOf(this.activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(BeautyCategoryManager::hideWaiting)
                .subscribe(page -> onCategoryPage(page),
                        error -> onError(error));
    }

    /**
     * A missing or empty sub-category collection throws, which sends the chain to onError before
     * any page is requested. Otherwise the map is rebuilt for each response. For example, 12
     * sub-categories give a count of 12, which fetchCategoryPage passes along with 1.
     */
    private NoticeRequest storeSubCategories(NoticeRequest request) throws Exception {
        Collection<SubCategory> collection = request.getSubCategories();
        int i = CollectionUtils2.isEmpty(collection) ? 0 : collection.size();
        if (i <= 0)
            throw new IllegalArgumentException();
        this.subCategoryMap = new ConcurrentHashMap<>(i);
        for (SubCategory subCategory : collection)
            this.subCategoryMap.put(subCategory.getId(), subCategory);
        this.subCategoryCount = i;
        return request;
    }

    private static void hideWaiting() throws Exception {
        setWaiting(false);
    }

    /**
     * Unlike the database path, this clears everything and rebuilds the list in response order.
     * Listeners are told only when at least one category came back, so an empty page empties the
     * list without notice.
     */
    private void onCategoryPage(MoreViewPageResponse response) throws Exception {
        this.networkLoaded = true;
        this.categoryMap.clear();
        this.categoryInfos.clear();
        this.categoryIds.clear();
        Iterator<FilmCategory> iterator = response.getCategories().iterator();
        while (iterator.hasNext()) {
            FilmCategory categoryRecord = iterator.next();
            Long categoryId = categoryRecord.getCategoryId();
            this.categoryMap.put(categoryId, categoryRecord);
            this.categoryInfos.put(categoryId, toCategoryInfo(categoryRecord));
            if (!this.categoryIds.contains(categoryId))
                this.categoryIds.add(categoryId);
        }
        if (!this.categoryMap.isEmpty())
            notifyListeners();
    }

    /**
     * The readable message is derived from the throwable, and the error view is given the page's
     * click listener.
     */
    private void onError(Throwable error) throws Exception {
        showError(YMKNetworkAPI.getErrorMessage(error));
    }

    private SingleSource<MoreViewPageResponse> fetchCategoryPage(NoticeRequest request) {
        return (new NetworkRequests.PagedRequest(request, 1, this.subCategoryCount)).build();
    }

    public int getCategoryCount() {
        return this.categoryMap.size();
    }

    public Map<Long, CategoryInfo> getCategoryInfos() {
        return this.categoryInfos;
    }

    public Collection<Long> getCategoryIds() {
        return this.categoryIds;
    }

    /**
     * Returns null when the position is past the end or the id has no record. Otherwise it builds
     * a new item on each call with an empty name. The name and shadow are set only when
     * loadThumbnail applies a thumbnail.
     */
    public BeautyCategoryItem getCategoryItem(int position) {
        BeautyCategoryItem beautyCategoryItem;
        if (this.categoryIds.size() <= position)
            return null;
        Long categoryId = ((ArrayList<Long>)this.categoryIds).get(position);
        if (!this.categoryMap.containsKey(categoryId))
            return null;
        FilmCategory categoryRecord = this.categoryMap.get(categoryId);
        beautyCategoryItem = new BeautyCategoryItem(this.activity);
        resetItem(beautyCategoryItem);
        if (categoryRecord != null) {
            beautyCategoryItem.setCategoryItemId(categoryRecord.getCategoryId());
            loadThumbnail(categoryRecord, beautyCategoryItem);
        }
        return beautyCategoryItem;
    }

    private static void resetItem(BeautyCategoryItem item) {
        item.reset();
        item.setCategoryName("");
    }

    /**
     * The item id is captured before the asynchronous load. The Glide callback compares it with
     * the item's current id, so a bitmap that arrives after the item was given another id is
     * dropped.
     */
    private void loadThumbnail(final FilmCategory category, final BeautyCategoryItem item) {
        final long itemId = item.getCategoryItemId();
        final URI thumbnailUri = category.getCoverImageUri();
        Integer integer = this.thumbnailResIds.get(thumbnailUri);
        // Bundled banners are shown from resources instead of being downloaded.
        if (integer != null && item.getCategoryItemId() == itemId) {
            item.setThumbnail(integer);
            item.setCategoryName(category.getName());
            item.setTextShadow(-1728053248, 1.0F, 2.0F, 5.0F);
            return;
        }
        Glide.with(this.activity)
                .asBitmap()
                .load(thumbnailUri.toString())
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // The bitmap, name and shadow are applied only when the activity check
                        // passes and the item still carries the captured id.
                        if (!PermissionChecker.check(BeautyCategoryManager.this.activity).pass())
                            return;
                        if (item.getCategoryItemId() == itemId) {
                            item.setThumbnail(bitmap);
                            item.setCategoryName(category.getName());
                            item.setTextShadow(-1728053248, 1.0F, 2.0F, 5.0F);
                        }
                    }
                });
    }

    /**
     * Acts on the waiting cursor registered for the category activity type rather than on this
     * instance. Hiding is skipped when the cursor is already hidden.
     */
    private static void setWaiting(boolean show) {
        if (show) {
            WaitingCursorHelper.showWaitingCursor(Globals.ActivityType.BeautyTipCategory, R.id.beautyCategoryWaitingCursor);
            return;
        }
        if (!Boolean.valueOf(WaitingCursorHelper.isWaitingCursorHidden(Globals.ActivityType.BeautyTipCategory))) {
            WaitingCursorHelper.hideWaitingCursor(Globals.ActivityType.BeautyTipCategory);
        }
    }

    private void showError(String message) {
        WaitingCursorHelper.showNetworkError(
                Globals.ActivityType.BeautyTipCategory,
                this.clickListener,
                message
        );
    }

    /**
     * Returns null before any notice response has been stored, and for ids that response did not
     * contain.
     */
    public SubCategory getSubCategory(long subCategoryId) {
        return (this.subCategoryMap == null || !this.subCategoryMap.containsKey(Long.valueOf(subCategoryId))) ? null : this.subCategoryMap.get(Long.valueOf(subCategoryId));
    }

    private static CategoryInfo toCategoryInfo(FilmCategory categoryRecord) {
        return new CategoryInfo(categoryRecord.getLongName(), categoryRecord.getImageRect(), categoryRecord.getName(), categoryRecord.getTextRect());
    }

    public void addListener(BeautyCategoryManager.CategoryListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(BeautyCategoryManager.CategoryListener listener) {
        // Removes one occurrence, so a listener added twice stays registered once.
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Both load paths call this on the main thread, and it walks the listeners in the order they
     * were added.
     */
    public void notifyListeners() {
        for (BeautyCategoryManager.CategoryListener listener : listeners) {
            listener.onChanged();
        }
    }
}
