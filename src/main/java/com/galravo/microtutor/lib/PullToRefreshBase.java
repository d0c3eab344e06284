/*
 * Touch handling runs in two stages. onInterceptTouchEvent watches moves over the child and takes
 * the gesture once startDragIfPulled sees a pull past the touch slop in a direction the subclass
 * allows. onTouchEvent then drives pullTo on every move and release on lift. mState ties the
 * stages together: PULL_TO_REFRESH while short of the header height, RELEASE_TO_REFRESH at it, and
 * REFRESHING from release until onRefreshComplete, during which both handlers ignore touches.
 * Subclasses supply the child view and the two readiness tests.
 */
package com.galravo.microtutor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.microtutor.R;

/**
 * A vertical LinearLayout holding a header, the refreshable view and a footer. The header sits
 * just above the top edge and the footer just below the bottom edge (negative padding); pulling
 * scrolls this layout so that one of them slides in. Releasing after a pull of at least the header
 * height calls {@link OnRefreshListener#onRefresh(String)} with "refresh" (pulled down at the top)
 * or "addmore" (pulled up at the bottom); {@link #onRefreshComplete()} hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {
		public void onRefresh(String str);
	}

	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;

	// The finger moves this many times farther than the header slides in.
	static final float FRICTION = 2.0f;
	static final int HEADER_HEIGHT_DP = 60;

	protected T mRefreshableView;
	private View mHeaderLayout;
	private View mFooterLayout;
	private int mHeaderHeight;
	private int mTouchSlop;
	// The direction of the pull in progress (or of the running refresh): true when pulled up.
	private boolean mPullingUp;
	private int mState = PULL_TO_REFRESH;
	private boolean mIsBeingDragged = false;
	private float mInitialMotionY;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// This is the header height in pixels, rounded to nearest: 60 dp at density 1.5 gives
		// 90.5, stored as 90.
		mHeaderHeight = (int) (HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);

		mHeaderLayout = createLoadingLayout(context, R.drawable.pulltorefresh_down_arrow);
		mFooterLayout = createLoadingLayout(context, R.drawable.pulltorefresh_up_arrow);
		// This is called from the base constructor, so a subclass implementation runs before that
		// subclass's own field initialisers and must not depend on them.
		mRefreshableView = createRefreshableView(context, attrs);

		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
		// Height 0 with weight 1 gives the child all the space left after the header and footer.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
		// Header and footer lie outside the visible area until the layout is scrolled.
		setPadding(0, -mHeaderHeight, 0, -mHeaderHeight);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	// Ends a refresh: the header/footer slides out and shows the pull label again.
	public final void onRefreshComplete() {
		mState = PULL_TO_REFRESH;
		mIsBeingDragged = false;
		updateLoadingLayout(mHeaderLayout);
		updateLoadingLayout(mFooterLayout);
		// Scroll 0 is the resting position, where the negative padding hides both the header and
		// the footer.
		scrollTo(0, 0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// True when a pull down should start now (the view shows its top).
	protected abstract boolean isReadyForPullDown();

	// True when a pull up should start now (the view shows its bottom).
	protected abstract boolean isReadyForPullUp();

	private View createLoadingLayout(Context context, int arrowResId) {
		View layout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		((ImageView) layout.findViewById(R.id.pull_to_refresh_image)).setImageResource(arrowResId);
		return layout;
	}

	// Shows the label, arrow or progress bar of the current state.
	private void updateLoadingLayout(View layout) {
		TextView text = (TextView) layout.findViewById(R.id.pull_to_refresh_text);
		ImageView image = (ImageView) layout.findViewById(R.id.pull_to_refresh_image);
		ProgressBar progress = (ProgressBar) layout.findViewById(R.id.pull_to_refresh_progress);
		switch (mState) {
		case RELEASE_TO_REFRESH:
			text.setText(R.string.pull_to_refresh_release_label);
			image.setVisibility(View.VISIBLE);
			// The arrow is turned half a turn so it points the other way once the pull is far
			// enough.
			image.setRotation(180);
			progress.setVisibility(View.GONE);
			break;
		case REFRESHING:
			text.setText(R.string.pull_to_refresh_refreshing_label);
			image.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			break;
		default:
			text.setText(R.string.pull_to_refresh_pull_label);
			image.setVisibility(View.VISIBLE);
			image.setRotation(0);
			progress.setVisibility(View.GONE);
			break;
		}
	}

	private View currentLoadingLayout() {
		return mPullingUp ? mFooterLayout : mHeaderLayout;
	}

	// Starts a drag once the finger has moved past the touch slop in a direction that can pull.
	private void startDragIfPulled(float y) {
		float dy = y - mInitialMotionY;
		if (Math.abs(dy) <= mTouchSlop) {
			return;
		}
		// A downward move needs isReadyForPullDown and an upward one needs isReadyForPullUp.
		// Otherwise the gesture stays with the child and is tested again on the next move.
		if (dy > 0 ? !isReadyForPullDown() : !isReadyForPullUp()) {
			return;
		}
		mPullingUp = dy < 0;
		mIsBeingDragged = true;
		mState = PULL_TO_REFRESH;
		updateLoadingLayout(currentLoadingLayout());
	}

	// Scrolls the header/footer in by the pulled distance and switches the label at its height.
	private void pullTo(float y) {
		// Example with a 90 px header: the finger 150 px below the start gives dy 75, a scroll of
		// -75 and the pull label. At 200 px dy is 100, clamped to 90, and the state turns to
		// RELEASE_TO_REFRESH. Moving back past the start clamps to 0.
		float dy = (y - mInitialMotionY) / FRICTION;
		if (mPullingUp) {
			// The sign is flipped so that a pull up also yields a positive distance.
			dy = -dy;
		}
		int distance = Math.min(mHeaderHeight, Math.max(0, Math.round(dy)));
		// A negative scroll reveals the header above the top edge; a positive one reveals the
		// footer below the bottom.
		scrollTo(0, mPullingUp ? distance : -distance);
		int state = distance >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
		// The labels are rewritten only when the state changes, not on every move.
		if (state != mState) {
			mState = state;
			updateLoadingLayout(currentLoadingLayout());
		}
	}

	private void release() {
		mIsBeingDragged = false;
		// When released short of the full height, the layout slides back without calling the
		// listener.
		if (mState != RELEASE_TO_REFRESH) {
			onRefreshComplete();
			return;
		}
		mState = REFRESHING;
		updateLoadingLayout(currentLoadingLayout());
		// This keeps the header or footer fully shown while the refresh runs.
		scrollTo(0, mPullingUp ? mHeaderHeight : -mHeaderHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(mPullingUp ? "addmore" : "refresh");
		}
	}

	// Takes the gesture away from the refreshable view as soon as it becomes a pull.
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, touches pass straight to the child and no new pull can start.
		if (!isEnabled() || mState == REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(event.getY());
				if (mIsBeingDragged) {
					// The same move is applied at once, so the header follows without waiting for
					// the next event.
					pullTo(event.getY());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true takes over the gesture: the child is sent ACTION_CANCEL and later events
		// come to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mState == REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch, e.g. the list is hidden.
			mInitialMotionY = event.getY();
			mIsBeingDragged = false;
			// The gesture is claimed only if a pull could start, so that later moves arrive here.
			return isReadyForPullDown() || isReadyForPullUp();
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(event.getY());
			}
			if (mIsBeingDragged) {
				pullTo(event.getY());
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				release();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// A cancelled pull is dropped like a short release, without calling the listener.
				onRefreshComplete();
				return true;
			}
			break;
		}
		return false;
	}
}
