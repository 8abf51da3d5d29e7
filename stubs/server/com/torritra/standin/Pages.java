/*
 * Stand-in for the web sites the SDK opens in its web screen: the legal pages on legalsite.example
 * (/legal/privacy, /legal/terms) and the about page on app-info.example (/about). Each GET answers a small page
 * named after its path.
 */
package com.torritra.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Pages implements StandInServer.Handler {

	@Override
	public StandInServer.Response handle(StandInServer.Request r) {
		if (!r.method.equals("GET") || r.path.length() < 2) {
			return null;
		}
		return StandInServer.Response.html(200, r.path.substring(r.path.lastIndexOf('/') + 1), "A page at " + r.host + r.path + ".");
	}

	@Override
	public JsonElement state() {
		return new JsonObject();
	}
}
