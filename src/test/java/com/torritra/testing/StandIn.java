package com.torritra.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The stand-in server (stubs/server, com.torritra.standin.StandInServer) for tests and the start: start() runs it
 * as a process of its own, once per JVM, on 127.0.0.1 ports 80 and 443, and a shutdown hook stops it; state(host)
 * reads what the stand-in of a host was sent and holds. Its folder is the one of the hosts file the JVM is given
 * (-Djdk.net.hosts.file=.../stubs/hosts), else ./stubs. Its output goes to standin-&lt;pid&gt;.log in the temp folder.
 */
public final class StandIn {

	/** JVM-wide: each Robolectric sandbox loads this class anew, so neither a static field nor its monitor would do. */
	private static final String STARTED = "standin.started";
	private static final String LOCK = "com.torritra.testing.StandIn.lock";

	private StandIn() {
	}

	public static void start() throws IOException, InterruptedException {
		synchronized (LOCK) {
			if (System.getProperty(STARTED) != null) {
				return;
			}
			File stubs = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile();
			String classPath = String.join(File.pathSeparator, root("com/torritra/standin/StandInServer.class"),
					root("com/google/gson/Gson.class"), root("com/evernote/thrift/TBase.class"));
			File log = new File(System.getProperty("java.io.tmpdir"), "standin-" + ProcessHandle.current().pid() + ".log");
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
					classPath, "com.torritra.standin.StandInServer", stubs.getPath()).redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long deadline = System.currentTimeMillis() + 60000;
			while (!(Files.readString(log.toPath()).contains("READY") && answers(80) && answers(443))) {
				if (!server.isAlive() && answers(80) && answers(443)) {
					System.err.println("[standin] ports 80 and 443 are held by another process; using it (" + log + ")");
					break;
				} else if (!server.isAlive() || System.currentTimeMillis() > deadline) {
					server.destroy();
					throw new IllegalStateException("the stand-in server did not start:\n" + Files.readString(log.toPath()));
				}
				Thread.sleep(100);
			}
			System.setProperty(STARTED, String.valueOf(server.pid()));
		}
	}

	/**
	 * What the stand-in of a host holds (GET http://127.0.0.1/_standin/state), e.g. state("www.vendor.example")
	 * .getAsJsonArray("google_devices"), state("api.example").getAsJsonArray("users"). The hosts: www.vendor.example,
	 * s3.vendor.example, api.example, staging.example, www.evernote.com, sandbox.evernote.com, www.facebook.com,
	 * api.linkedin.com.
	 */
	public static JsonObject state(String host) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/_standin/state").openConnection();
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject(host);
		} finally {
			c.disconnect();
		}
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The class-path entry (folder or jar) that holds the resource. */
	private static String root(String resource) {
		String url = StandIn.class.getClassLoader().getResource(resource).toString();
		url = url.startsWith("jar:") ? url.substring(4, url.indexOf("!/")) : url.substring(0, url.length() - resource.length());
		try {
			return new File(new URL(url).toURI()).getPath();
		} catch (Exception e) {
			throw new IllegalStateException(url, e);
		}
	}
}
