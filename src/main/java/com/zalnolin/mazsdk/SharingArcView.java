/*
 * Lays the sharing options out as icon buttons spaced along a large circle, whose visible part
 * forms an arc across the top or bottom of the parent, and runs the chosen option when a button is
 * clicked. initArc supplies the options and the parent size. showSharingArc sizes the circle,
 * places SharingWebButton children by their margins and can fly them in. Each horizontal drag
 * rebuilds every child at a shifted angle, wrapping round the option list. Touch interception lets
 * short taps reach the buttons and claims the gesture once it passes the touch slop. A click
 * checks the shared interaction flag, the network and the login, then builds clip metadata and
 * hands it to the matching helper or REST call.
 */
package com.zalnolin.mazsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolin.mazsdk.ClipMetaDataProvider.ClipDataForClip;
import com.zalnolin.mazsdk.ClipMetaDataProvider.StreamClipData;
import com.zalnolin.mazsdk.ClipsContentProvider.BrandClipData;
import com.zalnolin.mazsdk.RestService.UserShare;
import com.zalnolin.mazsdk.StreamUtils.USER_INTERACTION_TYPE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * All geometry fields are in pixels. A value of -1 marks one that showSharingArc has not computed
 * yet, so setting it back to -1 forces a fresh computation on the next show.
 */
@SuppressLint("ViewConstructor")
class SharingArcView extends RelativeLayout {
	/**
	 * Fly-in duration in milliseconds for each button's TranslateAnimation.
	 */
	public static final int ANIMATION_DURATION = 200;
	/**
	 * Ordered options; positions on the ring follow this order and wrap from the last option back
	 * to the first.
	 */
	private ArrayList<StreamArcOptionType> mEnabledSharingOptions;
	/**
	 * Option count minus whichever of CLIP_DELETE, CLIP_FLAG and CLIP_RESTREAM are present; it
	 * only chooses the arc radius, while mNumIcons drives index wrapping.
	 */
	private int mBaseNumIcons;
	private int mNumIcons;
	/**
	 * Index into mEnabledSharingOptions of the icon drawn at mMarkerItemCurrentAngle; after each
	 * layout it moves to the icon nearest the horizontal centre.
	 */
	private int mMarkerItemIndex;
	private int mParentHeight;
	private int mParentWidth;
	private WeakReference<Activity> mWeakActivity;
	private boolean mIsShowingAtTop;
	/**
	 * Height of the arc band, which is also the smallest radius, so with no centre offset the
	 * lowest icon centre sits this far below the view's top.
	 */
	private int mArcHeight;
	/**
	 * Extra arc length, beyond one icon width, between neighbouring icon centres.
	 */
	private int mArcGap;
	/**
	 * Ring angle in radians of the marker icon, kept in [0, 2π) after each rotation; 3π/2 puts it
	 * straight below the circle centre, the middle of a top arc.
	 */
	private double mMarkerItemCurrentAngle;
	/**
	 * mSmax is the arc length visible across the parent width on the largest circle; mSmin is half
	 * the circumference of the smallest circle.
	 */
	private int mSmax;
	private int mSmin;
	/**
	 * mRmin is the smallest radius, mRDeltaMax the farthest the centre may be pushed outside the
	 * view, mRDelta the offset in use, and mR = mRmin + mRDelta the radius the icons sit on.
	 */
	private int mRmin;
	private int mRDeltaMax;
	private int mRDelta;
	/**
	 * Circle centre in this view's coordinates; mCenterY is negative (above the view) for a top
	 * arc and beyond the view height for a bottom arc.
	 */
	private int mCenterX;
	private int mCenterY;
	private int mR;

	private static final String LOG_TAG = "SharingArcView";
	private ClipMetaData mClipMetaData;
	private boolean mIsFromSelectedClip;

	/**
	 * Leaves the view without options or activity; initArc must run before it is shown or touched,
	 * because showing and touch handling use the list, activity reference and gesture detector
	 * that initArc sets.
	 */
	public SharingArcView(Context c) {
		super(c);
		mClipMetaData = null;
		mIsFromSelectedClip = false;
		mParentHeight = 0;
		mParentWidth = 0;
		commonInit();
	}

	public SharingArcView(Activity ac, boolean isfromSelectedClip, ArrayList<StreamArcOptionType> enabledSharingOptions,
			int parentWidth, int parentHeight, ClipMetaData clipMetaData) {
		super(ac);
		mClipMetaData = null;
		mIsFromSelectedClip = false;
		mParentHeight = 0;
		mParentWidth = 0;
		mWeakActivity = null;
		commonInit();
		initArc(ac, isfromSelectedClip, enabledSharingOptions, parentWidth, parentHeight, clipMetaData);
	}

	/**
	 * initArc sets this string as the view's tag.
	 */
	public static String getSharingArcTag() {
		return "mazsdk_sharing_arc_view";
	}

	/**
	 * Assigns raw defaults first, then replaces the sizes with their dp-to-pixel conversions for
	 * the current display; geometry starts at -1 so the first show computes it.
	 */
	private void commonInit() {
		mIsShowingAtTop = true;
		mArcHeight = 100;
		mArcGap = 20;
		iconWidth = 0;
		mDragPerIconStep = 70F;
		mMarkerItemIndex = 0;
		mMarkerItemCurrentAngle = 4.71238898038469D;
		mSmax = -1;
		mSmin = -1;
		mRmin = -1;
		mRDeltaMax = -1;
		mRDelta = -1;
		mCenterX = -1;
		mCenterY = -1;
		mR = -1;
		mArcHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, getResources()
				.getDisplayMetrics());
		mArcGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, getResources()
				.getDisplayMetrics());
		iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68F, getResources()
				.getDisplayMetrics());
		mDragPerIconStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70F, getResources()
				.getDisplayMetrics());
		// A touch counts as a possible click until it travels farther than the system touch slop.
		mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		mIsPotentialButtonClick = true;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Holds the activity only weakly, so a click after the activity is gone does nothing. The view
	 * is the parent's width and one arc band plus one icon tall, e.g. 300 + 204 = 504 px at a
	 * density of 3.
	 */
	public void initArc(Activity ac, boolean isfromSelectedClip, ArrayList<StreamArcOptionType> enabledSharingOptions,
			int parentWidth, int parentHeight, ClipMetaData clipMetaData) {
		mIsFromSelectedClip = isfromSelectedClip;
		mClipMetaData = clipMetaData;
		mWeakActivity = new WeakReference<Activity>(ac);
		mEnabledSharingOptions = enabledSharingOptions;
		// Deleting, flagging and restreaming are left out of mBaseNumIcons, so they do not count
		// toward the radius choice.
		mNumIcons = mEnabledSharingOptions.size();
		mBaseNumIcons = mNumIcons;
		if (mEnabledSharingOptions.contains(StreamArcOptionType.CLIP_DELETE)) {
			mBaseNumIcons--;
		}
		if (mEnabledSharingOptions.contains(StreamArcOptionType.CLIP_FLAG)) {
			mBaseNumIcons--;
		}
		if (mEnabledSharingOptions.contains(StreamArcOptionType.CLIP_RESTREAM)) {
			mBaseNumIcons--;
		}
		setTag(SharingArcView.getSharingArcTag());
		setLayoutParams(new RelativeLayout.LayoutParams(parentWidth, mArcHeight + iconWidth));
		mParentHeight = parentHeight;
		mParentWidth = parentWidth;
		mGestureDetector = new GestureDetector(ac, new CustomGestureListener());
		setVisibility(VISIBLE);
	}

	/**
	 * Arc band plus one icon, which leaves room for icons whose centres sit on the band's lower
	 * edge.
	 */
	public int getSharingArcHeight() {
		return mArcHeight + iconWidth;
	}

	/**
	 * Returns the first child bound to the option, or null when that option is not laid out right
	 * now, e.g. rotated out of the visible arc.
	 */
	private View findViewWithArcOption(StreamArcOptionType sharingOption) {
		for (int i = 0, size = getChildCount(); i < size; i++) {
			View view = getChildAt(i);
			if ((view instanceof SharingWebButton) && (((SharingWebButton) view).mSharingOption == sharingOption)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Looked up only when the arc was opened from a selected clip; otherwise null.
	 */
	public View getGotoSourceButton() {
		View view = null;
		if (mIsFromSelectedClip) {
			view = findViewWithArcOption(StreamArcOptionType.CLIP_GO_TO_SOURCE);
		}
		return view;
	}

	/**
	 * Same rule as the go-to-source button: only in selected-clip mode.
	 */
	public View getRestreamButton() {
		View view = null;
		if (mIsFromSelectedClip) {
			view = findViewWithArcOption(StreamArcOptionType.CLIP_RESTREAM);
		}
		return view;
	}

	/**
	 * Looked up only when the arc was not opened from a selected clip.
	 */
	public View getStreamButton() {
		View view = null;
		if (!mIsFromSelectedClip) {
			view = findViewWithArcOption(StreamArcOptionType.STREAM);
		}
		return view;
	}

	private Activity getActivity() {
		return mWeakActivity.get();
	}

	/**
	 * Lays out with no rotation; dx is zero, so the marker angle changes only through a top/bottom
	 * flip.
	 */
	public void showSharingArc(boolean showArcAtTop, boolean recalculateArcSize, boolean showAnimation) {
		showSharingArc(0.0F, showArcAtTop, recalculateArcSize, showAnimation);
	}

	/**
	 * Rebuilds every child for the current rotation; dx is a horizontal drag in pixels. It
	 * computes any missing geometry, advances the marker angle by the drag and places icons
	 * outward from the marker in both directions until one leaves the band. Finally it re-anchors
	 * the marker on the icon nearest the centre.
	 */
	private void showSharingArc(float dx, boolean showArcAtTop, boolean recalculateArcSize, boolean showAnimation) {
		// Arc length between neighbouring icon centres, e.g. 204 + 60 = 264 px at a density of 3.
		int angularGap = iconWidth + mArcGap;
		// Flipping sides mirrors the angle to 2π minus itself, so 3π/2 on top becomes π/2 below
		// and the marker keeps its place. Margins then pin the view to the parent's top or bottom
		// edge.
		if (showArcAtTop != mIsShowingAtTop) {
			mIsShowingAtTop = showArcAtTop;
			mMarkerItemCurrentAngle = -mMarkerItemCurrentAngle;
			mMarkerItemCurrentAngle = 6.283185307179586D + mMarkerItemCurrentAngle;
			mCenterX = -1;
			int top = 0;
			int bottom = mParentHeight - getSharingArcHeight();
			if (!mIsShowingAtTop) {
				top = bottom;
				bottom = 0;
			}
			android.widget.RelativeLayout.LayoutParams myParams = (android.widget.RelativeLayout.LayoutParams) getLayoutParams();
			myParams.setMargins(0, top, 0, bottom);
		}
		// Resetting every value to -1 makes the steps below recompute all geometry from the
		// current sizes.
		if (recalculateArcSize) {
			mSmax = -1;
			mSmin = -1;
			mRmin = -1;
			mRDeltaMax = -1;
			mRDelta = -1;
			mCenterX = -1;
			mR = -1;
		}
		boolean recalcRDelta = false;
		if (mCenterX == -1) {
			mCenterX = mParentWidth / 2;
		}
		if (mRmin == -1) {
			mRmin = mArcHeight;
		}
		if (mSmin == -1) {
			// Half the circumference of the smallest circle, e.g. π × 300 ≈ 942 px.
			mSmin = (int) (Math.PI * (double) mRmin);
			recalcRDelta = true;
		}
		if (mRDeltaMax == -1) {
			// Circle radius mRmin + d, centred d above the view, meets the top edge at distance r
			// from the centre when r² = mRmin² + 2·mRmin·d. E.g. r = 540 and mRmin = 300 give
			// (291600 − 90000) / 600 = 336.
			int radius = Math.min(mParentWidth / 2, mParentHeight / 2);
			mRDeltaMax = (radius * radius - mRmin * mRmin) / (mRmin * 2);
		}
		if (mSmax == -1) {
			// Roughly 2R·asin(w / 2R), the arc spanned by a chord as wide as the parent, with the
			// middle value cast to int. E.g. R = 636 and w = 1080 give π·(636/90)·1.0146 ≈ 22.5 →
			// 22, then 22·180/π ≈ 1260.
			double inverseAngle = (float) mParentWidth / (2.0F * (float) (mRmin + mRDeltaMax));
			mSmax = (int) (Math.PI * ((double) (float) (mRmin + mRDeltaMax) / 90D) * Math.asin(inverseAngle));
			mSmax = (int) (((float) mSmax * 180F) / Math.PI);
			recalcRDelta = true;
		}
		// With a gap of 264, mSmin 942 and mSmax 1260: six base icons give (1584 − 942) / 264 = 2,
		// so there is no offset. Seven give 3, and since 1260 < 5 × 264 = 1320 the full offset of
		// 336 is used.
		if (recalcRDelta) {
			// Push the arc centre further out when the icons don't fit on the smallest arc
			if ((mBaseNumIcons * angularGap - mSmin) / angularGap <= 2) {
				mRDelta = 0;
			} else if ((float) mSmax < (float) mBaseNumIcons * (float) angularGap - 2F * (float) angularGap) {
				mRDelta = mRDeltaMax;
			} else {
				// Middle case: try half the largest offset and measure the visible arc there, as
				// for mSmax; if that arc already holds all but two icons, drop to a third of the
				// offset.
				mRDelta = mRDeltaMax / 2;
				double inverseAngle = (float) mParentWidth / (2.0F * (float) (mRmin + mRDelta));
				double sAvg = Math.PI * ((double) (float) (mRmin + mRDelta) / 90D)
						* Math.asin(inverseAngle);
				sAvg = (180D * sAvg) / Math.PI;
				if (sAvg >= (float) mBaseNumIcons * (float) angularGap - 2F * (float) angularGap) {
					mRDelta = mRDeltaMax / 3;
				}
			}
		}
		mR = mRmin + mRDelta;
		// Angle in radians between neighbouring icons, arc gap over radius, e.g. 264 / 636 ≈
		// 0.415.
		float step = (float) angularGap / (float) mR;
		mCenterY = -mRDelta;
		// For a bottom arc the centre lies below the view and the step is negated, so on both
		// sides the options run left to right and a rightward drag moves them right.
		if (!mIsShowingAtTop) {
			mCenterY = getSharingArcHeight() + mRDelta;
			step = -step;
		}
		// mDragPerIconStep scales the drag, so a drag of that many pixels rotates by exactly
		// one icon step.
		mMarkerItemCurrentAngle += (dx * step) / mDragPerIconStep;
		// Normalises into [0, 2π), since Java's remainder keeps the sign of a negative angle.
		mMarkerItemCurrentAngle %= 6.283185307179586D;
		if (mMarkerItemCurrentAngle < 0.0D) {
			mMarkerItemCurrentAngle += 6.283185307179586D;
		}
		// Tracks the placed icon with the smallest horizontal distance from the centre; it becomes
		// the new marker at the end.
		double angleToUse = mMarkerItemCurrentAngle;
		int indexToUse = mMarkerItemIndex;
		int currentNearestXPos = Integer.MAX_VALUE;
		clearArc();
		// Place icons in both directions from the marker until they leave the visible area
		for (int i = 0; i < 2; i++) {
			// Pass 0 walks forward from the marker itself; pass 1 starts one step back, on the
			// preceding option.
			int index = mMarkerItemIndex;
			double theta = mMarkerItemCurrentAngle;
			if (i == 1) {
				step = -step;
				theta += step;
				if (--index == -1) {
					index = mNumIcons - 1;
				}
			}
			// Stops after at most a full turn, or earlier once an icon's top lies outside
			// −iconWidth to the view height; that out-of-range icon is not added.
			for (; Math.abs(theta - mMarkerItemCurrentAngle) <= 6.283185307179586D; theta += step) {
				// x and y are the top-left corner of an icon centred on the circle point; screen y
				// grows downward, hence the sine term is subtracted.
				int x = mCenterX + (int) ((double) mR * Math.cos(theta)) - iconWidth / 2;
				int y = mCenterY - (int) ((double) mR * Math.sin(theta)) - iconWidth / 2;
				if (y < -iconWidth || y > getSharingArcHeight()) {
					break;
				}
				if (Math.abs(mCenterX - x) < currentNearestXPos) {
					indexToUse = index;
					angleToUse = theta;
					currentNearestXPos = Math.abs(mCenterX - x);
				}
				// Buttons are positioned only through their left and top margins inside this
				// RelativeLayout.
				SharingWebButton webButton = new SharingWebButton(mWeakActivity.get(), iconWidth,
						mEnabledSharingOptions.get(index), x, y);
				addView(webButton);
				RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) webButton
						.getLayoutParams();
				if (mIsShowingAtTop) {
					params.setMargins(x, y, -iconWidth, 0);
				} else {
					params.setMargins(x, y, -iconWidth, -iconWidth);
				}
				// The forward pass walks the list upward and the backward pass downward, each
				// wrapping at the ends, so the options repeat around the ring.
				if (i == 1) {
					if (--index == -1) {
						index = mNumIcons - 1;
					}
				} else if (++index == mNumIcons) {
					index = 0;
				}
			}

		}

		// Each child gets the fly-in; drags pass false, so rotation redraws without it.
		if (showAnimation) {
			for (int i = 0; i < getChildCount(); i++) {
				((SharingWebButton) getChildAt(i)).animateView();
			}

			requestLayout();
		}
		// Re-anchoring on the most central icon keeps the stored angle near the visible middle for
		// the next drag.
		mMarkerItemCurrentAngle = angleToUse;
		mMarkerItemIndex = indexToUse;
	}

	/**
	 * Keeps the current side and the cached geometry, with no animation.
	 */
	private void rotateArc(float dx) {
		showSharingArc(dx, mIsShowingAtTop, false, false);
	}

	public boolean isShowingAtTop() {
		return mIsShowingAtTop;
	}

	/**
	 * Puts option 0 back at angle 3π/2 and hides the view with no children.
	 */
	public void resetArc() {
		mMarkerItemIndex = 0;
		mMarkerItemCurrentAngle = 4.71238898038469D;
		clearArc();
		setVisibility(INVISIBLE);
	}

	/**
	 * Walks from the last child so that removals don't shift indices still to visit; animations
	 * are cleared first because buttons keep their fill-after state.
	 */
	public void clearArc() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).clearAnimation();
			removeViewAt(i);
		}

	}

	private int iconWidth;
	/**
	 * Drag distance (70dp in pixels) that rotates the ring by exactly one icon step.
	 */
	private float mDragPerIconStep;
	private int mTouchSlop;
	/**
	 * Start of the current touch, measured against mTouchSlop.
	 */
	private float mFirstTouchX;
	private float mFirstTouchY;
	/**
	 * Pointer whose X drives the rotation; passed to the other pointer when it lifts.
	 */
	private int mActivePointerId;
	private GestureDetector mGestureDetector;
	/**
	 * True while the current gesture may still be a tap; it gates the gesture detector and keeps
	 * interception off.
	 */
	private boolean mIsPotentialButtonClick;

	/**
	 * Claims only a move that has travelled beyond the slop (|dx| + |dy|) or any move once a
	 * second pointer appeared. Down, up and other events go to the children, so buttons still get
	 * taps. E.g. with a 24 px slop, 10 px across and 15 down gives 25 and starts a drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled = true;
		int action = MotionEventCompat.getActionMasked(ev);
		// A second finger marks the gesture as a drag, never a tap.
		if (ev.getPointerCount() > 1) {
			mIsPotentialButtonClick = false;
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (mIsPotentialButtonClick) {
				final int pointerIndex = ev.findPointerIndex(mActivePointerId);
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);
				float displacement = Math.abs(x - mFirstTouchX) + Math.abs(y - mFirstTouchY);
				if (displacement > mTouchSlop) {
					mIsPotentialButtonClick = false;
				} else {
					handled = false;
				}
			}
			break;

		// The start point is recorded here because, once a child button takes the down, this
		// view's onTouchEvent never sees it.
		case MotionEvent.ACTION_DOWN: {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			handled = false;
			mLastTouchX = x;
			mFirstTouchX = x;
			mFirstTouchY = y;
			mActivePointerId = ev.getPointerId(0);
			mIsPotentialButtonClick = true;
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		// The end of a gesture re-arms tap detection for the next one.
		case MotionEvent.ACTION_UP:
			handled = false;
			mIsPotentialButtonClick = true;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			handled = false;
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Receives events when no child took the down, or after interception. It rotates the ring by
	 * each move's X delta and returns true so the rest of the gesture keeps arriving here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// The detector supplies onSingleTapUp for taps on empty arc space; it is skipped once
		// interception has marked the gesture a drag.
		if (mIsPotentialButtonClick) {
			mGestureDetector.onTouchEvent(ev);
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final int x = (int) ev.getX();
			mLastTouchX = x;
			mActivePointerId = ev.getPointerId(0);
			return true;
		}

		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final int x = (int) ev.getX(pointerIndex);
			// Pixels since the previous move; the whole ring is rebuilt for every move.
			final float dx = x - mLastTouchX;
			clearArc();
			requestLayout();
			rotateArc(dx);
			mLastTouchX = x;
			return true;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// When the tracked pointer lifts, tracking passes to the other of the first two
			// pointers and mLastTouchX is reset so the ring does not jump.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = (int) ev.getX(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}

		}
		return true;
	}

	private int mLastTouchX;

	/**
	 * Resting icon matrix: a 97% scale from the top-left corner.
	 */
	private Matrix getDefaultMatrix() {
		Matrix matrix = new Matrix();
		matrix.postScale(0.97F, 0.97F);
		return matrix;
	}

	/**
	 * Icon button for one option at one spot on the arc; it shrinks while pressed and runs its
	 * option on click.
	 */
	class SharingWebButton extends ImageView implements View.OnClickListener {
		private StreamArcOptionType mSharingOption;
		private static final float TAPPED_SCALE_FACTOR = 0.87F;
		private int mWidth;
		private int mAnimToX;
		private int mAnimToY;

		public SharingWebButton(Activity ac, int width, StreamArcOptionType sharingOption, int animX, int animY) {
			super(ac);
			mWidth = 0;
			mSharingOption = sharingOption;
			mWidth = width;
			mAnimToX = animX;
			mAnimToY = animY;

			setLayoutParams(new android.view.ViewGroup.LayoutParams(width, width));
			setScaleType(android.widget.ImageView.ScaleType.MATRIX);
			setOnClickListener(this);
			BitmapDrawable icon = (BitmapDrawable) SharingOptionsData.getInstance().getImageForOptionType(sharingOption);
			setImageMatrix(getDefaultMatrix());

			setImageDrawable(icon);
		}

		/**
		 * Flies in from the circle's horizontal centre, starting at the view's top edge for a top
		 * arc or mParentHeight below it for a bottom arc, with a slight overshoot; fill-after
		 * keeps it in place.
		 */
		public void animateView() {
			int fromYDelta = -mAnimToY;
			if (!mIsShowingAtTop) {
				fromYDelta = mParentHeight - mAnimToY;
			}
			TranslateAnimation anim = new TranslateAnimation(mCenterX - mAnimToX, 0.0F, fromYDelta, 0.0F);
			anim.setInterpolator(new OvershootInterpolator(1.2F));
			anim.setDuration(ANIMATION_DURATION);
			anim.setFillAfter(true);
			startAnimation(anim);
		}

		/**
		 * Pressing scales the image to 87% and shifts it to stay centred, e.g. width 204: 102 −
		 * 88.74 = 13.26 px. Release restores the resting matrix, and ImageView still gets the
		 * event so clicks fire.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				setImageMatrix(getDefaultMatrix());
				break;
			case MotionEvent.ACTION_DOWN:

				float scaledImageCenter = (mWidth * TAPPED_SCALE_FACTOR) / 2;
				float focus = mWidth / 2;
				float focusDiff = focus - scaledImageCenter;

				Matrix matrix = new Matrix();
				matrix.postScale(TAPPED_SCALE_FACTOR, TAPPED_SCALE_FACTOR);
				matrix.postTranslate(focusDiff, focusDiff);
				setImageMatrix(matrix);
				break;

			default:
				break;
			}

			return super.onTouchEvent(event);
		}

		/**
		 * Ignored unless the shared arc interaction flag is set, and the flag is cleared at once,
		 * so further arc taps are ignored until something re-enables it; here only the no-network
		 * branch does.
		 */
		@Override
		public void onClick(View v) {
			Activity activity = mWeakActivity.get();
			if (activity != null) {
				if (StreamUtils.getInstance().isUserInteractionEnabled(USER_INTERACTION_TYPE.ARC)) {
					StreamUtils.getInstance().setUserInteractionEnabled(USER_INTERACTION_TYPE.ARC, false);

					if (!StreamUtils.getInstance().isNetworkConnectionAvailable()) {
						StreamUtils.getInstance().showNoNetworkToast();
						StreamUtils.getInstance().setUserInteractionEnabled(USER_INTERACTION_TYPE.ALL, true);
					} else if (mIsFromSelectedClip && mSharingOption != StreamArcOptionType.CLIP_GO_TO_SOURCE
							&& StreamData.getInstance().getUserUniqueId() == null) {
						// Selected-clip options other than go-to-source need a signed-in user, so
						// a missing user id opens the login screen instead.
						StreamLoginActivity.createAndShow(activity);
					} else if (mSharingOption == StreamArcOptionType.CLIP_GO_TO_SOURCE) {
						StreamUtils.getInstance().goToSource(activity, mClipMetaData);
					} else {
						_onClick(v);
					}
				}
			}
		}

		/**
		 * Builds clip data and dispatches on the option: share options pass it to their helper,
		 * while the CLIP_ options call the REST helper or edit the local stream.
		 */
		private void _onClick(View v) {
			Activity activity = mWeakActivity.get();
			if (activity != null) {
				ClipMetaData clipData = createStreamData(mSharingOption);

				SharingWebButton view = (SharingWebButton) v;
				switch (mSharingOption) {
				case STREAM:
					StreamSharingHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case UNKNOWN:
					StreamUtils.getInstance().alertforTesting(view.getContext(), "Unknown option type");
					break;
				case CAMERA:
					CameraRollHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case CLIPBOARD:
					ClipboardHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case EMAIL:
					EmailHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case EVERNOTE:
					EvernoteHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case FACEBOOK:
					FacebookHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case LINKEDIN:
					LinkedInHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case MESSAGE:
					MessagingHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case PINTEREST:
					PinterestHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case TUMBLR:
					TumblrHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				case TWITTER:
					TwitterHelper.getInstance(activity).startSharing(activity, clipData);
					break;
				// Restream sends a single ShareData describing this app, its version and the
				// device.
				case CLIP_RESTREAM: {
					List<RestService.ShareData> dataList = new ArrayList<RestService.ShareData>();
					RestService.ShareData data = new RestService.ShareData(null, "Stream", null, StreamUtils.getInstance()
							.getAppVersion(), StreamUtils.getInstance().getPackageName(),
							Build.VERSION.SDK_INT + (""), Build.MODEL, false, null);
					dataList.add(data);
					RestHelper.getInstance().reStream(mClipMetaData.c_id, dataList, true);
					break;
				}
				case CLIP_FLAG:
					RestHelper.getInstance().flagClip(mClipMetaData.c_id);
					break;
				// _id is the share and c_id the clip. When they match, the brand row supplies the
				// user's share id. If that still equals the clip id, the share is fetched from the
				// server and deleted in the success callback; a failed fetch deletes nothing
				// remotely. Local rows are removed either way.
				case CLIP_DELETE: {
					String shareId = mClipMetaData._id;
					String clipId = mClipMetaData.c_id;
					boolean shouldCallWebAPIToDelete = true;
					Cursor c = null;
					if (shareId.equals(clipId)) {
						shouldCallWebAPIToDelete = false;
						Uri brandUri = StreamType.BRAND.getContentUri();
						String where = "c_id = ?";
						String[] whereArgs = { clipId };
						String[] projection = { "clip_id" };
						c = activity.getContentResolver().query(brandUri, projection, where, whereArgs, null);
						try {
							if (c.moveToFirst()) {
								shareId = BrandClipData.getSharedId(c);
							}

						} catch (Exception e) {
							CommonLogger.logError(LOG_TAG, ("_onClick failed fetching shareId with exception" + e
									.getMessage()));
						} finally {
							c.close();
						}
						if (shareId.equals(clipId)) {
							RestHelper.getInstance().getUserShare(clipId, new Callback<UserShare>() {

								@Override
								public void failure(RetrofitError arg0) {
								}

								@Override
								public void success(UserShare userShare, Response arg1) {
									if ((userShare != null) && (userShare.success) && (userShare.share != null)) {
										RestHelper.getInstance().deleteUserClip(userShare.share._id);
									}

								}
							});
						} else {
							shouldCallWebAPIToDelete = true;
						}
					}

					if (shouldCallWebAPIToDelete) {
						RestHelper.getInstance().deleteUserClip(shareId);
					}

					StreamActivity streamAc = (StreamActivity) activity;
					Uri brandUri = StreamType.BRAND.getContentUri();
					String where = "c_id = ?";
					String[] whereArgs = { clipId };
					String[] projection = { "reclip" };
					// The brand row is removed only when its reclip count is 0; without a matching
					// row it stays.
					boolean shouldDeleteFromBrandStream = false;
					c = activity.getContentResolver().query(brandUri, projection, where, whereArgs, null);
					try {
						if (c.moveToFirst()) {
							int reclipCount = BrandClipData.getReclipCount(c);
							if (reclipCount == 0) {
								shouldDeleteFromBrandStream = true;
							} else {
								shouldDeleteFromBrandStream = false;
							}
						}
					} catch (Exception e) {
						CommonLogger.logError(LOG_TAG, ("_onClick failed fetching reclip count with exception" + e
								.getMessage()));
					} finally {
						c.close();
					}

					// The user's copy is always removed from the brand-user table.
					Uri brandUserUri = StreamType.BRAND_USER.getContentUri();
					activity.getContentResolver().delete(brandUserUri, where, whereArgs);

					if (shouldDeleteFromBrandStream) {
						activity.getContentResolver().delete(brandUri, where, whereArgs);
					}

					// After selected mode ends, an empty current stream shows the learn view.
					streamAc.finishSelectedMode();
					Cursor countCursor = activity.getContentResolver().query(streamAc.getStreamType().getContentUri(),
							new String[] { "count(*) AS count" }, null, null, null);
					try {
						if (countCursor.moveToFirst()) {
							int nrows = countCursor.getInt(0);
							if (nrows == 0) {
								streamAc.showLearnStreamView();
							}
						}
					} catch (Exception e) {
						CommonLogger.logError(LOG_TAG, ("_onClick failed fetching count of clips with exception" + e
								.getMessage()));
					} finally {
						countCursor.close();
					}
					break;
				}
				default:

				}

				// Outside selected-clip mode, copying to the clipboard also closes the activity.
				if (!mIsFromSelectedClip && mSharingOption == StreamArcOptionType.CLIPBOARD) {
					activity.finish();
				}
			}
		}

		/**
		 * Resets the shared StreamData, then builds metadata in one of two ways. For a selected
		 * clip it uses mClipMetaData, adding image files from the activity's selected bitmap when
		 * none are set. Otherwise it uses the live clipping: the clip view's window position and
		 * size, the saved bitmap files and text from the client activity.
		 */
		private ClipMetaData createStreamData(StreamArcOptionType sharingOptionType) {
			ClipMetaData clipMetaData = null;
			StreamData.getInstance().resetData();
			if (mClipMetaData != null) {
				clipMetaData = ClipMetaData.getInstance(mClipMetaData);
				if (clipMetaData.mFile == null) {
					StreamActivity activity = (StreamActivity) mWeakActivity.get();
					clipMetaData.mFile = StreamUtils.getInstance()
							.getFileFromBitmap(activity.getSelectedImgBitmap());
					clipMetaData.mRoundedFile = StreamUtils.getInstance().getRoundedFileFromBitmap(
							activity.getSelectedImgBitmap());
				}
			} else {
				clipMetaData = new ClipMetaData();
				clipMetaData.brand = StreamData.getInstance().getBrand();
				clipMetaData.brand_dis = StreamData.getInstance().getBrandName();
				// Window position is the clip view's margins plus its parent's location in the
				// window.
				View clipView = getRootView().findViewWithTag("clipview");
				int w = clipView.getWidth();
				int h = clipView.getHeight();
				RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) clipView
						.getLayoutParams();
				int x = params.leftMargin;
				int y = params.topMargin;

				int[] windowCoords = new int[2];
				View par = (View) clipView.getParent();
				par.getLocationInWindow(windowCoords);
				x += windowCoords[0];
				y += windowCoords[1];
				StreamData.getInstance().setClippingSize(x, y, w, h);

				clipMetaData.rect = StreamUtils.getInstance().convertClipRectFromScreen(new RectF(0.0F, 0.0F, w, h));
				clipMetaData.mFile = StreamData.getInstance().getFileFromSavedBitmap();
				clipMetaData.mRoundedFile = StreamData.getInstance().getRoundedFileFromSavedBitmap();
				
				// The client activity supplies the sharing metadata for the chosen network
				StreamClipData returnParams = null;
				// Any exception, including a client activity that is not a ClipMetaDataProvider,
				// is logged and an empty StreamClipData is used instead.
				try {
					ClipDataForClip inputParams = new ClipDataForClip();
					inputParams.mClipRect = StreamData.getInstance().getClippingRect();
					inputParams.mForSharingNetwork = sharingOptionType;

					ClipMetaDataProvider dataProvider = (ClipMetaDataProvider) StreamSDK.getClientActivity();
					returnParams = dataProvider.getStreamMetaData(inputParams);
				} catch (Exception e) {
					String errorMsg = "Implement ClipMetaDataProvider in your activity with name " + getActivity().getClass().getName();
					CommonLogger.logError(LOG_TAG, errorMsg);
				}
				
				if(returnParams == null){
					returnParams = new StreamClipData();
				}
				
				clipMetaData.alt_url = returnParams.mAlternateUrl;
				clipMetaData.source_url = returnParams.mSourceUrl;

				// The source URL falls back to the SDK default, then to a fixed URL, so it ends up
				// neither null nor empty.
				if (clipMetaData.source_url == null || clipMetaData.source_url.isEmpty()) {
					clipMetaData.source_url = StreamData.getInstance().getDefaultSourceUrl();
				}
				if(clipMetaData.source_url == null || clipMetaData.source_url.isEmpty()) {
					clipMetaData.source_url = "http://app-info.example/about";
				}
				
				// Null text or subject becomes empty; hashtags, when present, follow after a
				// space, e.g. "Look" and "#tag" give "Look #tag".
				String streamText = returnParams.mSharingText;
				if(streamText == null) {
					streamText = "";
				}
				clipMetaData.mSharingText = streamText;
				if(returnParams.mHashTags != null) {
					clipMetaData.mSharingText = clipMetaData.mSharingText+" "+returnParams.mHashTags;
				}
				
				String streamTitle = returnParams.mSharingSubject;
				if(streamTitle == null) {
					streamTitle = "";
				}
				clipMetaData.mTitle = streamTitle;
			}
			return clipMetaData;
		}
	}

	/**
	 * Handles taps on the arc that miss every button. In selected-clip mode it ends that mode;
	 * otherwise it closes the activity when the tap lies outside the clip view's bounds, compared
	 * with the tap's coordinates in this view.
	 */
	private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			if (mWeakActivity.get() != null) {
				if (mIsFromSelectedClip) {
					((StreamActivity) mWeakActivity.get()).finishSelectedMode();
				} else {
					View clipView = mWeakActivity.get().getWindow().getDecorView().findViewWithTag("clipview");
					// Does nothing when the tracked pointer is absent from this event.
					final int pointerIndex = ev.findPointerIndex(mActivePointerId);
					if (pointerIndex != -1) {
						final float x = ev.getX(pointerIndex);
						final float y = ev.getY(pointerIndex);
						if (!((clipView.getTop() <= y) && (clipView.getBottom() >= y) && (clipView.getLeft() <= x) && (clipView
								.getRight() >= x))) {
							mWeakActivity.get().finish();
						}
					}
				}
			}
			return true;
		}
	}

}
