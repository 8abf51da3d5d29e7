/*
 * Watches the host Activity's touches for two quick two-finger gestures: a tap opens MazActivity
 * at the tapped points, and an upward swipe opens the stream view. The host forwards
 * dispatchTouchEvent to onDispatchTouchEvent, which feeds ClippingsGestureDetector; a tap reaches
 * showMAZActivity through DoubleFingerTapListener. One instance per process keeps the application
 * context and a weak reference to the first Activity passed in, and relays onActivityResult to a
 * static handler.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

class StreamUI {

	/**
	 * Bound to the Activity given on first creation; destoryInstance clears it so the next
	 * getInstance call binds a new Activity.
	 */
	private static StreamUI mInstance = null;

	private Context mAppContext = null;
	private WeakReference<Activity> mWeakActivity = null;
	private ClippingsGestureDetector mMAZGestureDetector = null;
	private static IActivityResultHandler mActivityResultHandler = null;

	public static StreamUI getInstance(Activity activity) {
		synchronized (activity.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new StreamUI(activity);
			}
		}
		return mInstance;
	}

	/**
	 * mWeakActivity must be set before the detector is built, because the detector's constructor
	 * reads display metrics through it.
	 */
	private StreamUI(Activity activity) {
		mAppContext = activity.getApplicationContext();
		mWeakActivity = new WeakReference<Activity>(activity);
		mMAZGestureDetector = new ClippingsGestureDetector(mAppContext, new ClippingsGestureListener());
	}

	public static void destoryInstance() {
		mInstance = null;
	}

	public boolean onDispatchTouchEvent(MotionEvent ev) {
		return mMAZGestureDetector.onTouchEvent(ev);
	}

	public void onActivityDestroy() {
		mAppContext = null;
		mMAZGestureDetector = null;
	}

	private class ClippingsGestureListener extends GestureDetector.SimpleOnGestureListener implements DoubleFingerTapListener {
		public ClippingsGestureListener() {
			super();
		}

		@Override
		public void onDoubleFingerTap(MotionEvent motionEvent,
				MotionEvent.PointerCoords[] pointerCoords) {
			showMAZActivity(pointerCoords, false);
        }
	}

	/**
	 * Tracks one gesture from ACTION_DOWN to ACTION_UP. A tap needs exactly two pointers, the
	 * second down within 400 ms, the first finger staying within the touch slop, and a finger
	 * lifted within 500 ms. A swipe allows 800 ms and needs a rise of at least 50 dp, no downward
	 * move of a slop or more, and under 30 dp sideways. The tap wins when both qualify.
	 */
	private class ClippingsGestureDetector {

		private static final long TWOFINGERTAP_DELAY = 400L;
		private static final long FINGER_UP_DELAY_CLIP_CREATION = 500L;
		private static final long FINGER_UP_DELAY_CLIP_VIEWING = 800L;


		private float mFirstTouchX;
		private float mFirstTouchY;
		private float mLastTouchX;
		private float mLastTouchY;
		private int mTouchSlop;
		private int mSwipeGestureXDelta;
		private int mSwipeGestureYDelta;

		private boolean mOnlyTwoPointersSeenSoFar = true;
		private boolean mCouldBeClipCreationGesture = true;
		private boolean mCouldBeClipViewingGesture = true;
		private boolean mMoreThanOneSeen = false;
		private DoubleFingerTapListener mListener = null;
		private long firstPointerDownTaptime = 0L;
		private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		private boolean mClipCreationGestureDetected = false;
		private boolean mClipViewingGestureDetected = false;
		/**
		 * Both pointers' positions taken at the second finger's ACTION_POINTER_DOWN, shifted by
		 * the decor view's screen position at ACTION_UP.
		 */
		private MotionEvent.PointerCoords[] mCoords = new MotionEvent.PointerCoords[2];

		public ClippingsGestureDetector(Context context,
				DoubleFingerTapListener listener) {
			mListener = listener;
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			// 30 dp and 50 dp converted to pixels, e.g. 60 and 100 px at a density of 2.
			mSwipeGestureXDelta = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30, mWeakActivity.get().getResources()
							.getDisplayMetrics());
			mSwipeGestureYDelta = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, mWeakActivity.get().getResources()
							.getDisplayMetrics());
		}

		public boolean onTouchEvent(MotionEvent ev) {
			final int action = ev.getActionMasked();
			Window window;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mOnlyTwoPointersSeenSoFar = true;
				mMoreThanOneSeen = false;
				firstPointerDownTaptime = System.currentTimeMillis();
				mClipCreationGestureDetected = false;
				mClipViewingGestureDetected = false;
				mCouldBeClipCreationGesture= true;
				mCouldBeClipViewingGesture = true;
				mActivePointerId = ev.getPointerId(0);
				final float x = ev.getX();
				final float y = ev.getY();
				mLastTouchX = mFirstTouchX = x;
				mLastTouchY = mFirstTouchY = y;

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (mClipCreationGestureDetected) {
					return true;
				}

				if (mClipViewingGestureDetected) {
					return true;
				}
				
				// Example: a second finger 300 ms after the first keeps the tap possible; at 450
				// ms the flag turns false and nothing is reported until the next ACTION_DOWN.
				if (ev.getPointerCount() !=2) {
					mOnlyTwoPointersSeenSoFar = false;
				}

				if(mOnlyTwoPointersSeenSoFar) {
					long now = System.currentTimeMillis();

					if ((now - firstPointerDownTaptime) > TWOFINGERTAP_DELAY) {
						mOnlyTwoPointersSeenSoFar = false;
					}

					if (mOnlyTwoPointersSeenSoFar) {
						mCoords[0] = new MotionEvent.PointerCoords();
						mCoords[1] = new MotionEvent.PointerCoords();
						ev.getPointerCoords(0, mCoords[0]);
						ev.getPointerCoords(1, mCoords[1]);
					}
					mMoreThanOneSeen = true;
				}

				break;

			case MotionEvent.ACTION_MOVE : {
				if (mClipCreationGestureDetected) {
					return true;
				}

				if (mClipViewingGestureDetected) {
					return true;
				}

				if (!mCouldBeClipCreationGesture && !mCouldBeClipViewingGesture) {
					return false;
				}
				
				final int pointerIndex = ev.findPointerIndex(mActivePointerId);
				if (pointerIndex == -1) {
					break;
				}

				final float x1 = ev.getX(pointerIndex);
				final float y1 = ev.getY(pointerIndex);
				mLastTouchX = x1;
				mLastTouchY = y1;
				// Only the first finger is measured, as Manhattan distance from its start; moving
				// 5 px across and 6 px down gives 11.
				final float startEndDistance = Math.abs(mLastTouchX - mFirstTouchX) + Math.abs(mLastTouchY - mFirstTouchY);

				if (startEndDistance > mTouchSlop) {
					 mCouldBeClipCreationGesture = false;
				}

				if (mFirstTouchY < mLastTouchY && Math.abs(mLastTouchY - mFirstTouchY) >= mTouchSlop) {
					mCouldBeClipViewingGesture = false;
				} else {
					if (Math.abs(mLastTouchX - mFirstTouchX) >= mSwipeGestureXDelta) {
						mCouldBeClipViewingGesture = false;
					}
				}

				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
				if (mClipCreationGestureDetected) {
					return true;
				}

				if (mClipViewingGestureDetected) {
					return true;
				}

				// The count here still includes the lifting finger, so 2 means one of exactly two
				// fingers is leaving.
				if (ev.getPointerCount() !=2) {
					mOnlyTwoPointersSeenSoFar = false;
					break;
				}

				long now = System.currentTimeMillis();

				if ((now - firstPointerDownTaptime) > FINGER_UP_DELAY_CLIP_CREATION) {
					 mCouldBeClipCreationGesture = false;
				}

				if ((now - firstPointerDownTaptime) > FINGER_UP_DELAY_CLIP_VIEWING) {
					mCouldBeClipViewingGesture = false;
				}
				
				if (mCouldBeClipViewingGesture) {
					// Example: first y=800, last y=650 gives a 150 px rise, enough against 100 px;
					// an 80 px rise drops the swipe.
					if ((mFirstTouchY - mLastTouchY) < mSwipeGestureYDelta) {
						mCouldBeClipViewingGesture = false;
					}
				}

				if (mOnlyTwoPointersSeenSoFar && mMoreThanOneSeen && mCouldBeClipCreationGesture) {
					mClipCreationGestureDetected = true;
					return true;
				} else if (mOnlyTwoPointersSeenSoFar && mMoreThanOneSeen && mCouldBeClipViewingGesture) {
					mClipViewingGestureDetected = true;
				}
				break;

			case MotionEvent.ACTION_UP :
				// The tap is delivered only once every finger is up, with the stored points moved
				// into screen coordinates first.
				if (mClipCreationGestureDetected) {
					window = mWeakActivity.get().getWindow();
					int[] decorViewLoc = new int[2];
					window.getDecorView().getLocationOnScreen(decorViewLoc);
					mCoords[0].x = mCoords[0].x + decorViewLoc[0];
					mCoords[0].y = mCoords[0].y + decorViewLoc[1];
					mCoords[1].x = mCoords[1].x + decorViewLoc[0];
					mCoords[1].y = mCoords[1].y + decorViewLoc[1];
					mListener.onDoubleFingerTap(ev, mCoords);
					mClipCreationGestureDetected = false;
					return true;
				}

				// After opening the stream view, control falls through to the default case, which
				// returns true because the swipe flag is still set.
				if (mClipViewingGestureDetected) {
					StreamSDK.showStreamView(mWeakActivity.get());
				}

			case MotionEvent.ACTION_OUTSIDE:
			default:
				if (mClipCreationGestureDetected) {
					return true;
				}

				if (mClipViewingGestureDetected) {
					return true;
				}
			}
			return false;
		}
	}

	public void setOnActivityResultHandler(IActivityResultHandler activityResultHandler) {
		mActivityResultHandler = activityResultHandler;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mActivityResultHandler  != null) {
			 mActivityResultHandler.onActivityResult(mWeakActivity.get(), requestCode, resultCode, data);
		}
	}

	/**
	 * Stops when the Activity is gone or the SDK is not initialised; otherwise registers the decor
	 * view with StreamData and starts MazActivity with the points as int extras (none when coords
	 * is null) and the host's fullscreen state.
	 */
	public void showMAZActivity(MotionEvent.PointerCoords[] coords, boolean isCustomWH) {
		if (mWeakActivity.get() == null)  return;

		if (!StreamSDK.isSDKInitialized()) {
			CommonLogger.logError("StreamUI", "Error: StreamSDK.init() should be called by client to enable Stream functionality");
			return;
		}

		StreamData.getInstance().appendView(mWeakActivity.get().getWindow().getDecorView());
		// if is FullScreen
		boolean isFullScreen = false;
		WindowManager.LayoutParams attrs = mWeakActivity.get().getWindow().getAttributes();
		if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			isFullScreen = true;
		}

		Intent i = new Intent(mWeakActivity.get(), MazActivity.class);
		if (coords != null) {
			i.putExtra("x1", (int)coords[0].x);
			i.putExtra("y1", (int)coords[0].y);
			i.putExtra("x2", (int)coords[1].x);
			i.putExtra("y2", (int)coords[1].y);
		}
		i.putExtra("isFullScreen", isFullScreen);
		i.putExtra("isCMinWH", isCustomWH);
		mWeakActivity.get().startActivity(i);
	}
}
