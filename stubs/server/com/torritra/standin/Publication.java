/*
 * Stand-in for the magazine vendor's backend on www.vendor.example and vendor.example:
 *   GET  <feed> (data/publication.json "feed", the app's feed_url)  the publication feed XML that IssueFeedHandler reads
 *   GET  /feeds/links/<product-id>.json  an issue's links file: a JSON array of rows keyed by the links table's columns
 *   POST /google_devices                 push device registration; kept
 *   POST /analytics                      the app's analytics upload; kept
 *   ANY  /print_subscription, /membership  the entitlement checks: they always refuse ("status":"refused", a title
 *                                        and a message)
 *   GET  /legal/..., /superflymag/...    small legal and web pages
 * At start it makes each issue's files (full_pages.zip, preview_pages.zip, full_cover.jpg, grid_cover.jpg under
 * the issue's base-path) and each banner's "_768" image, and puts them into the S3 stand-in. A zip holds one top
 * folder named like the zip without its extension ("full_pages/", "preview_pages/": the zip's local folder, see
 * S3Url), with the pages page001.jpg, ... (one solid colour each) and the same names under thumbs/.
 */
package com.torritra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads the sample JSON once in the constructor, where it generates the issue zips, covers and
 * banner images and puts them into the object store, and then builds every answer from that same
 * parsed object, so the feed's base-path and asset URLs are made from the bucket and product ids
 * the constructor used. Device registrations, analytics uploads and entitlement checks are
 * appended to four arrays that state() hands out as they are, without copying. A null from handle,
 * for any other method or path, becomes a 404 in the server's dispatch.
 */
final class Publication implements StandInServer.Handler {

	private static final String S3 = "http://s3.vendor.example/";
	private static final String LINKS = "/feeds/links/";
	private static final String[] LINK_NUMBERS = { "_id", "page", "link_x1", "link_y1", "link_x2", "link_y2", "link_height",
			"link_width", "link_auto_trigger", "link_full_screen", "link_inline", "link_clippings_url", "trigger_id", "trigger_x1",
			"trigger_y1", "trigger_x2", "trigger_y2" };
	private static final String[] LINK_TEXTS = { "link_url", "link_type", "link_modified", "link_created", "trigger_url",
			"default_clipping_text" };

	private final JsonObject mData;
	private final String mBucket;
	private final JsonArray mDevices = new JsonArray();
	private final JsonArray mAnalytics = new JsonArray();
	private final JsonArray mPrintSubscriptionChecks = new JsonArray();
	private final JsonArray mMembershipChecks = new JsonArray();

	Publication(File data, ObjectStore s3) throws Exception {
		mData = JsonParser.parseString(Files.readString(data.toPath())).getAsJsonObject();
		mBucket = mData.get("bucket").getAsString();
		for (JsonElement e : mData.getAsJsonArray("issues")) {
			JsonObject issue = e.getAsJsonObject();
			String id = issue.get("product-id").getAsString();
			Instant modified = Instant.parse(issue.get("issue-last-modified").getAsString());
			boolean landscape = Boolean.parseBoolean(issue.get("is-issue-landscape").getAsString());
			int width = landscape ? 160 : 120;
			int height = landscape ? 120 : 160;
			double hue = issue.get("hue").getAsDouble();
			s3.put(mBucket, id + "/full_pages.zip", zip("full_pages", issue.get("pages").getAsInt(), width, height, hue, modified), modified);
			s3.put(mBucket, id + "/preview_pages.zip", zip("preview_pages", issue.get("preview-pages").getAsInt(), width, height, hue, modified), modified);
			s3.put(mBucket, id + "/full_cover.jpg", StandInServer.jpeg(width * 4, height * 4, hue), modified);
			s3.put(mBucket, id + "/grid_cover.jpg", StandInServer.jpeg(width * 2, height * 2, hue), modified);
		}
		for (JsonElement e : mData.getAsJsonArray("banners")) {
			JsonObject banner = e.getAsJsonObject();
			s3.put(mBucket, "banners/" + banner.get("name").getAsString() + "_768.jpg", StandInServer.jpeg(768, 256, banner.get("hue").getAsDouble()),
					Instant.parse(banner.get("modified").getAsString()));
		}
	}

	/** A page's hue: each page of an issue has a colour of its own. */
	private static double pageHue(double hue, int page) {
		return hue + 0.13 * (page - 1);
	}

	private static byte[] zip(String folder, int pages, int width, int height, double hue, Instant modified) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			entry(zip, folder + "/", null, modified);
			entry(zip, folder + "/thumbs/", null, modified);
			for (int page = 1; page <= pages; page++) {
				String name = String.format("page%03d.jpg", page);
				entry(zip, folder + "/" + name, StandInServer.jpeg(width, height, pageHue(hue, page)), modified);
				entry(zip, folder + "/thumbs/" + name, StandInServer.jpeg(width / 4, height / 4, pageHue(hue, page)), modified);
			}
		}
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] content, Instant modified) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(modified.toEpochMilli());
		zip.putNextEntry(entry);
		if (content != null) {
			zip.write(content);
		}
		zip.closeEntry();
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request r) {
		String path = r.path;
		if (r.method.equals("GET") && path.equals(mData.get("feed").getAsString())) {
			return StandInServer.Response.text(200, "text/xml", feed());
		} else if (r.method.equals("GET") && path.startsWith(LINKS) && path.endsWith(".json")) {
			JsonArray links = links(path.substring(LINKS.length(), path.length() - ".json".length()));
			return links == null ? null : StandInServer.Response.json(200, links);
		} else if (r.method.equals("POST") && path.equals("/google_devices")) {
			mDevices.add(r.json());
			return StandInServer.Response.json(200, success(true));
		} else if (r.method.equals("POST") && path.equals("/analytics")) {
			JsonObject upload = new JsonObject();
			upload.addProperty("content_type", r.headers.get("content-type"));
			upload.addProperty("body", r.text());
			mAnalytics.add(upload);
			return StandInServer.Response.json(200, success(true));
		} else if (path.equals("/print_subscription")) {
			return refuse(r, mPrintSubscriptionChecks, "Subscription not found",
					"We could not find a print subscription for these details.");
		} else if (path.equals("/membership")) {
			return refuse(r, mMembershipChecks, "Membership not found", "We could not find a membership for these details.");
		} else if (r.method.equals("GET") && (path.startsWith("/legal/") || path.equals("/superflymag") || path.startsWith("/superflymag/"))) {
			String title = mData.getAsJsonObject("publication").get("title").getAsString();
			return StandInServer.Response.html(200, title + ": " + path.substring(path.lastIndexOf('/') + 1), "A page of " + title + " at " + r.host + path + ".");
		}
		return null;
	}

	/** An entitlement check: the request is kept and always refused. */
	private static StandInServer.Response refuse(StandInServer.Request r, JsonArray kept, String title, String message) {
		JsonObject check = new JsonObject();
		check.addProperty("method", r.method);
		check.add("query", StandInServer.toJson(r.query));
		check.addProperty("body", r.text());
		kept.add(check);
		JsonObject answer = success(false);
		answer.addProperty("status", "refused");
		answer.addProperty("title", title);
		answer.addProperty("message", message);
		return StandInServer.Response.json(200, answer);
	}

	private static JsonObject success(boolean success) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		return o;
	}

	private String feed() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publication>\n");
		elements(xml, mData.getAsJsonObject("publication"), "  ");
		for (JsonElement e : mData.getAsJsonArray("issues")) {
			JsonObject issue = e.getAsJsonObject();
			String id = issue.get("product-id").getAsString();
			xml.append("  <issue>\n");
			elements(xml, issue, "    ");
			element(xml, "    ", "base-path", S3 + mBucket + "/" + id);
			if (issue.has("links")) {
				element(xml, "    ", "issuelink-url", "http://www.vendor.example" + LINKS + id + ".json");
			}
			xml.append("  </issue>\n");
		}
		for (JsonElement e : mData.getAsJsonArray("subscriptions")) {
			xml.append("  <subscription>\n");
			elements(xml, e.getAsJsonObject(), "    ");
			xml.append("  </subscription>\n");
		}
		for (JsonElement e : mData.getAsJsonArray("banners")) {
			JsonObject banner = e.getAsJsonObject();
			xml.append("  <banner>\n");
			element(xml, "    ", "asset", S3 + mBucket + "/banners/" + banner.get("name").getAsString() + ".jpg");
			element(xml, "    ", "modified", banner.get("modified").getAsString());
			element(xml, "    ", "url", banner.get("url").getAsString());
			xml.append("  </banner>\n");
		}
		return xml.append("</publication>\n").toString();
	}

	/** Every string field of the object as an element of the same name. */
	private static void elements(StringBuilder xml, JsonObject fields, String indent) {
		for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
			if (f.getValue().isJsonPrimitive() && f.getValue().getAsJsonPrimitive().isString()) {
				element(xml, indent, f.getKey(), f.getValue().getAsString());
			}
		}
	}

	private static void element(StringBuilder xml, String indent, String name, String value) {
		xml.append(indent).append('<').append(name).append('>').append(StandInServer.escape(value)).append("</").append(name).append(">\n");
	}

	/** The issue's link rows with every column of the links table, or null when it has none. */
	private JsonArray links(String productId) {
		for (JsonElement e : mData.getAsJsonArray("issues")) {
			JsonObject issue = e.getAsJsonObject();
			if (issue.get("product-id").getAsString().equals(productId) && issue.has("links")) {
				String modified = issue.get("links-last-modified").getAsString();
				JsonArray rows = new JsonArray();
				for (JsonElement l : issue.getAsJsonArray("links")) {
					JsonObject given = l.getAsJsonObject();
					JsonObject row = new JsonObject();
					for (String column : LINK_NUMBERS) {
						row.addProperty(column, given.has(column) ? given.get(column).getAsInt() : 0);
					}
					for (String column : LINK_TEXTS) {
						row.addProperty(column, given.has(column) ? given.get(column).getAsString()
								: column.equals("link_modified") || column.equals("link_created") ? modified : "");
					}
					rows.add(row);
				}
				return rows;
			}
		}
		return null;
	}

	@Override
	public JsonElement state() {
		JsonObject state = new JsonObject();
		state.add("google_devices", mDevices);
		state.add("analytics", mAnalytics);
		state.add("print_subscription", mPrintSubscriptionChecks);
		state.add("membership", mMembershipChecks);
		return state;
	}
}
