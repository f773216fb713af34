package com.allalin.androidreader.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

	/** Above the small ids that the publication gives its elements (multistate flippers use them). */
	private static final AtomicInteger sNextId = new AtomicInteger(0x00100000);

	/** A unique id for a view made in code: never 0 or -1, and outside the range of resource ids. */
	public static int getNextViewId() {
		return sNextId.incrementAndGet();
	}
}
