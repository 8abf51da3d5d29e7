package com.zalnolin.mazsdk;

import static com.zalnolin.mazsdk.StreamArcOptionType.EMAIL;
import static com.zalnolin.mazsdk.StreamArcOptionType.EVERNOTE;
import static com.zalnolin.mazsdk.StreamArcOptionType.FACEBOOK;
import static com.zalnolin.mazsdk.StreamArcOptionType.MESSAGE;
import static com.zalnolin.mazsdk.StreamArcOptionType.PINTEREST;
import static com.zalnolin.mazsdk.StreamArcOptionType.STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torritra.testing.StandIn;
import com.torritra.ui.PublicationGridActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A clip cut from the storefront: the cutter with its arc, and the shares of a new clip, whose upload to S3 is
 * refused (its keys stay encrypted).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipCutTest {

	@Test
	public void theScissorOpensTheCutterWithTheEnabledOptionsOnTheArcInPriorityOrder() throws Exception {
		ShareDriver app = new ShareDriver().storefront();
		// Switched off as the SDK settings do it.
		StreamUtils.getInstance().getPrefsEditor().putBoolean("mazsdk_twitterpref", false).commit();

		app.cutClip();

		ViewGroup arc = (ViewGroup) app.find(SharingArcView.getSharingArcTag());
		assertTrue(app.find("clipview").isShown() && arc.isShown());
		List<View> icons = new ArrayList<>();
		for (int i = 0; i < arc.getChildCount(); i++) {
			icons.add(arc.getChildAt(i));
		}
		// Sorting by left margin puts the icons in the order they appear on screen, which need not
		// match the order of the children.
		icons.sort((a, b) -> leftOf(a) - leftOf(b));
		List<StreamArcOptionType> shown = new ArrayList<>();
		for (View icon : icons) {
			shown.add(ShareDriver.optionOf(icon));
		}
		// Stream in the middle; the options by priority on alternate sides of it, Twitter left out.
		List<StreamArcOptionType> expected = Arrays.asList(EVERNOTE, FACEBOOK, STREAM, EMAIL, MESSAGE);
		// An arc shown at the bottom mirrors the order, giving MESSAGE, EMAIL, STREAM, FACEBOOK,
		// EVERNOTE.
		if (!((SharingArcView) arc).isShowingAtTop()) {
			Collections.reverse(expected);
		}
		assertEquals(expected, shown);
	}

	private static int leftOf(View icon) {
		// The cast assumes every icon is laid out with RelativeLayout parameters.
		return ((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin;
	}

	@Test
	public void aNewClipSavedToTheStreamEndsInTheFailureToast() throws Exception {
		ShareDriver app = new ShareDriver().storefront().signIn();
		// This count is taken before the cut and compared at the end, to show that the failed post
		// added no clipping.
		int clippings = StandIn.state("api.example").getAsJsonArray("clippings").size();
		app.cutClip();
		View clip = app.find("clipview");

		// share() resets the recorded toasts first, so the toast awaited below can only come from
		// this post.
		app.share(STREAM);

		// The dialog shows the clip cut from the storefront's screen.
		Bitmap shown = ((BitmapDrawable) ((ImageView) app.find("mazsdk_sharingdialog_clip")).getDrawable()).getBitmap();
		// The dialog's bitmap has the clip frame's exact width and height.
		assertEquals(clip.getWidth(), shown.getWidth());
		assertEquals(clip.getHeight(), shown.getHeight());
		app.type("mazsdk_sharingdialog_sharingtext", "New shoes");
		app.click("mazsdk_sharingdialog_post");
		app.waitFor(10000, () -> ShareDriver.toast() != null);

		assertEquals(ShareDriver.string("mazsdk_sharingPostingFailed"), ShareDriver.toast());
		// After the failure, the storefront is on top again.
		assertTrue(app.top() instanceof PublicationGridActivity);
		assertEquals(clippings, StandIn.state("api.example").getAsJsonArray("clippings").size());
	}

	@Test
	public void aNewClipGoesOnToMessagingAndPinterestWithoutWaitingForItsUpload() throws Exception {
		// The messenger, mail app and chooser come from withSendApps; Pinterest is added as
		// another image/jpeg sender.
		ShareDriver app = new ShareDriver().withSendApps().storefront().signIn();
		app.install("com.pinterest", Intent.ACTION_SEND, "image/jpeg");
		app.cutClip();

		app.share(MESSAGE);
		// Waits up to 10 s for the first intent aimed outside the app.
		app.waitFor(10000, () -> !app.otherIntents().isEmpty());
		Intent chooser = app.otherIntents().get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Pinterest handles images too, but is left out of the messaging apps.
		assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
		Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.messenger", message.getPackage());
		// The attached clip file must exist and be non-empty.
		assertTrue(new File(((Uri) message.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		app.pass(1600);
		app.share(PINTEREST);
		app.click("mazsdk_sharingdialog_post");
		// The newest outside intent is the one sent to Pinterest.
		Intent pin = app.otherIntents().get(app.otherIntents().size() - 1);
		assertEquals("com.pinterest", pin.getPackage());
		assertTrue(app.top() instanceof PublicationGridActivity);
		// Pinterest reads the clip through the attachment provider.
		try (InputStream in = app.top().getContentResolver().openInputStream(pin.getParcelableExtra(Intent.EXTRA_STREAM))) {
			// A non-null decode shows that the provider serves real image data.
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}
}
