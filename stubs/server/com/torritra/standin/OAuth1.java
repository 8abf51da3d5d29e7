/*
 * The OAuth 1.0a steps of a sign-in service, as scribe's DefaultApi10a takes them, shared by the Evernote and
 * LinkedIn stand-ins: a request token for a consumer key and callback; an authorize page that grants at once (the
 * stand-in's one account consents) and redirects to the callback with the token and a verifier; and an access
 * token for a request token and its verifier. Signatures are not checked.
 */
package com.torritra.standin;

import java.util.HashMap;
import java.util.Map;

final class OAuth1 {

	static final class Grant {
		String token;
		String secret;
		String consumer;
		String callback;
		String verifier;
	}

	private final Map<String, Grant> mRequestTokens = new HashMap<>();
	private final Map<String, Grant> mAccessTokens = new HashMap<>();

	int accessTokenCount() {
		return mAccessTokens.size();
	}

	/** The request-token step; an answer without a consumer key or callback is refused. */
	StandInServer.Response requestToken(StandInServer.Request r) {
		Map<String, String> p = r.oauth();
		if (p.get("oauth_consumer_key") == null || p.get("oauth_callback") == null) {
			return StandInServer.Response.form(401, "oauth_problem", "parameter_absent");
		}
		Grant g = new Grant();
		g.token = StandInServer.token();
		g.secret = StandInServer.token();
		g.consumer = p.get("oauth_consumer_key");
		g.callback = p.get("oauth_callback");
		mRequestTokens.put(g.token, g);
		return StandInServer.Response.form(200, "oauth_token", g.token, "oauth_token_secret", g.secret, "oauth_callback_confirmed", "true");
	}

	/** The authorize page: redirects to the callback with a verifier. */
	StandInServer.Response authorize(StandInServer.Request r) {
		Grant g = mRequestTokens.get(r.query.get("oauth_token"));
		if (g == null) {
			return StandInServer.Response.html(400, "Sign-in failed", "This sign-in request is unknown or used up.");
		}
		g.verifier = StandInServer.token();
		return StandInServer.Response.redirect(g.callback + (g.callback.contains("?") ? "&" : "?") + "oauth_token="
				+ StandInServer.encode(g.token) + "&oauth_verifier=" + StandInServer.encode(g.verifier));
	}

	/** The access-token step: the new grant, or null when the request token or its verifier is wrong. */
	Grant accessToken(StandInServer.Request r, String secret) {
		Map<String, String> p = r.oauth();
		Grant requested = mRequestTokens.get(p.get("oauth_token"));
		if (requested == null || requested.verifier == null || !requested.verifier.equals(p.get("oauth_verifier"))) {
			return null;
		}
		mRequestTokens.remove(requested.token);
		Grant g = new Grant();
		g.token = StandInServer.token();
		g.secret = secret;
		g.consumer = requested.consumer;
		mAccessTokens.put(g.token, g);
		return g;
	}

	boolean isAccessToken(String token) {
		return token != null && mAccessTokens.containsKey(token);
	}

	/** The grant a signed API call carries, or null. */
	Grant caller(StandInServer.Request r) {
		return mAccessTokens.get(r.oauth().get("oauth_token"));
	}
}
