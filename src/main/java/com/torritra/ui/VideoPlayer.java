package com.torritra.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torritra.analytics.MAZAnalytics;
import com.torritra.res.Res;
import com.torritra.views.CustomWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a video URL in a CustomWebView: YouTube and Vimeo through the view's player pages, any
 * other URL as a page. The player sits inside a border, or fills the screen in full screen mode
 * (a double tap on the player toggles). The screen closes when the video ends. A video analytics
 * session runs from onStart to onStop.
 */
public class VideoPlayer extends Activity implements VideoExpander.OnToggleFullScreenListener,
		MediaPlayer.OnCompletionListener {
	public static final String VIDEO_URL_EXTRA = "video_url";
	public static final String VIDEO_IS_FULLSCREEN_EXTRA = "video_is_fullscreen";
	public static final String IS_FEATURED_EXTRA = "is_featured";

	private CustomWebView mPlayer;
	private View mBorder;
	private String mUrl;
	private boolean mIsFeatured;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mUrl = extras.getString(VIDEO_URL_EXTRA);
			mIsFeatured = extras.getBoolean(IS_FEATURED_EXTRA, false);
		}
		if (mUrl == null || mUrl.length() == 0) {
			finish();
			return;
		}

		setContentView(Res.layout.activity_video_player);
		mBorder = findViewById(Res.id.border);
		ViewGroup playerHolder = (ViewGroup) findViewById(Res.id.playerHolder);

		mPlayer = new CustomWebView(this);
		playerHolder.addView(mPlayer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnToggleFullScreenListener(this);

		CustomWebView.VideoParams videoParams = CustomWebView.getVideoParamsOrNull(mUrl);
		if (videoParams != null) {
			mPlayer.setVideoParams(videoParams);
			mPlayer.start();
		} else {
			mPlayer.loadUrl(mUrl);
		}

		if (extras.getBoolean(VIDEO_IS_FULLSCREEN_EXTRA, false)) {
			mPlayer.toggleFullScreen();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mUrl != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("URL", mUrl);
			params.put("Featured", mIsFeatured);
			MAZAnalytics.getInstance().startSession(MAZAnalytics.SessionType.kVideoSession, params);
		}
	}

	@Override
	protected void onStop() {
		MAZAnalytics.getInstance().endSession(MAZAnalytics.SessionType.kVideoSession);
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (mPlayer != null) {
			mPlayer.stopPlayback();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPlayer != null) {
			mPlayer.onResume();
		}
	}

	/**
	 * Full screen drops the border around the player.
	 */
	@Override
	public void onToggleFullScreen(boolean isFullScreen) {
		int margin = isFullScreen ? 0 : getResources().getDimensionPixelSize(Res.dimen.video_border_margin);
		mBorder.setPadding(margin, margin, margin, margin);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Called from the page's script thread.
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}
}
