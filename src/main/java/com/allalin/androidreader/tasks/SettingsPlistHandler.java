/*
 * Parses assets/settings.plist with SAX into a flat map from each key to its value's text. get()
 * opens the asset, runs the parser with this handler as its callback and returns the filled map.
 * startElement and characters collect each element's text, and endElement pairs a key element with
 * the next value element.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the app's settings, the Apple XML plist assets/settings.plist: a dict of keys with
 * string, integer, real, date, true and false values, each kept as its text.
 */
public class SettingsPlistHandler extends DefaultHandler {

	private static final String SETTINGS_FILE = "settings.plist";

	private final Context mContext;
	private final Map<String, Object> mProperties = new HashMap<String, Object>();
	private final StringBuilder mText = new StringBuilder();
	private String mKey;

	public SettingsPlistHandler(Context context) {
		mContext = context;
	}

	public Map<String, Object> get() throws Exception {
		TMLog.ed(getClass(), "get");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		InputStream is = mContext.getAssets().open(SETTINGS_FILE);
		try {
			factory.newSAXParser().parse(is, this);
		} finally {
			is.close();
		}
		return mProperties;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = mText.toString().trim();
		// A key is held until the next element other than dict or plist closes. true and false
		// have no text, so their tag name is stored: <key>a</key><true/> gives a -> "true".
		if (localName.equals("key")) {
			mKey = text;
		} else if (mKey != null && !localName.equals("dict") && !localName.equals("plist")) {
			mProperties.put(mKey, localName.equals("true") || localName.equals("false") ? localName : text);
			mKey = null;
		}
		mText.setLength(0);
	}
}
