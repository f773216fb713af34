package com.allalin.androidreader.baker.abaker.model;

import com.allalin.androidreader.extra.TMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The book.json of an HPub book. Its "contents" array lists the page files in order, either as
 * strings or as objects with a "url".
 */
public class BookJson {
	private String mTitle = "";
	private List<TMPageContent> mContents = new ArrayList<TMPageContent>();

	/**
	 * Reads a book.json file. A file that is missing or unreadable gives a book without pages.
	 */
	public static BookJson fromFile(File file) {
		TMLog.ed(BookJson.class, "fromFile");
		BookJson book = new BookJson();
		try {
			JSONObject object = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			book.mTitle = object.optString("title", "");
			JSONArray contents = object.optJSONArray("contents");
			if (contents != null) {
				for (int i = 0; i < contents.length(); i++) {
					JSONObject entry = contents.optJSONObject(i);
					String url = (entry != null) ? entry.optString("url", "") : contents.getString(i);
					book.mContents.add(new TMPageContent(url));
				}
			}
		} catch (IOException | JSONException e) {
			TMLog.e(BookJson.class, "Could not read " + file, e);
		}
		return book;
	}

	public String getTitle() {
		return mTitle;
	}

	public List<TMPageContent> getContents() {
		return mContents;
	}
}
