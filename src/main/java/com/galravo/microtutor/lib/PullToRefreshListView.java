/*
 * Supplies PullToRefreshBase with a ListView built from this view's attributes. It decides from
 * the list's scroll position whether a pull down or up may start.
 */
package com.galravo.microtutor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Pull to refresh around a ListView: pulls down when the first item is fully shown, pulls up
 * when the last item is fully shown (an empty list can do both).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's ListView attributes (divider, selector...) apply to the inner list; it gets its
		// own id so that it does not share the id of this view.
		ListView lv = new ListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullDown() {
		Adapter adapter = mRefreshableView.getAdapter();
		// With no adapter or no items there is nothing to scroll, so both directions are allowed.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = mRefreshableView.getChildAt(0);
		// The first child is the first visible row. Its top at or below the top padding means it
		// is not scrolled partly off.
		return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int last = mRefreshableView.getLastVisiblePosition();
		if (last != adapter.getCount() - 1) {
			return false;
		}
		// Child indices count from the first visible row, so the last row's child sits at last
		// minus the first visible position. Its bottom must lie within the bottom padding.
		View lastChild = mRefreshableView.getChildAt(last - mRefreshableView.getFirstVisiblePosition());
		return lastChild != null
				&& lastChild.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
	}
}
