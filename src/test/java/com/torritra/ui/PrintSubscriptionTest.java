package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torritra.superflymag1.R;
import com.torritra.testing.AndroidTabHost;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The print-subscription unlock: its login is sent to the subscriber server's stand-in, which refuses; the form checks its fields. */
@RunWith(RobolectricTestRunner.class)
public class PrintSubscriptionTest {

	private final AppDriver app = new AppDriver();

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	/** Launches, backs out of what opens over the storefront, waits for the feed, and opens the print-subscription form. */
	private void printSubscriptionForm() {
		// openStorefront takes care of whatever opens over the storefront and waits for it to
		// load; the form then opens from the printsubscribe control.
		app.openStorefront();
		app.click("printsubscribe");
		app.find("TabHost01");
	}

	private static JsonArray checks() throws IOException {
		return StandIn.state("www.vendor.example").getAsJsonArray("print_subscription");
	}

	/** Sends the form with the button and waits for the result dialog; returns the payload the stand-in received. */
	private JsonObject send(String button) throws IOException {
		// The count is taken before the click, so the new request is the entry at index before.
		int before = checks().size();
		app.click(button);
		// The result dialog has a window of its own, so every root view is searched for
		// printSubResult.
		app.waitFor(10000, () -> app.rootViews().stream().anyMatch(v -> v.findViewById(R.id.printSubResult) != null));
		JsonArray checks = checks();
		assertEquals(before + 1, checks.size());
		// The body is itself JSON text and has to be parsed a second time.
		return JsonParser.parseString(checks.get(before).getAsJsonObject().get("body").getAsString()).getAsJsonObject();
	}

	private String error(String field) {
		CharSequence error = ((EditText) app.find(field)).getError();
		// Null means the field has no error set.
		return error == null ? null : error.toString();
	}

	@Test
	public void aLoginIsSentAndTheRefusalShowsInTheMessageDialogEachTime() throws Exception {
		printSubscriptionForm();
		app.type("edit_login", "reader");
		app.type("edit_loginpassword", "secret");
		JsonObject sent = send("button_passwordlogin");
		assertEquals("superflymag1", sent.get("publisherid").getAsString());
		// This compares the serialized JSON text, so key order and the string "5" both count.
		assertEquals("{\"logintype\":\"5\",\"user\":\"reader\",\"password\":\"secret\"}", sent.get("subscriberdata").toString());
		String failed = RuntimeEnvironment.getApplication().getString(R.string.error_message_login_failed);
		assertEquals(failed, ((TextView) app.find("printSubResult")).getText().toString());

		// The first result dialog is closed and the UI settled before the second login is typed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		app.type("edit_email", "reader@example.com");
		// The zip code goes into edit_password; it is sent as zipCode.
		app.type("edit_password", "10115");
		sent = send("button_login");
		assertEquals("10115", sent.getAsJsonObject("subscriberdata").get("zipCode").getAsString());
		assertEquals(failed, ((TextView) app.find("printSubResult")).getText().toString());
	}

	@Test
	public void emptyOrMalformedFieldsAreCaughtByTheFormAndNothingIsSent() throws Exception {
		printSubscriptionForm();
		int before = checks().size();
		app.click("button_next");
		assertEquals("Account Number is required!", error("edit_account"));
		app.click("button_passwordlogin");
		assertEquals("Password is required!", error("edit_loginpassword"));
		app.type("edit_email", "reader@");
		app.click("button_login");
		assertEquals("Enter a Valid Email Address", error("edit_email"));
		app.click("button_next_mail");
		assertEquals("First Name is required!", error("edit_firstname"));
		assertEquals("City is required!", error("edit_city"));
		// This waits a second with no condition, so a request sent late would still show in the
		// count.
		app.waitFor(1000, null);
		assertEquals(before, checks().size());
	}

	@Test
	@Config(shadows = AndroidTabHost.class)
	public void theAccountAndMailingStepsAddTheirDetailsToTheEmailLoginThatIsSent() throws Exception {
		printSubscriptionForm();
		app.type("edit_account", "A-1001");
		app.click("button_next");
		app.type("edit_email", "reader@example.com");
		app.type("edit_password", "10115");
		// The account step adds account to the email login and makes logintype 1.
		assertEquals("{\"logintype\":\"1\",\"account\":\"A-1001\",\"email\":\"reader@example.com\",\"zipCode\":\"10115\"}",
				send("button_login").get("subscriberdata").toString());

		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Every shown dialog is cancelled and the form is reopened, so the mailing step starts
		// without the account entered before.
		ShadowDialog.getShownDialogs().forEach(android.app.Dialog::cancel);
		app.settle();
		app.click("printsubscribe");
		String[][] address = { { "edit_firstname", "Ada" }, { "edit_lastname", "Reader" }, { "edit_address1", "1 Long Road" },
				{ "edit_city", "Berlin" }, { "edit_state", "BE" }, { "edit_email", "ada@example.com" }, { "edit_password", "10115" } };
		for (String[] field : address) {
			app.type(field[0], field[1]);
		}
		app.click("button_next_mail");
		JsonObject sent = send("button_login").getAsJsonObject("subscriberdata");
		// The mailing step makes logintype 3 and sends its address fields with the email.
		assertEquals("3", sent.get("logintype").getAsString());
		assertEquals("1 Long Road", sent.get("address1").getAsString());
		assertEquals("ada@example.com", sent.get("email").getAsString());
	}
}
