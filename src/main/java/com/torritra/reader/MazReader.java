package com.torritra.reader;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torritra.analytics.MAZAnalytics;
import com.torritra.provider.PublicationProvider;
import com.torritra.res.Res;
import com.torritra.ui.BaseActivity;
import com.torritra.ui.MazWebActivity;
import com.torritra.ui.VideoPlayer;
import com.torritra.views.CustomImageView;
import com.torritra.views.CustomWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a downloaded issue (or its preview): one page at a time in portrait, two-page spreads in
 * landscape (a landscape issue keeps one page), through a ViewPager. It opens at the last read
 * page and stores each page reached in the issue's last_read_page.
 *
 * Pages are known by index in the pages list (0 for the first file) and by page number, the number
 * that links, the table of contents, deep links and last_read_page use: page number 1 is the first
 * file, shifted by the issue's page offset (index = number - 1 + offset).
 */
public class MazReader extends BaseActivity implements CustomImageView.OnTouchListener,
		ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	public enum PageType {
		ONE_PAGE, LEFT_PAGE, RIGHT_PAGE
	}

	public static final String PAGES_EXTRA = "pages_extra";
	public static final String THUMBS_EXTRA = "thumbs_extra";
	public static final String TITLE_EXTRA = "extra_title";
	public static final String PRODUCT_ID_EXTRA = "product_id_extra";
	public static final String IS_PREVIEW_EXTRA = "is_preview_extra";
	public static final String IS_ISSUE_LANDSCAPE_EXTRA = "is_issue_landscape_extra";
	public static final String LAST_READ_PAGE_EXTRA = "last_read_page_extra";
	public static final String PAGE_OFFSET_EXTRA = "page_offset_extra";
	public static final String TOC_PAGE_EXTRA = "toc_page_extra";

	private static final String CURRENT_INDEX = "current_index";
	private static final String UNDO_INDEX = "undo_index";

	private ArrayList<String> mPages;
	private ArrayList<String> mThumbs;
	private String mProductId;
	private boolean mIsPreview;
	private boolean mIsIssueLandscape;
	private int mPageOffset;
	private int mTocPage;

	/**
	 * Index of the page shown; in a spread, its left page (or the cover alone).
	 */
	private int mCurrentIndex = 0;
	/**
	 * Pager position shown.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Index to go back to with the undo button after a jump, or -1.
	 */
	private int mUndoIndex = -1;

	private boolean mTwoPageMode;
	private ViewPager mPager;
	private PageAdapter mAdapter;
	/**
	 * The pager position whose fragment is made as the page on screen, until it is made.
	 */
	private int mInitialPosition = -1;

	private View mSeekOverlay;
	private View mSeekView;
	private ImageView mThumbImage;
	private TextView mThumbText;
	private SeekBar mSeekBar;
	private View mIndexButton;
	private View mUndoButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPages = extras.getStringArrayList(PAGES_EXTRA);
			mThumbs = extras.getStringArrayList(THUMBS_EXTRA);
			mProductId = extras.getString(PRODUCT_ID_EXTRA);
			mIsPreview = extras.getBoolean(IS_PREVIEW_EXTRA, false);
			mIsIssueLandscape = extras.getBoolean(IS_ISSUE_LANDSCAPE_EXTRA, false);
			mPageOffset = extras.getInt(PAGE_OFFSET_EXTRA, 0);
			mTocPage = extras.getInt(TOC_PAGE_EXTRA, 0);
		}
		// Without pages there is nothing to read.
		if (mPages == null || mPages.isEmpty()) {
			finish();
			return;
		}
		if (mThumbs == null) {
			mThumbs = new ArrayList<String>();
		}

		setContentView(Res.layout.activity_maz_reader);
		String title = extras.getString(TITLE_EXTRA);
		if (title != null) {
			setTitle(title);
		}

		if (savedInstanceState != null) {
			mCurrentIndex = savedInstanceState.getInt(CURRENT_INDEX, 0);
			mUndoIndex = savedInstanceState.getInt(UNDO_INDEX, -1);
		} else {
			mCurrentIndex = clampIndex(getPageIndex(extras.getInt(LAST_READ_PAGE_EXTRA, 0)));
		}

		mSeekOverlay = findViewById(Res.id.seekOverlay);
		mSeekView = findViewById(Res.id.seekView);
		mThumbImage = (ImageView) findViewById(Res.id.thumbImage);
		mThumbText = (TextView) findViewById(Res.id.thumbText);
		mSeekBar = (SeekBar) findViewById(Res.id.seekBar);
		mIndexButton = findViewById(Res.id.index_button);
		mUndoButton = findViewById(Res.id.undo_button);

		mSeekBar.setMax(mPages.size() - 1);
		mSeekBar.setProgress(mCurrentIndex);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekOverlay.setVisibility(View.INVISIBLE);
		mIndexButton.setOnClickListener(this);
		mIndexButton.setVisibility(mTocPage > 0 ? View.VISIBLE : View.GONE);
		mUndoButton.setOnClickListener(this);
		mUndoButton.setVisibility(mUndoIndex >= 0 ? View.VISIBLE : View.GONE);

		setUpPager();
		// The page opened at (a deep link's page) is reached too.
		storeLastReadPage();
	}

	/**
	 * Shows the pager of the current orientation, one page or spreads, at the current page.
	 */
	private void setUpPager() {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mTwoPageMode = landscape && !mIsIssueLandscape;

		ViewPager onePager = (ViewPager) findViewById(Res.id.oneImagePager);
		ViewPager twoPager = (ViewPager) findViewById(Res.id.twoImagePager);

		if (mPager != null) {
			// Removes the fragments of the pager shown before.
			mPager.setOnPageChangeListener(null);
			mPager.setAdapter(null);
		}
		mPager = mTwoPageMode ? twoPager : onePager;
		onePager.setVisibility(mTwoPageMode ? View.GONE : View.VISIBLE);
		twoPager.setVisibility(mTwoPageMode ? View.VISIBLE : View.GONE);

		mAdapter = new PageAdapter();
		mCurrentPosition = getPosition(mCurrentIndex);
		mInitialPosition = mCurrentPosition;
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(mCurrentPosition, false);
		mPager.setOnPageChangeListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mPager != null) {
			setUpPager();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mPager != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Issue Id", mProductId);
			params.put("Preview", mIsPreview);
			MAZAnalytics.getInstance().startSession(MAZAnalytics.SessionType.kReaderSession, params);
			startPageSession();
		}
	}

	@Override
	protected void onStop() {
		MAZAnalytics.getInstance().endSession(MAZAnalytics.SessionType.kPageSession);
		MAZAnalytics.getInstance().endSession(MAZAnalytics.SessionType.kReaderSession);
		super.onStop();
	}

	private void startPageSession() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Issue Id", mProductId);
		params.put("Page", getPageNumber(mCurrentIndex));
		MAZAnalytics.getInstance().startSession(MAZAnalytics.SessionType.kPageSession, params);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_INDEX, mCurrentIndex);
		outState.putInt(UNDO_INDEX, mUndoIndex);
	}

	public String getProductId() {
		return mProductId;
	}

	public int getPageNumber(int index) {
		return index + 1 - mPageOffset;
	}

	private int getPageIndex(int pageNumber) {
		return pageNumber - 1 + mPageOffset;
	}

	private int clampIndex(int index) {
		return Math.max(0, Math.min(index, mPages.size() - 1));
	}

	/**
	 * The pager position of a page: its index, or in spreads (cover alone, then 1-2, 3-4, ...) its
	 * spread.
	 */
	private int getPosition(int index) {
		return mTwoPageMode ? (index + 1) / 2 : index;
	}

	/**
	 * The page of a pager position: in spreads, the left page, or the cover for the first spread.
	 */
	private int getIndex(int position) {
		return mTwoPageMode ? Math.max(0, position * 2 - 1) : position;
	}

	private String getPagePath(int index) {
		return (index >= 0 && index < mPages.size()) ? mPages.get(index) : null;
	}

	/**
	 * Opens a link of a page: "page" links go to the page numbered by the URL, video links to the
	 * video player, web links to the web screen; a deep link to a page of this issue goes there,
	 * any other URL goes to whatever handles it (the storefront for other issues).
	 */
	public void openLink(String type, String url, boolean fullScreen) {
		if (url == null || url.length() == 0) {
			return;
		}

		if ("page".equalsIgnoreCase(type)) {
			try {
				goToPageNumber(Integer.parseInt(url.trim()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return;
		}

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		boolean isWeb = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);

		if (isWeb && ("video".equalsIgnoreCase(type) || CustomWebView.getVideoParamsOrNull(url) != null)) {
			Intent intent = new Intent(this, VideoPlayer.class);
			intent.putExtra(VideoPlayer.VIDEO_URL_EXTRA, url);
			intent.putExtra(VideoPlayer.VIDEO_IS_FULLSCREEN_EXTRA, fullScreen);
			startActivity(intent);
		} else if (isWeb) {
			Intent intent = new Intent(this, MazWebActivity.class);
			intent.putExtra(MazWebActivity.WEB_URL_EXTRA, url);
			intent.putExtra(MazWebActivity.SHOW_FULLSCREEN_EXTRA, fullScreen);
			startActivity(intent);
		} else if ("mazreader".equals(uri.getHost()) && mProductId != null
				&& mProductId.equals(uri.getQueryParameter("issue_id"))
				&& uri.getQueryParameter("issue_page") != null) {
			try {
				goToPageNumber(Integer.parseInt(uri.getQueryParameter("issue_page")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void goToPageNumber(int pageNumber) {
		int index = getPageIndex(pageNumber);
		if (index < 0 || index >= mPages.size()) {
			// A preview holds only the first pages of the issue.
			if (mIsPreview) {
				Toast.makeText(this, Res.string.page_outside_preview_error, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		jumpTo(index);
	}

	/**
	 * Goes to the page, keeping the page left for the undo button.
	 */
	private void jumpTo(int index) {
		mUndoIndex = mCurrentIndex;
		mUndoButton.setVisibility(View.VISIBLE);
		goToIndex(index);
	}

	private void goToIndex(int index) {
		mCurrentIndex = index;
		int position = getPosition(index);
		if (position == mCurrentPosition) {
			// The other page of the spread shown.
			mSeekBar.setProgress(index);
			storeLastReadPage();
		} else {
			mPager.setCurrentItem(position, false);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.id.index_button) {
			goToPageNumber(mTocPage);
		} else if (id == Res.id.undo_button) {
			if (mUndoIndex >= 0) {
				int index = mUndoIndex;
				mUndoIndex = -1;
				mUndoButton.setVisibility(View.GONE);
				goToIndex(index);
			}
		}
	}

	@Override
	public void onTapOutsideLinks(CustomImageView view, MotionEvent event) {
		// A tap on a page shows or hides the page controls.
		mSeekView.setVisibility(mSeekView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	//region <ViewPager.OnPageChangeListener>
	@Override
	public void onPageSelected(int position) {
		mInitialPosition = -1;
		setPageVisible(mAdapter.getFragment(mCurrentPosition), false);
		mCurrentPosition = position;

		// A jump sets the current page before the pager moves; a swipe leaves the page of the old
		// position, which is replaced here.
		if (getPosition(mCurrentIndex) != position) {
			mCurrentIndex = getIndex(position);
		}
		mSeekBar.setProgress(mCurrentIndex);
		storeLastReadPage();
		startPageSession();

		setPageVisible(mAdapter.getFragment(position), true);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	//endregion

	private static void setPageVisible(Fragment fragment, boolean visible) {
		if (fragment instanceof OnePageFragment) {
			((OnePageFragment) fragment).onUserVisibility(visible);
		} else if (fragment instanceof TwoPageFragment) {
			((TwoPageFragment) fragment).onUserVisibility(visible);
		}
	}

	/**
	 * Keeps the page reached in the issue's row, so the issue opens there next time.
	 */
	private void storeLastReadPage() {
		if (mProductId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(PublicationProvider.IssueData.LAST_READ_PAGE, getPageNumber(mCurrentIndex));
		getContentResolver().update(
				Uri.withAppendedPath(PublicationProvider.IssueData.CONTENT_ID_URI_BASE, Uri.encode(mProductId)),
				values, null, null);
	}

	//region <SeekBar.OnSeekBarChangeListener>
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			showSeekThumb(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mSeekOverlay.setVisibility(View.VISIBLE);
		showSeekThumb(seekBar.getProgress());
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mSeekOverlay.setVisibility(View.INVISIBLE);
		if (seekBar.getProgress() != mCurrentIndex) {
			jumpTo(seekBar.getProgress());
		}
	}
	//endregion

	/**
	 * Shows the thumbnail and the number of the page the seek bar points at.
	 */
	private void showSeekThumb(int index) {
		mThumbText.setText(String.valueOf(getPageNumber(index)));
		if (index < mThumbs.size()) {
			mThumbImage.setImageBitmap(BitmapFactory.decodeFile(mThumbs.get(index)));
		} else {
			mThumbImage.setImageDrawable(null);
		}
	}

	/**
	 * Pages, or spreads, as fragments; it keeps the fragment of each position while it exists.
	 */
	private class PageAdapter extends FragmentStatePagerAdapter {
		private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

		PageAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return mTwoPageMode ? mPages.size() / 2 + 1 : mPages.size();
		}

		@Override
		public Fragment getItem(int position) {
			boolean isCurrent = (position == mInitialPosition);
			if (isCurrent) {
				mInitialPosition = -1;
			}

			if (mTwoPageMode) {
				int left = position * 2 - 1;
				int right = position * 2;
				return TwoPageFragment.newInstance(getPagePath(left), getPagePath(right),
						getPagePath(left) != null ? left : -1, getPagePath(right) != null ? right : -1, isCurrent);
			}
			return OnePageFragment.newInstance(getPagePath(position), position, isCurrent);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			mFragments.put(position, (Fragment) fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		Fragment getFragment(int position) {
			return mFragments.get(position);
		}
	}
}
