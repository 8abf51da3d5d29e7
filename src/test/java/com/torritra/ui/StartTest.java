/*
 * Launches the app as the launcher would and checks the storefront, both on the default phone
 * configuration and on a landscape tablet configuration. storefront() backs out of every screen
 * opened over the storefront until the grid's adapter yields at least three titles. titles() binds
 * each cell through the adapter to read its title.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final AppDriver app = new AppDriver();

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	/** Launches from the launcher, backs out of what opens over the storefront, waits for the feed's issues. */
	private PublicationGridActivity storefront() {
		app.launch();
		// The wait condition also acts: while another activity is on top, popToStorefront presses
		// back and returns false so the wait goes on; once the storefront is on top, the condition
		// waits for three titles.
		app.waitFor(15000, () -> app.top() instanceof PublicationGridActivity ? titles().size() >= 3 : popToStorefront());
		assertTrue(app.top() instanceof PublicationGridActivity);
		return (PublicationGridActivity) app.top();
	}

	private boolean popToStorefront() {
		app.back();
		return false;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		GridView grid = (GridView) app.find("gridView");
		// The adapter can still be null before the feed loads, and the loop guard then returns an
		// empty list.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			titles.add(((TextView) cell.findViewById(R.id.issue_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void aPhoneOpensTheStorefrontWithTheFeedsIssuesAndCovers() {
		storefront();
		assertEquals(List.of("Autumn 2024", "Summer 2024", "Spring 2024"), titles());
		GridView grid = (GridView) app.find("gridView");
		// Covers load after the titles, so the first cell's image is polled until it has a
		// drawable.
		app.waitFor(10000, () -> ((ImageView) grid.getChildAt(0).findViewById(R.id.issue_icon_image)).getDrawable() != null);
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.issue_icon_image)).getDrawable());
		assertEquals(View.VISIBLE, app.find("subscribeFor").getVisibility());
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void aTabletShowsTheTabsAndTheDownloadedTabHoldsNoIssueYet() {
		PublicationGridActivity store = storefront();
		ViewGroup tabs = (ViewGroup) store.getActionBar().getCustomView().findViewById(R.id.tabs);
		assertTrue(((RadioButton) tabs.findViewById(R.id.issues_all)).isChecked());
		assertNotNull(tabs.findViewById(R.id.issues_available));
		app.click("issues_downloaded");
		// Gives the grid time to reload for the downloaded tab, which is empty because nothing has
		// been downloaded.
		app.waitFor(2000, null);
		assertEquals(List.of(), titles());
		app.click("issues_all");
		assertEquals(3, titles().size());
	}
}
