/*
 * Stand-in for Amazon S3 on s3.vendor.example (the app's s3_endpoint, path-style access): GET /<bucket>/<key> of
 * the objects the other stand-ins put here at start (issue zips, covers, banners, clip images), with
 * Content-Length, Last-Modified and ETag (the object's MD5) spelt as the AWS SDK reads them, and a Range request
 * answered 206 with Content-Range. A missing key gets S3's NoSuchKey error.
 */
package com.torritra.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ObjectStore implements StandInServer.Handler {

	private static final class S3Object {
		final byte[] bytes;
		final Instant modified;
		final String etag;

		S3Object(byte[] bytes, Instant modified) throws Exception {
			this.bytes = bytes;
			this.modified = modified;
			this.etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)) + "\"";
		}
	}

	private final Map<String, S3Object> mObjects = new TreeMap<>();

	void put(String bucket, String key, byte[] bytes, Instant modified) throws Exception {
		mObjects.put(bucket + "/" + key, new S3Object(bytes, modified));
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request r) {
		if (!r.method.equals("GET")) {
			return null;
		}
		String name = StandInServer.decode(r.path.substring(1).replace("+", "%2B"));
		S3Object o = mObjects.get(name);
		if (o == null) {
			return StandInServer.Response.text(404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
					+ "<Message>The specified key does not exist.</Message><Key>" + StandInServer.escape(name) + "</Key></Error>");
		}
		int status = 200;
		long from = 0;
		long to = o.bytes.length - 1;
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r.headers.getOrDefault("range", ""));
		if (range.matches()) {
			from = Long.parseLong(range.group(1));
			to = range.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(range.group(2)));
			if (from > to) {
				return new StandInServer.Response(416, null, new byte[0]).header("Content-Range", "bytes */" + o.bytes.length);
			}
			status = 206;
		}
		StandInServer.Response res = new StandInServer.Response(status, name.endsWith(".zip") ? "application/zip" : "image/jpeg",
				Arrays.copyOfRange(o.bytes, (int) from, (int) to + 1))
				.header("Last-Modified", StandInServer.httpDate(o.modified)).header("ETag", o.etag).header("Accept-Ranges", "bytes");
		return status == 206 ? res.header("Content-Range", "bytes " + from + "-" + to + "/" + o.bytes.length) : res;
	}

	@Override
	public JsonElement state() {
		JsonObject objects = new JsonObject();
		mObjects.forEach((name, o) -> objects.addProperty(name, o.bytes.length));
		return objects;
	}
}
