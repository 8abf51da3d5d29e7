package com.zalnolin.mazsdk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical wrapper around a scrolling view that refreshes on a pull.
 * <br></br>It holds a header PTRLoadingLayout, the refreshable view and a footer PTRLoadingLayout.
 * Negative top and bottom padding keep the header and footer just outside the visible area, and a
 * pull scrolls this wrapper so that one of them comes into view. Pulling down while the refreshable
 * view is at its start calls onPullDownToRefresh, pulling up while it is at its end calls
 * onPullUpToRefresh, once the pull goes past the loading layout's content. The loading layout then
 * stays in view until onRefreshComplete.
 * <br></br>R holds no attributes for it, so the mode is given in code by the subclass.
 */
public abstract class PTRPullToRefreshBase<T extends View> extends LinearLayout {

	static final String LOG_TAG = "PullToRefresh";

	/**
	 * The view scrolls by the finger distance divided by this.
	 */
	static final float FRICTION = 2.0f;

	static final int SMOOTH_SCROLL_DURATION_MS = 200;

	/**
	 * Directions from which a pull refreshes.
	 */
	public static enum Mode {
		/**
		 * Pull down from the start (top) of the refreshable view.
		 */
		PULL_FROM_START,
		/**
		 * Pull up from the end (bottom) of the refreshable view.
		 */
		PULL_FROM_END,
		/**
		 * Both directions.
		 */
		BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/**
	 * Listener with one callback for each pull direction.
	 */
	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(final PTRPullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(final PTRPullToRefreshBase<V> refreshView);
	}

	private static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	private final Mode mMode;
	private Mode mCurrentMode;
	private State mState = State.RESET;

	private final T mRefreshableView;
	private final PTRLoadingLayout mHeaderLayout;
	private final PTRLoadingLayout mFooterLayout;

	private OnRefreshListener2<T> mOnRefreshListener2 = null;

	private final int mTouchSlop;
	private boolean mIsBeingDragged = false;
	private float mInitialMotionY;
	private float mLastMotionX, mLastMotionY;
	private boolean mHasDown = false;

	private ValueAnimator mScrollAnimator = null;

	public PTRPullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mMode = mode;
		mCurrentMode = mode.permitsPullFromStart() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mRefreshableView = createRefreshableView(context, attrs);

		mHeaderLayout = new PTRLoadingLayout(context, Mode.PULL_FROM_START);
		mFooterLayout = new PTRLoadingLayout(context, Mode.PULL_FROM_END);

		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// The refreshable view takes all the height left between header and footer, which is the
		// wrapper's own height once the padding hides those two.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Creates the view that scrolls and refreshes.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the refreshable view shows its start, so a pull down may begin.
	 */
	protected abstract boolean isReadyForPullStart();

	/**
	 * True when the refreshable view shows its end, so a pull up may begin.
	 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
	}

	/**
	 * Ends a refresh: the loading layout scrolls out of view and is reset.
	 */
	public final void onRefreshComplete() {
		if (mState != State.RESET) {
			setState(State.RESET);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A pull can move at most half the height; header and footer are that high and sit just
		// outside the visible area.
		final int maximumPullScroll = Math.round(h / FRICTION);
		mHeaderLayout.setHeight(maximumPullScroll);
		mFooterLayout.setHeight(maximumPullScroll);
		setPadding(getPaddingLeft(), -maximumPullScroll, getPaddingRight(), -maximumPullScroll);
		// The new sizes need another layout pass, which cannot be asked for inside this one.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			mHasDown = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event);
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				checkStartDrag(event);
			}
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				mLastMotionX = event.getX();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHasDown = false;
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener2 != null) {
					setState(State.REFRESHING);
				}
				else if (mState != State.REFRESHING) {
					setState(State.RESET);
				}
				return true;
			}
			break;
		default:
			break;
		}
		// Touches that start no pull, such as a tap, are handled as by a plain view, so a click
		// listener set on the wrapper still works.
		boolean handled = super.onTouchEvent(event);
		return handled || (event.getActionMasked() == MotionEvent.ACTION_DOWN && mHasDown);
	}

	private void onDown(MotionEvent event) {
		mIsBeingDragged = false;
		mHasDown = (mState != State.REFRESHING) && (isReadyForPullStart() || isReadyForPullEnd());
		mLastMotionY = mInitialMotionY = event.getY();
		mLastMotionX = event.getX();
	}

	/**
	 * Starts a pull when the finger moved mostly vertically by more than the touch slop, towards a
	 * loading layout that the mode allows and while the refreshable view shows that end.
	 */
	private void checkStartDrag(MotionEvent event) {
		if (!mHasDown || mState == State.REFRESHING) {
			return;
		}
		final float y = event.getY();
		final float x = event.getX();
		final float diff = y - mLastMotionY;
		final float oppositeDiff = x - mLastMotionX;
		final float absDiff = Math.abs(diff);
		if (absDiff > mTouchSlop && absDiff > Math.abs(oppositeDiff)) {
			if (diff >= 1f && mMode.permitsPullFromStart() && isReadyForPullStart()) {
				mLastMotionY = y;
				mLastMotionX = x;
				mIsBeingDragged = true;
				mCurrentMode = Mode.PULL_FROM_START;
			}
			else if (diff <= -1f && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
				mLastMotionY = y;
				mLastMotionX = x;
				mIsBeingDragged = true;
				mCurrentMode = Mode.PULL_FROM_END;
			}
		}
	}

	/**
	 * Scrolls the wrapper with the finger and moves between pull-to-refresh and release-to-refresh
	 * once the pull passes the loading layout's content.
	 */
	private void pullEvent() {
		final int newScrollValue;
		final PTRLoadingLayout loadingLayout;
		if (mCurrentMode == Mode.PULL_FROM_END) {
			newScrollValue = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			loadingLayout = mFooterLayout;
		}
		else {
			newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			loadingLayout = mHeaderLayout;
		}
		setHeaderScroll(newScrollValue);

		final int itemDimension = loadingLayout.getContentSize();
		if (newScrollValue != 0 && itemDimension > 0) {
			loadingLayout.onPull(Math.abs(newScrollValue) / (float) itemDimension);
		}
		if (itemDimension >= Math.abs(newScrollValue)) {
			if (mState != State.PULL_TO_REFRESH) {
				setState(State.PULL_TO_REFRESH);
			}
		}
		else if (mState != State.RELEASE_TO_REFRESH) {
			setState(State.RELEASE_TO_REFRESH);
		}
	}

	private void setState(State state) {
		mState = state;
		final PTRLoadingLayout loadingLayout = (mCurrentMode == Mode.PULL_FROM_END) ? mFooterLayout : mHeaderLayout;
		switch (state) {
		case RESET:
			smoothScrollTo(0);
			mHeaderLayout.reset();
			mFooterLayout.reset();
			break;
		case PULL_TO_REFRESH:
			loadingLayout.pullToRefresh();
			break;
		case RELEASE_TO_REFRESH:
			loadingLayout.releaseToRefresh();
			break;
		case REFRESHING:
			loadingLayout.refreshing();
			// The loading layout's content stays in view while the refresh runs.
			if (mCurrentMode == Mode.PULL_FROM_END) {
				smoothScrollTo(mFooterLayout.getContentSize());
			}
			else {
				smoothScrollTo(-mHeaderLayout.getContentSize());
			}
			// The listener may end the refresh at once through onRefreshComplete.
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
			else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
			break;
		}
	}

	/**
	 * Scroll value clamped to the height of the loading layouts.
	 */
	private void setHeaderScroll(int value) {
		final int maximumPullScroll = Math.round(getHeight() / FRICTION);
		value = Math.min(maximumPullScroll, Math.max(-maximumPullScroll, value));
		scrollTo(0, value);
	}

	private void smoothScrollTo(int scrollValue) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		final int oldScrollValue = getScrollY();
		if (oldScrollValue == scrollValue) {
			return;
		}
		mScrollAnimator = ValueAnimator.ofInt(oldScrollValue, scrollValue);
		mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderScroll((Integer) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}
}
