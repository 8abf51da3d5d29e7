package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web screen (StreamWebActivity) as the stream opens a clip's source page. */
@RunWith(RobolectricTestRunner.class)
public class StreamWebTest {

	private static boolean sessionLogged(String cId) throws Exception {
		for (JsonElement batch : StandIn.state("api.example").getAsJsonArray("app_sessions")) {
			for (JsonElement s : batch.getAsJsonObject().getAsJsonArray("app_sessions")) {
				if (s.getAsJsonObject().get("name").getAsString().equals("webSource") && s.getAsJsonObject().has("c_id")
						&& s.getAsJsonObject().get("c_id").getAsString().equals(cId)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void sourcePageShowsInTheDrawerWalksBackThroughHistoryAndLogsItsSession() throws Exception {
		StandIn.start();
		AppDriver app = new AppDriver();
		Activity stream = app.start(new Intent(RuntimeEnvironment.getApplication(), StreamActivity.class));
		String page = "http://www.vendor.example/superflymag";
		// A c_id that includes nanoTime makes sure that only a session logged for this page can
		// match.
		String cId = "clip-" + System.nanoTime();
		StreamUtils.getInstance().showWebActivity(stream, page, cId, false); // as the stream's go-to-source does
		app.settle();

		assertTrue(app.top() instanceof StreamWebActivity);
		WebView web = (WebView) app.find("mazsdk_web_content");
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		int height = app.top().getResources().getDisplayMetrics().heightPixels;
		// For example, a display 800 pixels high gives a top padding of 400, so the drawer starts
		// halfway down.
		assertEquals((int) (height * 0.5f), app.find("mazsdk_web_drawer").getPaddingTop()); // the lower half

		// The reader leaves for another screen and comes back: the paused page runs again.
		app.start(new Intent(RuntimeEnvironment.getApplication(), StreamHelpActivity.class));
		assertTrue(shadowOf(web).wasOnPauseCalled());
		app.back();
		assertTrue(app.top() instanceof StreamWebActivity);
		assertTrue(shadowOf(web).wasOnResumeCalled());

		// The reader follows a link in the page, then goes back twice.
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(page + "/about");
		// With two history entries, this back returns to the page and the activity stays open.
		app.back();
		assertTrue(app.top() instanceof StreamWebActivity);
		assertEquals(page, web.getOriginalUrl());
		// With the history at its first entry, this back closes the web screen.
		app.back();
		assertTrue(app.top() instanceof StreamActivity);

		app.waitFor(10000, () -> {
			try {
				return sessionLogged(cId);
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(sessionLogged(cId));
	}
}
