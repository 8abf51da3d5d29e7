/*
 * Opens the settings screen from the storefront's menu and taps its entries by preference key,
 * checking where each one leads. Restore reports that nothing was found; logout removes the stored
 * login and returns to the login form, whose membership check the backend refuses; the other
 * entries toggle a preference or open their screens and dialogs. settings() has to run first,
 * because tap casts the top activity to PreferenceActivity. closeFeaturedContent deals with the
 * featured page that may open once the settings close.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.zalnolin.mazsdk.StreamHelpActivity;
import com.zalnolin.mazsdk.StreamPrefsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen from the storefront's menu: restore, logout with the login form after it, and its other entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AppDriver app = new AppDriver();

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	/** Launches, backs out of what opens over the storefront, waits for the feed, and opens the settings; returns the storefront. */
	private PublicationGridActivity settings() {
		app.openStorefront();
		PublicationGridActivity store = (PublicationGridActivity) app.top();
		app.menu("menu_settings");
		assertTrue(app.top() instanceof SettingsActivity);
		return store;
	}

	/**
	 * The storefront shows featured content once per launch, when a refresh of its store finds it in the
	 * foreground; that may first happen when the settings close (while the stream help was over it, it was
	 * not). Lets the refresh run and closes the featured page, as a user would.
	 */
	private void closeFeaturedContent() {
		// Waits up to 3 s for a web screen. It backs out only when that screen is the featured
		// one, so a test continues on whatever is on top if no web screen appears.
		app.waitFor(3000, () -> app.top() instanceof MazWebActivity);
		if (app.top() instanceof MazWebActivity && app.top().getIntent().getBooleanExtra(PublicationGridActivity.IS_FEATURED_CONTENT, false)) {
			app.back();
		}
	}

	/** Taps the entry of the settings list that has the key. */
	private void tap(String key) {
		// Scans the adapter's items rather than the visible rows, so entries scrolled out of view
		// are still found. The click uses a view freshly bound by the adapter, and the wait for
		// the result happens before returning.
		ListView list = ((PreferenceActivity) app.top()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				app.settle();
				return;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void restoreFromTheSettingsFindsNothingAndSaysSo() {
		settings();
		tap("restore_purchases");
		closeFeaturedContent();
		assertTrue(app.top() instanceof PublicationGridActivity);
		// Restore ends back on the storefront, with an alert titled by the restore string that
		// says no purchases were found.
		assertEquals(string(R.string.restore_purchases), shadowOf(latestAlert()).getTitle().toString());
		assertEquals("The store found no purchases to restore.", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void logoutForgetsTheLoginAndTheLoginFormsMembershipCheckIsRefused() throws Exception {
		MagAppZineApp theApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
		// The login is kept in the preferences file named after the package plus "app", under
		// "login_info". The test opens the same file to see logout remove the entry.
		theApp.storeLoginInfo("reader@example.com");
		SharedPreferences appPrefs = theApp.getSharedPreferences(theApp.getPackageName() + "app", Context.MODE_PRIVATE);
		assertTrue(appPrefs.contains("login_info"));
		PublicationGridActivity store = settings();
		tap("button_logout");
		closeFeaturedContent();
		assertFalse(appPrefs.contains("login_info"));
		assertTrue(app.top() instanceof MagAppZine);
		// Logout finishes the storefront it was opened from and puts MagAppZine on top with its
		// login layout visible.
		assertTrue(store.isFinishing());
		assertEquals(View.VISIBLE, app.find("loginLinearLayout").getVisibility());

		// Counts the membership requests made so far, so the request this test triggers is found
		// at index checks whatever earlier tests sent.
		int checks = StandIn.state("www.vendor.example").getAsJsonArray("membership").size();
		app.type("editTextUsername", "reader@example.com");
		app.type("editTextPassword", "secret");
		app.click("buttonSubmit");
		app.waitFor(10000, () -> latestAlert() != null);
		assertEquals(checks + 1, StandIn.state("www.vendor.example").getAsJsonArray("membership").size());
		String sent = StandIn.state("www.vendor.example").getAsJsonArray("membership").get(checks).getAsJsonObject().get("body").getAsString();
		// The request body carries the typed username and password as JSON fields.
		assertTrue(sent, sent.contains("\"username\":\"reader@example.com\"") && sent.contains("\"password\":\"secret\""));
		assertEquals(string(R.string.error_title_login_failed), shadowOf(latestAlert()).getTitle().toString());
		assertEquals(string(R.string.error_message_login_failed), shadowOf(latestAlert()).getMessage().toString());
		assertTrue(app.top() instanceof MagAppZine);
		// A refused login stores nothing, so login_info stays absent.
		assertFalse(appPrefs.contains("login_info"));
	}

	@Test
	public void theOtherEntriesOpenWhatTheyName() {
		settings();
		tap("pushnotification");
		// Reading with a default of true means a false result can only come from a stored false
		// value.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app.top()).getBoolean("pushnotification", true));

		tap("streamhelp");
		assertTrue(app.top() instanceof StreamHelpActivity);
		app.back();
		tap("stream_options");
		assertTrue(app.top() instanceof StreamPrefsActivity);
		app.back();

		tap("aboutus");
		assertEquals(string(R.string.aboutus), shadowOf(latestAlert()).getTitle().toString());
		// The about dialog shows the app name followed by " 1.0".
		assertEquals(string(R.string.app_name) + " 1.0", ((TextView) latestAlert().findViewById(R.id.aboutusDetail)).getText().toString());
		latestAlert().dismiss();

		tap("legal");
		// The second item of the legal list opens the terms-of-use page in MazWebActivity.
		shadowOf(latestAlert()).clickOnItem(1);
		app.settle();
		assertTrue(app.top() instanceof MazWebActivity);
		assertEquals("http://www.vendor.example/legal/app/termsofuse", app.top().getIntent().getStringExtra(MazWebActivity.WEB_URL_EXTRA));
	}
}
