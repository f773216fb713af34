/*
 * Declares a single callback method that takes a page index as an int; implementers decide what it
 * does.
 */
package com.allalin.androidreader.core;

public interface TwixlPageChangedListener {

	void onPageChanged(int pageIndex);
}
