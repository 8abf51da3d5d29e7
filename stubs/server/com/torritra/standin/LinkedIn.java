/*
 * Stand-in for LinkedIn's sign-in (OAuth 1.0a at api.linkedin.com, as scribe's LinkedInApi takes it) and its
 * share call, with one account:
 *   POST /uas/oauth/requestToken, GET /uas/oauth/authenticate?oauth_token= (grants at once), POST /uas/oauth/accessToken
 *   POST /v1/people/~/shares   a share (JSON: comment, content, visibility), signed with the access token; kept
 */
package com.torritra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class LinkedIn implements StandInServer.Handler {

	private final OAuth1 mOAuth = new OAuth1();
	private final JsonArray mShares = new JsonArray();

	@Override
	public StandInServer.Response handle(StandInServer.Request r) {
		if (r.method.equals("POST") && r.path.equals("/uas/oauth/requestToken")) {
			return mOAuth.requestToken(r);
		} else if (r.method.equals("GET") && r.path.equals("/uas/oauth/authenticate")) {
			return mOAuth.authorize(r);
		} else if (r.method.equals("POST") && r.path.equals("/uas/oauth/accessToken")) {
			OAuth1.Grant g = mOAuth.accessToken(r, StandInServer.token());
			return g == null ? StandInServer.Response.form(401, "oauth_problem", "token_rejected")
					: StandInServer.Response.form(200, "oauth_token", g.token, "oauth_token_secret", g.secret, "oauth_expires_in", "5184000");
		} else if (r.method.equals("POST") && r.path.equals("/v1/people/~/shares")) {
			JsonObject answer = new JsonObject();
			if (mOAuth.caller(r) == null) {
				answer.addProperty("status", 401);
				answer.addProperty("message", "[unauthorized]. The token used in the OAuth request is not valid.");
				return StandInServer.Response.json(401, answer);
			}
			JsonObject share = JsonParser.parseString(r.text()).getAsJsonObject();
			String key = "UPDATE-" + (mShares.size() + 1);
			share.addProperty("update_key", key);
			mShares.add(share);
			answer.addProperty("updateKey", key);
			answer.addProperty("updateUrl", "http://www.linkedin.com/updates?topic=" + key);
			return StandInServer.Response.json(201, answer);
		}
		return null;
	}

	@Override
	public JsonElement state() {
		JsonObject state = new JsonObject();
		state.addProperty("access_tokens", mOAuth.accessTokenCount());
		state.add("shares", mShares);
		return state;
	}
}
