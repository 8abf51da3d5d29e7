/*
 * A pull-to-refresh header view that inflates a layout looked up by resource key into itself,
 * finds an inner frame and a progress bar by view tags, and pins the inner frame to the top or
 * bottom according to the pull mode. Only the progress bar's visibility ever changes; the
 * pull-state callbacks have empty bodies.
 */
package com.zalnolin.mazsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

@SuppressLint("ViewConstructor")
class PTRLoadingLayout extends FrameLayout {

	static final String LOG_TAG = "PullToRefresh-LoadingLayout";

	static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	protected final PTRPullToRefreshBase.Mode mMode;

	private FrameLayout mInnerLayout;

	protected final ProgressBar mHeaderProgressBar;

	public PTRLoadingLayout(Context context,
			final PTRPullToRefreshBase.Mode mode) {
		super(context);
		mMode = mode;

		final int headerVerticalRsrc = StreamUtils.getInstance()
				.getLayoutFromKey("mazsdk_ptr_header_vertical");
		// Inflating with this as root attaches the inflated views to this layout, which is why
		// findViewWithTag can reach them next.
		LayoutInflater.from(context).inflate(headerVerticalRsrc, this);
		mInnerLayout = (FrameLayout) findViewWithTag("mazsdk_ptr_fl_inner");

		// Get Progress Bar
		mHeaderProgressBar = (ProgressBar) mInnerLayout
				.findViewWithTag("mazsdk_ptr_progress");

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInnerLayout
				.getLayoutParams();

		// PULL_FROM_END pins the inner frame to the top; PULL_FROM_START and any other mode pin it
		// to the bottom. The params object is changed in place before the first layout pass.
		switch (mode) {
		case PULL_FROM_END:
			lp.gravity = Gravity.TOP;
			break;
		case PULL_FROM_START:
		default:
			lp.gravity = Gravity.BOTTOM;
			break;
		}
		reset();
	}

	/**
	 * Edits this view's own layout params in place, so the view must already have params from its
	 * parent; requestLayout then applies the new size.
	 */
	public final void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		requestLayout();
	}

	public final void setWidth(int width) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		requestLayout();
	}

	public final void onPull(float scaleOfLayout) {
	}

	public final void pullToRefresh() {
	}

	public final void refreshing() {
	}

	public final void releaseToRefresh() {
	}

	public final void reset() {
		mHeaderProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Height of the inner frame, which stays zero until it has been laid out.
	 */
	public final int getContentSize() {
		return mInnerLayout.getHeight();
	}

	public final void showInvisibleViews() {
		// Only INVISIBLE is turned back to VISIBLE; a GONE bar stays gone.
		if (View.INVISIBLE == mHeaderProgressBar.getVisibility()) {
			mHeaderProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public final void hideAllViews() {
		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		if (View.VISIBLE == mHeaderProgressBar.getVisibility()) {
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
		}
	}

}
