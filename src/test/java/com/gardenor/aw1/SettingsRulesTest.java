/*
 * Tests of the rules the settings screens follow when they read from and write to the camera. They
 * cover the voltage lists, the motion scale, the resolution index, Wi-Fi and DDNS input limits,
 * memory sizes and firmware upload. Other tests replace the camera after it stops: cameraGone
 * leaves nothing answering, and breakCamera puts a raw socket server on the camera's address. That
 * server replies with a chosen body, with a cut-off body, or never. Screens are built through
 * wizard, which waits until SettingsTest.busy() is false.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.TextView;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import standin.CameraStandIn;
import standin.FirmwareServer;

import static com.gardenor.aw1.SettingsTest.click;
import static com.gardenor.aw1.SettingsTest.dialog;
import static com.gardenor.aw1.SettingsTest.openHome;
import static com.gardenor.aw1.SettingsTest.press;
import static com.gardenor.aw1.SettingsTest.startCamera;
import static com.gardenor.aw1.WizardsTest.change;
import static com.gardenor.aw1.WizardsTest.seek;
import static com.gardenor.aw1.WizardsTest.stored;
import static com.gardenor.aw1.WizardsTest.summary;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the settings jobs rest on: voltage lists, motion levels, resolution index, Wi-Fi input, memory sizes, firmware replacing a leftover. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	CameraStandIn camera;
	/**
	 * Raw server bound in the front camera's place by breakCamera. stopCamera closes it, which
	 * also ends its answering thread.
	 */
	ServerSocket broken;

	@After
	public void stopCamera() throws Exception {
		if (camera != null) {
			camera.stop();
		}
		if (broken != null) {
			broken.close();
		}
	}

	/** The stand-in, its clock synced and its name known to the app, then stopped: the camera is gone. */
	void cameraGone() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		Utils.getDeviceInfo();
		Utils.setInitialDatetimeAutoRequested(true);
		camera.stop();
	}

	/** In the gone camera's place, one that answers with body (cut: its first part, then a reset), or with body null never. */
	void breakCamera(String body, boolean cut) throws Exception {
		cameraGone();
		// Binds port 80 on the front camera's address, so the app's requests reach this socket
		// once the camera has stopped.
		broken = new ServerSocket(80, 50, InetAddress.getByName(Cameras.frontIp()));
		Thread answers = new Thread(() -> {
			while (!broken.isClosed()) {
				try (Socket s = broken.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads up to the blank line that ends the request headers before replying. If
					// the client closes first, readLine returns null and the resulting exception
					// drops only that connection.
					while (!in.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					// With cut, Content-Length claims 99 more bytes than are sent, so the client
					// keeps waiting for the rest. Example: a 10-character body declares 109. The
					// body is ASCII, so its char count equals its byte count.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (body.length() + (cut ? 99 : 0))
							+ "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
					out.flush();
					if (cut) {
						Thread.sleep(300);
						// A linger time of 0 makes the close send a reset instead of a normal end,
						// so the client sees the reply fail partway.
						s.setSoLinger(true, 0);
					}
				} catch (Exception e) {
				}
			}
		});
		answers.setDaemon(true);
		// With body null the thread never starts. Connections then wait in the backlog and are
		// never answered.
		if (body != null) {
			answers.start();
		}
	}

	static boolean checked(PreferenceActivity screen, String key) {
		return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
	}

	/** Some of each screen's keys, as a camera that lacks the others answers. */
	static final String SOME_KEYS = "cw_lang=EN\ncw_voice_system=1\ncw_osd_datetime=1\ncw_recording_interval_drive=3\n"
			+ "cw_led_rec_parking=1\ncw_park_voltage_use_flag=1\n";

	static <T extends PreferenceActivity> T wizard(Class<T> type) {
		T wizard = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
		// Waits up to five seconds for the screen's load to end. The result is ignored, so callers
		// may get a screen that is still loading.
		Looping.until(() -> !SettingsTest.busy(), 5000);
		return wizard;
	}

	@Test
	public void aw1On24VoltsListsTheHighRangesAndReadsThePresentVoltage() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		// With the present voltage at 24.6, AW1 lists parking values from 26.2 down to 24.8 and
		// end values from 24.6 down to 23.4, both in 0.2 steps. The stored 25.0 is shown as the
		// parking entry.
		camera.putSetting("cw_current_voltage", "24.6");
		camera.putSetting("cw_park_voltage", "25.0");
		VoltageWizardActivity voltage = wizard(VoltageWizardActivity.class);
		ListPreference parking = (ListPreference) voltage.findPreference("pref_key_setting_parking_voltage");
		ListPreference end = (ListPreference) voltage.findPreference("pref_key_settings_end_voltage");
		assertEquals("[26.2, 26.0, 25.8, 25.6, 25.4, 25.2, 25.0, 24.8]", Arrays.toString(parking.getEntryValues()));
		assertEquals("[24.6, 24.4, 24.2, 24.0, 23.8, 23.6, 23.4]", Arrays.toString(end.getEntryValues()));
		assertEquals("25.0V", parking.getEntry());
		// Clicking the present-voltage entry reads it again from the camera, so the summary
		// follows the new 23.9.
		camera.putSetting("cw_current_voltage", "23.9");
		click(voltage, "pref_key_setting_present_voltage");
		assertEquals("23.9V", summary(voltage, "pref_key_setting_present_voltage"));
	}

	@Test
	public void motionLevelsMapToTheCameraScaleBothWays() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		// The camera's 0 shows as level 7. Moving the bar to 0 and confirming stores 94 and shows
		// level 1.
		camera.putSetting("cw_gsensor_motionsensitivity", "0");
		DeviceWizardActivity device = wizard(DeviceWizardActivity.class);
		assertEquals("7", summary(device, "pref_key_dectect_motion"));
		click(device, "pref_key_dectect_motion");
		seek(R.id.motionSeekBar, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("94", stored(camera, "cw_gsensor_motionsensitivity", "94"));
		assertEquals("1", summary(device, "pref_key_dectect_motion"));
	}

	@Test
	public void unknownParkingResolutionFollowsTheDrivingOne() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		// Driving mode 0 shows entries[1]. Parking mode 7 has no entry of its own and shows the
		// same entries[1].
		camera.putSetting("cw_display_mode", "0");
		camera.putSetting("cw_display_mode_park", "7");
		VideoWizardActivity video = wizard(VideoWizardActivity.class);
		String[] entries = video.getResources().getStringArray(R.array.resolution_entries);
		assertEquals(entries[1], summary(video, "pref_key_recording_resolution_n"));
		assertEquals(entries[1], summary(video, "pref_key_recording_resolution_p"));
		assertTrue(video.findPreference("pref_key_video_out") != null);
	}

	@Test
	public void wifiNameTakesLettersDigitsDashAndPasswordEightToSixteen() throws Exception {
		camera = startCamera("AW2", folder.getRoot());
		DeviceWizardActivity device = wizard(DeviceWizardActivity.class);
		click(device, "pref_key_wifi_change_name");
		AlertDialog rename = dialog();
		EditText name = rename.findViewById(R.id.ssidEdtxt);
		EditText password = rename.findViewById(R.id.passtxt1);
		// Input with a space and "!" is rejected whole, leaving the field empty. Underscore and
		// dash are accepted.
		name.setText("my car!");
		assertEquals("", name.getText().toString());
		name.setText("Front_car-2");
		password.setText("abc1234");
		// A 7-character password keeps the positive button disabled.
		assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// A dash is rejected in the password, and an 18-character password is cut to 16.
		password.setText("pass-word1");
		assertEquals("", password.getText().toString());
		password.setText("abcdefgh12345678XY");
		assertEquals("abcdefgh12345678", password.getText().toString());
		assertTrue(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The name is cut to 15 characters: "Front_car-2abcdefgh" becomes "Front_car-2abcd".
		name.setText("Front_car-2abcdefgh");
		assertEquals("Front_car-2abcd", name.getText().toString());
		assertTrue(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		rename.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		click(device, "pref_key_ddns_change_name");
		((EditText) dialog().findViewById(R.id.ddnsssidEdtxt)).setText("a-network-name-of-thirty-two-ch");
		assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog().findViewById(R.id.ddnsssidEdtxt)).setText("a-network-name-of-thirty-two-chr");
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void memorySizesShowInGbMbKbAndBytes() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		// The sample files are cleared so that only the two sizes written below count.
		for (File f : camera.getRecordingsDir().listFiles()) {
			f.delete();
		}
		Files.write(new File(camera.getRecordingsDir(), "20240101_120000_EVT01.mp4").toPath(), new byte[512]);
		Files.write(new File(camera.getRecordingsDir(), "20240101_120100_MOT01.mp4").toPath(), new byte[3 * 1024 * 1024 / 2]);
		// Sizes use 1024 steps and one decimal. On a 5 MiB card with 512 B EVT and 1.5 MiB MOT,
		// available shows 3.5 MB, and NOR shows 0.0 B because it has no files.
		camera.setCardBytes(5L * 1024 * 1024);
		SettingsWizardActivity home = openHome(camera);
		click(home, "pref_key_memory_info");
		Looping.until(() -> shadowOf(dialog()).getMessage() != null, 5000);
		String memory = shadowOf(dialog()).getMessage().toString();
		assertTrue(memory, memory.contains(home.getString(R.string.memory_total) + " : 5.0 MB")
				&& memory.contains(home.getString(R.string.memory_available) + " : 3.5 MB")
				&& memory.contains(home.getString(R.string.memory_nor) + " : 0.0 B")
				&& memory.contains(home.getString(R.string.memory_evt) + " : 512.0 B")
				&& memory.contains(home.getString(R.string.memory_mot) + " : 1.5 MB"));
	}

	@Test
	public void firmwareLeftOnTheCameraIsReplacedByTheUpload() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		// An older firmware file is already on the camera. After the upload it must hold the new
		// bytes.
		Files.write(camera.getFirmwareFile().toPath(), "firmware 201601_000001".getBytes("UTF-8"));
		File bin = new File(Environment.getExternalStorageDirectory(), "AutoCapsule/update.bin");
		bin.getParentFile().mkdirs();
		byte[] firmware = "firmware 201601_000002".getBytes("UTF-8");
		Files.write(bin.toPath(), firmware);
		String md5 = FirmwareServer.md5(bin);
		SettingsWizardActivity home = openHome(camera);
		// VERSION matches the text of update.bin, and HASH is that file's MD5.
		Files.write(new File(MainActivity.versionDir, "version_aw1.txt").toPath(),
				("VERSION=201601_000002\nHASH=" + md5 + "\n").getBytes("UTF-8"));
		click(home, "pref_key_upload_fw");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits up to 15 seconds for exactly one reboot before comparing the camera's firmware
		// file.
		Looping.until(() -> camera.getRebootCount() == 1, 15000);
		assertArrayEquals(firmware, Files.readAllBytes(camera.getFirmwareFile().toPath()));
		assertEquals(1, camera.getRebootCount());
	}

	@Test
	public void screensEndTheirLoadWhenTheCameraStopsAnswering() throws Exception {
		// Nothing answers, so each of the five screens must still end its load within 15 seconds.
		breakCamera(null, false);
		for (Class<? extends PreferenceActivity> type : Arrays.asList(AudioWizardActivity.class, RecordingWizardActivity.class,
				VideoWizardActivity.class, DeviceWizardActivity.class, VoltageWizardActivity.class)) {
			Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
			assertTrue(type.getSimpleName(), Looping.until(() -> !SettingsTest.busy(), 15000));
		}
	}

	@Test
	public void screensShowTheKeysAReplyHasAndKeepTheRest() throws Exception {
		// Keys in the reply set their fields. Volume and brightness are absent and keep "5".
		breakCamera(SOME_KEYS, false);
		AudioWizardActivity audio = wizard(AudioWizardActivity.class);
		assertEquals(audio.getString(R.string.english), summary(audio, "pref_key_lang_type"));
		assertTrue(checked(audio, "pref_key_voice_system"));
		assertEquals("5", summary(audio, "pref_key_audio_volume"));
		VideoWizardActivity video = wizard(VideoWizardActivity.class);
		assertTrue(checked(video, "pref_key_setting_OSD"));
		assertEquals("5", summary(video, "pref_key_brightness_control"));
		assertEquals("3 minutes", summary(wizard(RecordingWizardActivity.class), "pref_key_setting_recording_interval"));
		assertTrue(checked(wizard(DeviceWizardActivity.class), "pref_key_led_on"));
		assertTrue(checked(wizard(VoltageWizardActivity.class), "pref_key_setting_use_voltage"));
	}

	@Test
	public void aReplyCutOffMidwayChangesNoScreen() throws Exception {
		// A reply cut partway changes nothing: summaries stay null and checkboxes stay unchecked.
		breakCamera(SOME_KEYS, true);
		assertEquals(null, summary(wizard(AudioWizardActivity.class), "pref_key_lang_type"));
		assertFalse(checked(wizard(VideoWizardActivity.class), "pref_key_setting_OSD"));
		assertEquals(null, summary(wizard(RecordingWizardActivity.class), "pref_key_setting_recording_interval"));
		assertFalse(checked(wizard(DeviceWizardActivity.class), "pref_key_led_on"));
		assertFalse(checked(wizard(VoltageWizardActivity.class), "pref_key_setting_use_voltage"));
	}

	@Test
	public void withTheCameraGoneDialogsOpenAndChangesFollowTheChoice() throws Exception {
		// With nothing answering, the dialogs still open with an empty name and a 0 sensitivity.
		// Clicking MAC or present voltage leaves its summary as it was.
		cameraGone();
		DeviceWizardActivity device = wizard(DeviceWizardActivity.class);
		click(device, "pref_key_wifi_change_name");
		assertEquals("", ((EditText) dialog().findViewById(R.id.ssidEdtxt)).getText().toString());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		click(device, "pref_key_normal_sens");
		assertEquals("0", ((TextView) dialog().findViewById(R.id.seekValue1)).getText().toString());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		String mac = summary(device, "pref_key_setting_mac_address");
		click(device, "pref_key_setting_mac_address");
		assertEquals(mac, summary(device, "pref_key_setting_mac_address"));

		RecordingWizardActivity recording = wizard(RecordingWizardActivity.class);
		// Choosing "2" for pref_key_sort_video enables pref_key_data_alloc1.
		change(recording, "pref_key_sort_video", "2");
		assertTrue(recording.findPreference("pref_key_data_alloc1").isEnabled());
		VoltageWizardActivity voltage = wizard(VoltageWizardActivity.class);
		String present = summary(voltage, "pref_key_setting_present_voltage");
		click(voltage, "pref_key_setting_present_voltage");
		assertEquals(present, summary(voltage, "pref_key_setting_present_voltage"));
	}

	@Test
	public void twoQuickChangesBothStayAfterTheirReloads() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		RecordingWizardActivity recording = wizard(RecordingWizardActivity.class);
		VideoWizardActivity video = wizard(VideoWizardActivity.class);
		// The first two changes go to the recording screen and the last two to the video screen.
		// They are made back to back, without waiting for any reload.
		String[][] changes = { { "pref_key_setting_recording_interval", "3" }, { "pref_key_setting_counter_time", "1" },
				{ "pref_key_recording_resolution_n", "0" }, { "pref_key_speed_type", "1" } };
		for (int i = 0; i < changes.length; i++) {
			PreferenceActivity screen = i < 2 ? recording : video;
			ListPreference list = (ListPreference) screen.findPreference(changes[i][0]);
			// The listener must accept the value. setValue then stores it, as ListPreference does
			// after the listener returns true.
			assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, changes[i][1]));
			list.setValue(changes[i][1]);
		}
		// Waits until the last change, speed type "1", has reached the camera as
		// cw_osd_speed_display_type.
		assertEquals("1", stored(camera, "cw_osd_speed_display_type", "1"));
		Looping.until(() -> !SettingsTest.busy(), 5000);
		// After the reloads, each screen still holds all four chosen values.
		for (int i = 0; i < changes.length; i++) {
			PreferenceActivity screen = i < 2 ? recording : video;
			assertEquals(changes[i][0], changes[i][1], ((ListPreference) screen.findPreference(changes[i][0])).getValue());
		}
	}
}
