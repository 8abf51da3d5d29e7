package com.zalnolin.mazsdk;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

/**
 * Data the SDK shares between its screens: the brand data given to StreamSDK.init, the signed-in
 * stream user (kept in the SDK preferences, so it outlives the process) and the clip being cut
 * (a snapshot of the host view taken before MazActivity opens, and the clip rect within it).
 */
final class StreamData {

	private static final String LOG_TAG = "StreamData";

	private static StreamData mInstance = null;

	private static final String USER_EMAIL_PREF = "mazsdk_user_email";
	private static final String USER_NAME_PREF = "mazsdk_user_name";
	private static final String USER_IMAGE_URL_PREF = "mazsdk_user_imgurl";
	private static final String USER_ID_PREF = "mazsdk_user_id";
	private static final String USER_AUTH_TOKEN_PREF = "mazsdk_user_authtoken";
	private static final String USER_LOGIN_NW_PREF = "mazsdk_user_loginnw";

	/**
	 * The network the stream account was signed in with.
	 */
	enum LoginNetworkType {
		FACEBOOK(0),
		TWITTER(1),
		EMAIL(2),
		UNKNOWN(3);

		private int mValue;

		private LoginNetworkType(int val) {
			mValue = val;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Reverse of getValue; any other value gives UNKNOWN.
		 */
		public static LoginNetworkType getTypeFromVal(int val) {
			for (LoginNetworkType type : values()) {
				if (type.mValue == val) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	// Brand data, set by StreamSDK.init
	private String mAPIKey = null;
	private String mBrand = null;
	private String mBrandName = null;
	private int mBrandIconRsrcID = 0;
	private String mDefaultSourceUrl = null;

	// Clip capture
	private Bitmap mSavedBitmap = null;
	private Rect mClippingRect = null;

	public static StreamData getInstance() {
		if (mInstance == null) {
			mInstance = new StreamData();
		}
		return mInstance;
	}

	private StreamData() {
	}

	void setBrandData(String apiKey, String brand, String brandName, int brandIconRsrcID, String defaultSourceUrl) {
		mAPIKey = apiKey;
		mBrand = brand;
		mBrandName = brandName;
		mBrandIconRsrcID = brandIconRsrcID;
		mDefaultSourceUrl = defaultSourceUrl;
	}

	public String getAPIKey() {
		return mAPIKey;
	}

	public String getBrand() {
		return mBrand;
	}

	public String getBrandName() {
		return mBrandName;
	}

	/**
	 * A drawable id; the stream draws it as a bitmap in a circle.
	 */
	public int getBrandIconRsrcID() {
		return mBrandIconRsrcID;
	}

	public String getDefaultSourceUrl() {
		return mDefaultSourceUrl;
	}

	/*
	 * User session
	 */

	private SharedPreferences getPreferences() {
		return StreamUtils.getInstance().getPreferences();
	}

	public void setUserData(String email, String username, String imgUrl, String userId, String authToken,
			LoginNetworkType nwType) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(USER_EMAIL_PREF, email);
		editor.putString(USER_NAME_PREF, username);
		editor.putString(USER_IMAGE_URL_PREF, imgUrl);
		editor.putString(USER_ID_PREF, userId);
		editor.putString(USER_AUTH_TOKEN_PREF, authToken);
		editor.putInt(USER_LOGIN_NW_PREF, nwType.getValue());
		editor.commit();
	}

	public String getUserEmail() {
		return getPreferences().getString(USER_EMAIL_PREF, null);
	}

	public String getUserName() {
		return getPreferences().getString(USER_NAME_PREF, null);
	}

	public String getUserImageUrl() {
		return getPreferences().getString(USER_IMAGE_URL_PREF, null);
	}

	/**
	 * The server's id of the user; null when nobody is signed in.
	 */
	public String getUserUniqueId() {
		return getPreferences().getString(USER_ID_PREF, null);
	}

	public String getUserMAZAuthToken() {
		return getPreferences().getString(USER_AUTH_TOKEN_PREF, null);
	}

	public LoginNetworkType getUserLoginNetworkType() {
		return LoginNetworkType.getTypeFromVal(getPreferences().getInt(USER_LOGIN_NW_PREF,
				LoginNetworkType.UNKNOWN.getValue()));
	}

	/**
	 * Signed in means a user id is stored, as StreamLoginActivity counts it.
	 */
	public boolean isUserLoggedIn() {
		return !TextUtils.isEmpty(getUserUniqueId());
	}

	public void logOut() {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(USER_EMAIL_PREF);
		editor.remove(USER_NAME_PREF);
		editor.remove(USER_IMAGE_URL_PREF);
		editor.remove(USER_ID_PREF);
		editor.remove(USER_AUTH_TOKEN_PREF);
		editor.remove(USER_LOGIN_NW_PREF);
		editor.commit();
	}

	/*
	 * Clip capture
	 */

	/**
	 * Takes a snapshot of the host view (its decor view) while it is still on screen, before
	 * MazActivity covers it. The snapshot replaces any earlier one.
	 */
	public void appendView(View view) {
		StreamUtils.getInstance().recycleBitmap(mSavedBitmap);
		mSavedBitmap = null;
		mClippingRect = null;
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			CommonLogger.logError(LOG_TAG, "appendView view has no size " + width + "x" + height);
			return;
		}
		try {
			mSavedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mSavedBitmap);
			view.draw(canvas);
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "appendView " + e.getMessage());
			StreamUtils.getInstance().recycleBitmap(mSavedBitmap);
			mSavedBitmap = null;
		}
	}

	/**
	 * The clip's window coordinates and size.
	 */
	public void setClippingSize(int x, int y, int width, int height) {
		mClippingRect = new Rect(x, y, x + width, y + height);
	}

	public Rect getClippingRect() {
		return mClippingRect;
	}

	/**
	 * Forgets the clip rect of the previous share; the snapshot stays for the next clip of the
	 * same cut.
	 */
	public void resetData() {
		mClippingRect = null;
	}

	/**
	 * A JPEG file of the clip rect of the snapshot, or null.
	 */
	public File getFileFromSavedBitmap() {
		Bitmap clipBitmap = getClippedBitmap();
		File file = StreamUtils.getInstance().getFileFromBitmap(clipBitmap);
		recycleClippedBitmap(clipBitmap);
		return file;
	}

	/**
	 * A JPEG file of the clip rect of the snapshot with rounded corners, or null.
	 */
	public File getRoundedFileFromSavedBitmap() {
		Bitmap clipBitmap = getClippedBitmap();
		File file = StreamUtils.getInstance().getRoundedFileFromBitmap(clipBitmap);
		recycleClippedBitmap(clipBitmap);
		return file;
	}

	/**
	 * A new bitmap of the part of the snapshot inside the clip rect, or null when there is no
	 * snapshot, no rect, or they do not overlap.
	 */
	private Bitmap getClippedBitmap() {
		if (mSavedBitmap == null || mSavedBitmap.isRecycled() || mClippingRect == null) {
			CommonLogger.logError(LOG_TAG, "getClippedBitmap no saved bitmap or clip rect");
			return null;
		}
		Rect rect = new Rect(mClippingRect);
		if (!rect.intersect(0, 0, mSavedBitmap.getWidth(), mSavedBitmap.getHeight())) {
			CommonLogger.logError(LOG_TAG, "getClippedBitmap clip rect " + mClippingRect + " is outside the saved bitmap");
			return null;
		}
		Bitmap clipBitmap = null;
		try {
			clipBitmap = Bitmap.createBitmap(mSavedBitmap, rect.left, rect.top, rect.width(), rect.height());
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getClippedBitmap " + e.getMessage());
		}
		return clipBitmap;
	}

	/**
	 * createBitmap may hand back the snapshot itself when the rect covers all of it; that one
	 * must stay.
	 */
	private void recycleClippedBitmap(Bitmap clipBitmap) {
		if (clipBitmap != mSavedBitmap) {
			StreamUtils.getInstance().recycleBitmap(clipBitmap);
		}
	}
}
