/*
 * Gives a random UUID as its standard hyphenated string.
 */
package com.allalin.androidreader.util;

import java.util.UUID;

public class UUIDUtil {

	public static String randomUUID() {
		return UUID.randomUUID().toString();
	}
}
