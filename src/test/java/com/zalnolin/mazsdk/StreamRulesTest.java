package com.zalnolin.mazsdk;

import static com.zalnolin.mazsdk.StreamTest.cached;
import static com.zalnolin.mazsdk.StreamTest.openStream;
import static com.zalnolin.mazsdk.StreamTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the stream and the selected clip rest on. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StreamTest.freshInstall();
	}

	@Test
	public void aFeedPageIsCachedInOrderWithoutClipsOfNoSizeAndReadsBackAsClips() {
		// A page as the server sends it; the second clip has no width.
		String fields = "brand:'b',s3_path:'p.jpg',source_url:'http://s.example',landing_page:'http://l.example',data:[]";
		// Only the first clip has an _id that differs from its c_id, and it carries a user list
		// whose address for Bob is in mixed case.
		List<ClipFeedData> page = new Gson().fromJson("[{_id:'share-2',c_id:'c-2',rect:[0,0,10,20],user:['Bob@x.example','ann@x.example'],order:'7',"
				+ fields + "},{_id:'c-1',c_id:'c-1',rect:[0,0,0,20],order:'6'," + fields + "},{_id:'c-0',c_id:'c-0',rect:[0,0,10,10],order:'5',"
				+ fields + "}]", new TypeToken<List<ClipFeedData>>() { }.getType());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (StreamType type : new StreamType[] { StreamType.BRAND, StreamType.BRAND_USER }) {
			// Clearing each stream first means the insert count and the cached list reflect this
			// page only.
			resolver.delete(type.getContentUri(), null, null);
			ContentValues[] values = page.stream().map(c -> c.toContentValues(type)).toArray(ContentValues[]::new);
			// Two of the three rows are expected: c-1, whose rect has width 0, is refused, and
			// reading by _id ASC gives back the remaining clips in the order they were sent.
			assertEquals(2, resolver.bulkInsert(type.getContentUri(), values));
			assertEquals(Arrays.asList("c-2", "c-0"), cached(type));
		}
		// A pull up asks for clips before the last one cached: its c_id, or its order in the user's stream.
		assertEquals("c-0", StreamUtils.getInstance().findLastClipId(StreamType.BRAND));
		assertEquals("5", StreamUtils.getInstance().findLastClipId(StreamType.BRAND_USER));

		// The limit parameter asks the provider for one row, and with _id ASC that row is the
		// first clip inserted, share-2.
		Uri first = StreamType.BRAND.getContentUri().buildUpon().appendQueryParameter("limit", "1").build();
		try (Cursor c = resolver.query(first, null, null, null, "_id ASC")) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			ClipMetaData clip = ClipMetaData.fromCursor(c, StreamType.BRAND);
			// The clip read back keeps the feed's _id rather than its c_id.
			assertEquals("share-2", clip._id);
			assertEquals("c-2", clip.c_id);
			assertEquals(Arrays.asList(0f, 0f, 10f, 20f), clip.rect);
			// A clip is the user's when its users hold the user's e-mail, whatever its case.
			StreamData.getInstance().setUserData("bob@x.example", "bob", null, "u1", "t1", StreamData.LoginNetworkType.EMAIL);
			assertTrue(StreamUtils.getInstance().isUserClip(StreamType.BRAND, clip));
			StreamData.getInstance().setUserData("ob@x.example", "ob", null, "u2", "t2", StreamData.LoginNetworkType.EMAIL);
			assertFalse(StreamUtils.getInstance().isUserClip(StreamType.BRAND, clip));
		}
	}

	@Test
	public void theLastShownUserStreamComesBackOnlyWithAUser() throws Exception {
		// This stores the user stream as last shown while no user is logged in.
		StreamUtils.getInstance().getPrefsEditor().putInt("mazsdk_str_type_lshown", StreamType.BRAND_USER.getValue()).commit();
		assertEquals(StreamType.BRAND, openStream(app).getStreamType());
		// Opening the stream also overwrote the preference with BRAND's value.
		assertEquals(StreamType.BRAND.getValue(), StreamUtils.getInstance().getPreferences().getInt("mazsdk_str_type_lshown", -1));
		app.back();

		RestHelper.getInstance().createUser("ann@example.com", null, null, "superfly", StreamData.LoginNetworkType.EMAIL, false);
		app.waitFor(10000, () -> StreamData.getInstance().isUserLoggedIn());
		// The preference is set again because the first opening replaced it with BRAND.
		StreamUtils.getInstance().getPrefsEditor().putInt("mazsdk_str_type_lshown", StreamType.BRAND_USER.getValue()).commit();
		assertEquals(StreamType.BRAND_USER, openStream(app).getStreamType());
		assertTrue(cached(StreamType.BRAND_USER).contains("clip-101"));
	}

	@Test
	public void clipDataKeepsItsFileAndLocationThroughJson() {
		ClipMetaData clip = new ClipMetaData();
		clip.c_id = "c-9";
		clip.rect = Arrays.asList(1f, 2f, 30f, 40f);
		clip.mFile = new File("/data/clips/c-9.jpg");
		// Location does not override equals, so the copy's location is checked field by field
		// below.
		clip.mLocation = new Location("gps");
		clip.mLocation.setLatitude(48.21);
		clip.mLocation.setLongitude(16.37);

		ClipMetaData copy = ClipMetaData.getInstance(clip);
		assertEquals("c-9", copy.c_id);
		assertEquals(clip.rect, copy.rect);
		assertEquals(clip.mFile, copy.mFile);
		assertEquals(48.21, copy.mLocation.getLatitude(), 1e-9);
		assertEquals(16.37, copy.mLocation.getLongitude(), 1e-9);
		assertEquals("gps", copy.mLocation.getProvider());
		// A clip with no file comes back from its JSON with a null file, not with a File object.
		assertEquals(null, ClipMetaData.fromJson(new ClipMetaData().toJson()).mFile);
	}

	@Test
	public void theSelectedClipStaysSelectedOverARotation() throws Exception {
		StreamActivity stream = openStream(app);
		// A touch with no movement is a tap, and the 3 s pass lets the selection settle before it
		// is checked.
		StreamTest.touch(app, StreamTest.row(app, "clip-103"), 0, 0);
		pass(app, 3000);
		assertTrue(stream.getSelectedImgContainer().isSelectedModeOn());

		app.rotate(true);
		pass(app, 3000);
		StreamActivity turned = (StreamActivity) app.top();
		// Rotation recreates the activity, so the selection must carry over into the new instance.
		assertTrue(turned != stream);
		assertTrue(turned.getSelectedImgContainer().isSelectedModeOn());
	}

	@Test
	public void theFirstDeviceUseIsLoggedOnce() throws Exception {
		String uid = Analytics.getUniqueId();
		StreamData data = StreamData.getInstance();
		// The SDK is initialised twice with the same settings to show that the second start adds
		// no second devices entry.
		for (int start = 0; start < 2; start++) {
			StreamSDK.init(RuntimeEnvironment.getApplication(), data.getAPIKey(), data.getBrand(), data.getBrandName(),
					data.getBrandIconRsrcID(), data.getDefaultSourceUrl(), false);
		}
		app.waitFor(5000, () -> {
			try {
				return !StreamTest.logged("devices", uid).isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		// After the first entry shows up, a further 500 ms gives a duplicate time to arrive before
		// the entries are counted.
		pass(app, 500);
		assertEquals(1, StreamTest.logged("devices", uid).size());
		assertEquals("/devices", StreamTest.logged("devices", uid).get(0).get("_path").getAsString());
	}
}
