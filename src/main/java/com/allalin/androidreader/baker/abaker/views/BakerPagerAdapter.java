/*
 * Shows a book's pages in a pager, one BakerContainerView per entry of the book's contents list,
 * each pointed at the file found by joining magazinePath with that entry's url. The constructor
 * replaces a null book or path with defaults, so the later calls never dereference null. Each view
 * is added to the container when its page is created and removed when it is destroyed. The view
 * itself is returned as the page key, which is why isViewFromObject compares by equals.
 */
package com.allalin.androidreader.baker.abaker.views;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.baker.abaker.model.BookJson;
import com.allalin.androidreader.baker.abaker.model.TMPageContent;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.util.List;

public class BakerPagerAdapter extends PagerAdapter {

	public static final String TAG = BakerPagerAdapter.class.getSimpleName();
	private BookJson book;
	private String magazinePath;
	private TwixlReaderAndroidActivity activity;

	public BakerPagerAdapter(BookJson book, String magazinePath, TwixlReaderAndroidActivity activity) {
		this.activity = activity;
		// A null book becomes a fresh BookJson, so getCount and instantiateItem call getContents
		// on an object rather than on null.
		if (book == null) {
			this.book = new BookJson();
		} else {
			this.book = book;
		}
		if (magazinePath == null) {
			this.magazinePath = "";
		} else {
			this.magazinePath = magazinePath;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TMLog.ed(getClass(), "instantiateItem");
		List<TMPageContent> contents = book.getContents();
		TMPageContent pageContent = contents.get(position);
		// With an empty magazinePath and "/" as the separator, an entry url of "a.html" becomes
		// "/a.html", a path from the file-system root.
		File url = new File(magazinePath + File.separator + pageContent.getUrl());
		final BakerContainerView view = new BakerContainerView(activity, url);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		TMLog.ed(getClass(), "destroyItem");
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return book.getContents().size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view it added, so the page key and its view are the same
		// object.
		return view.equals(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles count from one: position 0 gives "OBJECT 1".
		return "OBJECT " + (position + 1);
	}

	public BookJson getBook() {
		return book;
	}

}
