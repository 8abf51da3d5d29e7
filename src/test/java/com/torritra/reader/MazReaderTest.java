package com.torritra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.PaidStore;
import com.torritra.testing.StandIn;
import com.torritra.ui.MazWebActivity;
import com.torritra.ui.PublicationGridActivity;
import com.torritra.ui.VideoPlayer;
import com.torritra.views.CustomImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading the free issue (6 portrait pages of 120x160; its links: web on page 1, to page 5 on page 2, video on page 4). */
@RunWith(RobolectricTestRunner.class)
public class MazReaderTest {

	/**
	 * The grid's first cell, which button() checks by its "Autumn 2024" title.
	 */
	private static final String FREE = "com.torritra.superflymag1.issue3";
	/** A paid issue with an auto-trigger link to a web page on page 3. */
	private static final String SUMMER = "com.torritra.superflymag1.issue2";

	/**
	 * JUnit makes a new test instance per test, so each test has its own driver and activity
	 * stack.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	@After
	public void unpaid() {
		// JUnit runs this even when a test fails, so a test that sets the paid state cannot leak
		// it into the next.
		PaidStore.set(false);
	}

	/** The purchase button of the free issue's cell (the grid's first, newest cover date). */
	private Button button() {
		GridView grid = (GridView) app.find("gridView");
		// getChildAt(0) is the first laid-out cell; it is the adapter's first only while the grid
		// is scrolled to the top.
		View cell = grid.getChildAt(0);
		assertEquals("Autumn 2024", ((TextView) cell.findViewById(R.id.issue_title)).getText().toString());
		return (Button) cell.findViewById(R.id.purchase_button);
	}

	/** From the launcher: downloads the free issue from its cell and opens it with its Read button. */
	private MazReader read() {
		storefront();
		button().performClick();
		// The button's text turning to "Read" is taken as the end of the download; 20 s bounds the
		// wait.
		app.waitFor(20000, () -> "Read".equals(button().getText().toString()));
		return open();
	}

	/** Opens the downloaded free issue from the storefront, once the grid knows the page last read. */
	private MazReader open() {
		CursorAdapter grid = (CursorAdapter) ((GridView) app.find("gridView")).getAdapter();
		// Waits until the grid's cursor holds the stored LAST_READ_PAGE, so the click opens the
		// reader at that page and not an older one.
		app.waitFor(5000, () -> grid.getCursor().moveToFirst()
				&& grid.getCursor().getInt(grid.getCursor().getColumnIndex(IssueData.LAST_READ_PAGE)) == lastReadPage());
		button().performClick();
		// settle lets the driver follow the activity the click starts, so top() is the reader.
		app.settle();
		assertTrue(app.top() instanceof MazReader);
		return (MazReader) app.top();
	}

	private static int column(String productId, String column) {
		Uri uri = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId);
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, null, null, null)) {
			// The product must have a row: the result of moveToFirst goes unchecked, and getInt on
			// an empty cursor throws.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static int lastReadPage() {
		// Stored pages count from 1 while pager items count from 0: item 2 is stored as page 3.
		return column(FREE, IssueData.LAST_READ_PAGE);
	}

	private ViewPager pager(int id) {
		return (ViewPager) app.top().findViewById(id);
	}

	private void turnTo(ViewPager pager, int position) {
		// No smooth scroll; the 500 ms wait lets page-change handling store the page and run any
		// link.
		pager.setCurrentItem(position, false);
		app.waitFor(500, null);
	}

	/** The page view shown by the one-page pager. */
	private CustomImageView shownPage() {
		ViewPager pager = pager(R.id.oneImagePager);
		// ViewPager keeps neighbouring pages as children; decor children are not pages, and the
		// shown page is the one whose left edge equals the scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
				continue;
			}
			if (child.getLeft() - pager.getScrollX() == 0) {
				return child.findViewById(R.id.oneImage);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** A point of the shown page, given in pixels of the page image file (120x160), in the page view's pixels. */
	private float[] onPage(CustomImageView page, float x, float y) {
		// The page image may be set after the page view is; the mapping needs its drawable.
		app.waitFor(5000, () -> page.getDrawable() != null);
		// File pixels scale to the drawable's intrinsic size, then the image matrix maps them into
		// the view. For a 240x320 drawable, (40,35) becomes (80,70) before the matrix. The padding
		// is added because the matrix works inside the view's padding.
		float[] point = { x * page.getDrawable().getIntrinsicWidth() / 120f, y * page.getDrawable().getIntrinsicHeight() / 160f };
		page.getImageMatrix().mapPoints(point);
		return new float[] { page.getPaddingLeft() + point[0], page.getPaddingTop() + point[1] };
	}

	/** Taps a point of the shown page (in pixels of its image file) through the activity. */
	private void tapPage(float x, float y) {
		CustomImageView page = shownPage();
		float[] point = onPage(page, x, y);
		int[] at = new int[2];
		// View pixels plus the view's place in the window give window coordinates, which the
		// activity's dispatchTouchEvent expects.
		page.getLocationInWindow(at);
		Activity reader = app.top();
		long now = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + point[0], at[1] + point[1], 0));
		// The up event comes 50 ms after the down at the same point, so it reads as a tap rather
		// than a drag.
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + point[0], at[1] + point[1], 0));
		app.settle();
	}

	/** The colour of the shown page as drawn at a point (in pixels of its image file). */
	private int drawnAt(float x, float y) {
		CustomImageView page = shownPage();
		float[] point = onPage(page, x, y);
		// Only the page view is drawn, so view pixels index the bitmap directly; the cast
		// truncates the mapped point.
		Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(drawn));
		return drawn.getPixel((int) point[0], (int) point[1]);
	}

	/** From the launcher to the storefront with the feed's issues. */
	private void storefront() {
		app.launch();
		app.waitFor(15000, () -> {
			// Whatever opens over the storefront is backed out of until the storefront is on top;
			// 3 cells are the feed's issues.
			if (!(app.top() instanceof PublicationGridActivity)) {
				app.back();
				return false;
			}
			return ((GridView) app.find("gridView")).getChildCount() == 3;
		});
	}

	private Activity deepLink(String productId, int page) {
		Uri uri = Uri.parse("superflymag://mazreader?issue_id=" + productId + "&issue_page=" + page);
		// The deep link is sent explicitly to PublicationGridActivity, which decides what it
		// opens; start returns the top after settling.
		return app.start(new Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), PublicationGridActivity.class));
	}

	@Test
	public void pagesTurnOneByOneInPortraitAndInSpreadsInLandscapeFromTheLastReadPage() {
		read();
		ViewPager one = pager(R.id.oneImagePager);
		assertEquals(View.VISIBLE, one.getVisibility());
		// A freshly downloaded issue opens at item 0.
		assertEquals(0, one.getCurrentItem());
		turnTo(one, 2);
		assertEquals(3, lastReadPage());

		app.back();
		open();
		// Reopening restores item 2, the stored page 3.
		assertEquals(2, pager(R.id.oneImagePager).getCurrentItem());

		app.rotate(true);
		ViewPager two = pager(R.id.twoImagePager);
		assertEquals(View.VISIBLE, two.getVisibility());
		assertEquals(View.GONE, pager(R.id.oneImagePager).getVisibility());
		// spreads: cover, 2-3, 4-5, 6
		assertEquals(1, two.getCurrentItem());
		turnTo(two, 2);
		// Spread 2 holds pages 4 and 5; the stored page is the spread's first, 4.
		assertEquals(4, lastReadPage());
		app.rotate(false);
		// Back in portrait, page 4 is item 3.
		assertEquals(3, pager(R.id.oneImagePager).getCurrentItem());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePagesLinksShowAndATappedOneOpensItsWebPageItsPageOrItsVideo() {
		read();
		// The link area at (40,35) on page 1 is expected drawn differently from plain spots.
		// (100,140) and (100,10) are expected to match each other.
		assertNotEquals(drawnAt(100, 140), drawnAt(40, 35));
		assertEquals(drawnAt(100, 140), drawnAt(100, 10));
		tapPage(40, 35);
		assertTrue(app.top() instanceof MazWebActivity);
		assertEquals("http://www.vendor.example/superflymag/autumn/coats", app.top().getIntent().getStringExtra(MazWebActivity.WEB_URL_EXTRA));
		app.back();

		turnTo(pager(R.id.oneImagePager), 1);
		// (100,140) on page 2 holds no link: the pager stays on item 1 and no activity starts.
		tapPage(100, 140);
		assertEquals(1, pager(R.id.oneImagePager).getCurrentItem());
		assertTrue(app.top() instanceof MazReader);
		// Page 2's link to page 5 moves the pager to item 4 and stores page 5.
		tapPage(35, 95);
		assertEquals(4, pager(R.id.oneImagePager).getCurrentItem());
		assertEquals(5, lastReadPage());

		turnTo(pager(R.id.oneImagePager), 3);
		// Page 4's video link opens VideoPlayer with the video URL as an extra.
		tapPage(50, 60);
		assertTrue(app.top() instanceof VideoPlayer);
		assertEquals("http://www.youtube.com/watch?v=sfm2024autumn", app.top().getIntent().getStringExtra(VideoPlayer.VIDEO_URL_EXTRA));
	}

	@Test
	public void aPagesAutoTriggerLinkOpensWhenThePageComesIntoView() {
		// The paid state lets the summer issue be downloaded.
		PaidStore.set(true);
		storefront();
		deepLink(SUMMER, 2);
		// The first deep link to an issue not yet downloaded shows a dialog; its positive button
		// starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Progress 101 marks the download as complete, as the feed test also treats it.
		app.waitFor(20000, () -> column(SUMMER, IssueData.DOWNLOAD_PROGRESS) == 101);
		// Once downloaded, the same deep link opens the reader at issue_page 2, which is item 1.
		assertTrue(deepLink(SUMMER, 2) instanceof MazReader);
		assertEquals(1, pager(R.id.oneImagePager).getCurrentItem());
		// Page 3 comes into view without a tap, and its auto-trigger link opens the web page.
		turnTo(pager(R.id.oneImagePager), 2);
		assertTrue(app.top() instanceof MazWebActivity);
		assertEquals("http://www.vendor.example/superflymag/summer/bikes", app.top().getIntent().getStringExtra(MazWebActivity.WEB_URL_EXTRA));
	}
}
