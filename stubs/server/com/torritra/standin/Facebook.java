/*
 * Stand-in for Facebook's sign-in (OAuth 2 as scribe's FacebookApi takes it) and Graph API, with one account:
 *   GET  www.facebook.com/dialog/oauth?client_id=&redirect_uri=   grants at once: redirects with ?code=
 *   GET  graph.facebook.com/oauth/access_token?client_id=&redirect_uri=&client_secret=&code=   access_token=..&expires=..
 *   GET  graph.facebook.com/me?access_token=      the account (id, name, email, picture), GET /<id>/picture its image
 *   POST graph.facebook.com/me/photos?access_token=   a photo post (url, message); kept
 * The SDK server stand-in asks it whether a Facebook sign-in's token is one it issued.
 */
package com.torritra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Issues a dialog code tied to the client_id and redirect_uri pair, and trades it once, only for
 * that same pair, for an access token kept in a set. Every Graph call but the picture needs one of
 * those tokens.
 */
final class Facebook implements StandInServer.Handler {

	private static final String USER_ID = "100001";

	private final Map<String, String> mCodes = new HashMap<>();
	private final Set<String> mAccessTokens = new HashSet<>();
	private final JsonArray mPhotos = new JsonArray();
	private int mPostCount;

	boolean isAccessToken(String token) {
		return token != null && mAccessTokens.contains(token);
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request r) {
		Map<String, String> q = r.query;
		if (r.host.equals("www.facebook.com")) {
			if (!r.method.equals("GET") || !r.path.equals("/dialog/oauth")) {
				return null;
			} else if (q.get("client_id") == null || q.get("redirect_uri") == null) {
				return StandInServer.Response.html(400, "Sign-in failed", "The app did not say who it is or where to return.");
			}
			String code = StandInServer.token();
			mCodes.put(code, q.get("client_id") + " " + q.get("redirect_uri"));
			return StandInServer.Response.redirect(q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code);
		}
		if (r.method.equals("GET") && r.path.equals("/oauth/access_token")) {
			String code = q.getOrDefault("code", "");
			if (!(q.get("client_id") + " " + q.get("redirect_uri")).equals(mCodes.remove(code))) {
				return error(400, "Invalid verification code format.");
			}
			String token = StandInServer.token();
			mAccessTokens.add(token);
			// The stub never lets a token lapse, unlike Facebook's, which stop working once the
			// expires seconds have passed.
			return StandInServer.Response.text(200, "text/plain", "access_token=" + token + "&expires=5183999");
		}
		if (r.method.equals("GET") && r.path.equals("/" + USER_ID + "/picture")) {
			return new StandInServer.Response(200, "image/jpeg", StandInServer.jpeg(100, 100, 0.62));
		}
		if (!isAccessToken(q.get("access_token"))) {
			return error(401, "Invalid OAuth access token.");
		}
		if (r.method.equals("GET") && r.path.equals("/me")) {
			JsonObject me = new JsonObject();
			me.addProperty("id", USER_ID);
			me.addProperty("name", "Sam Reader");
			me.addProperty("email", "sam.reader@example.com");
			JsonObject data = new JsonObject();
			data.addProperty("url", "https://graph.facebook.com/" + USER_ID + "/picture");
			JsonObject picture = new JsonObject();
			picture.add("data", data);
			me.add("picture", picture);
			return StandInServer.Response.json(200, me);
		} else if (r.method.equals("POST") && r.path.equals("/me/photos")) {
			JsonObject photo = StandInServer.toJson(r.form());
			String id = USER_ID + "_" + ++mPostCount;
			photo.addProperty("id", id);
			mPhotos.add(photo);
			JsonObject answer = new JsonObject();
			answer.addProperty("id", id);
			answer.addProperty("post_id", id);
			return StandInServer.Response.json(200, answer);
		}
		return null;
	}

	private static StandInServer.Response error(int status, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		error.addProperty("type", "OAuthException");
		error.addProperty("code", status == 401 ? 190 : 100);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		return StandInServer.Response.json(status, answer);
	}

	@Override
	public JsonElement state() {
		JsonObject state = new JsonObject();
		state.addProperty("access_tokens", mAccessTokens.size());
		state.add("photos", mPhotos);
		return state;
	}
}
