/*
 * Exercises PublicationProvider through the application's ContentResolver. Issue rows are
 * inserted, updated by product id and listed. Link rows are inserted, then queried and deleted by
 * product id. The last check is an insert to a path the provider does not match.
 */
package com.torritra.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicationProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private void insertIssue(String id, String coverDate) {
		ContentValues v = new ContentValues();
		v.put(IssueData.PRODUCT_ID, id);
		v.put(IssueData.ISSUE_NAME, "Issue " + id);
		v.put(IssueData.COVER_DATE, coverDate);
		// The test expects insert to return the table's CONTENT_URI itself, not a URI naming the
		// new row.
		assertEquals(IssueData.CONTENT_URI, resolver.insert(IssueData.CONTENT_URI, v));
	}

	@Test
	public void issuesAreStoredUpdatedAndListedNewestFirst() {
		insertIssue("com.mag.jan", "2026-01-01");
		insertIssue("com.mag.feb", "2026-02-01");

		ContentValues progress = new ContentValues();
		progress.put(IssueData.DOWNLOAD_PROGRESS, 40);
		// CONTENT_ID_URI_BASE plus a product id addresses one issue; an update count of 1 shows
		// only feb matched.
		Uri feb = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, "com.mag.feb");
		assertEquals(1, resolver.update(feb, progress, null, null));

		// With no sort order given, the test expects feb (the later cover date) first, so the
		// default order is newest cover date first.
		try (Cursor c = resolver.query(IssueData.CONTENT_URI, null, null, null, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("com.mag.feb", c.getString(c.getColumnIndexOrThrow(IssueData.PRODUCT_ID)));
			assertEquals(40, c.getInt(c.getColumnIndexOrThrow(IssueData.DOWNLOAD_PROGRESS)));
		}
	}

	@Test
	public void aLinkUriSelectsTheLinksOfOneProduct() {
		// Product a gets two links and b one; link ids run 1 to 3, so each row is distinct.
		String[] products = { "a", "a", "b" };
		for (int i = 0; i < products.length; i++) {
			String product = products[i];
			ContentValues v = new ContentValues();
			v.put(LinkData.LINK_ID, i + 1);
			v.put(LinkData.PRODUCT_ID, product);
			v.put(LinkData.PAGE, 1);
			v.put(LinkData.LINK_URL, "http://example/" + product);
			resolver.insert(LinkData.CONTENT_URI, v);
		}
		// On the link table the appended segment selects by product id, not link id: "a" matches
		// both of a's links.
		try (Cursor c = resolver.query(Uri.withAppendedPath(LinkData.CONTENT_ID_URI_BASE, "a"), null, null, null, null)) {
			assertEquals(2, c.getCount());
		}
		assertEquals(1, resolver.delete(Uri.withAppendedPath(LinkData.CONTENT_ID_URI_BASE, "b"), null, null));
		// An unmatched path yields Uri.EMPTY; == checks it is that very constant.
		assertTrue(resolver.insert(Uri.parse("content://" + PublicationProvider.AUTHORITY + "/nothing"), new ContentValues()) == Uri.EMPTY);
	}
}
