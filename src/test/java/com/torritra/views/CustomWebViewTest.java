/*
 * Checks how web links are turned into video player parameters, and what page the custom web view
 * then loads. For YouTube and Vimeo links, getVideoParamsOrNull gives a base URL, a video id and
 * an asset file; any other link gives null. start() then loads that asset as HTML on the base URL,
 * with the id filled in. Robolectric's web view shadow records that load for the checks.
 */
package com.torritra.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

	private static void assertVideo(String url, String baseUrl, String videoId, String videoFile) {
		CustomWebView.VideoParams params = CustomWebView.getVideoParamsOrNull(url);
		// Joining the three fields lets one assertion report them all, with the url as its
		// message; a null result fails here with a NullPointerException.
		assertEquals(url, baseUrl + " " + videoId + " " + videoFile, params.baseUrl + " " + params.videoId + " " + params.videoFile);
	}

	@Test
	public void youTubeAndVimeoUrlsGiveTheirPlayerAndVideoIdAndOtherUrlsNone() {
		// The id is read from the v parameter wherever it sits in the query, and the t parameter
		// does not change it.
		assertVideo("http://www.youtube.com/watch?feature=share&v=sfm2024autumn&t=30", "http://www.youtube.com", "sfm2024autumn", "youtubeapi.html");
		assertVideo("https://youtube.com/watch?v=Ab-12_x", "http://www.youtube.com", "Ab-12_x", "youtubeapi.html");
		assertVideo("http://youtu.be/Ab-12_x", "http://www.youtube.com", "Ab-12_x", "youtubeapi.html");
		assertVideo("https://vimeo.com/76979871", "http://www.vimeo.com", "76979871", "vimeoapi.html");
		// A Vimeo id at the end of a longer channel path is found too.
		assertVideo("http://www.vimeo.com/channels/staffpicks/76979871", "http://www.vimeo.com", "76979871", "vimeoapi.html");
		assertNull(CustomWebView.getVideoParamsOrNull("http://www.youtube.com/user/superflymag"));
		// An empty v value gives no video.
		assertNull(CustomWebView.getVideoParamsOrNull("http://www.youtube.com/watch?v="));
		assertNull(CustomWebView.getVideoParamsOrNull("http://www.vendor.example/superflymag/video.mp4"));
		// A link without a scheme is not recognised.
		assertNull(CustomWebView.getVideoParamsOrNull("www.youtube.com/watch?v=Ab-12_x"));
	}

	@Test
	public void thePlayerPageIsTheAssetWithTheVideoIdFilledInOnThePlayersBaseUrl() {
		String[][] cases = { { "http://youtu.be/Ab-12_x", "http://www.youtube.com", "var videoId = \"Ab-12_x\";" },
				{ "https://vimeo.com/76979871", "http://www.vimeo.com", "https://player.vimeo.com/video/76979871?autoplay=1" } };
		for (String[] c : cases) {
			// Each case gets a fresh view, so the last recorded load belongs to that case alone.
			CustomWebView view = new CustomWebView(RuntimeEnvironment.getApplication());
			view.setVideoParams(CustomWebView.getVideoParamsOrNull(c[0]));
			view.start();
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
			assertEquals(c[1], page.baseUrl);
			assertEquals("text/html", page.mimeType);
			assertTrue(page.data, page.data.contains(c[2]));
			// No @VIDEO_ID@ placeholder may be left in the page once the id is filled in.
			assertFalse(page.data.contains("@VIDEO_ID@"));
			assertTrue(page.data.contains("WebPlayer.onCompletion()"));
		}
	}
}
