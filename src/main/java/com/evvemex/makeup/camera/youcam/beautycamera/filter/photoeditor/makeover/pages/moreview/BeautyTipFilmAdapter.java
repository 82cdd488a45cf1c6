/*
 * Adapter that pages the makeup films of one category from the network, 16 at a time, appending
 * each page to the adapter and to an id index. The constructor adds any films passed in and, when
 * a network manager exists, requests the next page at once. getView requests another page when the
 * last row is bound, with a guard so each item count triggers at most one request. An empty page
 * stops further paging, and a failure clears the adapter and shows a network error view. release
 * drops the activity and the index and marks the category's badge as viewed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.BeautyTipCategoryActivity;
import com.pf.common.network.RequestTask;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Collection;

public class BeautyTipFilmAdapter extends ArrayAdapter<FilmEntity> {
    /**
     * Filled alongside the adapter rows. release sets it to null, so the page callback checks for
     * null before writing.
     */
    private LongSparseArray<FilmEntity> filmsById;
    private long categoryId;
    private Activity activity;
    private View.OnClickListener clickListener;
    /**
     * When true, every page request uses ALWAYS_NETWORK instead of the default cache strategy.
     */
    private boolean forceNetwork;

    /**
     * Cleared by the first empty page. After that, getView no longer starts loads.
     */
    private boolean hasMore = true;
    /**
     * Advanced by each batch's size plus one. For example, 16 seeded films give 17, and a
     * following page of 16 makes it 34.
     */
    private int offset = -1;

    /**
     * Item count at the time of the last page request. getView compares it with the current count
     * so that binding the last row again does not refire until the count grows.
     */
    private int lastRequestedCount;
    private NetworkManager networkManager;
    public BeautyTipFilmAdapter(Activity activity, long categoryId, Collection<FilmEntity> films, View.OnClickListener clickListener, boolean forceNetwork) {
        super(activity, 0);
        this.offset = 0;
        this.activity = activity;
        this.categoryId = categoryId;
        this.clickListener = clickListener;
        this.forceNetwork = forceNetwork;
        this.filmsById = new LongSparseArray();
        if (films != null) {
            for (FilmEntity filmRecord : films)
                this.filmsById.put(filmRecord.getId(), filmRecord);
            this.offset = films.size() + 1;
            addAll(films);
        }
        this.networkManager = NetworkManager.getInstance();
        if (this.networkManager != null)
            loadFilms();
        // Recording the count after the initial request stops the seeded last row from starting a
        // second request while the first is pending. Without a network manager it stays 0: with 5
        // seeded films, 0 differs from 5, so binding row 4 starts the first request.
        this.lastRequestedCount = this.networkManager != null ? getCount() : 0;
    }

    public void release() {
        this.activity = null;
        if (this.filmsById != null) {
            this.filmsById.clear();
            this.filmsById = null;
        }
        WaitingCursorHelper.markViewed(BeautyTipCategoryActivity.BADGE_TYPE, this.categoryId);
    }

    /**
     * Chain: notice request, then the film page, delivered on the main thread. An empty page ends
     * paging and shows the coming-soon toast only when the adapter has nothing. A non-empty page
     * is indexed and appended.
     */
    private void loadFilms() {
        buildRequest()
                .flatMap(new Function<NoticeRequest, SingleSource<? extends Collection<FilmEntity>>>() {
                    @Override
                    public SingleSource<? extends Collection<FilmEntity>> apply(NoticeRequest request) throws Exception {
                        return BeautyTipFilmAdapter.this.fetchFilms(request);
                    }
                })
                .compose(RxHangUpSingle.bindTo(ActivityChecker.lifecycleOf(this.activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<FilmEntity>>() {
                    @Override
                    public void accept(Collection<FilmEntity> films) throws Exception {
                        if (CollectionUtils2.isEmpty(films)) {
                            BeautyTipFilmAdapter.this.hasMore = false;
                            if (BeautyTipFilmAdapter.this.getCount() == 0)
                                ToastUtils.show(R.string.more_coming_soon);
                            return;
                        }
                        for (FilmEntity filmRecord : films) {
                            long filmId = filmRecord.getId();
                            if (BeautyTipFilmAdapter.this.filmsById != null)
                                BeautyTipFilmAdapter.this.filmsById.put(filmId, filmRecord);
                        }
                        BeautyTipFilmAdapter.this.offset += films.size() + 1;
                        BeautyTipFilmAdapter.this.addAll(films);
                    }
                },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                // The message is built from the error's cause, not from the error
                                // itself.
                                BeautyTipFilmAdapter.this.showEmptyState(YMKNetworkAPI.getErrorMessage(error.getCause()));
                            }
                        });
    }

    private Single<NoticeRequest> buildRequest() {
        return (new NetworkRequests.DefaultRequest())
                .build();
    }

    /**
     * The start index is 1-based. With 16 items loaded, the request starts at 17 with a page size
     * of 16.
     */
    private SingleSource<Collection<FilmEntity>> fetchFilms(NoticeRequest request) {
        int i = getCount();
        NetworkRequests.PagedMakeupRequest task = new NetworkRequests.PagedMakeupRequest(request, this.categoryId, i + 1, 16);
        if (this.forceNetwork)
            task.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        return task.build();
    }

    private static void resetView(FilmItemView filmItemView) {
        filmItemView.reset();
    }

    private void bindThumbnail(FilmEntity filmRecord, FilmItemView filmItemView) {
        // For an activity that is no longer alive, neither the Glide load nor the description is
        // set.
        if (!ActivityChecker.isAlive(this.activity))
            return;
        Glide.with(this.activity).load(Uri.parse(filmRecord.getThumbnailUri().toString())).apply((new com.bumptech.glide.request.RequestOptions()).centerCrop().placeholder(FilmItemView.getDefaultThumbnail())).into(filmItemView.getThumbnailView());
        filmItemView.setDescription(filmRecord.getDescription());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilmItemView filmItemView;
        if (convertView != null) {
            filmItemView = (FilmItemView)convertView;
        } else {
            filmItemView = new FilmItemView(this.activity);
        }

        long currentFilmId = Long.valueOf(filmItemView.getFilmId());
        FilmEntity filmRecord = getItem(position);
        if (filmRecord != null) {
            long filmId = filmRecord.getId();
            if (currentFilmId != filmId) {
                filmItemView.setFilmId(filmId);
                resetView(filmItemView);
                bindThumbnail(filmRecord, filmItemView);
                markFilmShown(filmItemView);
            }
        }
        // Reaching the last row loads the next page once per item count.
        if (this.hasMore && position == getCount() - 1 && this.lastRequestedCount != getCount()) {
            this.lastRequestedCount = getCount();
            loadFilms();
        }
        return filmItemView;
    }

    /**
     * Marks the whole category as viewed in the badge state, not the single film, then hides this
     * view's badge.
     */
    private void markFilmShown(FilmItemView filmItemView) {
        if (this.networkManager != null)
            this.networkManager.getNewBadgeState().markViewed(BeautyTipCategoryActivity.BADGE_TYPE, this.categoryId);
        filmItemView.setNewBadgeVisible(false);
    }

    /**
     * Drops all loaded films first. The retry container and the error are shown only when the
     * permission check passes and the container exists in the activity.
     */
    private void showEmptyState(String message) {
        clear();
        if (PermissionChecker.check(this.activity).pass()) {
            View view = this.activity.findViewById(R.id.videoPlaybackRetryDialogContainer);
            if (view == null)
                return;
            view.setVisibility(View.VISIBLE);
            WaitingCursorHelper.showNetworkError(Globals.ActivityType.BeautyTipOneFilm, this.clickListener, message);
        }
    }
}
