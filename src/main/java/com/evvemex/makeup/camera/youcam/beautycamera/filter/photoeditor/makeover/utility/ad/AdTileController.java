package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

import android.support.v4.app.Fragment;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Runs the launcher's native-ad tile: the tile shows only while an ad fills it, and the fragment
 * follows whether it holds one. The app's own class, not a stand-in; the ad network is outside code
 * that can't be had (ads are a stand-in that shows nothing), so the tile never gets an ad.
 */
public final class AdTileController {
    private final BehaviorSubject<Boolean> adState = BehaviorSubject.createDefault(false);
    private View tile;
    private boolean shown;

    private AdTileController() {
    }

    public static AdTileController create(Fragment fragment) {
        return new AdTileController();
    }

    /** Emits whether the tile holds an ad, now and at each change. */
    public Observable<Boolean> getAdState() {
        return adState;
    }

    public void attach(View tile) {
        this.tile = tile;
        tile.setVisibility(adState.getValue() ? View.VISIBLE : View.GONE);
    }

    /** The launcher shows: the tile's ad is asked for (none comes). */
    public void onShow() {
        shown = true;
        adState.onNext(false);
    }

    public void onHide() {
        shown = false;
    }

    public void release() {
        if (tile != null) {
            tile.setVisibility(View.GONE);
            tile = null;
        }
        shown = false;
    }
}
