/*
 * Reads the bundled settings plist through Util.readPlist and checks the values that come back
 * from Util.getProperty, the PlistProperties getters and the Properties model. It also covers how
 * expiryDate is parsed, and how an entitlements URL from the settings handler is rewritten to
 * https with the "path" style that EntitlementsUtil.urlForAction uses to build base/action URLs.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.tasks.SettingsPlistHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Each test starts from a freshly read bundled plist, so edits made to
	 * ReaderApplication.properties don't carry over to the next test.
	 */
	@Before
	public void readSettings() {
		Util.readPlist(RuntimeEnvironment.getApplication());
	}

	/**
	 * A missing key comes back as an empty string rather than null. An empty entitlements style
	 * sends EntitlementsUtil.urlForAction to its base?do=action form.
	 */
	@Test
	public void readsTheBundledPlistThroughPropertiesAndGetters() {
		assertEquals("http://localhost:8765/", Util.getProperty("serverUrl"));
		assertEquals("", Util.getProperty("noSuchKey"));
		assertEquals("http://localhost:8765/", PlistProperties.getServerUrl());
		assertEquals("3.2", PlistProperties.getTwixlPublisherVersion());
		assertEquals("333333", new Properties().getScrollerBackground());
		// a local entitlements server keeps the query style
		assertEquals("", PlistProperties.getEntitlementsUrlStyle());
	}

	/**
	 * The value is an ISO-8601 UTC timestamp, and the expected Date is the same instant in epoch
	 * milliseconds.
	 */
	@Test
	public void expiryDateIsReadFromTheSettings() {
		assertNull(new Properties().getExpiryDate());
		ReaderApplication.properties.put("expiryDate", "2001-02-03T04:05:06Z");
		assertEquals(new Date(981173106000L), new Properties().getExpiryDate());
	}

	/**
	 * While active, this shadow makes SettingsPlistHandler.get return only an http
	 * entitlementsUrl.
	 */
	@Implements(SettingsPlistHandler.class)
	public static class PlatformSettings {
		@Implementation
		public Map<String, Object> get() {
			Map<String, Object> settings = new HashMap<String, Object>();
			settings.put("entitlementsUrl", "http://platform.reader.example/entitlements/");
			return settings;
		}
	}

	@Test
	@Config(shadows = PlatformSettings.class)
	public void platformEntitlementsUrlIsRewrittenToHttpsWithPathStyle() {
		// Re-reads the plist under the shadow, because the @Before read ran before this test's
		// data was in place.
		Util.readPlist(RuntimeEnvironment.getApplication());
		assertEquals("https://platform.reader.example/entitlements/", PlistProperties.getEntitlementsUrl());
		assertEquals("path", PlistProperties.getEntitlementsUrlStyle());
	}
}
