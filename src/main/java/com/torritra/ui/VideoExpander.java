package com.torritra.ui;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a video view switch between its place in the layout and the whole screen. A double tap on
 * the view toggles; every touch still reaches the view through its OnTouchedHandler.
 */
public class VideoExpander implements View.OnTouchListener {

	public interface OnToggleFullScreenListener {
		void onToggleFullScreen(boolean isFullScreen);
	}

	public interface OnTouchedHandler {
		void onTouched(MotionEvent event);
	}

	private final View mView;
	private final OnToggleFullScreenListener mOnToggleFullScreenListener;
	private final OnTouchedHandler mOnTouchedHandler;
	private final GestureDetector mGestureDetector;
	private boolean mIsFullScreen = false;

	public VideoExpander(View view, OnToggleFullScreenListener onToggleFullScreenListener,
			OnTouchedHandler onTouchedHandler) {
		mView = view;
		mOnToggleFullScreenListener = onToggleFullScreenListener;
		mOnTouchedHandler = onTouchedHandler;
		mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				toggleFullScreen();
				return true;
			}
		});
		mView.setOnTouchListener(this);
	}

	public boolean isFullScreen() {
		return mIsFullScreen;
	}

	/**
	 * Switches the mode, measures the view again and tells the listener the new mode.
	 */
	public void toggleFullScreen() {
		mIsFullScreen = !mIsFullScreen;
		mView.requestLayout();
		if (mOnToggleFullScreenListener != null) {
			mOnToggleFullScreenListener.onToggleFullScreen(mIsFullScreen);
		}
	}

	/**
	 * The size the view should take: the size the layout measured, or the whole screen in full
	 * screen mode.
	 */
	public Rect getViewMeasure(int measuredWidth, int measuredHeight) {
		if (mIsFullScreen) {
			DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
			return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		return new Rect(0, 0, measuredWidth, measuredHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		if (mOnTouchedHandler != null) {
			mOnTouchedHandler.onTouched(event);
		}
		return true;
	}
}
