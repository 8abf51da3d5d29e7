package com.zalnolin.mazsdk;

import static com.zalnolin.mazsdk.StreamTest.cached;
import static com.zalnolin.mazsdk.StreamTest.openStream;
import static com.zalnolin.mazsdk.StreamTest.pass;
import static com.zalnolin.mazsdk.StreamTest.row;
import static com.zalnolin.mazsdk.StreamTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A clip tapped in the stream opens selected, with its share text and the arc of actions; the actions reach the
 * SDK server stand-in. The seeded user ann@example.com has shared clip-101, whose source is the app; other tests may
 * share more clips as ann, so the tests that need a clip of others pick one that ann has not shared.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectedClipTest {

	private static final String ANN = "ann@example.com";

	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StreamTest.freshInstall();
	}

	private void signIn() {
		RestHelper.getInstance().createUser(ANN, null, null, "superfly", StreamData.LoginNetworkType.EMAIL, false);
		app.launch();
		app.waitFor(10000, () -> StreamData.getInstance().isUserLoggedIn());
	}

	/** Opens the stream and taps the clip, as a user would, until it shows selected. */
	private SelectedClipContainerView select(String cId) {
		return select(openStream(app), cId);
	}

	/** Taps the clip in the open stream until it shows selected. */
	private SelectedClipContainerView select(StreamActivity stream, String cId) {
		touch(app, row(app, cId), 0, 0);
		pass(app, 2000);
		app.waitFor(5000, () -> stream.getSelectedImgContainer().isSelectedModeOn());
		pass(app, 1000);
		assertTrue(stream.getSelectedImgContainer().isSelectedModeOn());
		return stream.getSelectedImgContainer();
	}

	/** The arc's button of an option, turned into view by dragging the arc as a user would. */
	private View arcButton(StreamArcOptionType option) throws Exception {
		ViewGroup arc = (ViewGroup) app.find("mazsdk_sharing_arc_view");
		for (int turn = 0; turn < 32; turn++) {
			for (int i = 0; i < arc.getChildCount(); i++) {
				View button = arc.getChildAt(i);
				// The button knows its option only in a private field (its icon shows it to a user).
				Field f = button.getClass().getDeclaredField("mSharingOption");
				f.setAccessible(true);
				if (f.get(button) == option && button.getLeft() >= 0 && button.getRight() <= arc.getWidth()) {
					return button;
				}
			}
			touch(app, arc, -arc.getWidth() / 4f, 0);
			pass(app, 200);
		}
		throw new AssertionError("no arc button " + option);
	}

	private void press(View button) {
		button.performClick();
		app.settle();
	}

	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewWithTag(StreamUtils.TOAST_TITLE_TAG)).getText().toString();
	}

	private static JsonArray held(String what) throws Exception {
		return StandIn.state("api.example").getAsJsonArray(what);
	}

	private static JsonObject clip(String cId) throws Exception {
		for (JsonElement e : held("clippings")) {
			if (e.getAsJsonObject().get("c_id").getAsString().equals(cId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The newest of the stand-in's clips that ann has not shared, with a web source. */
	private static String othersClip() throws Exception {
		for (String cId : StreamTest.standInClips()) {
			JsonObject clip = clip(cId);
			if (!clip.getAsJsonArray("user").contains(new JsonPrimitive(ANN)) && clip.get("source_url").getAsString().startsWith("http")) {
				return cId;
			}
		}
		throw new AssertionError("no clip that ann has not shared");
	}

	/** The users column of the clip's cached row in the brand stream. */
	private String cachedUsers(String cId) {
		try (Cursor c = app.top().getContentResolver().query(StreamType.BRAND.getContentUri(), new String[] { "users" }, "c_id = ?",
				new String[] { cId }, null)) {
			return c != null && c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		}
	}

	/** ann's share of the clip that the stand-in holds, or null. */
	private static JsonObject share(String cId) throws Exception {
		for (JsonElement e : held("shares")) {
			JsonObject s = e.getAsJsonObject();
			if (s.get("email").getAsString().equals(ANN) && s.get("c_id").getAsString().equals(cId)) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void aTappedClipOpensSelectedWithItsShareText() throws Exception {
		signIn();
		JsonObject share = share("clip-101");
		SelectedClipContainerView selected = select("clip-101");

		app.waitFor(5000, () -> selected.getShareTextView().getText().length() > 0);
		assertEquals(share.getAsJsonArray("data").get(0).getAsJsonObject().get("text").getAsString(),
				selected.getShareTextView().getText().toString());
		assertEquals(View.VISIBLE, selected.getShareTextScrollView().getVisibility());
		// The cached clip now carries the id of ann's share, which a delete of it uses.
		try (Cursor c = app.top().getContentResolver().query(StreamType.BRAND.getContentUri(), new String[] { "clip_id" }, "c_id = ?",
				new String[] { "clip-101" }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(share.get("_id").getAsString(), c.getString(0));
		}
	}

	@Test
	public void goToSourceOpensTheWebScreenWithTheClipSource() throws Exception {
		int events = held("events").size();
		String cId = othersClip();
		select(cId);

		press(arcButton(StreamArcOptionType.CLIP_GO_TO_SOURCE));
		assertTrue(app.top() instanceof StreamWebActivity);
		assertEquals(clip(cId).get("source_url").getAsString(), app.top().getIntent().getStringExtra("web_url"));
		app.waitFor(5000, () -> {
			try {
				return held("events").toString().contains("AppSourceVisit");
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(held("events").size() > events);
	}

	@Test
	public void restreamAndDeleteOfTheOwnClipChangeTheStandIn() throws Exception {
		signIn();
		String cId = othersClip();
		int reclips = clip(cId).get("reclip").getAsInt();
		select(cId);
		press(arcButton(StreamArcOptionType.CLIP_RESTREAM));
		app.waitFor(10000, () -> "Restreamed".equals(toast()));
		assertEquals("Restreamed", toast());
		assertTrue(share(cId) != null);
		assertEquals(reclips + 1, clip(cId).get("reclip").getAsInt());

		// Back closes the stream; opened again, it shows its cached clips at once and asks for the feed. Once the
		// refreshed feed marks the clip as ann's own, its arc offers delete.
		app.back();
		pass(app, 1600);
		StreamActivity stream = openStream(app);
		app.waitFor(10000, () -> cachedUsers(cId).contains(ANN));
		assertTrue(cachedUsers(cId).contains(ANN));
		select(stream, cId);
		press(arcButton(StreamArcOptionType.CLIP_DELETE));
		app.waitFor(10000, () -> "Clip deleted".equals(toast()));
		assertEquals("Clip deleted", toast());
		assertEquals(null, share(cId));
	}

	@Test
	public void flagReachesTheStandIn() throws Exception {
		signIn();
		int flags = held("flags").size();
		String cId = othersClip();
		select(cId);
		press(arcButton(StreamArcOptionType.CLIP_FLAG));
		app.waitFor(10000, () -> "Clip reported".equals(toast()));
		assertEquals("Clip reported", toast());
		assertEquals(flags + 1, held("flags").size());
		JsonObject flag = held("flags").get(flags).getAsJsonObject();
		assertEquals(cId, flag.get("c_id").getAsString());
		assertEquals(ANN, flag.get("email").getAsString());
	}

	@Test
	public void anActionOtherThanGoToSourceAsksALoggedOutUserToLogIn() throws Exception {
		int shares = held("shares").size();
		select(othersClip());
		press(arcButton(StreamArcOptionType.CLIP_RESTREAM));
		assertTrue(app.top() instanceof StreamLoginActivity);
		assertEquals(shares, held("shares").size());
	}

	@Test
	public void anAppSourceIsLeftForOnlyAfterTheUserSaysSo() throws Exception {
		select("clip-101");
		press(arcButton(StreamArcOptionType.CLIP_GO_TO_SOURCE));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertTrue(app.otherIntents().isEmpty());

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		Intent view = app.otherIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(clip("clip-101").get("source_url").getAsString(), view.getDataString());
		assertFalse(app.top() instanceof StreamActivity);
		assertFalse(StreamUtils.getInstance().getPreferences().getBoolean("mazsdk_leavealways", false));
	}
}
