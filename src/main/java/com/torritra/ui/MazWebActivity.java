package com.torritra.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.torritra.analytics.MAZAnalytics;
import com.torritra.res.Res;
import com.torritra.views.CustomWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a web page in a CustomWebView, either as a window with an action bar when a title extra is
 * given, or as a bottom drawer the user drags by its handle or closes by clicking the drawer
 * itself, covering half the screen or, with show_fullscreen, all of it. The drawer's height lives
 * in its top padding, kept as a fraction of the screen height across rotation and recreation. A
 * web analytics session runs from onStart to onStop.
 */
public class MazWebActivity extends Activity implements OnClickListener, OnTouchListener {
	public static final String WEB_URL_EXTRA = "web_url";
	public static final String SHOW_FULLSCREEN_EXTRA = "show_fullscreen";
	public static final String ACTION_BAR_TITLE_EXTRA = "action_bar_title";
	public static final String SOCIAL_NAME_EXTRA = "social_name";
	public static final String IS_FEATURED_EXTRA = "is_featured";
	private static final String SLIDE_POSITION = "slide_position";

	private CustomWebView mWebView;
	private ProgressBar mProgress;

	private View mDrawer;
	private View mHandle;
	private boolean mUsingActionBar = false;
	/**
	 * Fraction of screen height the drawer covers; top padding is height times (1 - fraction).
	 */
	private float mSlidePosition = 0.5f;
	private int mDeviceHeight;

	private String mUrl = null;
	private String mSocialName = null;
	private boolean mIsFeatured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// Without extras or a non-empty URL there is nothing to show.
		if (extras == null) {
			finish();
			return;
		}
		mUrl = extras.getString(WEB_URL_EXTRA);
		if (mUrl == null || mUrl.length() <= 0) {
			finish();
			return;
		}
		mSocialName = extras.getString(SOCIAL_NAME_EXTRA);
		mIsFeatured = extras.getBoolean(IS_FEATURED_EXTRA, false);
		CharSequence title = extras.getCharSequence(ACTION_BAR_TITLE_EXTRA);
		mUsingActionBar = (title != null);

		// Window features must be requested before setContentView.
		if (mUsingActionBar) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(Res.layout.activity_maz_web);

		mDrawer = findViewById(Res.id.drawer);
		mHandle = findViewById(Res.id.handle);
		mWebView = (CustomWebView) findViewById(Res.id.content);
		mProgress = (ProgressBar) findViewById(Res.id.progress);

		if (mUsingActionBar) {
			this.getWindow().getAttributes().dimAmount = 1.0f;
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}

			mHandle.setVisibility(View.GONE);
			findViewById(Res.id.rounded_corner).setBackgroundColor(
					getResources().getColor(android.R.color.transparent));
		} else {
			overridePendingTransition(Res.anim.slide_in_up, Res.anim.slide_out_down);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			if (extras.getBoolean(SHOW_FULLSCREEN_EXTRA)) {
				mSlidePosition = 1.0f;
			}
			// A saved position overrides the fullscreen extra, keeping the height the user dragged
			// to.
			if (savedInstanceState != null) {
				mSlidePosition = savedInstanceState.getFloat(SLIDE_POSITION);
			}

			mDrawer.setOnClickListener(this);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			mDeviceHeight = metrics.heightPixels;
			mDrawer.setPadding(0, (int) (mDeviceHeight * (1.0f - mSlidePosition)), 0, 0);
			mHandle.setOnTouchListener(this);
		}

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// The view's own clients keep links inside it and drive the progress bar.
		mWebView.setProgressBar(mProgress);

		mWebView.loadUrl(mUrl);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mUrl != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("URL", mUrl);
			params.put("Featured", mIsFeatured);
			if (mSocialName != null) {
				params.put("Social Name", mSocialName);
			}
			MAZAnalytics.getInstance().startSession(MAZAnalytics.SessionType.kWebSession, params);
		}
	}

	@Override
	protected void onStop() {
		MAZAnalytics.getInstance().endSession(MAZAnalytics.SessionType.kWebSession);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!mUsingActionBar && mDrawer != null) {
			outState.putFloat(SLIDE_POSITION,
					1.0f - ((mDrawer.getPaddingTop() * 1.0f) / mDeviceHeight));
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		if (!mUsingActionBar) {
			overridePendingTransition(0, Res.anim.slide_out_down);
		}
		if (mWebView != null) {
			mWebView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The handle gets the event first, and returning true keeps the drag coming here.
		v.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Dragging below 70% of the screen height closes the page; above that, the drawer's
			// top follows the finger.
			if (event.getRawY() > mDeviceHeight * 0.7f) {
				finish();
			} else {
				mDrawer.setPadding(0, (int) event.getRawY(), 0, 0);
			}
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and closes the screen only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The fraction is read with the old height, then reapplied to the new height so the drawer
		// covers the same share of the screen.
		if (!mUsingActionBar) {
			mSlidePosition = 1.0f - ((mDrawer.getPaddingTop() * 1.0f) / mDeviceHeight);
		}
		super.onConfigurationChanged(newConfig);
		if (!mUsingActionBar) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			mDeviceHeight = metrics.heightPixels;
			mDrawer.setPadding(0, (int) (mDeviceHeight * (1.0f - mSlidePosition)), 0, 0);
		}
	}
}
