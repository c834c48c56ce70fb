/*
 * Tests that the quick guide opens the asset page that matches the device model and the locale.
 * openGuide picks a model, opens MainActivity's DownloadPlayer and its quick_guide menu item, then
 * builds the Quick_guide activity that item starts. openSection clicks one entry, builds the
 * QuickguideActivity it starts and reads the URL its WebView loaded. It also checks that the
 * anchor exists in that asset file.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick guide from DownloadPlayer's menu, by model and language. */
@RunWith(RobolectricTestRunner.class)
public class QuickGuideTest {

	@Before
	public void setUp() {
		// deviceInfo is cleared so that the model comes only from chooseModel.
		Utils.deviceInfo = "";
	}

	static Quick_guide openGuide(String deviceId) throws Exception {
		DownloadPlayerTest.chooseModel(deviceId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DownloadPlayer dp = (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
		// Earlier starts are discarded, so the next started activity is the one from the
		// quick_guide item.
		shadowOf(dp).clearNextStartedActivities();
		dp.onContextItemSelected(new RoboMenuItem(R.id.quick_guide));
		Intent intent = shadowOf(dp).getNextStartedActivity();
		assertEquals(Quick_guide.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Quick_guide.class, intent).setup().get();
	}

	/** clicks the entry and returns the URL the opened guide screen loads */
	static String openSection(Quick_guide guide, String key) throws Exception {
		Preference entry = guide.findPreference(key);
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		Intent intent = shadowOf(guide).getNextStartedActivity();
		QuickguideActivity page = Robolectric.buildActivity(QuickguideActivity.class, intent).setup().get();
		// Lets delayed main-looper work, such as the page load, run before the loaded URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
		// Example: for ".../guide_ko_aw2.htm#guide20" the anchor is "guide20" and the asset path
		// is "guide_ko_aw2.htm". That page must contain "guide20" in double quotes.
		String anchor = url.substring(url.indexOf('#') + 1);
		try (InputStream in = guide.getAssets().open(url.substring("file:///android_asset/".length(), url.indexOf('#')))) {
			assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"" + anchor + "\""));
		}
		return url;
	}

	@Test
	public void guidePageWithoutAddressOpensTheEnglishGuide() {
		// Without an intent the page falls back to the English guide with no anchor.
		QuickguideActivity page = Robolectric.buildActivity(QuickguideActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("file:///android_asset/guide_en.htm", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanAw2GuideSectionsAndCustomerServiceDialog() throws Exception {
		// Korean with AW2 uses the AW2-specific Korean file, and the customer entry opens a dialog
		// titled service_info.
		Quick_guide guide = openGuide("GARDENOR-AW2");
		assertEquals("file:///android_asset/guide_ko_aw2.htm#guide10", openSection(guide, "pref_key_guide_button"));
		assertEquals("file:///android_asset/guide_ko_aw2.htm#guide20", openSection(guide, "pref_key_guide_wifi"));
		assertEquals("file:///android_asset/guide_ko_aw2.htm#guide30", openSection(guide, "pref_key_guide_memory"));

		Preference customer = guide.findPreference("pref_key_guide_customer");
		customer.getOnPreferenceClickListener().onPreferenceClick(customer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guide.getString(R.string.service_info), String.valueOf(shadowOf(dialog).getTitle()));
	}

	@Test
	@Config(qualifiers = "ja")
	public void guideFileFollowsModelAndLanguageWithoutCustomerServiceOutsideKorean() throws Exception {
		// Japanese with AW1 uses guide_ja and has no customer entry. AQ2 under the same locale
		// falls back to guide_en.
		Quick_guide guide = openGuide("GARDENOR-AW1");
		assertEquals("file:///android_asset/guide_ja.htm#guide20", openSection(guide, "pref_key_guide_wifi"));
		assertNull(guide.findPreference("pref_key_guide_customer"));
		guide = openGuide("GARDENOR-AQ2");
		assertEquals("file:///android_asset/guide_en.htm#guide30", openSection(guide, "pref_key_guide_memory"));
	}
}
