package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.pf.common.utility.Log;

/**
 * Aligns children against pivot, a coordinate in the same space as the helper offsets; pivot stays
 * 0 until setPivot is called.
 */
public class FinalViewSnapHelper extends LinearSnapHelper {
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;
    private RecyclerView recyclerView;
    private int pivot;

    @Override
    public void attachToRecyclerView( RecyclerView recyclerView ) throws IllegalStateException {
        super.attachToRecyclerView( recyclerView );
        // Kept so scrollToPositionAndSnap can scroll; until this override has run, that method
        // only logs and returns.
        this.recyclerView = recyclerView;
    }

    public void setPivot( int pivot ) {
        this.pivot = pivot;
    }

    @Override
    public View findSnapView( RecyclerView.LayoutManager layoutManager ) {
        // canScrollVertically() is checked first, so when both it and canScrollHorizontally() hold only the vertical helper is used.
        if ( layoutManager.canScrollVertically() ) {
            return findCenterView( layoutManager, getVerticalHelper( layoutManager ) );
        } else if ( layoutManager.canScrollHorizontally() ) {
            return findCenterView( layoutManager, getHorizontalHelper( layoutManager ) );
        } else {
            return null;
        }
    }

    // Returns the child whose center lies closest to the pivot line.
    private View findCenterView( RecyclerView.LayoutManager layoutManager, OrientationHelper helper ) {
        int childCount = layoutManager.getChildCount();
        if ( childCount == 0 ) {
            return null;
        }

        View closestChild = null;
        int minimumDistance = Integer.MAX_VALUE;

        for ( int i = 0; i < childCount; i++ ) {
            final View child = layoutManager.getChildAt( i );
            // The center uses integer halving: start 100 and measurement 72 give 136, and with pivot 535 the
            // distance is 399.
            int distanceToPivot = Math.abs( (helper.getDecoratedStart( child ) + helper.getDecoratedMeasurement( child ) / 2) - pivot );

            // Strict less-than keeps the earlier child when two are equally close.
            if ( distanceToPivot < minimumDistance ) {
                minimumDistance = distanceToPivot;
                closestChild = child;
            }
        }
        return closestChild;
    }

    private OrientationHelper getVerticalHelper( RecyclerView.LayoutManager layoutManager ) {
        // The cached helper is rebuilt whenever its getLayoutManager() no longer matches this layoutManager.
        if ( verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager ) {
            verticalHelper = OrientationHelper.createVerticalHelper( layoutManager );
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper( RecyclerView.LayoutManager layoutManager ) {
        if ( horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager ) {
            horizontalHelper = OrientationHelper.createHorizontalHelper( layoutManager );
        }
        return horizontalHelper;
    }

    @Override
    public int[] calculateDistanceToFinalSnap( RecyclerView.LayoutManager layoutManager, View view ) {
        // An axis not matched below stays 0, so there is no scroll on that axis.
        int[] out = new int[2];

        if ( layoutManager.canScrollHorizontally() ) {
            out[0] = distanceToPivot( view, getHorizontalHelper( layoutManager ) );
        }

        if ( layoutManager.canScrollVertically() ) {
            out[1] = distanceToPivot( view, getVerticalHelper( layoutManager ) );
        }

        return out;
    }

    private int distanceToPivot( View child, OrientationHelper helper ) {
        // Signed, positive when the child's center lies past the pivot. Half the size stays a
        // float before rounding: start 100, measurement 73 and pivot 535 give round(-398.5) = -398.
        return Math.round( helper.getDecoratedStart( child ) + helper.getDecoratedMeasurement( child ) * 0.5f - pivot );
    }

    public void scrollToPositionAndSnap( final int position ) {
        if ( recyclerView == null ) {
            Log.d( "FinalViewSnapHelper", "recyclerView null" );
            return;
        }
        recyclerView.scrollToPosition( position );

        // Posted so the holder lookup happens on a later main-thread pass than the scrollToPosition(position)
        // call above.
        Globals.postToMainThread( new Runnable() {
            @Override
            public void run() {
                if ( recyclerView == null ) {
                    return;
                }

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition( position );
                if ( holder != null ) {
                    snapViewToCenter( holder.itemView );
                } else {
                    // The item is not laid out yet; try once more a little later.
                    Globals.postToMainThreadDelayed( () -> snapToPosition( position ), 300L );
                }
            }

            private void snapToPosition( int pos ) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition( pos );
                // If this second lookup also finds no holder, the item is not snapped.
                if ( holder != null ) {
                    snapViewToCenter( holder.itemView );
                }
            }
        } );
    }

    private void snapViewToCenter( final View view ) {
        Globals.postToMainThread( new Runnable() {
            @Override
            public void run() {
                if ( recyclerView == null ) {
                    return;
                }
                // Offsets are taken from the layout at the moment the runnable runs, not from when
                // snapViewToCenter was called.
                int[] snapOffset = calculateDistanceToFinalSnap( recyclerView.getLayoutManager(), view );
                recyclerView.scrollBy( snapOffset[0], snapOffset[1] );
            }
        } );
    }
}
