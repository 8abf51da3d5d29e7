/*
 * Starts StreamLoginActivity, directly or through the storefront's stream panel, and drives its
 * e-mail form and network buttons by tag. Outcomes are checked in StreamData and in the SDK
 * server's recorded users, shares and password resets, read through StandIn. setUp starts StandIn
 * and clears the SDK preferences before each test. Server replies arrive asynchronously, so tests
 * wait for the login screen to leave the top (afterLogin) or for a non-progress alert
 * (alertAfterCall). The tag constants, afterLogin and hasUser are package-visible so
 * StreamPrefsTest reuses them for sign-up.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.torritra.ui.PublicationGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The stream login screen (StreamLoginActivity) against the SDK server, Facebook and Twitter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StreamLoginTest {

	/**
	 * MAIL opens the e-mail form in sign-up mode; a first HAVE_ACCOUNT tap switches it to log-in,
	 * after which the same button sends a password reset.
	 */
	static final String MAIL = "mazsdk_streamlogin_mail";
	static final String EMAIL = "mazsdk_streamlogin_dlg_login_edit";
	static final String PASSWORD = "mazsdk_streamlogin_dlg_passwd_edit";
	static final String HAVE_ACCOUNT = "mazsdk_streamlogin_dlg_haveaccount";
	static final String OK = "mazsdk_streamlogin_dlg_ok";

	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// The SDK's singletons and preferences outlive a test in the sandbox: start as a fresh install does.
		StreamUtils.getInstance().getPrefsEditor().clear().commit();
	}

	/** Waits for the server's answer and the login screen's closing. */
	static void afterLogin(AppDriver app) {
		app.waitFor(10000, () -> !(app.top() instanceof StreamLoginActivity));
	}

	/** Whether the SDK server stand-in holds an account with the e-mail. */
	static boolean hasUser(String email) throws Exception {
		// Linear scan of the recorded users; the e-mail must match exactly, case included.
		for (JsonElement u : StandIn.state("api.example").getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("email").getAsString().equals(email)) {
				return true;
			}
		}
		return false;
	}

	private StreamLoginActivity openLogin() {
		return (StreamLoginActivity) app.start(new Intent(RuntimeEnvironment.getApplication(), StreamLoginActivity.class));
	}

	private void fillIn(String email, String password) {
		app.type(EMAIL, email);
		app.type(PASSWORD, password);
	}

	/** The alert that answers the server's reply (the progress dialog is an alert too). */
	private AlertDialog alertAfterCall() {
		// A ProgressDialog is an AlertDialog too, so the predicate skips it and waits for the
		// showing alert that answers the reply, which is read again after the wait.
		app.waitFor(10000, () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && !(alert instanceof ProgressDialog) && alert.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void userStreamButtonLogsInAndOpensTheUsersStream() throws Exception {
		// Backs out of whatever the first launch puts over the storefront until
		// PublicationGridActivity is on top.
		app.launch();
		while (!(app.top() instanceof PublicationGridActivity)) {
			app.back(); // what the first start shows over the storefront
		}
		app.menu("menu_clip_streampanel");
		ViewGroup streamButtons = (ViewGroup) app.find("mazsdk_streamactivity_btnCntrView");
		streamButtons.getChildAt(2).performClick(); // brand, gap, the user's stream
		app.settle();
		assertTrue(app.top() instanceof StreamLoginActivity);

		// E-mail form, switched from sign-up to log-in for an existing account.
		app.click(MAIL);
		app.click(HAVE_ACCOUNT);
		fillIn("ann@example.com", "superfly");
		app.click(OK);
		afterLogin(app);

		assertTrue(app.top() instanceof StreamActivity);
		assertEquals("ann@example.com", StreamData.getInstance().getUserEmail());
		// Counts the server's shares made by this account; the stream list must end with exactly
		// that many rows.
		int shares = 0;
		for (JsonElement s : StandIn.state("api.example").getAsJsonArray("shares")) {
			shares += s.getAsJsonObject().get("email").getAsString().equals("ann@example.com") ? 1 : 0;
		}
		// Copied into an effectively final local, because the lambda below can't capture shares,
		// which the loop reassigns.
		int expected = shares;
		ListView rows = ((StreamListView) app.find("mazsdk_streamactivity_listwrapper")).getRefreshableView();
		app.waitFor(10000, () -> rows.getAdapter().getCount() == expected);
		assertEquals(shares, rows.getAdapter().getCount());
	}

	@Test
	public void formRefusesABadEmailAndAShortPasswordAndTheServerAWrongPassword() throws Exception {
		openLogin();
		app.click(MAIL);
		View ok = app.find(OK);
		// OK tracks the fields: "ann@example" keeps it off, a 5-character password keeps it off,
		// and a 6-character one turns it on.
		fillIn("ann@example", "superfly");
		assertFalse(ok.isEnabled());
		fillIn("ann@example.com", "wrong");
		assertFalse(ok.isEnabled());
		fillIn("ann@example.com", "wrong1");
		assertTrue(ok.isEnabled());

		// Switched to log-in; the server refuses the wrong password with the alert's message, and
		// the user stays logged out on the form.
		app.click(HAVE_ACCOUNT);
		app.click(OK);
		AlertDialog alert = alertAfterCall();
		assertEquals("Invalid email or password", shadowOf(alert).getMessage().toString());
		assertFalse(StreamData.getInstance().isUserLoggedIn());
		assertTrue(app.top() instanceof StreamLoginActivity);
	}

	@Test
	public void forgotPasswordAsksTheServerToSendAReset() throws Exception {
		// Counted first so the check below requires exactly one new reset.
		int resets = StandIn.state("api.example").getAsJsonArray("password_resets").size();
		openLogin();
		app.click(MAIL);
		app.click(HAVE_ACCOUNT); // now "Forgot password"
		app.type(EMAIL, "ann@example.com");
		app.click(HAVE_ACCOUNT);
		AlertDialog alert = alertAfterCall();
		assertEquals(StreamUtils.getInstance().getStringFromKey("mazsdk_email_sent"), shadowOf(alert).getTitle().toString());
		assertEquals(resets + 1, StandIn.state("api.example").getAsJsonArray("password_resets").size());

		// Dismissing the first alert leaves the form in forgot-password mode, so one more
		// HAVE_ACCOUNT tap sends the next request.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.type(EMAIL, "nobody@example.com");
		app.click(HAVE_ACCOUNT);
		alert = alertAfterCall();
		assertEquals(StreamUtils.getInstance().getStringFromKey("mazsdk_incorrectemail_title"), shadowOf(alert).getTitle().toString());
		assertEquals("Email not found", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void emailChosenAgainAfterAnotherNetworkOffersTheAccountButtonAgain() throws Exception {
		openLogin();
		app.click(MAIL);
		app.click(HAVE_ACCOUNT); // now "Forgot password"
		// Tapping Twitter leaves the e-mail form, and its sign-in dialog closes on its own before
		// MAIL is tapped again.
		app.click("mazsdk_streamlogin_twtr");
		app.waitFor(5000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		app.click(MAIL);
		// After MAIL again, a single HAVE_ACCOUNT tap gives OK the log-in label, so the form went
		// back to sign-up mode rather than staying in forgot-password mode.
		app.click(HAVE_ACCOUNT);
		assertEquals(StreamUtils.getInstance().getStringFromKey("mazsdk_login"), ((Button) app.find(OK)).getText().toString());
	}

	@Test
	public void facebookLoginSignsInAndLoggingOutOfFacebookEndsTheStreamAccount() throws Exception {
		// Starts signed out of Facebook so the tap below goes through sign-in; the SDK singletons
		// survive between tests.
		FacebookHelper.getInstance(RuntimeEnvironment.getApplication()).logOut();
		openLogin();
		app.click("mazsdk_streamlogin_fcbk");
		afterLogin(app);
		// The stream account takes the Facebook profile's e-mail, and the server now holds a user
		// with it.
		assertEquals(StreamData.LoginNetworkType.FACEBOOK, StreamData.getInstance().getUserLoginNetworkType());
		assertEquals("sam.reader@example.com", StreamData.getInstance().getUserEmail());
		assertTrue(hasUser("sam.reader@example.com"));

		// Logging out of Facebook from the login options warns that the stream account ends too,
		// and confirming clears both logins.
		app.start(new Intent(RuntimeEnvironment.getApplication(), StreamPrefsActivity.class));
		StreamPrefsTest.clickRow(app, StreamPrefsTest.text("mazsdk_login_options"));
		StreamPrefsTest.clickRow(app, StreamPrefsTest.text("mazsdk_facebook"));
		assertEquals(StreamPrefsTest.text("mazsdk_stream_account_logout_message"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		StreamPrefsTest.confirm(app);
		assertFalse(StreamData.getInstance().isUserLoggedIn());
		assertFalse(FacebookHelper.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
	}

	@Test
	public void twitterLoginStopsAtItsMissingKeysAndLeavesTheFormOpen() throws Exception {
		openLogin();
		app.click("mazsdk_streamlogin_twtr");
		// Right after the tap the sign-in dialog has been shown; the wait lets it close once the
		// missing keys stop it.
		assertFalse(ShadowDialog.getShownDialogs().isEmpty()); // the sign-in dialog
		app.waitFor(5000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertFalse(StreamData.getInstance().isUserLoggedIn());
		assertTrue(app.top() instanceof StreamLoginActivity);
		// The Twitter button stays selected even though its login failed.
		assertTrue(app.find("mazsdk_streamlogin_twtr").isSelected());
	}
}
