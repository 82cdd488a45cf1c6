/*
 * Runs when a look item is held past the timeout. It checks that the look may be acted on, ends
 * the gesture with a synthetic up event, picks menu flags from the look's favorite, custom, lock
 * and subscription state, and asks the edit activity to show the look menu. The menu's callbacks
 * come back to addToFavorite and removeFromFavorite. These call PanelDataCenter asynchronously,
 * observe on the main thread and register each subscription with the toolbar through
 * addDisposable. Their results update the looks data, the look tab, the favorite-use record and
 * the red-dot preferences.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.favorite.FavoriteLookEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

class LookLongPressAction implements Runnable {

    /**
     * Shared with the touch listener: touchedPosition, lastEvent and toolbar are read through it
     * at run time and again at callback time, not copied.
     */
    final LookItemTouchListener touchListener;

    LookLongPressAction(LookItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        if (!shouldApplyLook()) {
            return;
        }

        LooksImageAdapter.LookItem panelItem = touchListener.toolbar.getLooksData().getItem(
                touchListener.touchedPosition);
        Activity activity = touchListener.toolbar.getActivity();
        // A null item, or an activity or fragment that is no longer alive, ends the action before
        // any event is dispatched or any menu is shown.
        if (panelItem == null || !ActivityChecker.isActivityAlive(activity) || !ActivityChecker.isFragmentAlive(touchListener.toolbar)) {
            return;
        }

        // The synthetic up reuses the last event's times, position and meta state; if it reaches
        // LookItemTouchListener, the time since the down is at least the timeout, so no click is
        // reported.
        MotionEvent event = MotionEvent.obtain(
                touchListener.lastEvent.getDownTime(),
                touchListener.lastEvent.getEventTime(),
                MotionEvent.ACTION_UP,
                touchListener.lastEvent.getX(),
                touchListener.lastEvent.getY(),
                touchListener.lastEvent.getMetaState()
        );
        activity.dispatchTouchEvent(event);
        LooksImageAdapter.LookItem itemInfo = touchListener.toolbar.getLooksData().getItem(
                touchListener.touchedPosition);
        // Flags by case: a favorite passes 96, or 64 if it is a custom look; a non-favorite
        // subscription item passes 64 when the user is subscribed; any other non-trial item passes
        // 32, except a locked or subscription item without a subscription, which gets no menu; a
        // trial look that is not a favorite gets no menu either.
        boolean saved = touchListener.toolbar.getLooksData().isFavorite(
                touchListener.touchedPosition);
        if (saved) {
            requestEditView(!touchListener.toolbar.getLooksData()
                    .isCustomLook(touchListener.touchedPosition) ? 96 : 64);
        } else if (IAPInfo.getInstance().isSubscribed() && itemInfo != null && itemInfo.isSubscriptionItem()) {
            requestEditView(64);
        } else if (!panelItem.isTrialLook() && itemInfo != null) {
            if (itemInfo.isLocked() || itemInfo.isSubscriptionItem()) {
                if (IAPInfo.getInstance().isSubscribed()) {
                    requestEditView(32);
                }
            } else {
                requestEditView(32);
            }
        }

        // After the menu request, a synthetic down at the same point is dispatched through the
        // activity.
        event = MotionEvent.obtain(
                touchListener.lastEvent.getDownTime(),
                touchListener.lastEvent.getEventTime(),
                MotionEvent.ACTION_DOWN,
                touchListener.lastEvent.getX(),
                touchListener.lastEvent.getY(),
                touchListener.lastEvent.getMetaState()
        );
        activity.dispatchTouchEvent(event);
    }

    private boolean shouldApplyLook() {
        // -1 means no item has been touched yet; index 0 is excluded as well.
        boolean validPosition = touchListener.touchedPosition != -1 &&
                touchListener.touchedPosition != 0;
        if (!validPosition) {
            return false;
        }

        YMKPrimitiveData.LookData lookData = touchListener.toolbar.getLooksData().getLookData(touchListener.touchedPosition);
        // The checks run in order: an undownloaded downloadable look is rejected first, then a
        // locked look without a subscription; a subscribed user's subscription item passes without
        // the cloud check; anything else passes unless it is a cloud look not yet downloaded.
        if (lookData.isDownloadable() && !lookData.isDownloaded()) {
            return false;
        } else {
            LooksImageAdapter.LookItem itemInfo = touchListener.toolbar.getLooksData().getItem(touchListener.touchedPosition);
            if (itemInfo != null && itemInfo.isLocked() && !IAPInfo.getInstance().isSubscribed()) {
                return false;
            } else if (itemInfo != null && itemInfo.isSubscriptionItem() && IAPInfo.getInstance().isSubscribed()) {
                return true;
            } else {
                return !(lookData.isCloudLook() && !lookData.isDownloaded());
            }
        }
    }

    private void requestEditView(int menuFlags) {
        // Outside EditViewActivity no menu is shown. The favorite state handed to LookMenuActions
        // is fixed at this moment, and it decides whether the menu's favorite action adds or
        // removes.
        if (touchListener.toolbar.getActivity() instanceof EditViewActivity) {
            boolean favorite = touchListener.toolbar.getLooksData().isFavorite(touchListener.touchedPosition);
            ((EditViewActivity) touchListener.toolbar.getActivity())
                    .showLookMenu(favorite, menuFlags, new LookMenuActions(this, favorite));
        }
    }

    final void addToFavorite() {
        (new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE)).send();
        String lookId = touchListener.toolbar.getLooksData().getLookData(
                touchListener.touchedPosition).getGuid();
        // An empty guid still sends the saving-page event but makes no request.
        if (!TextUtils.isEmpty(lookId)) {
            MakeupLooksBottomToolbar
                    .addDisposable(touchListener.toolbar, PanelDataCenter.addFavoriteLook(lookId).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<FavoriteLookEntry>) favoriteLook -> {
                        onAddToFavoriteSucceeded(lookId, favoriteLook);
                    }, (Consumer<Throwable>) error -> onAddToFavoriteError(error)));
        }
    }

    private void onAddToFavoriteSucceeded(String lookId,
                                          FavoriteLookEntry favoriteLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar",
                "addToFavorite succeed favoriteLookInfo: " + favoriteLook.getInfo());
        touchListener.toolbar.getLooksData().addFavoriteItem(favoriteLook.getInfo());
        touchListener.toolbar.refreshFavorites();
        refreshLooksPanel(true);

        YMKApplyBaseEvent.FavoriteUse favoriteUse;
        // touchedPosition is read when the result arrives, so the classification uses whatever
        // item is touched at that time.
        if (touchListener.toolbar.getLooksData().isCustomLook(touchListener.touchedPosition)) {
            favoriteUse = YMKApplyBaseEvent.FavoriteUse.MY_LOOK;
        } else {
            favoriteUse = YMKApplyBaseEvent.FavoriteUse.PF_LOOK;
        }

        MakeupLooksBottomToolbar.updateFavoriteUse(lookId, favoriteUse);
        checkLiveLookRedDot(lookId);
    }

    private static void onAddToFavoriteError(Throwable error) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", error);
    }

    private void checkLiveLookRedDot(String lookId) {
        // The favorite red dot is set on every successful add; the live-look dot is set only when
        // the single-look check answers true.
        PreferenceHelper.setFavoriteRedDot(true);
        MakeupLooksBottomToolbar.addDisposable(touchListener.toolbar, PanelDataCenter.isLiveLookSingle(lookId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) isLiveLook -> {
                    onLiveLookSingleChecked(isLiveLook);
                }, (Consumer<Throwable>) error -> onLiveLookSingleError(error)));
    }

    private static void onLiveLookSingleChecked(Boolean isLiveLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar",
                "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
        if (isLiveLook) {
            PreferenceHelper.setLiveLookRedDot(true);
        }
    }

    private static void onLiveLookSingleError(Throwable error) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: "
                , error);
    }

    final void removeFromFavorite() {
        (new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE)).send();
        String lookId = touchListener.toolbar.getLooksData().getLookData(
                touchListener.touchedPosition).getGuid();
        if (!TextUtils.isEmpty(lookId)) {
            MakeupLooksBottomToolbar
                    .addDisposable(touchListener.toolbar, PanelDataCenter.removeFavoriteLook(lookId).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Pair<Boolean, Boolean>>) pair -> {
                        onRemoveFromFavoriteSucceeded(lookId, pair);
                    }, (Consumer<Throwable>) error -> onRemoveFromFavoriteError(error)));
        }
    }

    private void onRemoveFromFavoriteSucceeded(String lookId,
                                               Pair<Boolean, Boolean> pair) throws Exception {
        // A null element of the pair counts as false. When nothing was removed, the method returns
        // before it touches the data or the favorite-use record.
        boolean removed = pair.first != null && pair.first;
        boolean refreshFavorite = pair.second != null && pair.second;

        Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
        if (!removed) {
            return;
        }

        // Custom-look status must be read before removeFavoriteById changes the data.
        boolean wasMyLook = touchListener.toolbar.getLooksData().
                isCustomLook(touchListener.touchedPosition);
        touchListener.toolbar.getLooksData().removeFavoriteById(lookId);
        // In user mode the list itself loses the item, so the async removal and
        // FavoriteRemovedConsumer handle the selection. Otherwise the panel is refreshed with the
        // favorite flag cleared when the pair's second value is true, or just redrawn.
        if (isUserMode()) {
            removeFavoriteAt(touchListener.touchedPosition, wasMyLook);
        } else if (refreshFavorite) {
            refreshLooksPanel(false);
        } else {
            touchListener.toolbar.getLooksData().notifyDataSetChanged();
            touchListener.toolbar.refreshLookTab(true);
            MakeupLooksBottomToolbar.setRefreshFlag(touchListener.toolbar, true);
        }

        // Favorite use becomes NO at once, without waiting for the user-mode removal to finish.
        MakeupLooksBottomToolbar.updateFavoriteUse(lookId, YMKApplyBaseEvent.FavoriteUse.NO);
    }

    private static void onRemoveFromFavoriteError(Throwable error) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", error);
    }

    private boolean isUserMode() {
        return touchListener.toolbar.getCurrentMode() == LooksImageAdapter.Mode.USER;
    }

    private void removeFavoriteAt(int position, boolean wasMyLook) {
        // The selection is captured before the removal so that FavoriteRemovedConsumer can shift
        // it relative to the removed position.
        int selectedPosition = touchListener.toolbar.getLooksData().getSelectedPosition();
        Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", " +
                "selected position:" + selectedPosition);
        // removeLookFavorite(false) is subscribed on the io scheduler and observed on the main
        // thread; errors go to FavoriteRemoveErrorConsumer with the same position.
        MakeupLooksBottomToolbar.addDisposable(touchListener.toolbar,
                touchListener.toolbar.getLooksData().removeLookFavorite(
                        false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new FavoriteRemovedConsumer(this, position, selectedPosition, wasMyLook),
                        new FavoriteRemoveErrorConsumer(this, position)));
    }

    private void refreshLooksPanel(boolean favorite) {
        // Shared by the add and remove paths: it sets the toolbar's favorite flag, then redraws
        // the adapter and the look tab and marks the toolbar for refresh.
        touchListener.toolbar.setFavoriteFlag(favorite);
        touchListener.toolbar.getLooksData().notifyDataSetChanged();
        touchListener.toolbar.refreshLookTab(true);
        MakeupLooksBottomToolbar.setRefreshFlag(touchListener.toolbar, true);
    }
}
