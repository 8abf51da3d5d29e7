/*
 * Builds a publication feed as XML in memory, runs it through IssueFeedHandler with a SAX parser,
 * then reads the results back: issue rows through the app's content provider, and the price map
 * and localized-price flag from the Application. The second test parses three feeds in turn with
 * rising pub-last-modified values, changing a row and clearing the flag in between. This shows
 * what a later feed keeps, removes and flags when it replaces an earlier one.
 */
package com.torritra.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.ui.MagAppZineApp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The publication feed into the issues table and the price preferences, as MagAppZineApp.parseFeed runs it. */
@RunWith(RobolectricTestRunner.class)
public class IssueFeedHandlerTest {

	/**
	 * Robolectric's Application for the running test; the handler is given it, and the price
	 * assertions read its state back.
	 */
	private final MagAppZineApp app = (MagAppZineApp) RuntimeEnvironment.getApplication();

	/**
	 * Each issue string is "id,price" or "id,price,deleted". The id fills product-id and
	 * issue-name and ends the base path, and a third field becomes issue-deleted, so "c,1.99,yes"
	 * yields issue c marked deleted. Every issue gets the same cover date.
	 */
	private void parse(String modified, String... issues) throws Exception {
		StringBuilder xml = new StringBuilder("<publication><pub-last-modified>" + modified + "</pub-last-modified>");
		for (String issue : issues) {
			// Fields are split on commas, so a price in this helper can never hold one.
			String[] f = issue.split(",");
			xml.append("<issue><product-id>").append(f[0]).append("</product-id><issue-name>").append(f[0])
					.append("</issue-name><issue-price>").append(f[1]).append("</issue-price><cover-date>March 1, 2024</cover-date>")
					.append("<base-path>http://s3.vendor.example/bucket/").append(f[0]).append("</base-path>")
					.append(f.length > 2 ? "<issue-deleted>" + f[2] + "</issue-deleted>" : "").append("</issue>");
		}
		xml.append("</publication>");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, SAX hands the handler element names as local names.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), new IssueFeedHandler(app));
	}

	/** id, issue_price, issue_localized_price, cover_date, maz_product_id, download_progress of each issue row, by id. */
	private static List<String> issues() {
		List<String> rows = new ArrayList<>();
		// A null selection returns every issue row; ordering by product id lets each test compare
		// against a fixed list.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(IssueData.CONTENT_URI, new String[] { IssueData.PRODUCT_ID,
				IssueData.ISSUE_PRICE, IssueData.ISSUE_LOCALIZED_PRICE, IssueData.COVER_DATE, IssueData.MAZ_PRODUCT_ID, IssueData.DOWNLOAD_PROGRESS },
				null, null, IssueData.PRODUCT_ID)) {
			while (c.moveToNext()) {
				// Prices and dates are read as strings, so the stored form shows: fed "2.990" is
				// expected back as "2.99".
				rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getInt(5));
			}
		}
		return rows;
	}

	@Test
	public void issuesAreStoredWithTheirPricesAndDeletedOnesLeftOut() throws Exception {
		// Worked case: "$0.00" is expected stored as 0 in both price columns and "2.990" as 2.99.
		// The cover date "March 1, 2024" becomes 2024-03-01, and maz_product_id repeats the id.
		// Issue c, marked deleted, gets no row at all.
		parse("1", "a,$0.00", "b,2.990", "c,1.99,yes");
		assertEquals(List.of("a 0 0 2024-03-01 a 0", "b 2.99 2.99 2024-03-01 b 0"), issues());
		assertEquals("2.99", app.getProductIdToPriceMap().get("b"));
		assertTrue(app.shouldUpdateLocalizedPrices());
	}

	@Test
	public void aNewerFeedDropsTheIssuesItNoLongerHasKeepsTheOthersStateAndFlagsChangedPrices() throws Exception {
		// Baseline feed; marking a as downloaded (progress 101) and clearing the flag lets the
		// next parses show exactly what they change.
		parse("1", "a,0", "b,2.99", "c,1.99");
		ContentValues downloaded = new ContentValues();
		downloaded.put(IssueData.DOWNLOAD_PROGRESS, 101);
		app.getContentResolver().update(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, "a"), downloaded, null, null);
		app.setShouldUpdateLocalizedPrices(false);

		// Feed 2 deletes c: its row goes, a keeps progress 101, and the flag stays off because no
		// price changed.
		parse("2", "a,0", "b,2.99", "c,1.99,yes");
		assertEquals(List.of("a 0 0 2024-03-01 a 101", "b 2.99 2.99 2024-03-01 b 0"), issues());
		assertFalse(app.shouldUpdateLocalizedPrices());

		// Feed 3 raises b from 2.99 to 3.49: issue_price takes the new value while the localized
		// price keeps 2.99, and the flag is set again.
		parse("3", "a,0", "b,3.49");
		assertEquals("b 3.49 2.99 2024-03-01 b 0", issues().get(1));
		assertTrue(app.shouldUpdateLocalizedPrices());
	}
}
