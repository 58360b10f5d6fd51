/*
 * Raises the column count on large screens so that each column's width comes close to the width a
 * column would have across the full screen at the base count. The spanCount field keeps the base
 * count given to setSpanCount, while the superclass holds the computed count. The count is
 * recomputed whenever the manager is attached to a RecyclerView. If the view has no width yet, it
 * is recomputed once more after the next global layout, through a listener that removes itself.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// super keeps spanCount at the base count, so a later layout starts from it again.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int initialSpanCount) {
		super(context, initialSpanCount);
	}

	/**
	 * For example, with a screen 1200 wide and a base of 3, the target is 400. A view 2000 wide
	 * tries 3 (666, delta 266), 4 (500, delta 100), 5 (400, delta 0) and 6 (333, delta 67); the
	 * delta then grows past the previous one, so the loop stops and returns 5. At most nine counts
	 * are tried, from the base through base+8.
	 */
	protected final int computeSpanCount(final int initialSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return initialSpanCount;
		}
		final int width = recyclerView.getWidth();
		if (width == 0) {
			// not laid out yet: recompute once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
			return initialSpanCount;
		} else {
			final Context context = recyclerView.getContext();
			// On screens that ScreenUtils.isLargeScreen rejects, the base count is kept unchanged.
			if (ScreenUtils.isLargeScreen(context)) {
				final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
				int delta = Integer.MAX_VALUE;
				int nearestSpanCount = initialSpanCount;
				int previousDelta = Integer.MAX_VALUE;
				// pick the span count whose column width comes closest to the full-screen column width
				for (int i = 0; i < 9; i++) {
					int candidateSpanCount = initialSpanCount + i;
					int columnWidth = width / candidateSpanCount;
					int currentDelta = Math.abs(columnWidth - targetColumnWidth);
					if (currentDelta < delta) {
						nearestSpanCount = candidateSpanCount;
						delta = currentDelta;
					} else if (currentDelta > previousDelta) {
						break;
					}
					previousDelta = currentDelta;
				}
				return nearestSpanCount;
			}
			return initialSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(final RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// The search starts from the base count, so re-attaching yields the same columns.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Dropping the reference makes computeSpanCount fall back to the base count until the next
		// attach.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
