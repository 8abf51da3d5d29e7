/*
 * Stand-in for every outside server that the app and its SDK call, under the host names the code has
 * (stubs/hosts maps them all to 127.0.0.1). It runs as a process of its own with HTTP on port 80 (headers
 * written verbatim: the AWS S3 client wants "Content-Length" and "Last-Modified" in exactly that case) and
 * HTTPS on port 443 (certificate stubs/tls/server.p12), answers by the Host header, and works on its own
 * in-memory state, made at start from the sample data in stubs/server/data:
 *   www.vendor.example, vendor.example   Publication: the vendor's backend (feed, links files, device
 *                                        registration, analytics, legal and web pages, entitlement checks)
 *   s3.vendor.example                    ObjectStore: S3 (issue files, covers, banners, clip images)
 *   api.example, staging.example         StreamApi: the SDK's REST server
 *   legalsite.example, app-info.example  the pages the SDK opens
 *   www.evernote.com, sandbox.evernote.com  Evernote: sign-in and NoteStore
 *   www.facebook.com, graph.facebook.com Facebook: sign-in and Graph API
 *   api.linkedin.com                     LinkedIn: sign-in and posting
 * GET /_standin/state on any host (also http://127.0.0.1/) answers, as JSON, what the stand-ins were sent and
 * hold, for tests. Start: java -cp <test class path> com.torritra.standin.StandInServer <stubs dir>; it prints
 * "READY" once both ports listen. Tests start it through com.torritra.testing.StandIn.
 */
package com.torritra.standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	/** One request as the stand-ins see it: header names in lower case, the query decoded. */
	static final class Request {
		final String method;
		final String host;
		final String path;
		final Map<String, String> query;
		final Map<String, String> headers;
		final byte[] body;

		Request(String method, String host, String target, Map<String, String> headers, byte[] body) {
			int q = target.indexOf('?');
			this.method = method;
			this.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			this.path = q < 0 ? target : target.substring(0, q);
			this.query = params(q < 0 ? null : target.substring(q + 1));
			this.headers = headers;
			this.body = body;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as a JSON object; an empty object when it is none. */
		JsonObject json() {
			try {
				JsonElement e = JsonParser.parseString(text());
				return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			} catch (RuntimeException e) {
				return new JsonObject();
			}
		}

		/** A form-encoded body's fields. */
		Map<String, String> form() {
			String type = headers.getOrDefault("content-type", "");
			return type.startsWith("application/x-www-form-urlencoded") ? params(text()) : new HashMap<>();
		}

		/** The OAuth 1.0a parameters: the Authorization header's, then the query's and the form's. */
		Map<String, String> oauth() {
			Map<String, String> p = new HashMap<>(query);
			p.putAll(form());
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(headers.getOrDefault("authorization", ""));
			while (m.find()) {
				p.put(m.group(1), decode(m.group(2)));
			}
			return p;
		}
	}

	/** One answer. The extra headers are written with their names exactly as given. */
	static final class Response {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		static Response text(int status, String type, String text) {
			return new Response(status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Response json(int status, JsonElement json) {
			return text(status, "application/json", json.toString());
		}

		/** A small HTML page with a heading and one paragraph. */
		static Response html(int status, String title, String text) {
			return text(status, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
					+ "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>");
		}

		static Response redirect(String location) {
			return new Response(302, null, new byte[0]).header("Location", location);
		}

		/** An x-www-form-urlencoded body of name, value pairs (the OAuth token answers). */
		static Response form(int status, String... nameValues) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				b.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(encode(nameValues[i + 1]));
			}
			return text(status, "application/x-www-form-urlencoded", b.toString());
		}
	}

	/** A stand-in for the hosts it is registered under; null means no such path (404). */
	interface Handler {
		Response handle(Request r) throws Exception;

		JsonElement state();
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	private final Map<String, Handler> mHosts = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		File stubs = new File(args.length > 0 ? args[0] : "stubs").getAbsoluteFile();
		StandInServer server = new StandInServer();
		ObjectStore s3 = new ObjectStore();
		Publication vendor = new Publication(new File(stubs, "server/data/publication.json"), s3);
		Facebook facebook = new Facebook();
		server.host(vendor, "www.vendor.example", "vendor.example");
		server.host(s3, "s3.vendor.example");
		for (String host : new String[] { "api.example", "staging.example" }) {
			server.host(new StreamApi(new File(stubs, "server/data/clippings.json"), s3, facebook), host);
		}
		server.host(new Pages(), "legalsite.example", "app-info.example");
		server.host(new Evernote("https://www.evernote.com"), "www.evernote.com");
		server.host(new Evernote("https://sandbox.evernote.com"), "sandbox.evernote.com");
		server.host(facebook, "www.facebook.com", "graph.facebook.com");
		server.host(new LinkedIn(), "api.linkedin.com");
		server.listenHttp(80);
		server.listenHttps(443, new File(stubs, "tls/server.p12"));
		System.out.println("READY");
		System.out.flush();
	}

	private void host(Handler handler, String... names) {
		for (String name : names) {
			mHosts.put(name, handler);
		}
	}

	/** Every request of both ports comes here, one at a time, so the stand-ins need no locks of their own. */
	synchronized Response dispatch(Request r) {
		Response res = null;
		try {
			if (r.path.equals("/_standin/state")) {
				res = state();
			} else if (mHosts.containsKey(r.host)) {
				res = mHosts.get(r.host).handle(r);
			}
			if (res == null) {
				res = Response.html(404, "Not found", r.host + r.path + " is not here.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Response.html(500, "Server error", String.valueOf(e));
		}
		System.out.println(r.method + " " + r.host + r.path + " -> " + res.status);
		return res;
	}

	private Response state() {
		JsonObject all = new JsonObject();
		Map<Handler, String> seen = new HashMap<>();
		for (Map.Entry<String, Handler> e : mHosts.entrySet()) {
			if (!seen.containsKey(e.getValue())) {
				seen.put(e.getValue(), e.getKey());
				all.add(e.getKey(), e.getValue().state());
			}
		}
		return Response.text(200, "application/json", new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(all));
	}

	// ---- port 80: a small HTTP/1.1 server over plain sockets, one request per connection

	private void listenHttp(int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", port), 50);
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = socket.accept();
					POOL.execute(() -> serve(s));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "http-" + port);
		t.start();
	}

	private void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			if (line.length < 3) {
				return;
			}
			Map<String, String> headers = new LinkedHashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			byte[] body;
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
					b.write(in.readNBytes(n));
				}
				readLine(in);
				body = b.toByteArray();
			} else {
				body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			}
			Response res = dispatch(new Request(line[0], headers.get("host"), line[1], headers, body));
			StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status + " " + reason(res.status) + "\r\n");
			if (res.type != null) {
				head.append("Content-Type: ").append(res.type).append("\r\n");
			}
			head.append("Content-Length: ").append(res.body.length).append("\r\n");
			res.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
			head.append("Connection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(res.body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 206: return "Partial Content";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 416: return "Range Not Satisfiable";
		default: return "Status " + status;
		}
	}

	// ---- port 443: the JDK's HTTPS server

	private void listenHttps(int port, File keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", this::exchange);
		https.setExecutor(POOL);
		https.start();
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Map<String, String> headers = new LinkedHashMap<>();
			ex.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
			Response res = dispatch(new Request(ex.getRequestMethod(), headers.get("host"), ex.getRequestURI().getRawPath()
					+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()), headers,
					ex.getRequestBody().readAllBytes()));
			if (res.type != null) {
				ex.getResponseHeaders().set("Content-Type", res.type);
			}
			res.headers.forEach((name, value) -> ex.getResponseHeaders().set(name, value));
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			ex.getResponseBody().write(res.body);
		} finally {
			ex.close();
		}
	}

	// ---- helpers shared by the stand-ins

	static Map<String, String> params(String raw) {
		Map<String, String> p = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return p;
	}

	static JsonObject toJson(Map<String, String> map) {
		JsonObject o = new JsonObject();
		map.forEach(o::addProperty);
		return o;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A fresh random token. */
	static String token() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static String httpDate(Instant t) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(t.atOffset(ZoneOffset.UTC));
	}

	/** A JPEG of one solid colour of the given hue: the sample pages, covers, banners and clips. */
	static byte[] jpeg(int width, int height, double hue) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.55f, 0.85f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
