package com.torritra.analytics;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Records the app's analytics sessions and events as JSON lines in files of the app's own folder
 * "maz_analytics". MagAppZineApp.sendAnalyticsFilesToBackend takes the finished files and sends
 * them.
 *
 * A session of a type is open from startSession to endSession (or endAllSessions); one session of
 * each type is open at a time. Each line is one record:
 * {"record":"session","name":..,"start":ms,"end":ms,"duration":ms,"params":{..}} or
 * {"record":"event","name":..,"time":ms,"params":{..}}.
 */
public class MAZAnalytics {

	public enum SessionType {
		kReaderSession, kPageSession, kAudioSession, kWebSession, kVideoSession
	}

	public enum EventType {
		kPreviewDownloadCompletedEvent, kIssueDownloadCompletedEvent
	}

	private static final String FOLDER = "maz_analytics";
	private static final String FILE_PREFIX = "analytics-";
	private static final String FILE_SUFFIX = ".json";

	private static MAZAnalytics sInstance = null;

	private File mFolder = null;
	/**
	 * The file records go to until takeFinishedFiles starts a new one.
	 */
	private File mCurrentFile = null;
	private int mFileCount = 0;
	private final Map<SessionType, OpenSession> mOpenSessions = new EnumMap<SessionType, OpenSession>(SessionType.class);

	private static class OpenSession {
		final long start;
		final Map<String, Object> params;

		OpenSession(long start, Map<String, Object> params) {
			this.start = start;
			this.params = params;
		}
	}

	private MAZAnalytics() {
	}

	public static synchronized MAZAnalytics getInstance() {
		if (sInstance == null) {
			sInstance = new MAZAnalytics();
		}
		return sInstance;
	}

	/**
	 * Sets the folder of the records; the Application calls it once in onCreate. Until then
	 * nothing is recorded.
	 */
	public synchronized void init(Context context) {
		mFolder = new File(context.getApplicationContext().getFilesDir(), FOLDER);
		mFolder.mkdirs();
	}

	/**
	 * Opens a session of the type, ending first one of the same type that is still open.
	 */
	public synchronized void startSession(SessionType type, Map<String, Object> params) {
		endSession(type);
		mOpenSessions.put(type, new OpenSession(System.currentTimeMillis(), params));
	}

	/**
	 * Ends and records the open session of the type; does nothing when none is open.
	 */
	public synchronized void endSession(SessionType type) {
		OpenSession session = mOpenSessions.remove(type);
		if (session == null) {
			return;
		}
		long end = System.currentTimeMillis();
		try {
			JSONObject record = new JSONObject();
			record.put("record", "session");
			record.put("name", type.name());
			record.put("start", session.start);
			record.put("end", end);
			record.put("duration", end - session.start);
			record.put("params", toJson(session.params));
			write(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void endAllSessions(List<SessionType> types) {
		for (SessionType type : types) {
			endSession(type);
		}
	}

	public synchronized void logEvent(EventType type, Map<String, Object> params) {
		try {
			JSONObject record = new JSONObject();
			record.put("record", "event");
			record.put("name", type.name());
			record.put("time", System.currentTimeMillis());
			record.put("params", toJson(params));
			write(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the current file and returns every file of records, oldest first; later records go to
	 * a new file. The caller deletes each file once it has been sent.
	 */
	public synchronized List<File> takeFinishedFiles() {
		mCurrentFile = null;
		List<File> files = new ArrayList<File>();
		if (mFolder != null) {
			File[] found = mFolder.listFiles();
			if (found != null) {
				Arrays.sort(found);
				files.addAll(Arrays.asList(found));
			}
		}
		return files;
	}

	private JSONObject toJson(Map<String, Object> params) throws Exception {
		JSONObject json = new JSONObject();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
		}
		return json;
	}

	private void write(JSONObject record) throws IOException {
		if (mFolder == null) {
			return;
		}
		if (mCurrentFile == null) {
			mFolder.mkdirs();
			// Zero-padded so that names sort in time order.
			mFileCount++;
			mCurrentFile = new File(mFolder, FILE_PREFIX + String.format("%015d-%06d", System.currentTimeMillis(), mFileCount) + FILE_SUFFIX);
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(mCurrentFile, true), "UTF-8");
		try {
			writer.write(record.toString());
			writer.write('\n');
		} finally {
			writer.close();
		}
	}
}
