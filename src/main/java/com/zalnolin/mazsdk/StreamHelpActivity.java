package com.zalnolin.mazsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The stream help screen opened by StreamSDK.showStreamHelp: the pages mazsdk_streamhelp1 to
 * mazsdk_streamhelp3 are shown one at a time over the host app, in the page container of
 * mazsdk_streamhelproot. A tap anywhere shows the next page, and a tap on the last page closes
 * the screen.
 */
public class StreamHelpActivity extends Activity {

	private static final String LOG_TAG = "StreamHelpActivity";

	private static final String ROOT = "mazsdk_streamhelproot";

	private static final String PAGE_CONTAINER = "mazsdk_streamhelp_pagecontainer";

	private static final String PAGE_LAYOUT_PREFIX = "mazsdk_streamhelp";

	private static final int NO_OF_PAGES = 3;

	/**
	 * key for the shown page in the saved instance state
	 */
	private static final String SAVED_PAGE = "mazsdk_streamhelp_page";

	private ViewGroup mPageContainer = null;

	/**
	 * number of the page shown, from 1
	 */
	private int mPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_streamhelproot"));

		View rootView = getWindow().getDecorView().findViewWithTag(ROOT);
		this.mPageContainer = (ViewGroup) rootView.findViewWithTag(PAGE_CONTAINER);
		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StreamHelpActivity.this.showNextPage();
			}
		});

		if (savedInstanceState != null) {
			this.mPage = savedInstanceState.getInt(SAVED_PAGE, 1);
		}
		showPage(this.mPage);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_PAGE, this.mPage);
	}

	private void showNextPage() {
		if (this.mPage >= NO_OF_PAGES) {
			finish();
		}
		else {
			showPage(this.mPage + 1);
		}
	}

	/**
	 * Replaces the page in the container with page number pageNo.
	 */
	private void showPage(int pageNo) {
		CommonLogger.logDebug(LOG_TAG, "showing help page " + pageNo);
		this.mPage = pageNo;
		this.mPageContainer.removeAllViews();
		int pageLayout = StreamUtils.getInstance().getLayoutFromKey(PAGE_LAYOUT_PREFIX + pageNo);
		LayoutInflater.from(this).inflate(pageLayout, this.mPageContainer, true);
	}
}
