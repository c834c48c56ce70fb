/*
 * Tests the firmware update path from end to end. Before each test a 200 KiB file of seeded random
 * bytes is served by a local FirmwareServer under VERSION, and Utils' static state is reset
 * because it outlives every activity. The app is then driven either from DownloadPlayer's context
 * menu or from the Settings preference. The expected dialog chain is a version offer, an OK tap
 * and then the download-complete message, after which the saved file must match the served bytes
 * and pass the MD5 check against the hash the app kept. Two further tests exercise the version
 * comparison and MD5 helpers directly.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.host.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.function.BiPredicate;

import standin.CameraStandIn;
import standin.FirmwareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firmware download from the firmware server, from DownloadPlayer's menu and from Settings. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadTest {
	/**
	 * The version the server offers. Under the major-then-minor rule it is later than the camera
	 * build "202401_000001" used in the settings test, so an update is offered there.
	 */
	static final String VERSION = "209912_000007";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FirmwareServer server;
	CameraStandIn camera;
	/**
	 * The file the server sends, kept in the JUnit temporary folder.
	 */
	File firmware;
	/**
	 * Where the app must save the download: update.bin under Utils.storageDir.
	 */
	File update;

	@Before
	public void setUp() throws Exception {
		// Utils keeps these values in static fields that survive from one test to the next in the
		// same runner, so each one is put back here before the test runs.
		Utils.deviceInfo = "";
		Utils.useDefaultUrl();
		Utils.setInitialRequest(false);
		Utils.setInitialDatetimeAutoRequested(false);
		Utils.storageDir = Environment.getExternalStorageDirectory() + "/AutoCapsule";
		Utils.iniValues.clear();
		Utils.altIniValues.clear();
		update = new File(Utils.storageDir, "update.bin");
		firmware = tmp.newFile("update.bin");
		// A fixed seed gives the same bytes, and so the same MD5, on every run.
		byte[] bytes = new byte[200 * 1024];
		new Random(3).nextBytes(bytes);
		Files.write(firmware.toPath(), bytes);
		server = new FirmwareServer("127.0.0.3", VERSION, firmware);
		server.start();
		// Registers 2^20 free blocks, far more than the 200 KiB file needs, so only the test that
		// re-registers the stats runs short of space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	@After
	public void tearDown() {
		server.stop();
		if (camera != null) {
			camera.stop();
		}
	}

	/**
	 * The device id is written to device_id.txt in the app's files directory before MainActivity
	 * is built, so the app reads it at start. The current tab's activity is then expected to be a
	 * DownloadPlayer.
	 */
	DownloadPlayer open(String deviceId) throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "device_id.txt").toPath(), deviceId.getBytes());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
	}

	/** the dialog on screen that shows message, or null */
	static AlertDialog showing(String message) {
		// Checks every dialog Robolectric recorded, skips those already dismissed, and matches the
		// message exactly. String.valueOf turns a null message into the text "null", so the
		// comparison never throws.
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static boolean shows(String message) {
		return showing(message) != null;
	}

	static void ok(String message) {
		// Throws a NullPointerException, and so fails the test, when no such dialog is showing.
		showing(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the caller's next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuDownloadsModelsFirmwareByLanguageWithVersionFile() throws Exception {
		DownloadPlayer dp = open("GARDENOR-AQ2");
		dp.onContextItemSelected(new RoboMenuItem(R.id.download_fw));
		String offer = dp.getString(R.string.update_new_ver, VERSION);
		assertTrue(shows(offer));
		// The version file is looked up in a folder named for the model part of the device id,
		// with the English language suffix in the file name.
		assertTrue(server.getRequests().contains("/data/C08/AQ2/version_en.info"));
		ok(offer);

		// The completion text is two strings joined by a space, and the second one names the
		// device id.
		String done = dp.getString(R.string.down_complete) + " " + dp.getString(R.string.connect_aw1, "GARDENOR-AQ2");
		assertTrue(Looping.until(() -> shows(done), 10000));
		assertArrayEquals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(update.toPath()));
		// For the AQ2 id the expected hash is in Utils.altIniHash, and the marker file
		// version_aq2.txt must hold both the VERSION= and HASH= values.
		assertTrue(Utils.verifyFileMd5(update.getPath(), Utils.altIniHash));
		String marker = new String(Files.readAllBytes(new File(MainActivity.versionDir, "version_aq2.txt").toPath()));
		assertTrue(marker, marker.contains("VERSION=" + VERSION) && marker.contains("HASH=" + Utils.altIniHash));
	}

	@Test
	public void menuDownloadStopsWhenTheFileDoesNotFit() throws Exception {
		// Only ten free blocks are left, too few for the 200 KiB file, so the app must refuse
		// after the offer is accepted.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 10, 10);
		DownloadPlayer dp = open("GARDENOR-AW1");
		dp.onContextItemSelected(new RoboMenuItem(R.id.download_fw));
		ok(dp.getString(R.string.update_new_ver, VERSION));
		String full = dp.getString(R.string.insufficient_storage);
		// The refusal comes as a toast, not a dialog, so the latest toast text is polled, and no
		// update.bin may be left behind.
		assertTrue(Looping.until(() -> full.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
		assertFalse(update.exists());
	}

	@Test
	public void menuOnCameraApSaysAlreadyConnected() throws Exception {
		camera = Cameras.start("AW1", tmp.newFolder());
		DownloadPlayer dp = open("GARDENOR-AW1");
		// Requests made while the app was starting are cleared, so the empty check below counts
		// only what the menu caused.
		server.getRequests().clear();
		dp.onContextItemSelected(new RoboMenuItem(R.id.download_fw));
		assertEquals(dp.getString(R.string.connected_aw1), ShadowToast.getTextOfLatestToast());
		assertTrue(server.getRequests().isEmpty());
	}

	@Test
	public void settingsEntryComparesWithCameraThenDownloads() throws Exception {
		camera = Cameras.start("AW1", tmp.newFolder());
		// The camera reports a build older than VERSION.
		camera.putSetting("cw_build_number", "202401_000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the activities started at launch, so the next started one is the settings screen
		// opened from tab 3.
		shadowOf((Activity) main).clearNextStartedActivities();
		main.getTabWidget().getChildAt(3).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsWizardActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();
		// The preference's click handler relies on the settings screen having read the camera's
		// build number and obtained a WifiManager. Both are private fields, so they are polled
		// through reflection.
		assertTrue(Looping.until(() -> ((Map<?, ?>) ReflectionHelpers.getField(settings, "deviceInfo")).get("cw_build_number") != null
				&& ReflectionHelpers.getField(settings, "wifiManager") != null, 10000));
		Preference entry = settings.findPreference("pref_key_download_fw");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		String check = settings.getString(R.string.check_ver, Utils.modelName);
		assertTrue(shows(check));
		ok(check);

		String offer = settings.getString(R.string.update_new_ver, VERSION);
		assertTrue(Looping.until(() -> shows(offer), 15000));
		assertFalse(camera.isWifiOn());
		assertTrue(server.getRequests().contains("/data/C08/AW1/version_en.info"));
		ok(offer);
		String done = settings.getString(R.string.down_complete) + " " + settings.getString(R.string.connect_aw1, "AW1");
		assertTrue(Looping.until(() -> shows(done), 10000));
		// For the AW1 model the hash is checked against Utils.iniHash rather than altIniHash.
		assertTrue(Utils.verifyFileMd5(update.getPath(), Utils.iniHash));
		assertTrue(new File(MainActivity.versionDir, "version_aw1.txt").exists());
	}

	@Test
	public void versionComparisonByMajorThenMinor() {
		// Both helpers get the same table. The part before '_' is compared first: "202401_000009"
		// is before "202402_000001" even though 9 > 1. Only on equal first parts does the second
		// part decide. Equal versions, null and non-numeric input all give false.
		for (BiPredicate<String, String> older : Arrays.<BiPredicate<String, String>>asList(Utils::isVersionBefore, Utils::isVersionLower)) {
			assertTrue(older.test("202401_000009", "202402_000001"));
			assertTrue(older.test("202402_000001", "202402_000010"));
			assertFalse(older.test("202402_000010", "202402_000010"));
			assertFalse(older.test("202403_000001", "202402_000099"));
			assertFalse(older.test("202402_000002", "202402_000001"));
			assertFalse(older.test(null, "202402_000001"));
			assertFalse(older.test("2024xx_000001", "202402_000001"));
		}
	}

	@Test
	public void md5CheckAcceptsOnlyTheServersHashOfTheFile() throws Exception {
		// The hash is the text after "HASH=" in the version info the server gives for AW1.
		String hash = server.versionInfo("AW1").split("HASH=")[1].trim();
		String path = firmware.getPath();
		assertTrue(Utils.verifyFileMd5(path, hash));
		assertTrue(Utils.verifyFileMd5(path, hash.toUpperCase()));
		// Changes the last hex digit to a different one, so the result is a full-length hash that
		// is wrong in one place.
		char last = hash.charAt(31) == '0' ? '1' : '0';
		assertFalse(Utils.verifyFileMd5(path, hash.substring(0, 31) + last));
		assertFalse(Utils.verifyFileMd5(path, hash.substring(0, 30)));
		assertFalse(Utils.verifyFileMd5(path, null));
		assertFalse(Utils.verifyFileMd5(path + ".missing", hash));
		byte[] bytes = Files.readAllBytes(firmware.toPath());
		// Flipping one bit of the file on disk must also make the unchanged hash fail.
		bytes[0] ^= 1;
		Files.write(firmware.toPath(), bytes);
		assertFalse(Utils.verifyFileMd5(path, hash));
	}
}
