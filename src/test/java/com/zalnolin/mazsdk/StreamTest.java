package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.torritra.ui.PublicationGridActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stream (StreamActivity), opened from the storefront's menu, against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		freshInstall();
	}

	/**
	 * The SDK's singletons and its preferences outlive a test in the sandbox; a test starts as a fresh install
	 * (no user, no help seen, no gesture or arc lock left by the test before).
	 */
	static void freshInstall() {
		StreamUtils.getInstance().getPrefsEditor().clear().commit();
		StreamUtils.getInstance().setStreamAnimationOngoing(false);
		StreamUtils.getInstance().setUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.ALL, true);
	}

	/** Launches the app, backs out of what opens over the storefront and opens the stream from its menu. */
	static StreamActivity openStream(AppDriver app) {
		if (app.depth() == 0) {
			app.launch();
		}
		// The storefront opens its help and featured web page over itself once its feed is in.
		app.waitFor(15000, () -> app.top() instanceof PublicationGridActivity ? ((GridView) app.find("gridView")).getCount() > 0 : back(app));
		app.waitFor(1000, () -> !(app.top() instanceof PublicationGridActivity) && back(app));
		app.menu("menu_clip_streampanel");
		app.waitFor(10000, () -> list(app).getAdapter().getCount() > 0 && list(app).getChildCount() > 0
				&& image(list(app).getChildAt(0)).getDrawable() != null);
		pass(app, 1500);
		return (StreamActivity) app.top();
	}

	private static boolean back(AppDriver app) {
		app.back();
		return false;
	}

	/** Lets ms of app time pass (animations, delayed posts), running the main looper meanwhile. */
	static void pass(AppDriver app, long ms) {
		app.frames(ms);
	}

	static ListView list(AppDriver app) {
		return ((StreamListView) app.find("mazsdk_streamactivity_listwrapper")).getRefreshableView();
	}

	static StreamImageView image(View row) {
		return (StreamImageView) row.findViewWithTag("mazsdk_streamactivity_listitem_image");
	}

	/** The row image of a clip, scrolled into view as a user would. */
	static StreamImageView row(AppDriver app, String cId) {
		ListView list = list(app);
		int position = cached(((StreamActivity) app.top()).getStreamType()).indexOf(cId);
		list.setSelection(position);
		pass(app, 200);
		return image(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/** A finger put on the middle of the view, moved by dx, dy in ten steps and lifted, through the window. */
	static void touch(AppDriver app, View v, float dx, float dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		View window = app.top().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; (dx != 0 || dy != 0) && i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		app.settle();
	}

	/** c_id of the clips cached for a stream, in the stream's order. */
	static List<String> cached(StreamType type) {
		List<String> ids = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(type.getContentUri(), new String[] { "c_id" },
				null, null, "_id ASC")) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		return ids;
	}

	private static long rowId(String cId) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(StreamType.BRAND.getContentUri(), new String[] { "_id" },
				"c_id = ?", new String[] { cId }, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** The stand-in's public clips of the brand, newest first (its brand feed). */
	static List<String> standInClips() throws IOException {
		List<String> ids = new ArrayList<>();
		for (JsonElement e : StandIn.state("api.example").getAsJsonArray("clippings")) {
			JsonObject clip = e.getAsJsonObject();
			if (clip.get("brand").getAsString().equals("superflymag") && clip.get("access").getAsString().equals("public")) {
				ids.add(0, clip.get("c_id").getAsString());
			}
		}
		return ids.subList(0, Math.min(25, ids.size()));
	}

	/** Entries that the stand-in logged (sessions, devices) for this install's uid. */
	static List<JsonObject> logged(String what, String uid) throws IOException {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : StandIn.state("api.example").getAsJsonArray(what)) {
			if (e.toString().contains(uid)) {
				found.add(e.getAsJsonObject());
			}
		}
		return found;
	}

	@Test
	public void menuOpensTheStreamWithTheStandInClipsAndTheirImages() throws Exception {
		openStream(app);

		List<String> clips = standInClips();
		assertEquals(clips, cached(StreamType.BRAND));
		assertEquals(clips.size(), list(app).getAdapter().getCount());
		StreamImageView first = image(list(app).getChildAt(0));
		assertTrue(first.getImageUri().startsWith("http://s3.vendor.example/"));
		assertTrue(first.getDrawable() instanceof BitmapDrawable);
		assertTrue(((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() > 0);
	}

	@Test
	public void aClipWithoutAWidthIsLeftOutOfTheCacheAndTheRestStored() throws Exception {
		openStream(app);
		List<String> clips = standInClips();
		ContentValues kept = new ContentValues(), noWidth;
		try (Cursor c = app.top().getContentResolver().query(StreamType.BRAND.getContentUri(), null, "c_id = ?",
				new String[] { clips.get(0) }, null)) {
			c.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(c, kept);
		}
		noWidth = new ContentValues(kept);
		noWidth.put("_id", 0);
		noWidth.putNull("rect_width"); // as a feed clip whose rect holds a null
		assertEquals(1, app.top().getContentResolver().bulkInsert(StreamType.BRAND.getContentUri(), new ContentValues[] { noWidth, kept }));
		assertEquals(clips, cached(StreamType.BRAND));
	}

	@Test
	public void pullDownRefreshesAndPullUpLoadsOlderClips() throws Exception {
		openStream(app);
		List<String> clips = standInClips();
		StreamListView wrapper = (StreamListView) app.find("mazsdk_streamactivity_listwrapper");

		// The cache lost its newest clip: a pull down from the top fetches the newest page anew.
		app.top().getContentResolver().delete(StreamType.BRAND.getContentUri(), "c_id = ?", new String[] { clips.get(0) });
		app.settle();
		touch(app, wrapper, 0, wrapper.getHeight() / 2f);
		app.waitFor(10000, () -> cached(StreamType.BRAND).equals(clips));
		assertEquals(clips, cached(StreamType.BRAND));

		// The cache holds only the newer clips: a pull up from the end fetches those before its last one.
		String oldest = clips.get(clips.size() - 1);
		app.top().getContentResolver().delete(StreamType.BRAND.getContentUri(), "c_id = ?", new String[] { oldest });
		pass(app, 500);
		long newestRow = rowId(clips.get(0));
		row(app, clips.get(clips.size() - 2));
		touch(app, wrapper, 0, -wrapper.getHeight() / 2f);
		app.waitFor(10000, () -> cached(StreamType.BRAND).equals(clips));
		assertEquals(clips, cached(StreamType.BRAND));
		// Appended to the cache, not a refresh of it.
		assertEquals(newestRow, rowId(clips.get(0)));
		pass(app, 500);
		assertEquals(clips.size(), list(app).getAdapter().getCount());
	}

	@Test(timeout = 120000)
	public void aTappedClipThatLeftTheCacheGoesBackToItsRow() throws Exception {
		StreamActivity stream = openStream(app);
		String cId = cached(StreamType.BRAND).get(0);
		StreamImageView image = row(app, cId);

		// The clip leaves the cache (as a refresh may drop it) just as it is tapped.
		stream.getContentResolver().delete(StreamType.BRAND.getContentUri(), "c_id = ?", new String[] { cId });
		touch(app, image, 0, 0);
		pass(app, 3000);
		assertFalse(stream.getSelectedImgContainer().isSelectedModeOn());
		assertFalse(StreamUtils.getInstance().isStreamAnimationOngoing());
		assertEquals(View.VISIBLE, ((View) image.getParent()).getVisibility());
	}

	@Test
	public void sessionsAndFirstUseLogsReachTheStandIn() throws Exception {
		String uid = Analytics.getUniqueId();
		openStream(app);
		app.back();
		openStream(app);
		app.back();
		app.waitFor(5000, () -> {
			try {
				return logged("app_sessions", uid).size() >= 2;
			} catch (IOException e) {
				return false;
			}
		});

		List<JsonObject> sessions = logged("app_sessions", uid);
		assertEquals(2, sessions.size());
		assertTrue(sessions.get(0).toString().contains("brandStrm"));
		assertTrue(sessions.get(0).toString().contains("u_imp"));
		List<JsonObject> devices = logged("devices", uid);
		assertEquals(1, devices.stream().filter(d -> d.get("_path").getAsString().equals("/devices/" + uid + "/stream_access")).count());
		assertEquals(1, devices.stream().filter(d -> d.get("_path").getAsString().equals("/devices/" + uid + "/status")).count());
	}

	@Test
	public void helpScreensAndHelpBubblesShowOnce() throws Exception {
		// The app's preferences outlive a test in the sandbox too: as on a fresh install, its help is due.
		RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "app", 0)
				.edit().remove("stream_help_shown").commit();
		app.launch();
		app.waitFor(3000, null);
		// The app may open its featured web page over the help.
		while (app.top() instanceof com.torritra.ui.MazWebActivity) {
			app.back();
		}
		assertTrue(app.top() instanceof StreamHelpActivity);
		for (int page = 1; page <= 3; page++) {
			assertTrue(app.top() instanceof StreamHelpActivity);
			app.click("mazsdk_streamhelproot");
		}
		assertFalse(app.top() instanceof StreamHelpActivity);

		openStream(app);
		assertEquals(2, helpBubbles(app));
		assertTrue(StreamUtils.getInstance().getPreferences().getBoolean("mazsdk_str_type_help_shown", false));
		app.back();
		openStream(app);
		assertEquals(0, helpBubbles(app));

		app.launch();
		app.waitFor(3000, null);
		while (app.top() instanceof com.torritra.ui.MazWebActivity) {
			app.back();
		}
		assertTrue(app.top() instanceof PublicationGridActivity);
	}

	private static int helpBubbles(AppDriver app) {
		ViewGroup container = (ViewGroup) app.find("mazsdk_streamlist_container");
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			n += container.getChildAt(i) instanceof HelpBubbleView ? 1 : 0;
		}
		return n;
	}

	@Test
	public void emptyUserStreamShowsTheLearnPanelThatOpensTheHelp() throws Exception {
		String email = "t1-" + System.nanoTime() + "@example.com";
		RestHelper.getInstance().createUser(email, null, null, "secret", StreamData.LoginNetworkType.EMAIL, true);
		app.launch();
		app.waitFor(10000, () -> StreamData.getInstance().isUserLoggedIn());
		openStream(app);

		touch(app, ((ViewGroup) app.find("mazsdk_streamactivity_btnCntrView")).getChildAt(2), 0, 0);
		app.waitFor(5000, null);
		pass(app, 1500);
		assertEquals(StreamType.BRAND_USER, ((StreamActivity) app.top()).getStreamType());
		assertEquals(View.VISIBLE, app.find("mazsdk_learn_stream_rootTag").getVisibility());
		assertEquals("My Stream", ((TextView) app.find("mazsdk_learn_stream_titleTag")).getText().toString());
		app.click("mazsdk_learn_stream_buttonTag");
		assertTrue(app.top() instanceof StreamHelpActivity);
		assertNotNull(app.find("mazsdk_streamhelp_centerview1"));
	}
}
