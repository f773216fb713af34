package com.allalin.androidreader.util;

import android.view.View;

public class ViewUtil {

	/** A unique id for a view made in code: never 0 or -1, and outside the range of resource ids. */
	public static int getNextViewId() {
		return View.generateViewId();
	}
}
