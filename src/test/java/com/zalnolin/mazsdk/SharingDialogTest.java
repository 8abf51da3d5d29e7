/*
 * Opens the sharing dialog on a selected or cut clip and drives its parts by view tag: the comment
 * box and its counter, the pop-up lists for stream privacy and Evernote notebook, and the dialog
 * after rotation and back. Pop-up lists are found by searching the window roots for a ListView
 * backed by CustomListviewAdapter, and their rows are checked and picked through that adapter.
 * postAndGetShare waits out the dialog's tap lock, posts, and returns the share the server
 * recorded, so assertions can read what the dialog sent.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torritra.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sharing dialog: its comment box, its pop-up lists (stream privacy, Evernote notebook) and its survival of
 * back and rotation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingDialogTest {

	private static final String TEXT = SharingDialog.SHARING_TEXT_TAG;

	/**
	 * Set by openDialog, or directly by a test, before any helper uses it.
	 */
	private ShareDriver app;

	private void openDialog(StreamArcOptionType network) throws Exception {
		// Unlike ShareTargetsTest there is no withSendApps(); a signed-in user selects a clip from
		// the storefront before the network's arc icon is tapped.
		app = new ShareDriver().storefront().signIn();
		app.selectClip();
		app.share(network);
		app.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof SharingDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private String text(String tag) {
		return ((TextView) app.find(tag)).getText().toString();
	}

	/** Posts once the dialog takes taps again (it ignores them for 1.5 s after a pop-up list). */
	private JsonObject postAndGetShare() throws Exception {
		// Counted before the tap so newShare returns the share this post made.
		int before = ShareDriver.shares().size();
		app.pass(1600);
		app.click(SharingDialog.SHARING_POST_TAG);
		app.waitFor(10000, () -> ShareDriver.toast() != null);
		return app.newShare(before);
	}

	/** The open pop-up list (the newest window that has one). */
	private ListView popup() {
		// Fails with an AssertionError rather than returning null, so callers can use the list
		// directly.
		for (View root : app.rootViews()) {
			ListView list = listIn(root);
			if (list != null) {
				return list;
			}
		}
		throw new AssertionError("no pop-up list");
	}

	private static ListView listIn(View v) {
		// Depth-first search; a ListView counts only when its adapter is a CustomListviewAdapter,
		// so other lists in the window are passed over.
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof CustomListviewAdapter) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) v).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** A row as the list's adapter makes it: the selected one is checked. */
	private static boolean checked(ListView list, int position) {
		// Asks the adapter for a fresh row with no view to reuse, so the check reads the adapter's
		// selection rather than a row on screen; the row must implement Checkable.
		return ((Checkable) list.getAdapter().getView(position, null, list)).isChecked();
	}

	private static void pick(ListView list, int position) {
		// The position doubles as the row id, and the row comes from the adapter, not from the
		// screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void theCommentCountsDownToItsLimitAndIsShared() throws Exception {
		openDialog(StreamArcOptionType.CAMERA);

		// "Red shoes" has 9 characters and the counter shows what is left of 160: 160 - 9 = 151.
		app.type(TEXT, "Red shoes");
		assertEquals("151", text("mazsdk_sharingdialog_textcount"));
		// "Shoes " repeated 30 times is 180 characters; the box keeps the first 160 and the
		// counter drops to 0.
		String tooLong = "Shoes ".repeat(30);
		app.type(TEXT, tooLong);
		assertEquals(tooLong.substring(0, 160), text(TEXT));
		assertEquals("0", text("mazsdk_sharingdialog_textcount"));

		JsonObject share = postAndGetShare();
		// The server's record holds the cut text in data[0].text, so the limit holds for what is
		// sent, not only for what is shown.
		assertEquals(tooLong.substring(0, 160), share.getAsJsonArray("data").get(0).getAsJsonObject().get("text").getAsString());
	}

	@Test
	public void theStreamPopupMarksTheChoiceAndTheShareFollowsIt() throws Exception {
		openDialog(StreamArcOptionType.CAMERA);
		// The camera roll keeps a signed-in user's clips to their own stream unless told otherwise.
		assertEquals("Camera Roll + My Stream Only", text(SharingDialog.STREAM_VALUE_TAG));

		app.click(SharingDialog.STREAM_ROW_TAG);
		// Two rows: 0 is the public stream and 1 is my stream only, which starts checked to match
		// the value shown.
		ListView list = popup();
		assertEquals(2, list.getCount());
		assertTrue(checked(list, 1) && !checked(list, 0));
		pick(list, 0);

		assertEquals("Camera Roll + Stream", text(SharingDialog.STREAM_VALUE_TAG));
		// Asked again through its adapter, the list now marks row 0 instead of row 1.
		assertTrue(checked(list, 0) && !checked(list, 1));
		assertEquals("public", postAndGetShare().get("access").getAsString());
	}

	@Test
	public void aSignedOutUsersCameraRollShareIsForThePublicStream() throws Exception {
		// No signIn(), and cutClip() instead of selectClip(); the value is read right after the
		// tap, with no wait.
		app = new ShareDriver().storefront();
		app.cutClip();
		app.share(StreamArcOptionType.CAMERA);

		assertEquals("Camera Roll + Stream", text(SharingDialog.STREAM_VALUE_TAG));
	}

	@Test
	public void theNotebookPickerListsTheAccountsNotebooksAndTheNoteGoesToTheChosenOne() throws Exception {
		openDialog(StreamArcOptionType.EVERNOTE);
		String appNotebook = StreamUtils.getInstance().getAppName() + " " + ShareDriver.string("mazsdk_stream");
		assertEquals(ShareDriver.string("mazsdk_notebook"), text(SharingDialog.AUDIENCE_TAG));
		assertEquals(appNotebook, text(SharingDialog.AUDIENCE_VALUE_TAG));

		app.click(SharingDialog.AUDIENCE_ROW_TAG);
		ListView list = popup();
		// The notebook rows fill in after the pop-up opens, so the test waits until at least two
		// exist.
		app.waitFor(10000, () -> list.getCount() >= 2);
		int first = -1;
		// Remembers the index of the "First Notebook" row (-1 if absent, which makes pick fail)
		// and requires that only the app notebook's row is checked.
		for (int i = 0; i < list.getCount(); i++) {
			first = "First Notebook".equals(list.getAdapter().getItem(i)) ? i : first;
			assertEquals(appNotebook.equals(list.getAdapter().getItem(i)), checked(list, i));
		}
		pick(list, first);
		assertEquals("First Notebook", text(SharingDialog.AUDIENCE_VALUE_TAG));
		postAndGetShare();

		JsonObject evernote = StandIn.state("www.evernote.com");
		JsonArray notes = evernote.getAsJsonArray("notes");
		// Maps the newest note's notebook_guid back to a name; findFirst().get() throws if no
		// notebook has that guid.
		String notebook = notes.get(notes.size() - 1).getAsJsonObject().get("notebook_guid").getAsString();
		assertEquals("First Notebook", evernote.getAsJsonArray("notebooks").asList().stream()
				.filter(n -> n.getAsJsonObject().get("guid").getAsString().equals(notebook)).findFirst().get()
				.getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void theDialogsOutliveRotationAndBackClosesThem() throws Exception {
		app = new ShareDriver().storefront().signIn();
		app.cutClip();
		// A STREAM share on a cut clip; the text typed before the turn must come back after it.
		app.share(StreamArcOptionType.STREAM);
		app.type(TEXT, "Before the turn");

		// The newest dialog after the turn must show the kept text and the clip image, and back
		// must close it and leave MazActivity on top.
		app.rotate(true);
		SharingDialog restored = (SharingDialog) ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Before the turn", text(TEXT));
		assertNotNull(((ImageView) app.find("mazsdk_sharingdialog_clip")).getDrawable());
		app.back();
		assertFalse(restored.isShowing());
		assertTrue(app.top() instanceof MazActivity);

		// Turned while the Evernote sign-in page is still loading: the sign-in starts again and goes on to share the clip.
		app.pass(1600);
		// Taps the arc button directly, then turns the screen while the sign-in dialog shows; the
		// wait gives the restarted sign-in time to reach the sharing dialog.
		app.arcButton(StreamArcOptionType.EVERNOTE).performClick();
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AuthorizationDialog && d.isShowing()));
		app.rotate(false);
		app.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof SharingDialog && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(((ImageView) app.find("mazsdk_sharingdialog_clip")).getDrawable());
	}
}
