/*
 * Drives the app's settings home under Robolectric against a CameraStandIn that answers HTTP on
 * the camera address, and checks version and memory info, formatting, reset, clock sync, the
 * category links and the firmware upload checks. Each test calls startCamera first, which clears
 * Utils' static camera state, writes sample recordings and starts the camera. It then opens the
 * home through tab 3 of MainActivity (openSettings) or directly (openHome). Both wait until the
 * camera has served /cw_ini.htm twice more and no progress dialog shows. click and press run a
 * listener and then idle the looper, dialog() and busy() read Robolectric's list of shown dialogs,
 * and stopCamera stops whatever camera the test started; WizardsTest reuses these helpers.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.host.Looping;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import standin.CameraStandIn;
import standin.FirmwareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings home and firmware upload, from tab 3 against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A fresh folder for each test holds the front and rear Recordings folders that the camera
	 * serves.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Assigned by each test so that stopCamera can stop it; it stays null if startCamera threw
	 * before returning.
	 */
	CameraStandIn camera;

	/** Resets the app's static camera state and starts a camera of the model with sample recordings. */
	static CameraStandIn startCamera(String model, File dir) throws Exception {
		// These Utils values are static, so without this reset a rear IP, connection flag or
		// request flag from an earlier test could change how the app talks to this camera.
		Utils.deviceInfo = "";
		Utils.useDefaultUrl();
		Utils.setRearIp("");
		Utils.setRearConnected(false);
		Utils.setInitialRequest(false);
		Utils.setInitialDatetimeAutoRequested(false);
		// the model was chosen on first run, so the downloads tab shows no chooser over the settings
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "device_id.txt").toPath(),
				("GARDENOR-" + model).getBytes());
		// commit() writes synchronously, so the value is stored before any activity of this test
		// reads it; WizardsTest expects 0 again whenever the front camera is chosen.
		RuntimeEnvironment.getApplication().getSharedPreferences("keepalive", Context.MODE_PRIVATE).edit()
				.putInt("settingcamera", 0).commit();
		// Recordings are dated an hour back so they already lie in the past when the app lists
		// them.
		CameraStandIn.writeSamples(new File(dir, "front/Recordings"), model, "F", LocalDateTime.now().minusHours(1));
		// AW1 has only a front camera; every other model also gets rear recordings, matching
		// Cameras.start, which adds a rear camera for any model but AW1.
		if (!model.equals("AW1")) {
			CameraStandIn.writeSamples(new File(dir, "rear/Recordings"), model, "R", LocalDateTime.now().minusHours(1));
		}
		// Cameras.start also joins the phone to the camera's Wi-Fi; the caller owns the camera and
		// must stop it.
		return Cameras.start(model, dir);
	}

	/** Tab 3 of the launcher, as the user taps it: the settings home it opens, with its values loaded. */
	static SettingsWizardActivity openSettings(CameraStandIn camera) throws IOException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Utils.setInitialDatetimeAutoRequested(false); // as when the start's clock sync got no answer: the settings home syncs
		// The clock is skewed before the tab is tapped so that the home's sync has a wrong time to
		// correct; the first test then expects the camera clock within 5 s of now.
		skewClock(camera);
		main.getTabWidget().getChildAt(3).performClick();
		long loads = count(camera, "/cw_ini.htm");
		SettingsWizardActivity home = build(SettingsWizardActivity.class, main);
		// Looping.until's result is ignored here, so a load slower than 5 s surfaces as a failed
		// assertion later rather than here.
		Looping.until(() -> count(camera, "/cw_ini.htm") >= loads + 2 && !busy(), 5000);
		return home;
	}

	/** Sets the camera's clock to 2001, as a camera that lost its time. */
	static void skewClock(CameraStandIn camera) throws IOException {
		// The date goes through the same setvalue request the app uses, as
		// year/month/day/hour:minute:second.
		try (InputStream in = new URL("http://" + camera.getAddress() + "/cw_setvalue.htm?cw_datetime=2001/2/3/4:5:6").openStream()) {
			// Reading one byte waits for the camera's answer, so the clock is set before this
			// returns; the content is discarded.
			in.read();
		}
	}

	/**
	 * Matches the text anywhere in each recorded request, so requests with query strings count as
	 * well.
	 */
	static long count(CameraStandIn camera, String part) {
		return camera.getRequests().stream().filter(r -> r.contains(part)).count();
	}

	/** The settings home as tab 3 starts it (for the jobs behind it), with its values loaded. */
	static SettingsWizardActivity openHome(CameraStandIn camera) {
		// The firmware test writes version_aw2.txt into this folder, so it must match the app's
		// files folder before the home starts.
		MainActivity.versionDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		long loads = count(camera, "/cw_ini.htm");
		// Unlike openSettings, there is no launcher, tab tap or clock skew, so only the home's own
		// loading runs.
		SettingsWizardActivity home = Robolectric.buildActivity(SettingsWizardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsWizardActivity.class)).setup().get();
		Looping.until(() -> count(camera, "/cw_ini.htm") >= loads + 2 && !busy(), 5000);
		return home;
	}

	/** Builds the next activity of the class that from started (earlier ones, e.g. the splash, are passed over). */
	static <T extends Activity> T build(Class<T> type, Activity from) {
		Intent intent;
		do {
			// Each call removes the intent from the queue, so activities passed over here cannot
			// be fetched later.
			intent = shadowOf(from).getNextStartedActivity();
			// Fails the test once the queue runs out without an activity of the wanted class.
			assertNotNull("no " + type.getSimpleName() + " started", intent);
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void click(PreferenceActivity screen, String key) {
		Preference pref = screen.findPreference(key);
		// The listener is called directly; a missing key or a preference without a click listener
		// throws a NullPointerException.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		idle();
	}

	static void idle() {
		// The condition is never true, so this always returns false after about 300 ms of real
		// time, which gives the app's background threads time to answer and post back.
		Looping.until(() -> false, 300);
	}

	/** The newest dialog shown that is not a progress dialog. */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs are listed in the order they were shown, so the scan runs from the end; the cast
		// fails if the newest non-progress dialog is not an AlertDialog.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static boolean busy() {
		// Only a progress dialog that is still showing counts as busy.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	static void press(AlertDialog dialog, int which) {
		// Throws if the dialog has no button of that kind.
		dialog.getButton(which).performClick();
		idle();
	}

	@After
	public void stopCamera() {
		if (camera != null) {
			camera.stop();
		}
	}

	@Test
	public void homeShowsVersionsMemoryFormatsResetsSyncsClockAndOpensEachCategory() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		camera.putSetting("cw_fw_version", "201601_000007");
		SettingsWizardActivity home = openSettings(camera);
		// A difference under 5 s shows that opening the home replaced the 2001 clock with the
		// phone's time.
		assertTrue(Duration.between(camera.getClock(), LocalDateTime.now()).abs().getSeconds() < 5);

		click(home, "pref_key_ver_info");
		String version = shadowOf(dialog()).getMessage().toString();
		// The camera firmware appears with a v prefix; the message must also carry 201507_000123
		// and the app's version name.
		assertTrue(version, version.contains("v201601_000007") && version.contains("201507_000123")
				&& version.contains(SettingsActivity.getAppVersionName(home)));

		click(home, "pref_key_service_info");
		assertTrue(dialog().isShowing() && dialog().findViewById(R.id.layout_root) != null);

		click(home, "pref_key_memory_info");
		// The memory figures arrive after a camera request, so the wait lasts until the message
		// contains Total.
		Looping.until(() -> String.valueOf(shadowOf(dialog()).getMessage()).contains("Total"), 5000);
		long normal = 0;
		for (File f : camera.getRecordingsDir().listFiles()) {
			// Only files with _NOR in their name count; for example 2048 bytes in total must show
			// as 2.0 KB.
			normal += f.getName().contains("_NOR") ? f.length() : 0;
		}
		String memory = shadowOf(dialog()).getMessage().toString();
		assertTrue(memory, memory.contains("Total : 8.0 GB") && memory.contains(String.format("%.1f KB", normal / 1024.0)));
		dialog().findViewById(R.id.format_button).performClick();
		// Formatting needs two confirmations, and all recordings must then be gone from the
		// camera.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Looping.until(() -> camera.getRecordingsDir().list().length == 0, 5000);
		assertEquals(camera.getRequests().toString(), 0, camera.getRecordingsDir().list().length);

		home = openSettings(camera);
		// The volume is moved off 5 so that the reset is seen putting it back.
		camera.putSetting("cw_audio_volume", "9");
		click(home, "pref_key_initialise_settings");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The reset ends with exactly one camera reboot, checked by the count.
		Looping.until(() -> camera.getRebootCount() == 1, 5000);
		assertEquals("5", camera.getSetting("cw_audio_volume"));

		String[][] categories = { { "pref_key_setting_date_time", "DateTimeWizardActivity" },
				{ "pref_key_setting_video", "VideoWizardActivity" }, { "pref_key_setting_sound", "AudioWizardActivity" },
				{ "pref_key_setting_recordings", "RecordingWizardActivity" }, { "pref_key_setting_device", "DeviceWizardActivity" } };
		for (String[] category : categories) {
			click(home, category[0]);
			// The categories are not built here; only the class each tap starts is compared.
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(getClass().getPackage().getName() + "." + category[1], next.getComponent().getClassName());
		}
	}

	@Test
	public void firmwareUploadNeedsANewerFileWithItsMd5ThenGoesToBothCamerasAndReboots() throws Exception {
		// AW2 brings a rear camera, which the upload must also reach.
		camera = startCamera("AW2", folder.getRoot());
		File bin = new File(Environment.getExternalStorageDirectory(), "AutoCapsule/update.bin");
		// With no update.bin, the upload must stop at the no-file toast.
		bin.delete();
		SettingsWizardActivity home = openHome(camera);
		click(home, "pref_key_upload_fw");
		assertEquals(home.getString(R.string.no_update_file_msg), ShadowToast.getTextOfLatestToast());

		bin.getParentFile().mkdirs();
		byte[] firmware = "firmware 201601_000002".getBytes("UTF-8");
		Files.write(bin.toPath(), firmware);
		String md5 = FirmwareServer.md5(bin);
		File versionFile = new File(MainActivity.versionDir, "version_aw2.txt");
		// A version file with the correct hash but VERSION 201501_000001 must be refused as not
		// new.
		Files.write(versionFile.toPath(), ("VERSION=201501_000001\nHASH=" + md5 + "\n").getBytes("UTF-8"));
		click(home, "pref_key_upload_fw");
		assertEquals(home.getString(R.string.not_new_ver), ShadowToast.getTextOfLatestToast());

		// Dropping the first hash character and appending 0 keeps the length but changes the
		// value, so only the hash check can fail.
		Files.write(versionFile.toPath(), ("VERSION=201601_000002\nHASH=" + md5.substring(1) + "0\n").getBytes("UTF-8"));
		click(home, "pref_key_upload_fw");
		assertEquals(home.getString(R.string.update_file_invalid), ShadowToast.getTextOfLatestToast());

		Files.write(versionFile.toPath(), ("VERSION=201601_000002\nHASH=" + md5 + "\n").getBytes("UTF-8"));
		click(home, "pref_key_upload_fw");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		CameraStandIn rear = camera.getRear();
		// The upload must reach both cameras, and each must reboot once within 15 s.
		Looping.until(() -> camera.getRebootCount() == 1 && rear.getRebootCount() == 1, 15000);
		assertArrayEquals(firmware, Files.readAllBytes(rear.getFirmwareFile().toPath()));
		assertArrayEquals(firmware, Files.readAllBytes(camera.getFirmwareFile().toPath()));
		assertEquals(1, rear.getRebootCount());
	}

	@Test
	public void withoutTheCameraBuildNumberUploadAndFirmwareCheckEndQuietly() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		// Device info is fetched while the camera still answers; the camera is then stopped, so
		// every later request fails.
		Utils.getDeviceInfo();
		camera.stop();
		new File(Environment.getExternalStorageDirectory(), "AutoCapsule/update.bin").delete();
		SettingsWizardActivity home = Robolectric.buildActivity(SettingsWizardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsWizardActivity.class)).setup().get();
		// The home's loading must still end, with no progress dialog left, even though every
		// request fails.
		Looping.until(() -> !busy(), 5000);
		click(home, "pref_key_upload_fw");
		assertEquals(home.getString(R.string.no_update_file_msg), ShadowToast.getTextOfLatestToast());

		click(home, "pref_key_download_fw");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(busy());
		// The firmware check shows progress and must end on its own within 15 s, as the assertion
		// on until's result requires.
		assertTrue(Looping.until(() -> !busy(), 15000));
	}
}
