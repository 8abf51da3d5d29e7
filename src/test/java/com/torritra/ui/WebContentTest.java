/*
 * Covers the web-facing screens: featured content opened at launch, MazWebActivity's layouts as
 * set by its extras, VideoPlayer's full-screen toggle and JavaScript bridge, tablet banners and
 * their links, social links and their analytics upload, and push registration. storefront() backs
 * out of whatever opens over the storefront until the social button shows, and launchUntil
 * launches again and waits for an activity of a given class. Effects on the backend are read from
 * the JSON arrays that StandIn.state returns, counting the entries before an action so that only
 * new ones are examined. tap builds its own touch events from the shared clock mTime.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.torritra.views.CustomWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Featured content, banners, social links, the web screen, the video player and push registration, from the start. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

	private static final String VENDOR = "http://www.vendor.example/superflymag";

	private final AppDriver app = new AppDriver();
	/**
	 * The time of the last tap sequence built by tap. It only grows within a test.
	 */
	private long mTime;

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	/** Launches and backs out of what opens over the storefront until the feed is in (the social button shows). */
	private PublicationGridActivity storefront() {
		app.launch();
		// While another screen is on top, the condition presses back and returns false, so the
		// wait goes on until the storefront shows its social button.
		app.waitFor(15000, () -> app.top() instanceof PublicationGridActivity ? app.find("gotoWebcontainer").isShown() : pop());
		assertTrue(app.top() instanceof PublicationGridActivity);
		return (PublicationGridActivity) app.top();
	}

	private boolean pop() {
		app.back();
		return false;
	}

	/** Launches again and waits for a screen of that class. */
	private <T extends Activity> T launchUntil(Class<T> screen) {
		app.launch();
		app.waitFor(15000, () -> screen.isInstance(app.top()));
		assertTrue(String.valueOf(app.top()), screen.isInstance(app.top()));
		return screen.cast(app.top());
	}

	private static CustomWebView webView(Activity screen) {
		return (CustomWebView) screen.findViewById(R.id.content);
	}

	/** Taps (a second apart from the last ones; a double tap with times 2). */
	private void tap(View v, int times) {
		// Each sequence starts 1000 ms after the later of the previous sequence and the current
		// uptime. Within a sequence the taps are 60 ms apart, each 10 ms long. Example: uptime
		// 5000 and mTime 0 with times 2 give down/up at 6000/6010 and at 6060/6070, leaving mTime
		// at 6120.
		mTime = Math.max(mTime, SystemClock.uptimeMillis()) + 1000;
		long t = mTime;
		for (int i = 0; i < times; i++, t = mTime += 60) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
		}
	}

	@Test
	public void featuredContentOpensOnLaunchAsThePageOrTheVideoTheFeedNames() {
		storefront();
		// Launching a second time, after the storefront has shown once, opens the featured page in
		// the web screen.
		MazWebActivity web = launchUntil(MazWebActivity.class);
		assertTrue(web.getIntent().getBooleanExtra("is_featured", false));
		assertEquals(VENDOR + "/featured", shadowOf((WebView) webView(web)).getLastLoadedUrl());
		// a drawer over the lower half of the screen, with its handle, and the progress bar filled as far as the page loaded
		assertEquals(web.getResources().getDisplayMetrics().heightPixels / 2, web.findViewById(R.id.drawer).getPaddingTop());
		assertTrue(web.findViewById(R.id.handle).isShown());
		ProgressBar progress = web.findViewById(R.id.progress);
		// Reporting 40 on the chrome client fills the bar to 0.4 of its maximum, whatever that
		// maximum is.
		shadowOf((WebView) webView(web)).getWebChromeClient().onProgressChanged(webView(web), 40);
		assertEquals(0.4, progress.getProgress() / (double) progress.getMax(), 0.001);
		app.back();

		// a feed whose featured content is a video (the feed is not read again while its pub-last-modified stays)
		RuntimeEnvironment.getApplication().getSharedPreferences(web.getPackageName() + "publication", Context.MODE_PRIVATE).edit()
				.putString("featured-content-type", "video").putString("featured-content-url", "http://www.youtube.com/watch?v=sfmFeat01").commit();
		// The next launch opens the featured video in VideoPlayer, whose web view loads a page
		// embedding the video's id with a fixed base URL.
		VideoPlayer player = launchUntil(VideoPlayer.class);
		assertTrue(player.getIntent().getBooleanExtra("is_featured", false));
		ViewGroup holder = player.findViewById(R.id.playerHolder);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) holder.getChildAt(0)).getLastLoadDataWithBaseURL();
		assertEquals("http://www.youtube.com", page.baseUrl);
		assertTrue(page.data.contains("\"sfmFeat01\""));
	}

	@Test
	public void theVideoPlayerTogglesFullScreenOnADoubleTapAndClosesWhenThePageSaysTheVideoEnded() throws Exception {
		// Started directly with its extras, so no storefront is involved.
		VideoPlayer player = (VideoPlayer) app.start(new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
				.putExtra("video_url", "https://vimeo.com/76979871").putExtra("video_is_fullscreen", true));
		View border = player.findViewById(R.id.border);
		CustomWebView video = (CustomWebView) ((ViewGroup) player.findViewById(R.id.playerHolder)).getChildAt(0);
		assertTrue(video.isFullScreen());
		assertEquals(0, border.getPaddingTop());
		// Offered exactly 100 by 60, the full-screen video still measures to the whole display.
		video.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		assertEquals(player.getResources().getDisplayMetrics().widthPixels, video.getMeasuredWidth());
		assertEquals(player.getResources().getDisplayMetrics().heightPixels, video.getMeasuredHeight());

		// A double tap leaves full screen: the border gets its margin as top padding, and the
		// video takes the 100 px width it is offered.
		tap(video, 2);
		assertFalse(video.isFullScreen());
		assertEquals(player.getResources().getDimensionPixelSize(R.dimen.video_border_margin), border.getPaddingTop());
		video.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		assertEquals(100, video.getMeasuredWidth());

		// the page's script calls the WebPlayer bridge: an alert is a toast, the end closes the player
		Object bridge = shadowOf((WebView) video).getJavascriptInterface("WebPlayer");
		// The bridge is reached through reflection from the object registered under "WebPlayer".
		// setAccessible lets the method be invoked through a class this test does not name.
		java.lang.reflect.Method alert = bridge.getClass().getMethod("alert", String.class);
		alert.setAccessible(true);
		alert.invoke(bridge, "This video cannot be played (2).");
		app.settle();
		assertEquals("This video cannot be played (2).", ShadowToast.getTextOfLatestToast());
		java.lang.reflect.Method end = bridge.getClass().getMethod("onCompletion");
		end.setAccessible(true);
		end.invoke(bridge);
		app.settle();
		// onCompletion finishes the player, so no activity is left.
		assertEquals(0, app.depth());
	}

	@Test
	public void theWebScreenFillsTheScreenOrShowsAWindowWithATitleAsItsExtrasSay() {
		Context context = RuntimeEnvironment.getApplication();
		MazWebActivity full = (MazWebActivity) app.start(new Intent(context, MazWebActivity.class)
				.putExtra("web_url", VENDOR + "/full").putExtra("show_fullscreen", true));
		// show_fullscreen gives the drawer no top padding, whereas the featured page gets half the
		// screen height.
		assertEquals(0, full.findViewById(R.id.drawer).getPaddingTop());
		assertEquals(VENDOR + "/full", shadowOf((WebView) webView(full)).getLastLoadedUrl());
		// a click on the drawer around the page closes it
		full.findViewById(R.id.drawer).performClick();
		app.settle();
		assertEquals(0, app.depth());

		MazWebActivity titled = (MazWebActivity) app.start(new Intent(context, MazWebActivity.class)
				.putExtra("web_url", "http://www.vendor.example/legal/app/privacypolicy").putExtra("action_bar_title", "Superfly Mag"));
		assertEquals("Superfly Mag", titled.getActionBar().getTitle().toString());
		assertEquals(View.GONE, titled.findViewById(R.id.handle).getVisibility());
		assertEquals("http://www.vendor.example/legal/app/privacypolicy", shadowOf((WebView) webView(titled)).getLastLoadedUrl());

		// with no page to show it closes at once
		app.start(new Intent(context, MazWebActivity.class).putExtra("web_url", ""));
		// With an empty web_url the new screen closes at once, leaving only the titled screen.
		assertEquals(1, app.depth());
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void bannersShowTheirImagesAndATapOpensTheBannersPageOrItsDeepLink() {
		storefront();
		ViewFlipper flipper = (ViewFlipper) app.find("view_flipper");
		// Waits for both banners to exist and to hold bitmap drawables.
		app.waitFor(15000, () -> flipper.getChildCount() == 2 && ((ImageView) flipper.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) flipper.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
		String[] names = { "autumn", "subscribe" };
		for (int i = 0; i < 2; i++) {
			String image = "http://s3.vendor.example/superflymag-issues/banners/" + names[i] + "_768.jpg";
			// Each banner's bitmap must be one that the ImageLoader memory cache holds for that
			// banner's 768-pixel image URL.
			assertTrue(image, MemoryCacheUtil.findCachedBitmapsForImageUri(image, ImageLoader.getInstance().getMemoryCache())
					.contains(((BitmapDrawable) ((ImageView) flipper.getChildAt(i)).getDrawable()).getBitmap()));
		}

		// Stopping the flipper and fixing the displayed child makes the tap land on a known
		// banner.
		flipper.stopFlipping();
		flipper.setDisplayedChild(0);
		tap(flipper, 1);
		app.settle();
		assertTrue(app.top() instanceof MazWebActivity);
		assertEquals(VENDOR + "/autumn", shadowOf((WebView) webView(app.top())).getLastLoadedUrl());
		app.back();

		// the second banner's link is the deep link to the free issue, not yet downloaded
		flipper.stopFlipping();
		flipper.setDisplayedChild(1);
		tap(flipper, 1);
		app.settle();
		assertTrue(app.top() instanceof PublicationGridActivity);
		// The deep link returns to the storefront and asks for the free issue to be downloaded
		// first.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Need To Download Content", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void aFeedBannerWithoutAnAssetIsLeftOutOfTheFlipper() {
		PublicationGridActivity store = storefront();
		// the feed's banners as the feed handler keeps them, the first without its asset entry
		SharedPreferences feed = store.getSharedPreferences(store.getPackageName() + "publication", Context.MODE_PRIVATE);
		JsonArray banners = JsonParser.parseString(feed.getString(MagAppZineApp.FEED_BANNER_LIST, null)).getAsJsonArray();
		banners.get(0).getAsJsonObject().remove("asset");
		feed.edit().putString(MagAppZineApp.FEED_BANNER_LIST, banners.toString()).commit();
		store.onParseComplete();
		assertEquals(1, ((ViewFlipper) app.find("view_flipper")).getChildCount());
	}

	@Test
	public void aSocialItemOpensItsPageAndItsVisitReachesTheBackendOnTheNextStart() throws Exception {
		storefront();
		app.click("gotoWeb");
		ViewGroup items = (ViewGroup) app.find("socialcontainer");
		assertEquals(4, items.getChildCount()); // the close button, then website, facebook and twitter
		items.getChildAt(2).performClick();
		app.settle();
		MazWebActivity web = (MazWebActivity) app.top();
		assertEquals("facebook", web.getIntent().getStringExtra("social_name"));
		assertEquals(VENDOR + "/facebook", shadowOf((WebView) webView(web)).getLastLoadedUrl());
		app.back();

		// The visit is uploaded on the next launch, so only uploads received after this count are
		// searched.
		int sent = StandIn.state("www.vendor.example").getAsJsonArray("analytics").size();
		app.launch();
		app.waitFor(10000, () -> webSessions(sent).size() > 0);
		JsonArray sessions = webSessions(sent);
		assertEquals(1, sessions.size());
		assertEquals("facebook", sessions.get(0).getAsJsonObject().getAsJsonObject("params").get("Social Name").getAsString());
	}

	/** The kWebSession records of social pages that the stand-in received after the first `from` uploads. */
	private static JsonArray webSessions(int from) {
		JsonArray found = new JsonArray();
		try {
			JsonArray uploads = StandIn.state("www.vendor.example").getAsJsonArray("analytics");
			for (int i = from; i < uploads.size(); i++) {
				String body = uploads.get(i).getAsJsonObject().get("body").getAsString();
				// Uploads without a "records" field are skipped. The IOException from
				// StandIn.state is rethrown unchecked so the method can be called from a wait
				// lambda.
				JsonElement records = com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("records");
				for (int j = 0; records != null && j < records.getAsJsonArray().size(); j++) {
					com.google.gson.JsonObject r = records.getAsJsonArray().get(j).getAsJsonObject();
					if (r.get("name").getAsString().equals("kWebSession") && r.getAsJsonObject("params").has("Social Name")) {
						found.add(r);
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return found;
	}

	@Test
	public void theDeviceRegistersForPushOnceAndTheBackendGetsItsId() throws Exception {
		// The registration triggered by the storefront must add exactly one device entry, and its
		// registration_id must equal the id the app stores.
		int before = StandIn.state("www.vendor.example").getAsJsonArray("google_devices").size();
		storefront();
		app.waitFor(10000, () -> devices().size() > before);
		JsonArray devices = devices();
		assertEquals(before + 1, devices.size());
		String id = devices.get(before).getAsJsonObject().get("registration_id").getAsString();
		assertEquals(id, ((MagAppZineApp) RuntimeEnvironment.getApplication()).getGooglePlayRegistrationId(false));

		storefront();
		// A second storefront launch waits 2 s for any repeat registration, and none may arrive.
		app.waitFor(2000, null);
		assertEquals(before + 1, devices().size());
	}

	private static JsonArray devices() {
		try {
			return StandIn.state("www.vendor.example").getAsJsonArray("google_devices");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
