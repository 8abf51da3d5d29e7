package com.zalnolin.mazsdk;

import com.torritra.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T2ProbeTest {

	void share(StreamArcOptionType o, boolean post) throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShareDriver app = new ShareDriver();
		app.verbose(true);
		app.signedIn().withSendApps().storefront().selectClip();
		System.out.println("=== " + o);
		app.share(o);
		app.waitFor(8000, null);
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + (ShadowDialog.getLatestDialog() == null ? "" : ShadowDialog.getLatestDialog().isShowing()));
		System.out.print(app.tree().replaceAll("(?s)DecorView\n  ActionBarOverlayLayout.*", ""));
		if (post) {
			app.click("mazsdk_sharingdialog_post");
			app.waitFor(8000, () -> ShareDriver.toast() != null);
		}
		System.out.println("TOAST " + ShareDriver.toast() + " TOP " + app.top());
		for (android.content.Intent i : app.otherIntents()) System.out.println("INTENT " + i + " " + i.getExtras());
	}

	@Test public void message() throws Exception { share(StreamArcOptionType.MESSAGE, false); }
	@Test public void pinterest() throws Exception { share(StreamArcOptionType.PINTEREST, true); }
	@Test public void tumblr() throws Exception { share(StreamArcOptionType.TUMBLR, false); }
	@Test public void facebook() throws Exception { share(StreamArcOptionType.FACEBOOK, true); System.out.println("FB " + StandIn.state("www.facebook.com")); }
	@Test public void linkedin() throws Exception { share(StreamArcOptionType.LINKEDIN, true); System.out.println("LI " + StandIn.state("api.linkedin.com")); }
	@Test public void evernote() throws Exception { share(StreamArcOptionType.EVERNOTE, true); System.out.println("EN " + StandIn.state("www.evernote.com")); }
}
