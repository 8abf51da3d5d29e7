/*
 * Shows a web page in a WebView, either as a window with an action bar when a title extra is
 * given, or as a fullscreen bottom drawer the user drags by a handle or closes by clicking the
 * drawer itself. Intent extras choose the URL, title, initial drawer height and an optional
 * content id; with an id, an Analytics session runs from onStart to onStop. The drawer's height
 * lives in its top padding and is converted to a fraction of screen height so it survives rotation
 * and recreation.
 */
package com.zalnolin.mazsdk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.net.http.SslError;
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
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StreamWebActivity extends Activity implements OnClickListener, OnTouchListener {
	public static final String WEB_URL_EXTRA = "web_url";
	public static final String SHOW_FULLSCREEN_EXTRA = "show_fullscreen";
	public static final String ACTION_BAR_TITLE_EXTRA = "action_bar_title";
	public static final String C_ID_EXTRA = "cid";
	private static final String SLIDE_POSITION = "slide_position";
	
	private WebView mWebView;
	private ProgressBar mProgress;

	private View mDrawer;
	private View mHandle;
	private boolean mUsingActionBar = false;
	/**
	 * Fraction of screen height the drawer covers; top padding is height times (1 - fraction), so
	 * 0.5 on a 1920 px screen gives 960 px and 1.0 gives 0.
	 */
	private float mSlidePosition = 0.5f;
	private int mDeviceHeight;

    private String mUrl = null;
    private Analytics mAnalyticsSession = null;
    private String mCid = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// Without extras or a non-empty URL there is nothing to show, so the activity closes
		// before building any view.
		if (extras == null){
			finish();
			return;
		}
		mUrl = extras.getString(WEB_URL_EXTRA);
		if (mUrl == null || mUrl.length() <= 0) {
			finish();
			return;
		}
		mCid = extras.getString(C_ID_EXTRA);
		final boolean isLocalUrl = mUrl.startsWith("file://");
		String title = extras.getString(ACTION_BAR_TITLE_EXTRA);
		mUsingActionBar = (title != null);
		
		if (mUsingActionBar) {
			// Window features must be requested before setContentView, so the title style is
			// chosen first.
			requestWindowFeature(15);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_activity_web"));
		
		// Views are looked up by tag in the layout that StreamUtils resolves by key.
		mDrawer = this.getWindow().getDecorView().findViewWithTag("mazsdk_web_drawer");
		mHandle = this.getWindow().getDecorView().findViewWithTag("mazsdk_web_handle");
		mWebView = (WebView) this.getWindow().getDecorView().findViewWithTag("mazsdk_web_content");
		mProgress = (ProgressBar) this.getWindow().getDecorView().findViewWithTag("mazsdk_web_progress");
		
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
            this.getWindow().getDecorView()
                    .findViewWithTag("mazsdk_web_rounded_corner")
                    .setBackgroundColor(getResources().getColor(android.R.color.transparent));

		} else {
			int slideInId = StreamUtils.getInstance().getResourceFromKey("mazsdk_slide_in_up", "anim");
			int slideOutId = StreamUtils.getInstance().getResourceFromKey("mazsdk_slide_out_down", "anim");
			overridePendingTransition(slideInId, slideOutId);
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
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		mWebView.setWebViewClient(new SlidingWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
		   @Override
		   public void onProgressChanged(WebView view, int progress) {
		     mProgress.setProgress(progress*100);
	         if(progress == 100) {
	            mProgress.setVisibility(View.INVISIBLE);
	         } else {
	        	
	        	 //disable the progress bar when url is local
	        	 if(!isLocalUrl){
	        		 if (!mProgress.isShown()) {
	        			 mProgress.setVisibility(View.VISIBLE);
	        		 }
	        	 }
	         }
	       }
        });
	    
		mWebView.loadUrl(mUrl);
	}

    @Override
    public void onStart() {
        // The session is created only when a content id was passed; onStop ends it when present.
        if (mCid != null) {
            Map<String, Object> extraInfo = new HashMap<String, Object>();
            extraInfo.put("c_id", mCid);

            mAnalyticsSession = new Analytics();
            mAnalyticsSession.startSession("webSource", extraInfo);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mAnalyticsSession != null) {
            mAnalyticsSession.endSession(null);
        }
        super.onStop();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!mUsingActionBar) {
			// Inverse of the padding formula: 960 px of padding on a 1920 px screen stores 0.5.
			outState.putFloat(SLIDE_POSITION, 
				1.0f - ((mDrawer.getPaddingTop() * 1.0f) / mDeviceHeight));
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		if (!mUsingActionBar) {
			int slideOutId = StreamUtils.getInstance().getResourceFromKey("mazsdk_slide_out_down", "anim");
			overridePendingTransition(0, slideOutId);
		}
		
		// WebView.onPause is reached through reflection, and every exception from it is caught so
		// super.onPause still runs.
		try {
			final Class<?> webViewClass = Class.forName("android.webkit.WebView");         
			final Method onPauseMethod = webViewClass.getMethod("onPause");
			onPauseMethod.invoke(mWebView);         
		} catch(ClassNotFoundException e){
		} catch (NoSuchMethodException e) {  
		} catch (InvocationTargetException e) { 
		} catch (IllegalAccessException e) { 
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Undoes the WebView.onPause of onPause, so the page runs again on return.
		mWebView.onResume();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The handle gets the event first, and returning true keeps the drag going to this
		// listener.
		v.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Dragging below 70% of the screen height closes the page, e.g. past 1344 px on 1920;
			// above that, the drawer's top follows the finger.
			if (event.getRawY() > mDeviceHeight * 0.7f) {
				// close drawer
				finish();
			} else {
				// slide drawer
				mDrawer.setPadding(0, (int) event.getRawY(), 0, 0);
			}
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the page history first and closes the activity only when there is none.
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
		switch(item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        break;
	    default:
	    	break;
	    }
	 
	    return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The fraction is read with the old height before metrics change, then reapplied to the
		// new height so the drawer covers the same share of the screen.
		mSlidePosition = 1.0f - ((mDrawer.getPaddingTop() * 1.0f) / mDeviceHeight);
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mDeviceHeight = metrics.heightPixels;
		mDrawer.setPadding(0, (int) (mDeviceHeight * (1.0f - mSlidePosition)), 0, 0);	
	}

	private class SlidingWebViewClient extends WebViewClient {
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link loading inside this WebView.
			return false;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
		     // Any SSL error cancels that load.
		     handler.cancel();
		}
	}
}
