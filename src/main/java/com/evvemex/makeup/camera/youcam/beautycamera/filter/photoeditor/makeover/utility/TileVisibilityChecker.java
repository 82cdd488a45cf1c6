package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells whether a launcher tile is on screen inside its scrolling region, and keeps which tiles
 * were seen since the last reset (for the launcher's impression events).
 */
public class TileVisibilityChecker {
    private final View region;
    private final List<View> tiles;
    private final Set<View> seen = new LinkedHashSet<>();
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::recordSeen;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::recordSeen;

    public TileVisibilityChecker(View region, View... tiles) {
        this.region = region;
        this.tiles = Arrays.asList(tiles);
        ViewTreeObserver observer = region.getViewTreeObserver();
        observer.addOnScrollChangedListener(scrollListener);
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    /** True when the tile is shown and part of it lies in the region's on-screen area. */
    public boolean isVisible(View tile) {
        if (tile == null || !tile.isShown() || !region.isShown()) {
            return false;
        }
        Rect regionRect = new Rect();
        Rect tileRect = new Rect();
        return region.getGlobalVisibleRect(regionRect) && tile.getGlobalVisibleRect(tileRect)
                && Rect.intersects(regionRect, tileRect);
    }

    /** How many of the tiles were seen since the last reset. */
    public int getSeenTileCount() {
        recordSeen();
        return seen.size();
    }

    public void reset() {
        seen.clear();
    }

    /** Stops watching the region, when its view goes away. */
    public void release() {
        ViewTreeObserver observer = region.getViewTreeObserver();
        observer.removeOnScrollChangedListener(scrollListener);
        observer.removeOnGlobalLayoutListener(layoutListener);
    }

    private void recordSeen() {
        for (View tile : tiles) {
            if (isVisible(tile)) {
                seen.add(tile);
            }
        }
    }
}
