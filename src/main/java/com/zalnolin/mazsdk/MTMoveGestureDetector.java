package com.zalnolin.mazsdk;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a drag by one or more fingers and reports, for every move, how far the focus (the
 * average position of the pointers on screen) moved since the previous move.
 * <br></br>A bare touch-down or a tap never puts the detector in progress: a drag starts only once
 * the focus has moved more than the touch slop from where it went down. A drag stays in progress
 * through the ACTION_UP or ACTION_CANCEL that ends it, so the caller does not pass that event on
 * to its tap detector as a tap; the next ACTION_DOWN clears it.
 */
public class MTMoveGestureDetector {

	/**
	 * Listener for drags. onMove is called for every move of a drag in progress.
	 */
	public static class SimpleOnMoveGestureListener {
		public boolean onMove(MTMoveGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnMoveGestureListener mListener;
	private final float mTouchSlop;
	private boolean mInProgress = false;
	private final PointF mDownFocus = new PointF();
	private final PointF mPrevFocus = new PointF();
	private final PointF mFocusDelta = new PointF();

	public MTMoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		mListener = listener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInProgress = false;
			mFocusDelta.set(0f, 0f);
			getFocus(event, -1, mDownFocus);
			mPrevFocus.set(mDownFocus);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP: {
			// The focus jumps when a pointer joins or leaves, so both reference points restart from
			// the new focus and the jump is not reported as movement.
			int skipIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
			getFocus(event, skipIndex, mPrevFocus);
			mDownFocus.set(mPrevFocus);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			PointF focus = new PointF();
			getFocus(event, -1, focus);
			if (!mInProgress) {
				float dx = focus.x - mDownFocus.x;
				float dy = focus.y - mDownFocus.y;
				if (Math.sqrt(dx * dx + dy * dy) > mTouchSlop) {
					mInProgress = true;
				}
			}
			if (mInProgress) {
				mFocusDelta.set(focus.x - mPrevFocus.x, focus.y - mPrevFocus.y);
				mPrevFocus.set(focus);
				mListener.onMove(this);
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	/**
	 * Focus movement since the previous move: current focus minus previous focus, in pixels.
	 */
	public PointF getFocusDelta() {
		return mFocusDelta;
	}

	/**
	 * Average raw position of the pointers of the event, leaving out the pointer at skipIndex
	 * (-1 leaves out none).
	 */
	private static void getFocus(MotionEvent event, int skipIndex, PointF outFocus) {
		float sumX = 0f;
		float sumY = 0f;
		int count = 0;
		// Raw coordinates are used, so the focus does not shift when the view itself is moved.
		float offsetX = event.getRawX() - event.getX();
		float offsetY = event.getRawY() - event.getY();
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skipIndex) {
				continue;
			}
			sumX += event.getX(i) + offsetX;
			sumY += event.getY(i) + offsetY;
			count++;
		}
		if (count > 0) {
			outFocus.set(sumX / count, sumY / count);
		}
	}
}
