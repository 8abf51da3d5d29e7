/*
 * Calls MagAppZineApp's purchase methods directly against the content provider, with no screen
 * launched, to pin down the subscription rules. A bought subscription records a start date and an
 * end date from the period its id names, and it unlocks the issues whose cover date falls before
 * that end. A subscription that has run out, an individually bought issue and a product that is
 * neither issue nor subscription are checked for what each unlocks. Rows are written with insert
 * and read back with value through the content resolver.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.SubscriptionData;
import com.torritra.ui.MagAppZineApp.PurchaseStatus;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a purchase records and what a subscription unlocks, for how long (MagAppZineApp). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {

	/**
	 * The same pattern as the purchase times passed to setPurchaseStatus and as the dates stored
	 * in the start and end columns.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final MagAppZineApp theApp = (MagAppZineApp) RuntimeEnvironment.getApplication();

	/**
	 * Inserts a row holding only its _id and one column, so every other column takes whatever the
	 * provider supplies.
	 */
	private void insert(Uri table, String id, String column, String value) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put(column, value);
		theApp.getContentResolver().insert(table, v);
	}

	private String value(Uri base, String id, String column) {
		try (Cursor c = theApp.getContentResolver().query(Uri.withAppendedPath(base, id), new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private boolean issueBought(String id) {
		return "1".equals(value(IssueData.CONTENT_ID_URI_BASE, id, IssueData.PURCHASE_STATUS));
	}

	@Test
	public void aBoughtSubscriptionRunsForThePeriodItsIdNamesAndUnlocksTheIssuesUpToItsEnd() {
		insert(IssueData.CONTENT_URI, "mag.old", IssueData.COVER_DATE, "2024-01-01");
		// One cover date lies before any 12-month end counted from now, and the other lies far
		// after it, so only the first issue is unlocked.
		insert(IssueData.CONTENT_URI, "mag.later", IssueData.COVER_DATE, "2999-01-01");
		insert(SubscriptionData.CONTENT_URI, "mag.sub.12months", SubscriptionData.SUBSCRIPTION_PRICE, "19.99");
		String now = LocalDateTime.now().format(DATE);

		theApp.setPurchaseStatus("mag.sub.12months", PurchaseStatus.SUCCESSFUL, now, false);

		assertEquals(now, value(SubscriptionData.CONTENT_ID_URI_BASE, "mag.sub.12months", SubscriptionData.SUBSCRIPTION_START_DATE));
		// The end is the start plus twelve calendar months, taken from "12months" in the id.
		assertEquals(LocalDateTime.parse(now, DATE).plusMonths(12).format(DATE),
				value(SubscriptionData.CONTENT_ID_URI_BASE, "mag.sub.12months", SubscriptionData.SUBSCRIPTION_END_DATE));
		assertTrue(theApp.hasSubscriptionPurchased());
		assertTrue(issueBought("mag.old"));
		assertFalse(issueBought("mag.later"));
	}

	@Test
	public void nothingButALiveBoughtSubscriptionUnlocksIssuesOrCountsAsOne() {
		insert(IssueData.CONTENT_URI, "mag.old", IssueData.COVER_DATE, "2024-01-01");
		insert(IssueData.CONTENT_URI, "mag.bought", IssueData.COVER_DATE, "2024-02-01");
		insert(SubscriptionData.CONTENT_URI, "mag.sub.1month", SubscriptionData.SUBSCRIPTION_PRICE, "1.99");
		insert(SubscriptionData.CONTENT_URI, "mag.sub.12months", SubscriptionData.SUBSCRIPTION_PRICE, "19.99");

		// bought long ago: it has run out
		theApp.setPurchaseStatus("mag.sub.1month", PurchaseStatus.SUCCESSFUL, "2020-01-15 12:00:00", false);
		// The "1month" id yields an end exactly one calendar month after the given purchase time.
		// That end is long past, so this subscription neither counts as purchased nor unlocks
		// issues.
		assertEquals("2020-02-15 12:00:00", value(SubscriptionData.CONTENT_ID_URI_BASE, "mag.sub.1month", SubscriptionData.SUBSCRIPTION_END_DATE));
		// one issue restored as bought, and a product that is neither issue nor subscription (the print offer)
		theApp.setPurchaseStatus("mag.bought", PurchaseStatus.SUCCESSFUL, LocalDateTime.now().format(DATE), true);
		theApp.setPurchaseStatus("@CONFIG.PRINT_SUBSCRIPTION_INAPP@", PurchaseStatus.SUCCESSFUL, LocalDateTime.now().format(DATE), false);
		// Once unlockIssues has run, only the individually bought issue is marked bought; the
		// expired subscription leaves the older issue locked.
		theApp.unlockIssues();

		assertFalse(theApp.hasSubscriptionPurchased());
		assertFalse(issueBought("mag.old"));
		assertTrue(issueBought("mag.bought"));
		// The yearly subscription, never bought, reads "0".
		assertEquals("0", value(SubscriptionData.CONTENT_ID_URI_BASE, "mag.sub.12months", SubscriptionData.PURCHASE_STATUS));
	}
}
