package com.torritra.s3helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torritra.testing.StandIn;
import com.torritra.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S3Downloader against the S3 stand-in, on an issue's cover (a JPEG). */
@RunWith(RobolectricTestRunner.class)
public class S3DownloaderTest {

	private static final String URL = "http://s3.vendor.example/superflymag-issues/com.torritra.superflymag1.issue3/grid_cover.jpg";

	private final Context app = RuntimeEnvironment.getApplication();
	private final S3Url s3Url = new S3Url(URL, "com.torritra.superflymag1.issue3", null, null);
	/**
	 * The path the downloader writes the cover to, computed the same way the downloader does.
	 */
	private final File local = new File(s3Url.getLocalFileName(app));
	private byte[] object;
	private long modified;

	@Before
	public void fetchTheObject() throws Exception {
		StandIn.start();
		// A plain fetch outside the downloader gives the reference bytes and the Last-Modified
		// time, 0 when the header is absent.
		HttpURLConnection c = (HttpURLConnection) new URL(URL).openConnection();
		try (InputStream in = c.getInputStream()) {
			object = in.readAllBytes();
			modified = c.getLastModified();
		}
	}

	/** A partial download of half the object's length, its bytes marked 'x' to tell them from the object's. */
	private void partial() throws Exception {
		local.getParentFile().mkdirs();
		// Integer half: a 10001-byte object gives 5000 bytes of 'x'.
		byte[] bytes = new byte[object.length / 2];
		Arrays.fill(bytes, (byte) 'x');
		Files.write(local.toPath(), bytes);
	}

	/** Sockets this JVM holds open. */
	private static int sockets() throws Exception {
		int n = 0;
		// On Linux each open descriptor is a link under /proc/self/fd, and sockets read as
		// "socket:[inode]".
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (java.io.IOException closed) {
				// closed meanwhile
			}
		}
		return n;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("S3Downloader", Context.MODE_PRIVATE);
	}

	@Test
	public void aPartialFileIsCompletedWithTheRestOfTheObject() throws Exception {
		partial();
		// The test expects the first half to stay 'x' and the second half to be the object's: the
		// downloader continues at the file's length rather than rewriting it.
		new S3Downloader(app, s3Url, false, false).run();
		byte[] kept = Files.readAllBytes(local.toPath());
		assertEquals(object.length, kept.length);
		assertEquals('x', kept[0]);
		assertArrayEquals(Arrays.copyOfRange(object, object.length / 2, object.length), Arrays.copyOfRange(kept, object.length / 2, kept.length));
	}

	@Test
	public void aDownloadBegunOnAnOlderObjectRestartsAndAnUpToDateOneIsSkipped() throws Exception {
		// This hashed key records when a download of this URL began.
		String started = Utils.makeHashKey("download_started:" + URL);

		// Begun on an older version: the partial file is dropped and the object fetched whole.
		partial();
		// The recorded start lies 60 s before the object's Last-Modified, so the partial file
		// predates the current object.
		prefs().edit().putLong(started, modified - 60000).commit();
		new S3Downloader(app, s3Url, true, false).run();
		// The test expects the whole object to be fetched again, its Last-Modified kept under the
		// hashed URL, and the start marker removed.
		assertArrayEquals(object, Files.readAllBytes(local.toPath()));
		assertEquals(modified, prefs().getLong(Utils.makeHashKey(URL), 0));
		assertFalse(prefs().contains(started));

		// Downloaded since: nothing is fetched.
		local.delete();
		// The file is gone but the stored time matches the object, and the test expects nothing to
		// be fetched: the stored time alone marks it up to date.
		new S3Downloader(app, s3Url, true, false).run();
		assertFalse(local.exists());
	}

	@Test
	public void upToDateChecksAndResumedDownloadsLeaveNoConnectionOpen() throws Exception {
		new S3Downloader(app, s3Url, true, false).run();
		// The baseline is taken after a first run, so sockets the downloader legitimately keeps
		// are already counted.
		int open = sockets();
		// Each round makes one up-to-date check and one resumed download; fewer than 4 new sockets
		// after 4 rounds means not one stays open per round.
		for (int i = 0; i < 4; i++) {
			new S3Downloader(app, s3Url, true, false).run();
			partial();
			new S3Downloader(app, s3Url, false, false).run();
		}
		assertTrue(sockets() - open < 4);
	}

	@Test
	public void aZipDownloadedThroughATempFileIsUnzippedBesideItsLocalFile() {
		S3Url zip = new S3Url("http://s3.vendor.example/superflymag-issues/com.torritra.superflymag1.issue3/preview_pages.zip", "com.torritra.superflymag1.issue3", null, null);
		// Run with the fourth argument true, the test expects a thumbs directory beside the local
		// file and no temp file left afterwards.
		new S3Downloader(app, zip, false, true).run();
		assertTrue(new File(new File(zip.getLocalFileName(app)).getParentFile(), "thumbs").isDirectory());
		assertFalse(new File(zip.getTempFileName(app)).exists());
	}
}
