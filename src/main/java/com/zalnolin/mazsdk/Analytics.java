package com.zalnolin.mazsdk;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One usage session of a stream screen ("brandStrm", "brandUser", "clip", "webSource"): started
 * and ended by the screen, then sent to the server through RestHelper.logStreamSession. Also
 * hands out the per-install id sent as uid with every server call.
 */
class Analytics {

	private static final String LOG_TAG = "Analytics";

	private static final String UNIQUE_ID_PREF = "mazsdk_uid";

	private Map<String, Object> mSessionMap = null;
	private long mStartTime = 0L;

	public Analytics() {
	}

	/**
	 * @param sessionName The name of the session
	 * @param extraInfo Values sent with the session, or null
	 */
	public void startSession(String sessionName, Map<String, Object> extraInfo) {
		mSessionMap = new HashMap<String, Object>();
		if (extraInfo != null) {
			mSessionMap.putAll(extraInfo);
		}
		mSessionMap.put("name", sessionName);
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Sends the session started last, with its GMT start and end times and its length in
	 * seconds. A session is sent once; without a started session nothing is sent.
	 *
	 * @param extraInfo Values sent with the session, or null
	 */
	public void endSession(Map<String, Object> extraInfo) {
		if (mSessionMap == null) {
			CommonLogger.logError(LOG_TAG, "endSession called without a started session");
			return;
		}
		long endTime = System.currentTimeMillis();
		if (extraInfo != null) {
			mSessionMap.putAll(extraInfo);
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		mSessionMap.put("start", df.format(new Date(mStartTime)));
		mSessionMap.put("end", df.format(new Date(endTime)));
		mSessionMap.put("duration", (endTime - mStartTime) / 1000);
		mSessionMap.put("uid", getUniqueId());

		Map<String, Object> sessionMap = mSessionMap;
		mSessionMap = null;
		RestHelper.getInstance().logStreamSession(sessionMap);
	}

	/**
	 * A random id made on first use and kept in the SDK preferences, so it stays the same for
	 * the install.
	 */
	public static String getUniqueId() {
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();
		String uniqueId = pref.getString(UNIQUE_ID_PREF, null);
		if (uniqueId == null) {
			uniqueId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(UNIQUE_ID_PREF, uniqueId);
			editor.commit();
		}
		return uniqueId;
	}
}
