/*
 * Drives the storefront under Robolectric to buy issues and subscriptions, then checks the
 * provider rows, alert titles and button texts that each purchase leaves. Each test calls
 * StandIn.start() and reaches the grid through AppDriver. PaidStore.set(true) is called before a
 * purchase that is meant to succeed, and the @After method sets it back to false. Helpers read the
 * results back: purchaseButton and purchaseText find an issue's cell from a position derived from
 * its product id, and bought and column query the content provider for one column of one row.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.SubscriptionData;
import com.torritra.s3helper.S3Downloader;
import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.PaidStore;
import com.torritra.testing.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying issues and subscriptions from the storefront through the billing stand-in, and the free ones. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * The issue ids end in their issue number, which position() reads. The subscription ids
	 * contain ".sub.", which bought() uses to pick the subscription table.
	 */
	private static final String FREE_ISSUE = "com.torritra.superflymag1.issue3";
	private static final String PAID_ISSUE = "com.torritra.superflymag1.issue2";
	private static final String MONTH = "com.torritra.superflymag1.sub.1month";
	private static final String YEAR = "com.torritra.superflymag1.sub.12months";
	private static final String FREE_SUBSCRIPTION = "com.torritra.superflymag1.sub.free.1month";

	private final AppDriver app = new AppDriver();

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	/**
	 * PaidStore.set is static, so the paid flag is cleared after every test, whether or not it
	 * passed, and does not carry into the next test.
	 */
	@After
	public void unpaid() {
		PaidStore.set(false);
	}

	/** Launches, backs out of what opens over the storefront and waits for the feed's issues. */
	private void storefront() {
		app.openStorefront();
	}

	/** The purchase button of the issue's cell on screen (newest first: issue3, issue2, issue1). */
	private Button purchaseButton(String productId) {
		GridView grid = (GridView) app.find("gridView");
		return (Button) grid.getChildAt(position(productId)).findViewById(R.id.purchase_button);
	}

	/**
	 * Parses only the last character of the id and maps the newest issue to index 0: issue3 gives
	 * 3 - 3 = 0, issue2 gives 1 and issue1 gives 2. An id ending in a non-digit throws
	 * NumberFormatException.
	 */
	private static int position(String productId) {
		return 3 - Integer.parseInt(productId.substring(productId.length() - 1));
	}

	/** The purchase button's text as the grid's adapter binds the issue's cell, once it shows the text expected. */
	private String purchaseText(String productId, String expected) {
		GridView grid = (GridView) app.find("gridView");
		// Asks the adapter to bind a fresh cell instead of reading the on-screen child, so the
		// text reflects the adapter's current data even before the grid lays out again.
		java.util.function.Supplier<String> text = () -> ((Button) grid.getAdapter().getView(position(productId), null, grid)
				.findViewById(R.id.purchase_button)).getText().toString();
		// Polls for up to 5000 ms. The text is then read once more and returned, so the caller's
		// assertion sees the actual label.
		app.waitFor(5000, () -> text.get().startsWith(expected));
		return text.get();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String column(Uri base, String id, String column) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(base, id),
				new String[] { column }, null, null, null)) {
			// Returns null when no row has the id, so bought() reports false for an unknown
			// product.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Chooses the table from ".sub." in the id. Only a purchase_status of "1" counts as bought;
	 * any other value, or a missing row, does not.
	 */
	private static boolean bought(String productId) {
		Uri base = productId.contains(".sub.") ? SubscriptionData.CONTENT_ID_URI_BASE : IssueData.CONTENT_ID_URI_BASE;
		return "1".equals(column(base, productId, "purchase_status"));
	}

	private static String latestAlertTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private TableLayout openSubscriptionDialog() {
		app.click("subscribeFor");
		return (TableLayout) app.find("subscription_table");
	}

	/**
	 * Matches rows by the price button's tag, not by their order, and fails the test with an
	 * AssertionError when no row carries the id.
	 */
	private Button priceButton(TableLayout table, String productId) {
		for (int i = 0; i < table.getChildCount(); i++) {
			Button price = (Button) table.getChildAt(i).findViewById(R.id.subscription_price);
			if (productId.equals(price.getTag())) {
				return price;
			}
		}
		throw new AssertionError("no row for " + productId);
	}

	@Test
	public void buyingAPaidIssueFromTheUnpaidStoreLeavesItLockedAndSaysSo() {
		storefront();
		purchaseButton(PAID_ISSUE).performClick();
		app.settle();
		// With the unpaid store, the click ends in a failure alert, the issue stays unbought with
		// download progress "0", and the cell still offers it for purchase.
		assertEquals("Purchase Not Completed", latestAlertTitle());
		assertFalse(bought(PAID_ISSUE));
		assertEquals("0", column(IssueData.CONTENT_ID_URI_BASE, PAID_ISSUE, IssueData.DOWNLOAD_PROGRESS));
		assertTrue(purchaseText(PAID_ISSUE, string(R.string.purchase_for)).startsWith(string(R.string.purchase_for)));
	}

	@Test
	public void withTheStoreSetToPaidABoughtIssueUnlocksAndDownloads() {
		PaidStore.set(true);
		storefront();
		purchaseButton(PAID_ISSUE).performClick();
		// Waits up to 20 s for the progress column to reach
		// S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE. The constant is compared as a string because
		// column() reads through getString.
		app.waitFor(20000, () -> String.valueOf(S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE)
				.equals(column(IssueData.CONTENT_ID_URI_BASE, PAID_ISSUE, IssueData.DOWNLOAD_PROGRESS)));
		assertTrue(bought(PAID_ISSUE));
		assertEquals(String.valueOf(S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE), column(IssueData.CONTENT_ID_URI_BASE, PAID_ISSUE, IssueData.DOWNLOAD_PROGRESS));
		assertEquals(string(R.string.read), purchaseText(PAID_ISSUE, string(R.string.read)));
	}

	@Test
	public void aFreeIssueUnlocksWithoutTheStore() {
		storefront();
		purchaseButton(FREE_ISSUE).performClick();
		app.settle();
		assertTrue(bought(FREE_ISSUE));
		// A free issue is bought with no alert at all, unlike the failure path of the unpaid paid
		// issue.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theSubscriptionDialogListsTheFeedsSubscriptionsAndOpensTheLegalPages() {
		storefront();
		TableLayout table = openSubscriptionDialog();
		// Three rows: the free, the monthly and the yearly subscription.
		assertEquals(3, table.getChildCount());
		assertEquals(string(R.string.free), priceButton(table, FREE_SUBSCRIPTION).getText().toString());
		Button month = priceButton(table, MONTH);
		assertEquals("$1.99", month.getText().toString());
		assertEquals("1 month with a 7 days free trial",
				((TextView) ((View) month.getParent()).findViewById(R.id.subscription_period)).getText().toString());
		assertEquals("12 months", ((TextView) ((View) priceButton(table, YEAR).getParent()).findViewById(R.id.subscription_period)).getText().toString());

		// The negative button opens the privacy policy page and the positive button opens the
		// terms of use. The dialog is opened again between the two clicks, after backing out of
		// the first page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.settle();
		assertTrue(app.top() instanceof MazWebActivity);
		assertEquals("http://www.vendor.example/legal/app/privacypolicy", app.top().getIntent().getStringExtra("web_url"));
		app.back();
		openSubscriptionDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals("http://www.vendor.example/legal/app/termsofuse", app.top().getIntent().getStringExtra("web_url"));
	}

	@Test
	public void theSubscriptionAndPrintDialogsShowTheCoversThatTheGridShows() {
		storefront();
		// the grid's three cells, as a user scrolls through them, each with its cover loaded
		GridView grid = (GridView) app.find("gridView");
		List<ImageView> covers = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			covers.add((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.issue_icon_image));
		}
		// Compares the exact class, so a drawable of another class, including a subclass of
		// BitmapDrawable, does not count as a loaded cover.
		app.waitFor(10000, () -> covers.stream().allMatch(c -> c.getDrawable().getClass() == BitmapDrawable.class));
		openSubscriptionDialog();
		for (String cover : new String[] { "LeftImage", "CenterImage", "RightImage" }) {
			assertEquals(cover, View.VISIBLE, app.find(cover).getVisibility());
		}
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// After the subscription dialog is dismissed, the print offer's screen shows the centre
		// cover as well.
		app.click("printsubscribe");
		assertEquals(View.VISIBLE, app.find("ScrollView01").findViewById(R.id.CenterImage).getVisibility());
	}

	@Test
	public void buyingASubscriptionFromTheUnpaidStoreLeavesItUnboughtAndSaysSo() {
		storefront();
		priceButton(openSubscriptionDialog(), YEAR).performClick();
		app.settle();
		assertEquals("Purchase Not Completed", latestAlertTitle());
		// A failed subscription also leaves the paid issue locked, and the subscribe button stays
		// visible.
		assertFalse(bought(YEAR));
		assertFalse(bought(PAID_ISSUE));
		assertEquals(View.VISIBLE, app.find("subscribeFor").getVisibility());
	}

	@Test
	public void aFreeSubscriptionUnlocksTheIssuesWithoutTheStore() {
		storefront();
		priceButton(openSubscriptionDialog(), FREE_SUBSCRIPTION).performClick();
		app.settle();
		assertTrue(bought(FREE_SUBSCRIPTION));
		// The free subscription unlocks the paid issue: its cell then offers a download, and the
		// alert shown carries the digital subscription title.
		assertTrue(bought(PAID_ISSUE));
		assertEquals(string(R.string.download), purchaseText(PAID_ISSUE, string(R.string.download)));
		assertEquals(string(R.string.digital_subscription_title), latestAlertTitle());
	}

	@Test
	public void withTheStoreSetToPaidTheFreeTrialButtonBuysThePreferredTrialSubscription() {
		PaidStore.set(true);
		storefront();
		// The free-trial button carries the monthly subscription id as its tag. Clicking it buys
		// that subscription, unlocks the paid issue, hides the button and shows the
		// active-subscription view.
		assertEquals(MONTH, app.find("freetrialsubscribe").getTag());
		app.click("freetrialsubscribe");
		assertTrue(bought(MONTH));
		assertTrue(bought(PAID_ISSUE));
		assertEquals(View.GONE, app.find("freetrialsubscribe").getVisibility());
		assertEquals(View.VISIBLE, app.find("active_digital_subscription").getVisibility());
	}
}
