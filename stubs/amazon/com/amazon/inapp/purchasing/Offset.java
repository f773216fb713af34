/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (package com.amazon.inapp.purchasing, the vendor jar),
 * which cannot be had here. Only the members the kiosk calls; compiled with the app as the jar would be.
 */
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
