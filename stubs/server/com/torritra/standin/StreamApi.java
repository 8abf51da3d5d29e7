/*
 * Stand-in for the SDK's REST server (RestService's endpoints at https://api.example, and at
 * https://staging.example for staging; one instance, with its own state, per host):
 *   POST   /users, /users/sign_in, /users/twitter_login, /users/password   sign-up, sign-in, password reset
 *   GET    /clippings                    the brand's public clips, newest first, n at a time, before=<c_id>
 *   GET    /clippings/user               the user's shares, newest first, before=<order>
 *   POST   /clippings                    a new clip, shared by the user (anonymous without an auth_token)
 *   POST   /clippings/{id}/reshare, /clippings/{id}/flag;  GET /clippings/{id}/user_clipping, /clippings/{id}/user_share;
 *   DELETE /clippings/{id}
 *   POST   /app_sessions/batch, /events, /devices, /devices/{uid}/stream_access, /devices/{uid}/status   logs; kept
 * Every call but the password reset must carry the app's api_token; calls on a user's behalf need the auth_token
 * that sign-up or sign-in handed out. A Facebook sign-in needs a token that the Facebook stand-in issued.
 * Seeded from data/clippings.json; each clip's image is a solid-colour JPEG in the S3 stand-in.
 */
package com.torritra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps clips, their private flags and shares in in-memory lists that are only appended to, or
 * removed from, so walking a list from its end gives the newest-first feeds. One counter, mSeq,
 * numbers users, clips and shares, and a share's order is that number. handle checks the
 * api_token, taken from the JSON body for POST and from the query otherwise, and finds the user by
 * auth_token before it picks a route. The constructor seeds clips, then users, then shares,
 * because each share looks up both its user and its clip. state() copies users without their
 * passwords but hands out the other arrays themselves.
 */
final class StreamApi implements StandInServer.Handler {

	/** The app's stream_api_token. */
	static final String API_TOKEN = "sfm-7d1c2e9a";

	private static final Pattern CLIP_CALL = Pattern.compile("/clippings/([^/]+)(/reshare|/flag|/user_clipping|/user_share)?");
	private static final Pattern DEVICE_CALL = Pattern.compile("/devices/([^/]+)/(stream_access|status)");

	private static final class Share {
		String id;
		String clipId;
		String email;
		long order;
		boolean isPrivate;
		JsonObject share;
	}

	private final Facebook mFacebook;
	private final String mBucket;
	/** Clips in the brand feed's fields, oldest first, with the private flag beside them. */
	private final List<JsonObject> mClips = new ArrayList<>();
	private final List<Boolean> mClipPrivate = new ArrayList<>();
	private final List<Share> mShares = new ArrayList<>();
	private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
	private final JsonArray mPasswordResets = new JsonArray();
	private final JsonArray mFlags = new JsonArray();
	private final JsonArray mEvents = new JsonArray();
	private final JsonArray mSessions = new JsonArray();
	private final JsonArray mDevices = new JsonArray();
	private long mSeq = 1000;

	StreamApi(File data, ObjectStore s3, Facebook facebook) throws Exception {
		mFacebook = facebook;
		JsonObject seed = JsonParser.parseString(Files.readString(data.toPath())).getAsJsonObject();
		mBucket = seed.get("bucket").getAsString();
		for (JsonElement e : seed.getAsJsonArray("clips")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject clipping = new JsonObject();
			for (String f : new String[] { "rect", "source_url", "p_name", "brand", "brand_dis" }) {
				clipping.add(f, c.has(f) ? c.get(f) : seed.get(f));
			}
			String cId = c.get("c_id").getAsString();
			clipping.addProperty("s3_path", "clips/" + cId + ".jpg");
			JsonArray rect = c.getAsJsonArray("rect");
			s3.put(mBucket, "clips/" + cId + ".jpg", StandInServer.jpeg(rect.get(2).getAsInt(), rect.get(3).getAsInt(), c.get("hue").getAsDouble()),
					Instant.parse(c.get("updated_at").getAsString()));
			JsonObject clip = newClip(cId, clipping, false);
			clip.add("hashtags", c.get("hashtags"));
			clip.add("updated_at", c.get("updated_at"));
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			newUser(u.get("email").getAsString(), u.get("username").getAsString(), u.get("password").getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("shares")) {
			JsonObject s = e.getAsJsonObject();
			JsonObject data1 = new JsonObject();
			data1.add("text", s.get("text"));
			data1.add("type", s.get("type"));
			data1.addProperty("private", false);
			JsonObject share = new JsonObject();
			share.add("data", array(data1));
			share.add("shared_list", array(s.get("type")));
			newShare(mUsers.get(s.get("email").getAsString()), clip(s.get("c_id").getAsString()), share, false);
		}
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request r) {
		boolean post = r.method.equals("POST");
		JsonObject body = post ? r.json() : new JsonObject();
		String path = r.path;
		if (post && path.equals("/users/password")) {
			return resetPassword(body);
		}
		if (!API_TOKEN.equals(post ? string(body, "api_token") : r.query.get("api_token"))) {
			return error(401, "Invalid API token");
		}
		String authToken = post ? string(body, "auth_token") : r.query.get("auth_token");
		JsonObject user = null;
		for (JsonObject u : mUsers.values()) {
			if (u.get("auth_token").getAsString().equals(authToken)) {
				user = u;
			}
		}
		Matcher clipCall = CLIP_CALL.matcher(path);
		Matcher deviceCall = DEVICE_CALL.matcher(path);
		if (post && (path.equals("/users") || path.equals("/users/sign_in"))) {
			return signIn(body.getAsJsonObject("user"), path.equals("/users"));
		} else if (post && path.equals("/users/twitter_login")) {
			return twitterLogin(body.getAsJsonObject("user"));
		} else if (r.method.equals("GET") && path.equals("/clippings")) {
			return brandFeed(r.query);
		} else if (!post && path.equals("/clippings/user")) {
			return user == null ? error(401, "Please sign in") : userFeed(user, r.query.get("before"), count(r.query));
		} else if (post && path.equals("/clippings")) {
			return authToken != null && user == null ? error(401, "Please sign in") : create(user, body);
		} else if (clipCall.matches() && !path.equals("/clippings/user")) {
			return user == null ? error(401, "Please sign in") : clipCall(r.method, clipCall.group(1), clipCall.group(2), user, body);
		} else if (post && path.equals("/app_sessions/batch")) {
			mSessions.add(body);
			return ok();
		} else if (post && path.equals("/events")) {
			mEvents.add(body);
			return ok();
		} else if (post && (path.equals("/devices") || deviceCall.matches())) {
			body.addProperty("_path", path);
			mDevices.add(body);
			return ok();
		}
		return null;
	}

	// ---- users

	private JsonObject newUser(String email, String username, String password) {
		JsonObject u = new JsonObject();
		u.addProperty("user_id", "u" + ++mSeq);
		u.addProperty("email", email);
		u.addProperty("username", username);
		u.addProperty("display_name", username);
		u.addProperty("password", password);
		u.addProperty("auth_token", StandInServer.token());
		mUsers.put(email, u);
		return u;
	}

	/** Sign-up (create) or sign-in by e-mail and password; a Facebook or Twitter sign-in makes the account when it has none. */
	private StandInServer.Response signIn(JsonObject u, boolean create) {
		String email = string(u, "email");
		if (email == null || email.isEmpty()) {
			return error(200, "Email can't be blank");
		}
		JsonObject user = mUsers.get(email);
		boolean network = u.has("fb") || u.has("twitter");
		if (u.has("fb") && !mFacebook.isAccessToken(string(u, "fb_oauth_token"))) {
			return error(200, "Facebook could not confirm this sign-in");
		}
		if (network) {
			if (user == null) {
				user = newUser(email, string(u, "username"), null);
			}
			if (u.has("twitter")) {
				user.addProperty("twitter_username", string(u, "username"));
			}
		} else if (create) {
			String password = string(u, "password");
			if (user != null) {
				return error(200, "Email has already been taken");
			} else if (password == null || password.isEmpty()) {
				return error(200, "Password can't be blank");
			}
			user = newUser(email, string(u, "username"), password);
		} else if (user == null || !user.has("password") || user.get("password").isJsonNull()
				|| !user.get("password").getAsString().equals(string(u, "password"))) {
			return error(200, "Invalid email or password");
		}
		JsonObject answer = ok(user);
		answer.add("auth_token", user.get("auth_token"));
		return StandInServer.Response.json(200, answer);
	}

	private StandInServer.Response twitterLogin(JsonObject u) {
		for (JsonObject user : mUsers.values()) {
			if (user.has("twitter_username") && user.get("twitter_username").getAsString().equals(string(u, "username"))) {
				JsonObject answer = ok(user);
				answer.add("email", user.get("email"));
				answer.add("auth_token", user.get("auth_token"));
				return StandInServer.Response.json(200, answer);
			}
		}
		return error(200, "No account for this Twitter user");
	}

	private StandInServer.Response resetPassword(JsonObject body) {
		String email = string(body.getAsJsonObject("user"), "email");
		if (email == null || !mUsers.containsKey(email)) {
			return error(200, "Email not found");
		}
		mPasswordResets.add(email);
		return ok();
	}

	// ---- clips and shares

	/** Adds a clip to the brand's clips; clipping holds RestService.Clipping's fields. */
	private JsonObject newClip(String cId, JsonObject clipping, boolean isPrivate) {
		JsonObject clip = new JsonObject();
		clip.addProperty("_id", cId);
		clip.addProperty("c_id", cId);
		for (String f : new String[] { "brand", "brand_dis", "rect", "s3_path", "source_url", "alt_url", "p_name" }) {
			clip.add(f, clipping.get(f));
		}
		String s3Path = string(clipping, "s3_path");
		clip.addProperty("s3_url", s3Path != null && s3Path.startsWith("http") ? s3Path : "http://s3.vendor.example/" + mBucket + "/" + s3Path);
		clip.addProperty("landing_page", "http://www.vendor.example/superflymag/clips/" + cId);
		clip.addProperty("app_id", 1);
		clip.addProperty("access", isPrivate ? "private" : "public");
		clip.addProperty("domain", "www.vendor.example");
		clip.addProperty("reclip", 0);
		clip.add("user", new JsonArray());
		clip.add("hashtags", new JsonArray());
		clip.add("shared_list", new JsonArray());
		clip.addProperty("updated_at", Instant.now().toString());
		mClips.add(clip);
		mClipPrivate.add(isPrivate);
		return clip;
	}

	/** Shares the clip for the user; share holds RestService.Share's fields (data, shared_list). */
	private Share newShare(JsonObject user, JsonObject clip, JsonObject share, boolean isPrivate) {
		Share s = new Share();
		s.id = "share-" + ++mSeq;
		s.clipId = clip.get("c_id").getAsString();
		s.email = user.get("email").getAsString();
		s.order = mSeq;
		s.isPrivate = isPrivate;
		s.share = share;
		mShares.add(s);
		if (!clip.getAsJsonArray("user").contains(user.get("email"))) {
			clip.getAsJsonArray("user").add(user.get("email"));
		}
		for (JsonElement type : share.has("shared_list") ? share.getAsJsonArray("shared_list") : new JsonArray()) {
			if (!clip.getAsJsonArray("shared_list").contains(type)) {
				clip.getAsJsonArray("shared_list").add(type);
			}
		}
		for (JsonElement d : share.has("data") ? share.getAsJsonArray("data") : new JsonArray()) {
			JsonElement tags = d.getAsJsonObject().get("hashtags");
			for (JsonElement tag : tags != null && tags.isJsonArray() ? tags.getAsJsonArray() : new JsonArray()) {
				if (!clip.getAsJsonArray("hashtags").contains(tag)) {
					clip.getAsJsonArray("hashtags").add(tag);
				}
			}
		}
		clip.addProperty("updated_at", Instant.now().toString());
		return s;
	}

	private JsonObject clip(String cId) {
		for (JsonObject clip : mClips) {
			if (clip.get("c_id").getAsString().equals(cId)) {
				return clip;
			}
		}
		return null;
	}

	private StandInServer.Response brandFeed(Map<String, String> query) {
		JsonArray page = new JsonArray();
		String before = query.get("before");
		boolean started = before == null;
		for (int i = mClips.size() - 1; i >= 0 && page.size() < count(query); i--) {
			JsonObject clip = mClips.get(i);
			if (mClipPrivate.get(i) || !clip.get("brand").getAsString().equals(query.get("brand"))) {
				continue;
			}
			if (started) {
				page.add(clip);
			}
			started |= clip.get("c_id").getAsString().equals(before);
		}
		return StandInServer.Response.json(200, page);
	}

	private StandInServer.Response userFeed(JsonObject user, String before, int n) {
		JsonArray page = new JsonArray();
		for (int i = mShares.size() - 1; i >= 0 && page.size() < n; i--) {
			Share s = mShares.get(i);
			if (s.email.equals(user.get("email").getAsString()) && (before == null || s.order < Long.parseLong(before))) {
				page.add(feedItem(s));
			}
		}
		return StandInServer.Response.json(200, page);
	}

	/** A share in the user feed's fields: the clip's, with the share's id, order, data and networks. */
	private JsonObject feedItem(Share s) {
		JsonObject item = clip(s.clipId).deepCopy();
		item.addProperty("_id", s.id);
		item.addProperty("order", String.valueOf(s.order));
		item.add("data", s.share.has("data") ? s.share.get("data") : new JsonArray());
		item.add("shared_list", s.share.has("shared_list") ? s.share.get("shared_list") : new JsonArray());
		item.addProperty("access", s.isPrivate ? "private" : "public");
		return item;
	}

	private StandInServer.Response create(JsonObject user, JsonObject body) {
		boolean isPrivate = body.has("private") && body.get("private").getAsBoolean();
		JsonObject clip = newClip("clip-" + ++mSeq, body.getAsJsonObject("clipping"), isPrivate);
		if (user != null && body.has("share")) {
			newShare(user, clip, body.getAsJsonObject("share"), isPrivate);
		}
		JsonObject answer = ok(null);
		answer.add("c_id", clip.get("c_id"));
		answer.add("landing_page", clip.get("landing_page"));
		answer.add("s3_url", clip.get("s3_url"));
		return StandInServer.Response.json(200, answer);
	}

	/** The calls on one clip; the id is a clip's c_id or one of the user's share ids. */
	private StandInServer.Response clipCall(String method, String id, String call, JsonObject user, JsonObject body) {
		Share own = null;
		for (Share s : mShares) {
			if (s.email.equals(user.get("email").getAsString()) && (s.id.equals(id) || s.clipId.equals(id))) {
				own = s;
			}
		}
		JsonObject clip = clip(own != null && own.id.equals(id) ? own.clipId : id);
		if (clip == null) {
			return error(404, "Clipping not found");
		}
		if (method.equals("POST") && "/reshare".equals(call)) {
			newShare(user, clip, body.getAsJsonObject("share"), body.has("private") && body.get("private").getAsBoolean());
			clip.addProperty("reclip", clip.get("reclip").getAsInt() + 1);
			return ok();
		} else if (method.equals("POST") && "/flag".equals(call)) {
			JsonObject flag = new JsonObject();
			flag.add("c_id", clip.get("c_id"));
			flag.add("email", user.get("email"));
			mFlags.add(flag);
			return ok();
		} else if (method.equals("GET") && "/user_clipping".equals(call)) {
			JsonObject answer = ok(null);
			answer.add("clipping", clip);
			return StandInServer.Response.json(200, answer);
		} else if (method.equals("GET") && "/user_share".equals(call)) {
			if (own == null) {
				return error(404, "Share not found");
			}
			JsonObject answer = ok(null);
			answer.add("share", feedItem(own));
			return StandInServer.Response.json(200, answer);
		} else if (method.equals("DELETE") && call == null) {
			String email = user.get("email").getAsString();
			boolean byShare = own != null && own.id.equals(id);
			if (!mShares.removeIf(s -> s.email.equals(email) && (byShare ? s.id.equals(id) : s.clipId.equals(id)))) {
				return error(404, "Share not found");
			}
			if (mShares.stream().noneMatch(s -> s.email.equals(email) && s.clipId.equals(clip.get("c_id").getAsString()))) {
				clip.getAsJsonArray("user").remove(user.get("email"));
			}
			return ok();
		}
		return null;
	}

	// ---- answers

	private static int count(Map<String, String> query) {
		return query.containsKey("n") ? Integer.parseInt(query.get("n")) : 25;
	}

	private static String string(JsonObject o, String name) {
		return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private static JsonArray array(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	/** {"success":true} with the user's user_id when a user is given. */
	private static JsonObject ok(JsonObject user) {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		if (user != null) {
			o.add("user_id", user.get("user_id"));
		}
		return o;
	}

	private static StandInServer.Response ok() {
		return StandInServer.Response.json(200, ok(null));
	}

	private static StandInServer.Response error(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("error", message);
		return StandInServer.Response.json(status, o);
	}

	@Override
	public JsonElement state() {
		JsonObject state = new JsonObject();
		JsonArray users = new JsonArray();
		for (JsonObject u : mUsers.values()) {
			JsonObject copy = u.deepCopy();
			copy.remove("password");
			users.add(copy);
		}
		state.add("users", users);
		state.add("password_resets", mPasswordResets);
		JsonArray clips = new JsonArray();
		mClips.forEach(clips::add);
		state.add("clippings", clips);
		JsonArray shares = new JsonArray();
		for (Share s : mShares) {
			JsonObject item = feedItem(s);
			item.addProperty("email", s.email);
			shares.add(item);
		}
		state.add("shares", shares);
		state.add("flags", mFlags);
		state.add("events", mEvents);
		state.add("app_sessions", mSessions);
		state.add("devices", mDevices);
		return state;
	}
}
