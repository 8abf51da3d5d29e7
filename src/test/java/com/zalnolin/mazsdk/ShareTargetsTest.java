/*
 * Drives a signed-in user through sharing one selected clip to each target on the arc and checks
 * both ends. One end is the share the SDK server recorded, read through ShareDriver.shares() and
 * newShare. The other is what reached the target: a Pictures album, the clipboard, a chooser
 * intent, or a network's state read from StandIn. Each test first calls selectedClip(), which sets
 * the app field that every helper here uses. Network targets go through signInAndShare, which
 * waits for the sharing dialog behind the sign-in dialog, and then post(), which taps post and
 * waits for the toast the test compares with a string resource.
 */
package com.zalnolin.mazsdk;

import static com.zalnolin.mazsdk.ShareDriver.shares;
import static com.zalnolin.mazsdk.ShareDriver.string;
import static com.zalnolin.mazsdk.ShareDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torritra.testing.StandIn;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A clip of the stream (selected, already uploaded) shared to each network: each share is recorded by the SDK
 * server stand-in and reaches its network's stand-in, a file, the clipboard or an app's chooser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTargetsTest {

	/**
	 * Set by selectedClip() at the start of each test; the helpers below read it, so calling one
	 * of them first throws a NullPointerException.
	 */
	private ShareDriver app;

	private ShareDriver selectedClip() throws Exception {
		// Adds withSendApps() to the storefront and sign-in set-up that SharingDialogTest uses,
		// then selects a clip; the driver is both stored in app and returned.
		app = new ShareDriver().withSendApps().storefront().signIn();
		app.selectClip();
		return app;
	}

	/**
	 * Newest entry of a recorded array, used to read the note, photo or share a test just added;
	 * an empty array makes get(-1) throw.
	 */
	private static JsonObject last(JsonArray a) {
		return a.get(a.size() - 1).getAsJsonObject();
	}

	/** Taps the network's icon; its sign-in page in the dialog grants at once, and the sharing dialog opens. */
	private void signInAndShare(StreamArcOptionType network) throws Exception {
		app.share(network);
		// The wait ends only when the newest dialog is a showing SharingDialog; getShownDialogs
		// keeps dialogs that are already closed, so the check after it still sees the sign-in
		// dialog that came first.
		app.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof SharingDialog && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AuthorizationDialog));
	}

	/**
	 * Only for shares that open the sharing dialog; the caller then reads toast() to tell a
	 * success from an install prompt or another message.
	 */
	private void post() {
		app.click("mazsdk_sharingdialog_post");
		app.waitFor(10000, () -> toast() != null);
	}

	@Test
	public void cameraRollSavesTheClipUnderPicturesAndRaisesItsPriority() throws Exception {
		selectedClip();
		// Shares recorded so far; newShare(before) later picks out the one this test made.
		int before = shares().size();

		app.share(StreamArcOptionType.CAMERA);
		post();

		assertEquals(string("mazsdk_post_success_albm"), toast());
		// The album folder is the app name plus " Stream" under public Pictures, and exactly one
		// file in it must decode as an image.
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				StreamUtils.getInstance().getAppName() + " Stream");
		assertEquals(1, album.listFiles().length);
		assertNotNull(BitmapFactory.decodeFile(album.listFiles()[0].getPath()));
		// The server's record keeps the target in data[0]: type "camera", and the album as
		// "Stream" without the app name that the folder carries.
		JsonObject data = app.newShare(before).getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals("camera", data.get("type").getAsString());
		assertEquals("Stream", data.get("photo_album").getAsString());
		// The camera roll now comes right after the stream on a new clip's arc.
		assertEquals(StreamArcOptionType.CAMERA, SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().get(1));
	}

	@Test
	public void theClipboardHoldsTheClipWhoseTextIsItsLandingPage() throws Exception {
		selectedClip();
		int before = shares().size();

		// No post tap here: the clipboard share ends in its toast without the sharing dialog's
		// post button being pressed.
		app.share(StreamArcOptionType.CLIPBOARD);
		app.waitFor(10000, () -> toast() != null);

		assertEquals(string("mazsdk_post_success_cbrd"), toast());
		Context context = app.top();
		ClipData.Item item = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0);
		// The clip holds a content URI whose authority is the package name plus
		// ".streamsdk.provider.attachment", and text that, trimmed, is the share's landing page.
		assertEquals(context.getPackageName() + ".streamsdk.provider.attachment", item.getUri().getAuthority());
		assertEquals(app.newShare(before).get("landing_page").getAsString(), item.coerceToText(context).toString().trim());
		// Reading the URI through the content resolver must yield a decodable image, so the
		// provider serves the clip itself.
		try (InputStream in = context.getContentResolver().openInputStream(item.getUri())) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}

	@Test
	public void emailAndMessagingOpenTheChooserWithTheClipAttached() throws Exception {
		selectedClip();
		int before = shares().size();

		app.share(StreamArcOptionType.EMAIL);
		// Each chooser launch shows up in otherIntents; the landing page is read after the email
		// share, before the messaging share records another share.
		app.waitFor(10000, () -> !app.otherIntents().isEmpty());
		String landingPage = app.newShare(before).get("landing_page").getAsString();
		app.pass(1600);
		app.share(StreamArcOptionType.MESSAGE);
		app.waitFor(10000, () -> app.otherIntents().size() > 1);

		// Rows pair with otherIntents in launch order: index 0 is the email chooser and index 1
		// the messaging one, each with its chooser title and the package of the wrapped send
		// intent.
		String[][] expected = { { "Select Email App", "com.example.mail" }, { "Select Messaging App", "com.example.messenger" } };
		for (int i = 0; i < 2; i++) {
			Intent chooser = app.otherIntents().get(i);
			assertEquals(expected[i][0], chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(expected[i][1], send.getPackage());
			// Both sends carry the one landing page read earlier, so both point at the same clip's
			// page, and EXTRA_STREAM must name a file that is not empty.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(landingPage));
			assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		}
	}

	@Test
	public void evernoteSignsInAndNotesTheClipInTheAppsNotebook() throws Exception {
		selectedClip();
		// Counted before the share so the assertion below can require exactly one new note.
		int notes = StandIn.state("www.evernote.com").getAsJsonArray("notes").size();
		int before = shares().size();

		signInAndShare(StreamArcOptionType.EVERNOTE);
		// a user posts once the dialog has found (or made) the app's notebook
		app.waitFor(10000, () -> EvernoteHelper.getInstance(app.top()).mAppStreamNotebookId != null);
		post();

		assertEquals(string("mazsdk_post_success_enot"), toast());
		JsonObject evernote = StandIn.state("www.evernote.com");
		assertEquals(notes + 1, evernote.getAsJsonArray("notes").size());
		JsonObject note = last(evernote.getAsJsonArray("notes"));
		String notebook = null;
		// Maps the note's notebook_guid to a notebook name; when no guid matches, notebook stays
		// null and the name assertion fails.
		for (int i = 0; i < evernote.getAsJsonArray("notebooks").size(); i++) {
			JsonObject n = evernote.getAsJsonArray("notebooks").get(i).getAsJsonObject();
			if (n.get("guid").equals(note.get("notebook_guid"))) {
				notebook = n.get("name").getAsString();
			}
		}
		// The notebook is named after the app plus the mazsdk_stream string, the same name
		// SharingDialogTest expects the dialog to show by default.
		assertEquals(StreamUtils.getInstance().getAppName() + " " + string("mazsdk_stream"), notebook);
		assertEquals(app.newShare(before).get("landing_page").getAsString(), note.get("source_url").getAsString());
		// Only the first resource is checked, and it must be a JPEG.
		assertEquals("image/jpeg", note.getAsJsonArray("resources").get(0).getAsJsonObject().get("mime").getAsString());
	}

	@Test
	public void evernoteSignedOutAndInAgainNotesWithTheNewSignIn() throws Exception {
		selectedClip();
		signInAndShare(StreamArcOptionType.EVERNOTE);
		app.waitFor(10000, () -> EvernoteHelper.getInstance(app.top()).mAppStreamNotebookId != null);
		post();
		// Logging out between the two posts makes the second signInAndShare go through the sign-in
		// dialog again, as its own assertion requires.
		EvernoteHelper.getInstance(app.top()).logOut();

		app.pass(1600);
		signInAndShare(StreamArcOptionType.EVERNOTE);
		post();

		assertEquals(string("mazsdk_post_success_enot"), toast());
		// The newest note must carry the token stored under mazsdk_en_at after the second sign-in.
		assertEquals(StreamUtils.getInstance().getPreferences().getString("mazsdk_en_at", null),
				last(StandIn.state("www.evernote.com").getAsJsonArray("notes")).get("authentication_token").getAsString());
	}

	@Test
	public void facebookAndLinkedInSignInAndPostTheClip() throws Exception {
		selectedClip();
		int photos = StandIn.state("www.facebook.com").getAsJsonArray("photos").size();
		int updates = StandIn.state("api.linkedin.com").getAsJsonArray("shares").size();
		int before = shares().size();

		signInAndShare(StreamArcOptionType.FACEBOOK);
		// Typed into the sharing dialog's text box; startsWith below lets the Facebook message
		// carry more after the typed text.
		app.type("mazsdk_sharingdialog_sharingtext", "Shoes to walk in");
		post();
		assertEquals(string("mazsdk_post_success_fcbk"), toast());
		JsonObject clip = app.newShare(before);
		JsonArray fb = StandIn.state("www.facebook.com").getAsJsonArray("photos");
		assertEquals(photos + 1, fb.size());
		// Facebook receives the clip by its s3_url; JsonElement.equals compares values, not
		// objects.
		assertEquals(clip.get("s3_url"), last(fb).get("url"));
		assertTrue(last(fb).get("message").getAsString().startsWith("Shoes to walk in"));

		// Lets 1600 ms pass before the next share tap, as the other multi-share tests here also
		// do.
		app.pass(1600);
		signInAndShare(StreamArcOptionType.LINKEDIN);
		post();
		assertEquals(string("mazsdk_post_success_lkdn"), toast());
		JsonArray li = StandIn.state("api.linkedin.com").getAsJsonArray("shares");
		assertEquals(updates + 1, li.size());
		// LinkedIn receives, under content.submitted-url, the landing page of the clip recorded
		// for the Facebook share.
		assertEquals(clip.get("landing_page"), last(li).getAsJsonObject("content").get("submitted-url"));
	}

	@Test
	public void pinterestGetsTheClipAndItsLandingPageOrAsksForItsApp() throws Exception {
		selectedClip();
		int before = shares().size();

		// Without the Pinterest app the post ends in the install prompt and no intent is started,
		// yet a share is still recorded, and its landing page is what the second attempt must
		// carry.
		app.share(StreamArcOptionType.PINTEREST);
		post();
		assertEquals(string("mazsdk_install_pinterest"), toast());
		assertTrue(app.otherIntents().isEmpty());
		String landingPage = app.newShare(before).get("landing_page").getAsString();

		// Registers com.pinterest as handling ACTION_SEND for image/jpeg, so the second tap can
		// target it.
		app.install("com.pinterest", Intent.ACTION_SEND, "image/jpeg");
		app.pass(1600);
		app.share(StreamArcOptionType.PINTEREST);
		// No wait after this tap: the intent is read at once, so the launch must happen within the
		// click.
		app.click("mazsdk_sharingdialog_post");
		Intent pin = app.otherIntents().get(0);
		assertEquals("com.pinterest", pin.getPackage());
		// The text ends with the landing page recorded on the first attempt, and EXTRA_STREAM is a
		// content URI that decodes to an image.
		assertTrue(pin.getStringExtra(Intent.EXTRA_TEXT).endsWith(landingPage));
		try (InputStream in = app.top().getContentResolver().openInputStream(pin.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}

	@Test
	public void twitterAndTumblrStopAtTheirConsumerKeys() throws Exception {
		selectedClip();

		// Both networks go the same way; the 5 s wait ends once no dialog shows, and the assertion
		// after it checks that the sign-in dialog did open.
		for (StreamArcOptionType network : new StreamArcOptionType[] { StreamArcOptionType.TWITTER, StreamArcOptionType.TUMBLR }) {
			app.share(network);
			app.waitFor(5000, () -> !showing());
			app.pass(1600);
			// The sign-in dialog opened and closed again: no key, no request token.
			assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AuthorizationDialog));
			assertFalse(showing());
			// No toast either: the attempt ends with no success or error message.
			assertNull(toast());
		}
	}

	/**
	 * True when any dialog shown so far is still showing, so an older dialog left open under a
	 * newer closed one is also caught.
	 */
	private static boolean showing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}
}
