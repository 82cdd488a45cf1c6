/*
 * Loads the films of one category page by page from the network into this list adapter and opens a
 * film when its row is tapped. Each page chains a default request into a paged makeup request, and
 * the result is added to the adapter rows, to the films list and to an id-keyed cache. getView
 * starts the next page load when the last row is bound, until a page comes back empty. A tap looks
 * the film up in the cache, then either plays it in-app or opens its action URI. release() nulls
 * the activity and cache, and marks the adapter destroyed so late results are ignored.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FilmClickEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.BeautyTipCategoryActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.VideoPlaybackActivity;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.RequestTask;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilmListAdapter extends ArrayAdapter<FilmEntity>
{
    /**
     * When true, every page request is forced to the network through the ALWAYS_NETWORK cache
     * strategy in requestFilms.
     */
    private final boolean alwaysNetwork;
    /**
     * Cleared once a page comes back empty, which stops getView from asking for further pages.
     */
    private boolean hasMore = true;
    /**
     * Set by release; pages that arrive afterwards are not added, but their future is still
     * completed.
     */
    private boolean destroyed;
    private final View.OnClickListener listener;
    private final NetworkManager networkManager;
    /** The film list version this app holds, sent with more-makeup requests. */
    public static volatile long filmVersion;
    /**
     * Holds the loaded films in load order, in step with the adapter rows, so the whole list can
     * be handed to StatusManager for playback; cleared together with the rows in showError.
     */
    private final List<FilmEntity> films;
    /**
     * Item count at which the last page load was started; 0 until the first one.
     */
    private int lastRequestedCount;
    /**
     * Attached only to newly created item views in getView; it resolves the tapped film through
     * the id stored on the view.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Long id = ((FilmItemView) view).getFilmId();
            FilmEntity film = filmCache.get(id);
            if (film != null)
            {
                // Reports the tap as fire-and-forget on the io scheduler; both consumers are
                // empty, so success and failure are ignored.
                RequestBuilderHelper.createFilmRequest(id)
                        .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                        .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
                // Films typed "Youtube" play in VideoPlaybackActivity, which is given the full
                // list and the current film through StatusManager.
                if (film.getType() != null && film.getType().equals("Youtube"))
                {
                    StatusManager.getInstance().setFilms(films);
                    StatusManager.getInstance().setCurrentFilm(film);
                    Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                    activity.startActivity(intent);
                }
                else
                {
                    // Without an action URI path the tap ends here, so neither the click event nor
                    // the viewed mark is recorded.
                    if (film.getActionUri() == null || film.getActionUri().getPath() == null)
                    {
                        return;
                    }
                    String path = film.getActionUri().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    activity.startActivity(intent);
                }
                // Reached after either launch path; logs the category and film ids and then marks
                // the category viewed.
                new FilmClickEvent(Long.toString(categoryId), Long.toString(film.getId())).send();
                openCategory();
            }
        }
    };
    /**
     * Maps film id to entity for tap lookup and is filled as pages arrive; release sets it to
     * null.
     */
    private LongSparseArray<FilmEntity> filmCache;
    private final long categoryId;
    public static float alpha = 1.0f;
    private BaseFragmentActivity activity;

    public FilmListAdapter(BaseFragmentActivity activity, long categoryId, boolean alwaysNetwork, final View.OnClickListener listener)
    {
        super(activity, 0);
        this.activity = activity;
        this.categoryId = categoryId;
        this.listener = listener;
        this.films = new ArrayList<>();
        this.networkManager = NetworkManager.getInstance();
        this.alwaysNetwork = alwaysNetwork;
        this.filmCache = new LongSparseArray<>();
        this.lastRequestedCount = 0;
        destroyed = false;
    }

    /**
     * Must be called when the owning screen goes away; after it, results of pending loads are
     * dropped.
     */
    public void release()
    {
        activity = null;
        if (filmCache != null)
        {
            filmCache.clear();
            filmCache = null;
        }
        destroyed = true;
    }

    public void openCategory()
    {
        WaitingCursorHelper.markViewed(BeautyTipCategoryActivity.CATEGORY_TYPE, categoryId);
    }

    public ListenableFuture<Collection<FilmEntity>> loadFilms()
    {
        // Completed by the subscription below with the raw page on success, even if it is empty or
        // the adapter is destroyed, and with the error on failure.
        final SettableFuture<Collection<FilmEntity>> filmsFuture = SettableFuture.create();

        // flatMap makes the paged request wait for the default request's response, because
        // requestFilms builds on it.
        Disposable disposable = buildRequest()
                .flatMap(new Function<NoticeRequest, SingleSource<Collection<FilmEntity>>>()
                {
                    @Override
                    public SingleSource<Collection<FilmEntity>> apply(NoticeRequest rsp)
                            throws Exception
                    {
                        return requestFilms(rsp);
                    }
                })
                .compose(RxHangUpSingle.create(ActivityChecker.of(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<FilmEntity>>()
                {
                    @Override
                    public void accept(Collection<FilmEntity> filmList)
                            throws Exception
                    {
                        if (!destroyed)
                        {
                            // An empty page ends paging; the "coming soon" toast appears only when
                            // no rows are shown at all, e.g. when the very first page is empty.
                            if (CollectionUtils2.isEmpty(filmList))
                            {
                                hasMore = false;
                                if (FilmListAdapter.this.getCount() == 0)
                                {
                                    ToastUtils.show(R.string.more_coming_soon);
                                }
                            }
                            else
                            {
                                for (FilmEntity film : filmList)
                                {
                                    Long filmId = film.getId();
                                    if (filmCache != null)
                                    {
                                        filmCache.put(filmId, film);
                                    }
                                    films.add(film);
                                }
                                // Rows are added after the cache is filled, so a freshly bound row
                                // can already be resolved on tap.
                                FilmListAdapter.this.addAll(filmList);
                            }
                        }
                        filmsFuture.set(filmList);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable)
                            throws Exception
                    {
                        // The error text is taken from the throwable's cause, not from the
                        // throwable itself.
                        String errorMessage = YMKNetworkAPI.getErrorMessage(throwable.getCause());
                        showError(errorMessage);
                        filmsFuture.setException(throwable);
                    }
                });
        // Registering the subscription lets the activity dispose a pending load.
        activity.addDisposable(disposable);
        return filmsFuture;
    }

    private Single<NoticeRequest> buildRequest()
    {
        return new NetworkRequests.DefaultRequest().build();
    }

    private SingleSource<Collection<FilmEntity>> requestFilms(NoticeRequest rsp)
    {
        // The current row count plus one is sent with a page size of 16; e.g. after 16 rows the
        // request carries 17.
        int pageIndex = getCount() + 1;
        NetworkRequests.PagedMakeupRequest filmsRequest = new NetworkRequests.PagedMakeupRequest(rsp, categoryId,
                pageIndex, 16);

        if (alwaysNetwork)
        {
            filmsRequest.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        return filmsRequest.build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FilmItemView filmView;
        // Reused views already carry itemClickListener, so only new views get it.
        if (convertView != null)
        {
            filmView = (FilmItemView) convertView;
        }
        else
        {
            filmView = new FilmItemView(activity);
            filmView.setOnClickListener(itemClickListener);
        }

        long previousId = filmView.getFilmId();
        FilmEntity film = getItem(position);

        if (film != null)
        {
            long currentId = film.getId();
            // Rebinding only when the id changes avoids reloading the thumbnail when the same film
            // is bound again.
            if (previousId != currentId)
            {
                filmView.setFilmId(currentId);
                resetView(filmView);
                bindItem(film, filmView);
                updateNewBadge(currentId, filmView);
            }
        }

        // Reaching the last row loads the next page once per item count
        if (hasMore && position == getCount() - 1 && lastRequestedCount != getCount())
        {
            // With 16 rows, binding row 15 records 16 and loads once; binding that row again does
            // nothing until the count changes.
            lastRequestedCount = getCount();
            loadFilms();
        }

        return filmView;
    }

    public void updateNewBadge(Long currentId, FilmItemView filmView)
    {
        // The badge shows for ids above the latest id cached for this category; e.g. latest 100
        // shows it on film 101 but not on film 100.
        long lastViewedId = networkManager.getCache().getLatestId(BeautyTipCategoryActivity.CATEGORY_TYPE, categoryId);
        filmView.setNewBadgeVisible(currentId > lastViewedId);
    }

    private void resetView(FilmItemView filmView)
    {
        filmView.reset();
    }

    private void bindItem(FilmEntity film, FilmItemView filmView)
    {
        // Centre-cropped thumbnail, with the default thumbnail shown while it loads.
        Glide.with(activity)
                .load(Uri.parse(film.getThumbnailUri().toString()))
                .apply(new RequestOptions().centerCrop().placeholder(FilmItemView.getDefaultThumbnail()))
                .into(filmView.getThumbnailView());

        filmView.setDescription(film.getDescription());
    }

    private void showError(final String errorMessage)
    {
        // Rows and the films list are both cleared so they stay in step, then the network error is
        // shown with the listener given to the constructor.
        this.clear();
        films.clear();
        WaitingCursorHelper.showNetworkError(Globals.ActivityType.BeautyTipFilm, listener, errorMessage);
    }
}
