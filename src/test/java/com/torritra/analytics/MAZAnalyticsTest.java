/*
 * Robolectric tests of MAZAnalytics, checked from two sides. One test drives the app through
 * AppDriver, opens a preview from the publication grid, and reads what StandIn recorded at
 * /analytics for the vendor host; uploads parses those bodies to JSON and find searches them. The
 * other test calls MAZAnalytics directly and reads the finished session files it hands back. Each
 * test first sets aside whatever came before it.
 */
package com.torritra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torritra.analytics.MAZAnalytics.SessionType;
import com.torritra.superflymag1.R;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.torritra.ui.PublicationGridActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MAZAnalyticsTest {

	private static final String PAID = "com.torritra.superflymag1.issue2";

	/** What the vendor stand-in received at /analytics, from the upload numbered `from` on, as JSON bodies. */
	private static List<JsonObject> uploads(int from) {
		// Each stored entry keeps its request body as a string, so it is parsed again here. An
		// IOException from reading the state fails the test as an unchecked exception.
		try {
			JsonArray all = StandIn.state("www.vendor.example").getAsJsonArray("analytics");
			List<JsonObject> bodies = new ArrayList<>();
			for (int i = from; i < all.size(); i++) {
				bodies.add(JsonParser.parseString(all.get(i).getAsJsonObject().get("body").getAsString()).getAsJsonObject());
			}
			return bodies;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * For kind "event", a match is a whole body with kind event and the given action. For kind
	 * "records", it is an entry of a body's records array with the given name. The first match in
	 * upload order wins, and null means none yet, which the waitFor conditions poll on.
	 */
	private static JsonObject find(List<JsonObject> bodies, String kind, String name) {
		for (JsonObject body : bodies) {
			if (kind.equals("event") && body.get("kind").getAsString().equals("event") && body.get("action").getAsString().equals(name)) {
				return body;
			}
			for (int i = 0; kind.equals("records") && body.has("records") && i < body.getAsJsonArray("records").size(); i++) {
				JsonObject record = body.getAsJsonArray("records").get(i).getAsJsonObject();
				if (record.get("name").getAsString().equals(name)) {
					return record;
				}
			}
		}
		return null;
	}

	@Test
	public void aPreviewDownloadSendsItsEventAtOnceAndItsRecordOnTheNextStart() throws Exception {
		StandIn.start();
		// Counting the earlier uploads lets the searches below see only those this test causes.
		int from = uploads(0).size();
		AppDriver app = new AppDriver();
		app.launch();
		// A one-element array, so the lambda, which may only capture effectively final locals, can
		// hand the button out.
		View[] preview = new View[1];
		app.waitFor(15000, () -> {
			// Backs out until the grid is on top; returning false makes waitFor try again.
			if (!(app.top() instanceof PublicationGridActivity)) {
				app.back();
				return false;
			}
			GridView grid = (GridView) app.find("gridView");
			for (int i = 0; i < grid.getChildCount(); i++) {
				if ("Summer 2024".equals(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString())) {
					preview[0] = grid.getChildAt(i).findViewById(R.id.preview_button);
				}
			}
			return preview[0] != null;
		});
		preview[0].performClick();
		app.waitFor(20000, () -> find(uploads(from), "event", "preview") != null);
		JsonObject event = find(uploads(from), "event", "preview");
		assertEquals(PAID, event.get("label").getAsString());
		assertEquals("superflymag1", event.get("publication_id").getAsString());

		// The download record is only looked for after this second launch.
		app.launch();
		app.waitFor(10000, () -> find(uploads(from), "records", "kPreviewDownloadCompletedEvent") != null);
		JsonObject record = find(uploads(from), "records", "kPreviewDownloadCompletedEvent");
		assertEquals(PAID, record.getAsJsonObject("params").get("Issue Id").getAsString());
	}

	@Test
	public void aSessionIsRecordedOnceWhenItEndsAndASecondStartOfItsTypeEndsTheFirst() throws Exception {
		MAZAnalytics analytics = MAZAnalytics.getInstance();
		// the instance lives as long as the JVM: what earlier tests left open or unsent goes first
		analytics.endAllSessions(Arrays.asList(SessionType.values()));
		analytics.takeFinishedFiles().forEach(File::delete);
		analytics.startSession(SessionType.kWebSession, Map.of("URL", "http://a.example/"));
		analytics.startSession(SessionType.kVideoSession, Map.of("URL", "http://v.example/"));
		analytics.startSession(SessionType.kWebSession, Map.of("URL", "http://b.example/"));
		// No reader session is open, so neither this call nor the reader in the next call adds a
		// line; the last call likewise finds no web session left.
		analytics.endSession(SessionType.kReaderSession);
		analytics.endAllSessions(Arrays.asList(SessionType.kWebSession, SessionType.kReaderSession));
		analytics.endAllSessions(Arrays.asList(SessionType.kWebSession));

		List<File> files = analytics.takeFinishedFiles();
		// Both web sessions land in one file: a.example first, ended by the second web start, then
		// b.example.
		assertEquals(1, files.size());
		List<String> lines = Files.readAllLines(files.get(0).toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains("\"name\":\"kWebSession\"") && lines.get(0).contains("a.example"));
		assertTrue(lines.get(1), lines.get(1).contains("\"name\":\"kWebSession\"") && lines.get(1).contains("b.example"));

		// the video session is still open; it is recorded in a new file when it ends
		analytics.endSession(SessionType.kVideoSession);
		List<File> next = analytics.takeFinishedFiles();
		assertEquals(2, next.size());
		assertTrue(Files.readString(next.get(1).toPath()).contains("\"name\":\"kVideoSession\""));
	}
}
