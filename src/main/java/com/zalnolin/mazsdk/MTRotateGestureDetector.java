package com.zalnolin.mazsdk;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation and reports, for every move, how many degrees the line between
 * the first two pointers turned since the previous move.
 * <br></br>A touch with one finger, and so a bare touch-down or a tap, never puts the detector in
 * progress: a rotation starts with the first move while two or more fingers are down, and ends
 * when fewer than two remain.
 */
public class MTRotateGestureDetector {

	/**
	 * Listener for rotations. onRotate is called for every move of a rotation in progress.
	 */
	public static class SimpleOnRotateGestureListener {
		public boolean onRotate(MTRotateGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnRotateGestureListener mListener;
	private boolean mInProgress = false;
	private boolean mHasPrevAngle = false;
	private float mPrevAngle = 0f;
	private float mRotationDegreesDelta = 0f;

	public MTRotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInProgress = false;
			mHasPrevAngle = false;
			mRotationDegreesDelta = 0f;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP: {
			// The pointer pair may change, so the angle restarts from the new pair and the change
			// of pair is not reported as rotation.
			int skipIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
			int remaining = event.getPointerCount() - (skipIndex == -1 ? 0 : 1);
			if (remaining >= 2) {
				mPrevAngle = getAngle(event, skipIndex);
				mHasPrevAngle = true;
			}
			else {
				mHasPrevAngle = false;
				mInProgress = false;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (mHasPrevAngle && event.getPointerCount() >= 2) {
				float angle = getAngle(event, -1);
				float delta = mPrevAngle - angle;
				// The shortest turn is reported, so crossing the +-180 degree line is no jump.
				while (delta > 180f) {
					delta -= 360f;
				}
				while (delta <= -180f) {
					delta += 360f;
				}
				mPrevAngle = angle;
				mRotationDegreesDelta = delta;
				mInProgress = true;
				mListener.onRotate(this);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHasPrevAngle = false;
			mInProgress = false;
			break;
		default:
			break;
		}
		return true;
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	/**
	 * Degrees turned since the previous move: previous angle minus current angle of the line from
	 * the first to the second pointer, both measured with atan2 in screen coordinates (y down).
	 * A clockwise turn on screen gives a negative value.
	 */
	public float getRotationDegreesDelta() {
		return mRotationDegreesDelta;
	}

	/**
	 * Angle in degrees of the line from the first to the second pointer of the event, leaving out
	 * the pointer at skipIndex (-1 leaves out none).
	 */
	private static float getAngle(MotionEvent event, int skipIndex) {
		int first = -1;
		int second = -1;
		for (int i = 0; i < event.getPointerCount() && second == -1; i++) {
			if (i == skipIndex) {
				continue;
			}
			if (first == -1) {
				first = i;
			}
			else {
				second = i;
			}
		}
		double dx = event.getX(second) - event.getX(first);
		double dy = event.getY(second) - event.getY(first);
		return (float) Math.toDegrees(Math.atan2(dy, dx));
	}
}
