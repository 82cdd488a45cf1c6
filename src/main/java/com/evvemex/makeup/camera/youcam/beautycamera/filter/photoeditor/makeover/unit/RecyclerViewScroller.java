/*
 * Static helpers that scroll a RecyclerView to a position or center a child on screen. Every
 * scroll is posted to run later, either on the view's queue or on one shared main-thread Handler.
 * scrollToPositionWithRetry jumps to a position that is not bound yet, then tries once more to
 * center it through ScrollRetryTask. The centering and retry paths do nothing while touch
 * exploration is on.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewScroller {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Looked up once, when the class loads, from the shared app context.
	 */
	private static final AccessibilityManager accessibilityManager = (AccessibilityManager) com.pf.common.AppContext.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

	public static void scrollToPosition(RecyclerView recyclerView, int position) {
		scrollToPositionIfHidden(recyclerView, position, false);
	}
	
	public static void scrollToPositionIfHidden(@NonNull final RecyclerView recyclerView, @IntRange(from = 0) final int position, final boolean smoothScroll) {
		// No scroll is posted when the position already has a shown view. stopScroll runs first
		// inside the posted task, so an ongoing fling does not override the new target.
		if (!isPositionShown(recyclerView, position)) {
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					recyclerView.stopScroll();
					if (smoothScroll) {
						recyclerView.smoothScrollToPosition(position);
					} else {
						recyclerView.scrollToPosition(position);
					}
				}
			});
		}
	}
	
	/**
	 * The position counts as shown when a holder is bound at that layout position and its item
	 * view and all its ancestors are visible. A holder that is only partly on screen still counts.
	 */
	public static boolean isPositionShown(@NonNull RecyclerView recyclerView, @IntRange(from = 0) int position) {
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        if (holder != null && holder.getLayoutPosition() == position) {
			View view = holder.itemView;
			return view != null && view.isShown();
		}
		
		return false;
	}
	
	public static void scrollToCenter(@Nullable final RecyclerView recyclerView, @NonNull View view) {
		if (recyclerView == null || isTouchExplorationOn()) {
			return;
		}
		//find center position
		int recyclerViewWidth = recyclerView.getWidth();
		int viewWidth = view.getWidth();
		int viewLeft = view.getLeft();
		
		ViewGroup parent = (ViewGroup) recyclerView.getParent();
		// The offset moves the view's left edge to where a centered view would start, corrected by
		// half the parent's extra width. Example: recycler width 1000, view width 200, view left
		// 700, parent width 1000, so offset = 700 − 400 + 0 = 300, which moves the view to
		// 400–600, the middle.
		final int offset = (int) (viewLeft - (recyclerViewWidth - viewWidth) * 0.5 + (parent != null ? (parent.getWidth() - recyclerViewWidth) * 0.5 : 0));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				recyclerView.scrollBy(offset, 0);
			}
		});
	}
	
	private static boolean isTouchExplorationOn() {
		return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
	}
	
	/**
	 * Retry counting with max 1: the first run raises attempts to 1 and postRetry posts again,
	 * because 1 is not greater than 1. The second run raises attempts to 2, after which postRetry
	 * stops. So there are at most two attempts.
	 */
	public static void scrollToPositionWithRetry(@Nullable RecyclerView recyclerView, int position) {
		if (recyclerView == null || isTouchExplorationOn()) {
			return;
		}
		mainHandler.post(new ScrollRetryTask(recyclerView, position, 1) {
			@Override
			void onAttempt(@NonNull RecyclerView recyclerView, int position) {
				RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
				if (viewHolder != null) {
					scrollToCenter(recyclerView, viewHolder.itemView);
				} else {
					// No holder means the item is not laid out yet. scrollToPosition brings it in,
					// and the retry on a later main-loop turn can then find the holder and center
					// it.
					recyclerView.stopScroll();
					recyclerView.scrollToPosition(position);
					postRetry();
				}
			}
		});
	}

	private static abstract class ScrollRetryTask implements Runnable {
		
		/**
		 * A weak reference, so a pending task does not keep the view alive. If the view has been
		 * collected, the run does nothing.
		 */
		private final Reference<RecyclerView> viewRef;
		private final int position;
		private final int maxAttempts;
		private int attempts;
		
		ScrollRetryTask(@NonNull RecyclerView recyclerView, int pos, int max) {
			viewRef = new WeakReference<RecyclerView>(recyclerView);
			position = pos;
			maxAttempts = max;
		}
		
		private static boolean isValidPosition(@Nullable RecyclerView recyclerView, int position) {
			if (recyclerView == null) {
				return false;
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// Bounds-checks against the adapter's current item count at each attempt, since the
			// data may change between posts.
			return adapter != null && position >= 0 && position < adapter.getItemCount();
		}
		
		private boolean hasExhaustedAttempts() {
			return attempts > maxAttempts;
		}
		
		@Override
		public final void run() {
			if (hasExhaustedAttempts()) {
				return;
			}
			attempts++;
			RecyclerView recyclerView = viewRef.get();
			if (isValidPosition(recyclerView, position)) {
				onAttempt(recyclerView, position);
			}
		}
		
		abstract void onAttempt(@NonNull RecyclerView recyclerView, int position);
		
		final void postRetry() {
			if (hasExhaustedAttempts()) {
				return;
			}
			mainHandler.post(this);
		}
	}
}
