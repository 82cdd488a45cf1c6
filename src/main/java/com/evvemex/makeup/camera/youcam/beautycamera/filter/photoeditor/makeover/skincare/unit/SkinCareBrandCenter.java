/*
 * Loads skincare brands and their products over the network into an in-memory cache, then answers
 * main-thread queries that filter those products by age and per-type scores. load() chains a
 * detail request, a bundle request that lists brands, and per-brand resource and paged product
 * requests plus an icon download. Each finished brand goes into BrandCache as it arrives, and the
 * brand list is re-sorted by the server's order each time. The query methods only read BrandCache,
 * so they see whichever brands have been loaded so far. Centers can be registered under a string
 * key in a static map of weak references, and every public method must run on the main thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.concurrent.ThreadChecks;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.BlockIterator;
import com.pf.common.utility.ViewListUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory cache for {@link SkinCareBrand} images, {@link Product}s, and corresponding info.
 */
public final class SkinCareBrandCenter {
    /**
     * Weak references let a registered center be collected once nothing else holds it, after which
     * find returns absent; entries themselves are not removed from this map by the shown code.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> CENTERS = new HashMap<>();

    private final BrandCache brandCache = new BrandCache();

    public static void register(final String timeId, final SkinCareBrandCenter center) {
        ThreadChecks.ensureMainThread();
        // Registering again under the same key replaces the earlier reference.
        CENTERS.put(Objects.requireNonNull(timeId), new WeakReference<>(Objects.requireNonNull(center)));
    }

    public static Optional<SkinCareBrandCenter> find(final String timeId) {
        ThreadChecks.ensureMainThread();
        final WeakReference<SkinCareBrandCenter> ref = CENTERS.get(Objects.requireNonNull(timeId));
        final SkinCareBrandCenter center = (ref != null) ? ref.get() : null;

        return (center != null) ? Optional.of(center) : Optional.absent();
    }

    public enum State {
        INIT,
        LOADING,
        LOADED
    }

    /**
     * Only INIT starts a fetch; while LOADING or after LOADED, load() just hands back the existing
     * stream.
     */
    private State state = State.INIT;
    private Disposable loadSubscription = Disposables.disposed();
    /**
     * A serialized PublishSubject carries no history: a subscriber sees only the brands emitted
     * after it subscribes, and once the subject has terminated a late subscriber gets just the
     * completion or error.
     */
    private final Subject<Object> stateSubject = PublishSubject.create().toSerialized();

    /**
     * The first call starts the network chain and later calls return the same stream, so several
     * screens can share one load; hide() keeps callers from pushing events into the subject.
     */
    public Observable<Object> load() {
        ThreadChecks.ensureMainThread();
        if (state == State.INIT) {
            state = State.LOADING;
            loadSubscription = fetchBrands()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<LoadResult>) this::onLoaded,
                            (Consumer<Throwable>) this::onLoadError,
                            this::onLoadComplete);
        }
        return stateSubject.hide();
    }

    private void onLoaded(final LoadResult result) throws Exception {
        // The cache is updated before the event goes out, so a subscriber that reacts by calling
        // brandsWithProducts already sees this brand.
        brandCache.add(result);
        stateSubject.onNext(result);
    }

    private void onLoadError(final Throwable th) throws Exception {
        // An error also moves the state to LOADED, so a later load() does not start a new fetch.
        state = State.LOADED;
        Log.e("SkinCareBrandCenter", "load", th);
        stateSubject.onError(th);
    }

    private void onLoadComplete() throws Exception {
        state = State.LOADED;
        stateSubject.onComplete();
    }

    /**
     * The detail response only gates the bundle request, and the bundle's brand list is split into
     * one pair per brand by pairBrands. The per-brand requests then run concurrently, so results
     * can arrive in any order; that is why each pair carries the shared ordering used to re-sort
     * the cache. Failed brands come back as EMPTY and are filtered out here.
     */
    private static Observable<LoadResult> fetchBrands() {
        return new NetworkRequests.DetailRequest().build()
                .flatMap((Function) ((Function<SkincareStatusResponse, SingleSource>) detail -> fetchBundle(detail)))
                .flattenAsObservable((Function) ((Function<SkincareDataList, Iterable>) brands -> pairBrands(brands)))
                .flatMap((Function) ((Function<Pair, ObservableSource>) pair -> fetchProducts(pair)))
                .filter((Predicate<LoadResult>) result -> isValid(result));
    }

    private static SingleSource fetchBundle(final SkincareStatusResponse detail) throws Exception {
        // The detail argument is not read; the bundle request just runs after the detail request
        // succeeds.
        return new NetworkRequests.BundleRequest().build();
    }

    private static ObservableSource fetchProducts(final Pair<Ordering<SkinCareBrand>, SkincareDataList.BrandEntry> pair)
            throws Exception {
        final SkincareDataList.BrandEntry brand = pair.second;
        // The resource request and the paged product requests for one brand are zipped, so both
        // must succeed before the icon download starts. Any error in this brand's chain becomes
        // EMPTY through onErrorReturn, which keeps one failing brand from ending the whole load.
        return new NetworkRequests.ResourceIdListRequest(Collections.singleton(brand))
                .build()
                .zipWith(fetchDetailsPage(brand), (resources, list) -> buildResult(pair, brand, resources, list))
                .flatMap((Function<LoadResult, SingleSource<LoadResult>>) result -> downloadIcon(result))
                .onErrorReturn(th -> fallback(th))
                .toObservable();
    }

    private static LoadResult buildResult(
            final Pair<Ordering<SkinCareBrand>, SkincareDataList.BrandEntry> pair,
            final SkincareDataList.BrandEntry brand, final SkincareBrandList resources,
            final List<SkincareProductList.Product> list) throws Exception {
        // Only the first resource brand is used because the request asked for a single brand. An
        // empty list throws inside the zip function, and that error then becomes EMPTY downstream.
        return new LoadResult(pair.first, brand, resources.getBrands().get(0), list);
    }

    private static SingleSource downloadIcon(final LoadResult result)
            throws Exception {
        // Single.fromFuture waits on Glide's download future, so the brand is emitted only after
        // its icon file has been fetched.
        return Single.fromFuture(Glide.with(Globals.getInstance())
                .download(result.resource.getIcon().getUrl())
                .submit())
                .map(file -> keepResult(result, file));
    }

    private static LoadResult keepResult(final LoadResult result, final File file)
            throws Exception {
        // The downloaded file is dropped; the download only delays the result until the icon is
        // available.
        return result;
    }

    private static LoadResult fallback(final Throwable th) throws Exception {
        Log.e("SkinCareBrandCenter", "Download brand or products failed.", th);
        return LoadResult.EMPTY;
    }

    private static boolean isValid(final LoadResult result) throws Exception {
        // EMPTY is a sentinel compared by identity, so only that exact instance is rejected.
        return result != LoadResult.EMPTY;
    }

    private static Iterable<Pair<Ordering<SkinCareBrand>, SkincareDataList.BrandEntry>>
    pairBrands(final SkincareDataList response) {
        final List<SkincareDataList.BrandEntry> brands = response.getBrands();
        final Ordering<SkinCareBrand> ordering = brandOrdering(brands);
        final List<SkincareDataList.BrandEntry> remaining = new ArrayList<>(brands);

        final Collection<Pair<Ordering<SkinCareBrand>, SkincareDataList.BrandEntry>> pairs = new ArrayList<>();
        for (final Iterator<SkincareDataList.BrandEntry> it = remaining.iterator(); it.hasNext(); ) {
            final SkincareDataList.BrandEntry brand = it.next();
            if (brand.isPreferred()) {
                pairs.add(new Pair<>(ordering, brand));
                it.remove();
            }
        }
        for (final SkincareDataList.BrandEntry brand : remaining) {
            pairs.add(new Pair<>(ordering, brand));
        }
        return pairs;
    }

    private static Ordering<SkinCareBrand> brandOrdering(final Iterable<SkincareDataList.BrandEntry> brands) {
        // Ordering.explicit ranks brands by their position in the server list. Guava throws if
        // that list repeats an id, and comparing a brand whose id is not in the list throws as
        // well.
        return Ordering.explicit(
                FluentIterable.from(brands)
                        .transform(brand -> brandId(brand))
                        .toList()
        ).onResultOf(brand -> brandIdOf(brand));
    }

    private static String brandId(final SkincareDataList.BrandEntry brand) {
        return Objects.requireNonNull(brand).getId();
    }

    private static String brandIdOf(final SkinCareBrand brand) {
        return Objects.requireNonNull(brand).getId();
    }

    private static SingleSource<List<SkincareProductList.Product>>
    fetchDetailsPage(final SkincareDataList.BrandEntry brand) {
        // The item ids are split into pages of at most 30, one ItemListRequest per page, with
        // page.start inclusive and page.end exclusive as subList requires. No ids means no pages
        // and an empty product list.
        final List<SkincareDataList.ProductEntry> ids = brand.getItemIds();
        final Collection<List<SkincareDataList.ProductEntry>> httpRequestPages = new ArrayList<>();

        final int limit = 30;
        for (final Iterator<BlockIterator.Block> it = new BlockIterator(ids.size(), limit); it.hasNext(); ) {
            final BlockIterator.Block page = it.next();
            httpRequestPages.add(ids.subList(page.start, page.end));
        }

        // flatMap merges the pages as they finish, so the final product order need not follow id
        // order.
        return Observable.fromIterable(httpRequestPages)
                .flatMap(list -> (ObservableSource<SkincareProductList>) fetchPage(list))
                .flatMapIterable(SkincareProductList::getProducts)
                .toList();
    }

    private static ObservableSource fetchPage(final List<SkincareDataList.ProductEntry> page) throws Exception {
        return new NetworkRequests.ItemListRequest(page).build().toObservable();
    }

    /**
     * Returns brands with products.
     */
    public List<SkinCareBrand> brandsWithProducts(
            final int age,
            final int spot, final int wrinkle, final int texture, final int darkCircle) {
        // Keeps the cached brand order and drops each brand for which recommendProducts with these
        // values finds nothing; invalid age or scores throw from there.
        ThreadChecks.ensureMainThread();
        return FluentIterable.from(brandCache.brands())
                .filter(brand -> hasProducts(age, spot, wrinkle, texture, darkCircle, brand))
                .toList();
    }

    private boolean hasProducts(
            final int age, final int spot, final int wrinkle,
            final int texture, final int darkCircle,
            final SkinCareBrand brand) {
        final String id = Objects.requireNonNull(brand).getId();
        return !recommendProducts(id, age, spot, wrinkle, texture, darkCircle).isEmpty();
    }

    /**
     * Returns products.
     */
    public List<Product> productsOf(final String brandId) {
        ThreadChecks.ensureMainThread();
        // Reads the cache map directly, so a brand id that has not been loaded yet gives null
        // rather than an empty list.
        return brandCache.products(Objects.requireNonNull (brandId, "brandId can't be null"));
    }

    public List<Product> productsWithType(final String brandId, final Product.Type type) {
        ThreadChecks.ensureMainThread();
        final List<Product> productList = productsOf(brandId);
        if (com.pf.common.utility.CollectionUtils2.isEmpty((Collection<?>) (productList))) {
            Log.debug("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }

        final FluentIterable<Product> products = FluentIterable.from(productList);
        // Each kept product is rewrapped by Product(product, type) so it is tagged with the
        // requested type.
        return products.filter(product -> hasScore(type, product))
                .transform(product -> scoredProduct(type, product))
                .toList();
    }

    private static boolean hasScore(final Product.Type type, final Product product) {
        return Objects.requireNonNull(product).scoreRange(Objects.requireNonNull(type)).isPresent();
    }

    private static Product scoredProduct(final Product.Type type, final Product product) {
        return new Product(Objects.requireNonNull(product), type);
    }

    /**
     * Find products using the specified parameters.
     */
    public List<Product> recommendProducts(
            final String brandId, final int age,
            final int spot, final int wrinkle, final int texture, final int darkCircle) {
        ThreadChecks.ensureMainThread();
        validateAge(age);

        // Thresholds go from lowest score to highest, with ties broken in SPOT, WRINKLE, TEXTURE,
        // DARK_CIRCLE order. For example, spot 70, wrinkle 40, texture 40 and darkCircle 90 give
        // WRINKLE, TEXTURE, SPOT, DARK_CIRCLE.
        final List<TypeThreshold> sortedThresholds =
                Ordering.from(TypeThreshold.COMPARATOR).immutableSortedCopy(
                        Arrays.<TypeThreshold>asList(
                                new TypeThreshold(Product.Type.SPOT, spot),
                                new TypeThreshold(Product.Type.WRINKLE, wrinkle),
                                new TypeThreshold(Product.Type.TEXTURE, texture),
                                new TypeThreshold(Product.Type.DARK_CIRCLE, darkCircle)));

        final List<Product> watches = productsOf(brandId);
        final ImmutableList.Builder<Product> pids = ImmutableList.builder();
        if (!CollectionUtils2.isEmpty((Collection<?>) (watches))) {
            // A mutable copy is needed because matched products are removed. Each product is
            // therefore returned at most once, tagged with the first type, in threshold order,
            // whose score range contains that type's score.
            final List<Product> products = new ArrayList<>(watches);
            for (final TypeThreshold threshold : sortedThresholds) {
                for (final Iterator<Product> it = products.iterator(); it.hasNext(); ) {
                    final Product product = it.next();

                    // Products of the wrong age are skipped but stay in the list, so they are
                    // skipped again for every type.
                    if (!product.matchesAge(age)) {
                        continue;
                    }

                    final Optional<Product.ScoreRange> score = product.scoreRange(threshold.type);
                    if (score.isPresent() && score.get().contains(threshold.score)) {
                        it.remove();
                        pids.add(new Product(product, threshold.type));
                    }
                }
            }
        } else {
            Log.debug("SkinCareBrandCenter", "product list is empty");
        }

        return pids.build();
    }

    private static final class TypeThreshold {
        final Product.Type type;
        final int score;

        private TypeThreshold(
                final Product.Type type, final int score) {
            this.type = Objects.requireNonNull(type);
            this.score = validateScore(score, type);
        }

        private static final List<Product.Type> ORDER =
                ImmutableList.of(
                        Product.Type.SPOT, Product.Type.WRINKLE, Product.Type.TEXTURE, Product.Type.DARK_CIRCLE
                );

        /**
         * The subtractions cannot overflow, because validateScore keeps scores within 0 to 100 and
         * the ORDER indices are 0 to 3.
         */
        static final Comparator<TypeThreshold> COMPARATOR = (c1, c2) -> {
            final int score1 = c1.score, score2 = c2.score;
            if (score1 == score2) {
                return ORDER.indexOf(c1.type) - ORDER.indexOf(c2.type);
            } else {
                return score1 - score2;
            }
        };
    }

    public List<Product> filterProducts(final String brandId, final Product.Type type, final int age, final int score) {
        ThreadChecks.ensureMainThread();
        validateAge(age);
        // The age is checked before the products are read and the score after, so an out-of-range
        // score throws IllegalArgumentException even when the brand has no products.
        final List<Product> sortTypeProductList = productsWithType(brandId, type);
        validateScore(score, type);
        if (com.pf.common.utility.CollectionUtils2.isEmpty((Collection<?>) (sortTypeProductList))) {
            Log.debug("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }

        final FluentIterable<Product> productsAdapted = FluentIterable.from(sortTypeProductList);
        return productsAdapted.filter(product -> meetsAge(age, product))
                .filter(product -> meetsScore(type, score, product))
                .toList();
    }

    private static boolean meetsAge(final int age, final Product product) {
        return Objects.requireNonNull(product).matchesAge(age);
    }

    private static boolean meetsScore(final Product.Type type, final int score, final Product product) {
        final Optional<Product.ScoreRange> scoreRange = Objects.requireNonNull(product).scoreRange(type);
        if (scoreRange.isPresent() && scoreRange.get().contains(score)) {
            return true;
        }
        return false;
    }

    private static int validateScore(final int score, final Product.Type recommendBaseScoreType) {
        // Both bounds are inclusive: 0 and 100 pass, and -1 or 101 throw. The score is returned so
        // the TypeThreshold constructor can validate and assign it in one step.
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException(
                    recommendBaseScoreType.name() + " score is NOT in 0~100. score=" + score
            );
        }
        return score;
    }

    private static int validateAge(final int age) {
        // There is only a lower bound, so any non-negative age is accepted.
        if (age < 0) {
            throw new IllegalArgumentException("age is less than zero. age=" + age);
        }
        return age;
    }

    /**
     * BrandCache is written by onLoaded and read by the queries, all on the main thread.
     */
    private static final class BrandCache {
        private List<SkinCareBrand> brands = Collections.emptyList();
        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<>();

        void add(final LoadResult result) {
            final SkinCareBrand brand = SkinCareBrand.fromServer(result.resource, result.brand);
            // Each add builds a new sorted immutable list, so a list returned earlier by brands()
            // stays an unchanged snapshot.
            brands = result.ordering.immutableSortedCopy(
                    ViewListUtils.append(this.brands, brand)
            );

            // Products with no entries are dropped. A brand whose products all lack entries still
            // gets stored with an empty list, and brandsWithProducts then leaves it out.
            final FluentIterable<Product> products =
                    FluentIterable
                            .from(result.details)
                            .transform(Product::fromItem)
                            .filter(this::hasEntries);
            productsByBrand.put(brand.getId(), products.toList());
        }

        private boolean hasEntries(final Product product) {
            return !Objects.requireNonNull(product).getEntries().isEmpty();
        }

        List<SkinCareBrand> brands() {
            return brands;
        }

        List<Product>
        products(final String brandId) {
            return productsByBrand.get(brandId);
        }
    }

    private static final class LoadResult {
        /**
         * EMPTY holds only nulls and is removed by isValid, so it never reaches BrandCache.
         */
        static final LoadResult EMPTY = new LoadResult(null, null, null, null);

        final Ordering<SkinCareBrand> ordering;
        final SkincareDataList.BrandEntry brand;
        final SkincareBrandList.Brand resource;
        final List<SkincareProductList.Product> details;

        private LoadResult(
                final Ordering<SkinCareBrand> ordering,
                final SkincareDataList.BrandEntry brand,
                final SkincareBrandList.Brand resource,
                final List<SkincareProductList.Product> details) {

            this.ordering = ordering;
            this.brand = brand;
            this.resource = resource;
            this.details = details;
        }
    }
}
