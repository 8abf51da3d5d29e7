/*
 * Opens StreamPrefsActivity, from the app's settings or directly, and drives its header list and
 * panes by the text that rows show. Results are checked in StreamData, SharingOptionsData, the
 * network helpers and the web page that opens. shownText finds a visible TextView by exact text,
 * row climbs from it to its ListView row, and clickRow taps that row as the list would; these
 * helpers and confirm are package-visible so StreamLoginTest reuses them. Tests with other @Config
 * qualifiers run on a two-pane tablet or on a short phone whose list scrolls.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.torritra.ui.PublicationGridActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stream settings (StreamPrefsActivity): account, sharing options, login options, legal pages; one and two panes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port") // a phone on which the whole list shows
public class StreamPrefsTest {

	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// The SDK's singletons and preferences outlive a test in the sandbox: start as a fresh install does.
		StreamUtils.getInstance().getPrefsEditor().clear().commit();
	}

	/**
	 * Localised SDK string for a key; rows are matched by this text, so changing a string changes
	 * what the helpers find.
	 */
	static String text(String key) {
		return StreamUtils.getInstance().getStringFromKey(key);
	}

	/** The shown view that shows the text, in the newest window that has it, or null. */
	static TextView shownText(AppDriver app, String text) {
		// Windows are tried in rootViews() order, and within one window the tree is searched depth
		// first.
		for (View root : app.rootViews()) {
			TextView found = shownText(root, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static TextView shownText(View v, String text) {
		// Only views that are shown and whose text matches exactly; hidden panes and partial
		// matches are skipped.
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = shownText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list row that shows the text. */
	static View row(AppDriver app, String text) {
		View v = shownText(app, text);
		// Climbs parents up to the direct child of a ListView, which is the row; fails if the text
		// is not shown or not inside a list.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Taps the list row that shows the text. */
	static void clickRow(AppDriver app, String text) {
		View row = row(app, text);
		ListView list = (ListView) row.getParent();
		// Position and id come from the list itself, so the click reaches the list's item-click
		// listener as a real tap would; settle() then lets the resulting screen appear.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		app.settle();
	}

	/** Confirms the alert that is showing. */
	static void confirm(AppDriver app) {
		// Uses the newest alert, so call it while the alert to confirm is the last one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	private void assertWebPage(String url, int paddingTop) {
		assertTrue(app.top() instanceof StreamWebActivity);
		// The page is the WebView's last loaded URL, and the drawer's top padding must match,
		// which is 0 in both tests.
		assertEquals(url, shadowOf((WebView) app.find("mazsdk_web_content")).getLastLoadedUrl());
		assertEquals(paddingTop, app.find("mazsdk_web_drawer").getPaddingTop());
	}

	@Test
	public void accountRowSignsUpShowsTheAccountAndSignsOut() throws Exception {
		app.launch();
		while (!(app.top() instanceof PublicationGridActivity)) {
			app.back(); // what the first start shows over the storefront
		}
		app.menu("menu_settings");
		// The settings row is labelled with the app's own stream_options string, not an SDK key.
		clickRow(app, app.top().getString(com.torritra.superflymag1.R.string.stream_options));
		assertTrue(app.top() instanceof StreamPrefsActivity);

		clickRow(app, text("mazsdk_create_stream_account"));
		// A new address on each run, from System.nanoTime(), so the sign-up can't hit an account
		// already on the server.
		String email = "reader" + System.nanoTime() + "@example.com";
		app.click(StreamLoginTest.MAIL);
		app.type(StreamLoginTest.EMAIL, email);
		app.type(StreamLoginTest.PASSWORD, "secret1");
		app.click(StreamLoginTest.OK);
		StreamLoginTest.afterLogin(app);
		assertTrue(StreamLoginTest.hasUser(email));
		assertTrue(app.top() instanceof StreamPrefsActivity);
		// After sign-up the screen returns to the settings, whose account pane names the login
		// network.
		assertEquals(text("mazsdk_logged_in_with") + " Email", ((TextView) app.find("mazsdk_prefs_account_loggedinwith")).getText().toString());

		// On the list again, a legal page opens full screen and closes back to the list.
		shadowOf(app.top()).clickMenuItem(android.R.id.home); // the action bar's up: back to the list
		app.settle();
		clickRow(app, text("mazsdk_terms_of_service"));
		assertWebPage("http://vendor.example/legal/app/terms", 0);
		app.back();
		assertTrue(app.top() instanceof StreamPrefsActivity);
		assertTrue(shownText(app, text("mazsdk_terms_of_service")) != null);

		// The account row now shows the user's e-mail, so it is found by that text.
		clickRow(app, email);
		app.click("mazsdk_prefs_account_logout_row");
		confirm(app);
		assertFalse(StreamData.getInstance().isUserLoggedIn());
		assertTrue(shownText(app, text("mazsdk_create_stream_account")) != null);
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void sharingSwitchHidesAndShowsTheOptionOnTheArcBesideTheHeaders() throws Exception {
		app.start(new Intent(RuntimeEnvironment.getApplication(), StreamPrefsActivity.class));
		// The version row's text is matched exactly as shown.
		assertTrue(shownText(app, "1.0.0.0") != null); // the version row
		clickRow(app, text("mazsdk_sharing_options"));
		assertTrue(shownText(app, text("mazsdk_login_options")) != null); // the headers stay beside

		View facebookSwitch = row(app, text("mazsdk_facebook")).findViewWithTag("mazsdk_prefs_sharing_option_cb");
		// Each switch tap writes straight to SharingOptionsData: off removes Facebook from a new
		// clip's arc, and on puts it back.
		facebookSwitch.performClick();
		assertFalse(SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().contains(StreamArcOptionType.FACEBOOK));
		facebookSwitch.performClick();
		assertTrue(SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().contains(StreamArcOptionType.FACEBOOK));

		clickRow(app, text("mazsdk_privacy_policy"));
		assertWebPage("http://vendor.example/legal/app/privacy", 0);
		app.back();
		assertNull(shownText(app, text("mazsdk_facebook"))); // the content pane is blank
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp-port") // a phone on which the sharing list scrolls
	public void sharingSwitchesKeepTheirStatesWhenTheListScrolls() throws Exception {
		app.start(new Intent(RuntimeEnvironment.getApplication(), StreamPrefsActivity.class));
		clickRow(app, text("mazsdk_sharing_options"));
		row(app, text("mazsdk_facebook")).findViewWithTag("mazsdk_prefs_sharing_option_cb").performClick();
		// Captured after Facebook is turned off, to compare once the scrolling is done.
		List<StreamArcOptionType> enabled = SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip();
		assertFalse(enabled.contains(StreamArcOptionType.FACEBOOK));

		ListView list = (ListView) row(app, text("mazsdk_facebook")).getParent();
		for (int dy : new int[] { 1, -1 }) { // down to the end and up again, a row at a time, as a finger scrolls
			// list.getCount() steps of one row height each carry the list to its end and, with dy
			// at -1, back to the top.
			for (int i = 0; i < list.getCount(); i++) {
				list.scrollListBy(dy * list.getChildAt(0).getHeight()); // rows scrolled out are reused for those scrolled in
				app.frames(16);
			}
		}
		// Reused rows must not fire their switches as they are rebound, or the enabled options
		// would differ.
		assertEquals(enabled, SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip());
	}

	private String linkedInAction() {
		// Text of the LinkedIn row's login/logout view: mazsdk_login when signed out,
		// mazsdk_logout when signed in.
		return ((TextView) row(app, text("mazsdk_linkedin")).findViewWithTag("mazsdk_prefs_login_option_logout")).getText().toString();
	}

	@Test
	public void loginOptionsLogInAndOutOfANetwork() throws Exception {
		// Starts signed out of LinkedIn, since the helper's state survives between tests.
		LinkedInHelper.getInstance(RuntimeEnvironment.getApplication()).logOut();
		app.start(new Intent(RuntimeEnvironment.getApplication(), StreamPrefsActivity.class));
		clickRow(app, text("mazsdk_login_options"));
		assertEquals(text("mazsdk_login"), linkedInAction());

		// A tap while signed out signs in with no alert to confirm, and the label turns to logout
		// once that is done.
		clickRow(app, text("mazsdk_linkedin"));
		app.waitFor(10000, () -> linkedInAction().equals(text("mazsdk_logout")));
		assertEquals(text("mazsdk_logout"), linkedInAction());

		// A tap while signed in asks first; confirming signs out and the label goes back.
		clickRow(app, text("mazsdk_linkedin"));
		assertEquals(text("mazsdk_network_logout_message"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(app);
		assertEquals(text("mazsdk_login"), linkedInAction());
		assertFalse(LinkedInHelper.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
	}

	@Test
	public void networkLogoutAlertConfirmedAfterARotationLogsOut() throws Exception {
		LinkedInHelper.getInstance(RuntimeEnvironment.getApplication()).logOut();
		app.start(new Intent(RuntimeEnvironment.getApplication(), StreamPrefsActivity.class));
		clickRow(app, text("mazsdk_login_options"));
		clickRow(app, text("mazsdk_linkedin"));
		app.waitFor(10000, () -> linkedInAction().equals(text("mazsdk_logout")));

		clickRow(app, text("mazsdk_linkedin"));
		// The alert is rotated before it is confirmed; it must still show its message and, once
		// confirmed, still sign out.
		app.rotate(true);
		assertEquals(text("mazsdk_network_logout_message"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(app);
		assertFalse(LinkedInHelper.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
		assertEquals(text("mazsdk_login"), linkedInAction());
	}
}
