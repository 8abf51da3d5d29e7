package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.reader.MazReader;
import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Downloading issues from the storefront and opening them by deep link; the free issue is "Autumn 2024". */
@RunWith(RobolectricTestRunner.class)
public class IssueTest {

	/**
	 * The "Autumn 2024" cell downloads this product; the tests read its provider row by this id.
	 */
	private static final String FREE = "com.torritra.superflymag1.issue3";
	/**
	 * The "Summer 2024" cell's preview and the first deep link act on this product's row.
	 */
	private static final String PAID = "com.torritra.superflymag1.issue2";

	private final AppDriver app = new AppDriver();

	@Before
	public void standIn() throws Exception {
		// After the first call in the JVM this returns at once, so running it before every test
		// costs little.
		StandIn.start();
	}

	private void storefront() {
		app.launch();
		// When something other than the grid is on top, popToStorefront presses back and reports
		// false, so the wait goes on until the grid is on top and has bound the "Spring 2024"
		// cell.
		app.waitFor(15000, () -> app.top() instanceof PublicationGridActivity ? cell("Spring 2024") != null : popToStorefront());
		assertTrue(app.top() instanceof PublicationGridActivity);
	}

	/**
	 * Always returns false, so it can sit inside a wait condition for its back press alone.
	 */
	private boolean popToStorefront() {
		app.back();
		return false;
	}

	/** The grid's cell of the issue with that title, or null. */
	private View cell(String title) {
		GridView grid = (GridView) app.find("gridView");
		// GridView children are only the cells that are laid out, so a cell that is not laid out
		// gives null.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (title.equals(((TextView) cell.findViewById(R.id.issue_title)).getText().toString())) {
				return cell;
			}
		}
		return null;
	}

	private static int column(String productId, String column) {
		Uri uri = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId);
		// The URI selects one issue by product id, and the projection has one column, so index 0
		// is that column.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, null, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** Whether the grid's cursor has the value in the issue's row, as its cells are bound. */
	private boolean gridHolds(String productId, String column, int value) {
		// This reads the adapter's own cursor rather than the provider, because the provider row
		// can change before the grid has taken up a new cursor.
		Cursor c = ((CursorAdapter) ((GridView) app.find("gridView")).getAdapter()).getCursor();
		for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
			if (productId.equals(c.getString(c.getColumnIndex(IssueData.PRODUCT_ID)))) {
				return c.getInt(c.getColumnIndex(column)) == value;
			}
		}
		return false;
	}

	private Activity deepLink(String productId, int page) {
		// issue_page is the page number as the link gives it; test three shows it landing on pager
		// item page minus one.
		Uri uri = Uri.parse("superflymag://mazreader?issue_id=" + productId + "&issue_page=" + page);
		// setClass sends the link straight to PublicationGridActivity, so the test does not depend
		// on intent-filter resolution.
		return app.start(new Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), PublicationGridActivity.class));
	}

	private static File pages(String productId) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + productId + "/full_pages");
	}

	@Test
	public void theFreeIssueDownloadsFromItsCellAndItsPagesLieUnzipped() {
		storefront();
		Set<Integer> progress = new TreeSet<>();
		// This watches only the free issue's row and records the progress value read at each
		// change. The TreeSet folds repeated values together.
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
				Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, FREE), false, new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						progress.add(column(FREE, IssueData.DOWNLOAD_PROGRESS));
					}
				});
		// "Download" is shown because the free issue needs no purchase.
		Button button = cell("Autumn 2024").findViewById(R.id.purchase_button);
		assertEquals("Download", button.getText().toString());
		button.performClick();
		app.waitFor(20000, () -> "Read".equals(((Button) cell("Autumn 2024").findViewById(R.id.purchase_button)).getText().toString()));
		assertEquals("Read", ((Button) cell("Autumn 2024").findViewById(R.id.purchase_button)).getText().toString());
		// A finished download leaves 101 in the row, not 100.
		assertEquals(101, column(FREE, IssueData.DOWNLOAD_PROGRESS));
		// At least one value strictly between 0 and 100 must have been seen, which proves progress
		// was written during the download. The set is printed if the check fails.
		assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 100));
		// File.list gives no fixed order, so the names are sorted first. Six pages plus the thumbs
		// folder are expected.
		assertEquals(List.of("page001.jpg", "page002.jpg", "page003.jpg", "page004.jpg", "page005.jpg", "page006.jpg", "thumbs"),
				new TreeSet<>(List.of(pages(FREE).list())).stream().toList());
		assertEquals(6, new File(pages(FREE), "thumbs").list().length);
		// The downloaded archive must be gone once its pages are unpacked.
		assertFalse(new File(pages(FREE), "full_pages.zip").exists());
	}

	@Test
	public void aPaidIssuesPreviewDownloadsAndOpensInTheReader() {
		storefront();
		Button preview = cell("Summer 2024").findViewById(R.id.preview_button);
		assertEquals(View.VISIBLE, preview.getVisibility());
		preview.performClick();
		// Preview and full download have progress columns of their own, so a finished preview
		// (101) leaves the download at 0.
		app.waitFor(20000, () -> column(PAID, IssueData.PREVIEW_PROGRESS) == 101);
		assertEquals(0, column(PAID, IssueData.DOWNLOAD_PROGRESS));
		// The second click should open the reader, so the test waits until the grid's cursor, and
		// not just the provider, shows the finished preview.
		app.waitFor(5000, () -> gridHolds(PAID, IssueData.PREVIEW_PROGRESS, 101));
		((Button) cell("Summer 2024").findViewById(R.id.preview_button)).performClick();
		app.settle();
		assertTrue(app.top() instanceof MazReader);
		assertTrue(app.top().getIntent().getBooleanExtra(MazReader.IS_PREVIEW_EXTRA, false));
		assertEquals(2, ((ViewPager) app.top().findViewById(R.id.oneImagePager)).getAdapter().getCount());
	}

	@Test
	public void theDeepLinkOffersAnIssueNotDownloadedAndOpensADownloadedOneAtItsPage() {
		storefront();
		// The paid issue is not downloaded, so the link brings up a purchase offer rather than the
		// reader.
		deepLink(PAID, 2);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchase", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals("Purchase Not Completed", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// A purchase that did not complete changes neither the purchase status nor the progress.
		assertEquals(0, column(PAID, IssueData.PURCHASE_STATUS));
		assertEquals(0, column(PAID, IssueData.DOWNLOAD_PROGRESS));

		// The free issue needs no purchase, so its offer is a download.
		deepLink(FREE, 4);
		offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Need To Download Content", String.valueOf(shadowOf(offer).getTitle()));
		assertEquals("Download", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(20000, () -> column(FREE, IssueData.DOWNLOAD_PROGRESS) == 101);
		assertEquals(101, column(FREE, IssueData.DOWNLOAD_PROGRESS));

		// The issue is downloaded by now, so the same link opens the reader.
		Activity reader = deepLink(FREE, 4);
		assertTrue(reader instanceof MazReader);
		// Page 4 of the link is item 3 of the zero-based pager, while the row stores 4 as given.
		assertEquals(3, ((ViewPager) reader.findViewById(R.id.oneImagePager)).getCurrentItem());
		assertEquals(4, column(FREE, IssueData.LAST_READ_PAGE));
	}

	@Test
	public void pagesListInPageOrderWithoutFolders() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
		// A trailing slash marks a name made as a folder. The other names mix number widths and a
		// non-page file.
		for (String name : new String[] { "page10.jpg", "page2.jpg", "page1.jpg", "thumbs/", "cover.jpg", "page02b.jpg" }) {
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			assertTrue(name.endsWith("/") ? f.mkdir() : f.createNewFile());
		}
		List<String> names = IssueGridAdapter.getPages(dir).stream().map(p -> new File(p).getName()).toList();
		// Plain string order would give cover, page02b, page1, page10, page2, so this expects
		// page10 after page2 and the folder to be left out.
		assertEquals(List.of("cover.jpg", "page1.jpg", "page02b.jpg", "page2.jpg", "page10.jpg"), names);
		// A folder that does not exist yields an empty list.
		assertEquals(List.of(), IssueGridAdapter.getPages(new File(dir, "none")));
	}
}
