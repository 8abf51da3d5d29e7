package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;

/**
 * The host app's entry to the Stream SDK. The app calls init once (from its Application), then
 * from each host activity: setClientActivity in onResume, onDispatchTouchEvent from
 * dispatchTouchEvent, onActivityResult and onActivityDestroy. createClip, showStreamView and
 * showStreamHelp open the SDK screens; the settings screen is StreamPrefsActivity.
 */
public final class StreamSDK {

	private static final String LOG_TAG = "StreamSDK";

	private static boolean mIsSDKInitialized = false;
	private static boolean mIsAppOnStaging = false;
	private static boolean mIsStreamClipShowing = false;
	private static WeakReference<Activity> mClientActivity = null;

	private StreamSDK() {
	}

	/**
	 * Sets the SDK up; the SDK screens and gestures work only after it.
	 *
	 * @param context Any context of the app
	 * @param apiToken The api_token sent with every server call
	 * @param brand The brand id
	 * @param brandName The brand name shown to the user
	 * @param brandIconResId A square bitmap drawable of the brand
	 * @param defaultSourceUrl The source url of clips whose host gives none
	 * @param isStaging true to use the staging server, bucket and debug output
	 */
	public static void init(Context context, String apiToken, String brand, String brandName, int brandIconResId,
			String defaultSourceUrl, boolean isStaging) {
		Context appContext = context.getApplicationContext();
		mIsAppOnStaging = isStaging;
		CommonLogger.setLoggingEnabled(true);

		StreamUtils.getInstance().setAppContext(appContext);
		// Before anything touches BrandClipData or BrandUserClipData, whose CONTENT_URIs take the
		// authority when their classes load.
		ClipsContentProvider.initAuthority();
		StreamData.getInstance().setBrandData(apiToken, brand, brandName, brandIconResId, defaultSourceUrl);
		RestHelper.getInstance().setAppContext(appContext);

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
		}

		mIsSDKInitialized = true;
		CommonLogger.logInfo(LOG_TAG, "init brand " + brand + (isStaging ? " on staging" : ""));

		RestHelper.getInstance().logFirstDeviceUse();
	}

	public static boolean isSDKInitialized() {
		return mIsSDKInitialized;
	}

	public static boolean isAppOnStaging() {
		return mIsAppOnStaging;
	}

	/**
	 * The host activity now in front; it supplies the clip metadata (ClipMetaDataProvider). When
	 * it changes, the gesture watcher is bound anew to it on its next touch.
	 */
	public static void setClientActivity(Activity activity) {
		if (getClientActivity() != activity) {
			StreamUI.destoryInstance();
		}
		mClientActivity = new WeakReference<Activity>(activity);
	}

	public static Activity getClientActivity() {
		return (mClientActivity == null) ? null : mClientActivity.get();
	}

	/**
	 * Feeds the host's touches to the gesture watcher: a two-finger tap cuts a clip, a two-finger
	 * upward swipe opens the stream.
	 *
	 * @return true when the touch was taken by a Stream gesture
	 */
	public static boolean onDispatchTouchEvent(Activity activity, MotionEvent ev) {
		if (mIsStreamClipShowing) {
			return false;
		}
		return StreamUI.getInstance(activity).onDispatchTouchEvent(ev);
	}

	/**
	 * Opens the clip screen over the host activity.
	 *
	 * @param coords Two points to place the clip at, in screen coordinates, or null for the
	 * middle of the screen
	 */
	public static void createClip(Activity activity, MotionEvent.PointerCoords[] coords) {
		if (mIsStreamClipShowing) {
			return;
		}
		StreamUI.getInstance(activity).showMAZActivity(coords, false);
	}

	public static void showStreamView(Activity activity) {
		activity.startActivity(new Intent(activity, StreamActivity.class));
	}

	public static void showStreamHelp(Activity activity) {
		activity.startActivity(new Intent(activity, StreamHelpActivity.class));
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		StreamUI.getInstance(activity).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The host activity is going away: the gesture watcher bound to it is dropped.
	 */
	public static void onActivityDestroy(Activity activity) {
		StreamUI.getInstance(activity).onActivityDestroy();
		StreamUI.destoryInstance();
		if (getClientActivity() == activity) {
			mClientActivity = null;
		}
	}

	/**
	 * MazActivity is showing (between its onCreate and onDestroy); host gestures are not taken
	 * meanwhile.
	 */
	static void setStreamClipShowing(boolean showing) {
		mIsStreamClipShowing = showing;
	}
}
