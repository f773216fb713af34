package com.allalin.kiosk.IAP.model;

import org.json.JSONObject;

/**
 * A subscription duration offered by the distribution server ("durations" of the content reply).
 * The identifier is the store SKU and the server id.
 */
public class Subscription {
	String identifier;
	String title;

	public Subscription(JSONObject object) {
		identifier = object.optString("identifier");
		title = object.optString("title", identifier);
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}
}
