/*
 * Opens each settings category from the settings home under Robolectric and checks the values
 * shown from a CameraStandIn and the settings written back to it, for the front camera and, on
 * AW2, the rear. Each test starts a camera with SettingsTest.startCamera; open then builds the
 * home with openHome, taps the category's key and builds the activity that tap started. change,
 * toggle, seek and press act as user edits by calling preference listeners or dialog widgets
 * directly. stored polls the camera until a key holds the expected value. rear taps the rear
 * button and waits until Utils' base URL is the rear's, so later requests reach camera.getRear()
 * and the front keeps its values.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.gardenor.aw1.host.Looping;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

import standin.CameraStandIn;

import static com.gardenor.aw1.SettingsTest.build;
import static com.gardenor.aw1.SettingsTest.click;
import static com.gardenor.aw1.SettingsTest.dialog;
import static com.gardenor.aw1.SettingsTest.idle;
import static com.gardenor.aw1.SettingsTest.openHome;
import static com.gardenor.aw1.SettingsTest.press;
import static com.gardenor.aw1.SettingsTest.startCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each category as the settings home opens it, loading from and sending to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardsTest {
	/**
	 * A fresh folder for each test holds the recordings served by the front and rear cameras.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by each test so that stopCamera can stop it, together with any rear camera the test
	 * added.
	 */
	CameraStandIn camera;

	@After
	public void stopCamera() {
		if (camera != null) {
			camera.stop();
		}
	}

	/** Opens the category under key of the settings home, as the user taps it, and waits for its values. */
	<T extends PreferenceActivity> T open(String key, Class<T> type) {
		// The home is built directly rather than through tab 3, so the camera clock stays as it is
		// unless a test skews it.
		SettingsWizardActivity home = openHome(camera);
		click(home, key);
		T wizard = build(type, home);
		// There is no wait condition, so the category's values must load within one idle.
		idle();
		return wizard;
	}

	static void change(PreferenceActivity screen, String key, String value) {
		Preference pref = screen.findPreference(key);
		// A ListPreference is set only when the listener accepts the value, as the platform does;
		// a non-list preference fails the cast.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			((ListPreference) pref).setValue(value);
		}
		idle();
	}

	/** A checkbox tap: the box toggles, then its click listener runs. */
	static void toggle(PreferenceActivity screen, String key) {
		CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
		// The box is toggled before the listener runs, so the listener sees the new state, as
		// after a real tap.
		box.setChecked(!box.isChecked());
		box.getOnPreferenceClickListener().onPreferenceClick(box);
		idle();
	}

	static String summary(PreferenceActivity screen, String key) {
		CharSequence summary = screen.findPreference(key).getSummary();
		// A missing summary stays null rather than becoming the text null.
		return summary == null ? null : summary.toString();
	}

	/** The value of key in camera once it is expected (or after 5 s). */
	static String stored(CameraStandIn camera, String key, String expected) {
		// If the wait times out, the current value is returned, so the caller's assertEquals shows
		// what the camera really holds.
		Looping.until(() -> expected.equals(camera.getSetting(key)), 5000);
		return camera.getSetting(key);
	}

	static void seek(int id, int progress) {
		((SeekBar) dialog().findViewById(id)).setProgress(progress);
	}

	static void rear(Activity wizard) {
		wizard.findViewById(R.id.button_rear).performClick();
		// Until the base URL changes, requests still go to the front camera, so rear checks made
		// earlier would read the wrong camera.
		Looping.until(() -> Utils.getBaseUrl().equals(Utils.getRearBaseUrl()), 5000);
		idle();
	}

	@Test
	public void homeWhoseRearCameraIsGoneOnResumeGoesBackToTheFrontCamera() throws Exception {
		camera = startCamera("AW2", folder.getRoot());
		MainActivity.versionDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		// The controller is kept so the test can pause and resume the same home.
		ActivityController<SettingsWizardActivity> home = Robolectric.buildActivity(SettingsWizardActivity.class).setup();
		idle();
		rear(home.get());
		home.pause();
		// The rear camera is stopped while the home is paused, so onResume finds it gone.
		camera.getRear().stop();
		home.resume();
		// Once cameraMode is 1, the camera choice must be back to 0 and the base URL back to the
		// default.
		Looping.until(() -> Player.cameraMode == 1, 5000);
		assertEquals(0, home.get().getSharedPreferences("keepalive", 0).getInt("settingcamera", -1));
		assertEquals(Utils.getDefaultBaseUrl(), Utils.getBaseUrl());
		assertEquals(1, Player.cameraMode);
	}

	@Test
	public void dateTimeShowsTimezoneAndSendsTimezoneGpsSyncAndPhoneTime() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		camera.putSetting("cw_gps_timezone", "-5");
		DateTimeWizardActivity wizard = open("pref_key_setting_date_time", DateTimeWizardActivity.class);
		// The camera value -5 is shown as GMT-05:00.
		assertEquals("GMT-05:00", summary(wizard, "pref_key_setting_gmt_time"));
		assertTrue(((CheckBoxPreference) wizard.findPreference("pref_key_setting_gps_time_sync")).isChecked());

		change(wizard, "pref_key_setting_gmt_time", "3");
		assertEquals("3", stored(camera, "cw_gps_timezone", "3"));
		toggle(wizard, "pref_key_setting_gps_time_sync");
		// GPS sync starts checked, so one toggle sends 0.
		assertEquals("0", stored(camera, "cw_gps_sync_time", "0"));
		// The clock is skewed again so that sending the phone time can be seen as a year after
		// 2001.
		SettingsTest.skewClock(camera);
		change(wizard, "pref_key_setting_time_date", "0");
		Looping.until(() -> camera.getClock().getYear() > 2001, 5000);
		assertTrue(Duration.between(camera.getClock(), LocalDateTime.now()).abs().getSeconds() < 5);
	}

	@Test
	public void videoLoadsAndSendsResolutionAndOnRearGoesToTheRearCamera() throws Exception {
		camera = startCamera("AW2", folder.getRoot());
		CameraStandIn rearCamera = camera.getRear();
		rearCamera.putSetting("cw_display_quality", "0");
		VideoWizardActivity wizard = open("pref_key_setting_video", VideoWizardActivity.class);
		String[] entries = wizard.getResources().getStringArray(R.array.resolution_entries);
		// On the front camera, the n resolution shows entry 3 and the p resolution shows entry 0.
		assertEquals(entries[3], summary(wizard, "pref_key_recording_resolution_n"));
		assertEquals(entries[0], summary(wizard, "pref_key_recording_resolution_p"));

		change(wizard, "pref_key_recording_resolution_n", "1");
		// Choosing entry 1 writes two camera keys: cw_display_mode 0 and cw_display_quality 1.
		assertEquals("0", stored(camera, "cw_display_mode", "0"));
		assertEquals("1", camera.getSetting("cw_display_quality"));
		assertEquals(entries[1], summary(wizard, "pref_key_recording_resolution_n"));

		rear(wizard);
		// After the switch, the summary shows the rear's values, where quality is 0, as entry 2.
		assertEquals(entries[2], summary(wizard, "pref_key_recording_resolution_n"));
		change(wizard, "pref_key_speed_type", "1");
		assertEquals("1", stored(rearCamera, "cw_osd_speed_display_type", "1"));
		click(wizard, "pref_key_brightness_control");
		seek(R.id.brightnessSeekBar, 8);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("8", stored(rearCamera, "cw_display_brightness", "8"));
		// The front keeps its speed type 0 and brightness 5, so the rear's writes did not reach
		// it.
		assertEquals("0", camera.getSetting("cw_osd_speed_display_type"));
		assertEquals("5", camera.getSetting("cw_display_brightness"));
	}

	@Test
	public void audioShowsLanguageAndSendsLanguageVoicePromptAndVolume() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		AudioWizardActivity wizard = open("pref_key_setting_sound", AudioWizardActivity.class);
		// The camera's language as loaded shows as Korean.
		assertEquals(wizard.getString(R.string.korean), summary(wizard, "pref_key_lang_type"));
		assertEquals("5", summary(wizard, "pref_key_audio_volume"));

		change(wizard, "pref_key_lang_type", "JA");
		assertEquals("JA", stored(camera, "cw_lang", "JA"));
		// The language summary changes after the camera answers, so the test waits for it.
		Looping.until(() -> wizard.getString(R.string.japanese).equals(summary(wizard, "pref_key_lang_type")), 5000);
		assertEquals(wizard.getString(R.string.japanese), summary(wizard, "pref_key_lang_type"));
		toggle(wizard, "pref_key_voice_system");
		assertEquals("0", stored(camera, "cw_voice_system", "0"));
		click(wizard, "pref_key_audio_volume");
		seek(R.id.brightnessSeekBar, 3);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", stored(camera, "cw_audio_volume", "3"));
	}

	@Test
	public void recordingSendsIntervalAllocationAndParkingAndOpensVoltage() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		RecordingWizardActivity wizard = open("pref_key_setting_recordings", RecordingWizardActivity.class);
		assertEquals("1 minute", summary(wizard, "pref_key_setting_recording_interval"));
		// Under the starting sort setting, allocation is disabled, and on AW1 the file name sync
		// entry is absent.
		assertFalse(wizard.findPreference("pref_key_data_alloc1").isEnabled());
		assertNull(wizard.findPreference("pref_key_sync_filename"));

		change(wizard, "pref_key_setting_recording_interval", "3");
		assertEquals("3", stored(camera, "cw_recording_interval_drive", "3"));
		assertEquals("3 minutes", summary(wizard, "pref_key_setting_recording_interval"));
		change(wizard, "pref_key_sort_video", "2");
		assertEquals("2", stored(camera, "cw_limit_space_type", "2"));
		// Sort type 2 enables allocation, with value 1.
		Looping.until(() -> wizard.findPreference("pref_key_data_alloc1").isEnabled(), 5000);
		assertEquals("1", ((ListPreference) wizard.findPreference("pref_key_data_alloc1")).getValue());
		change(wizard, "pref_key_data_alloc1", "3");
		assertEquals("3", stored(camera, "cw_limit_space_percent_type", "3"));
		toggle(wizard, "pref_key_normal_recording");
		// Toggling normal recording sends 1 for cw_use_rec_parking_always.
		assertEquals("1", stored(camera, "cw_use_rec_parking_always", "1"));
		click(wizard, "pref_key_setting_voltage");
		// build fails unless a VoltageWizardActivity was started.
		build(VoltageWizardActivity.class, wizard);
	}

	@Test
	public void recordingOnRearChecksTheRearCameraAndHidesFileNameSync() throws Exception {
		camera = startCamera("AW2", folder.getRoot());
		CameraStandIn rearCamera = camera.getRear();
		RecordingWizardActivity wizard = open("pref_key_setting_recordings", RecordingWizardActivity.class);
		// On the AW2 front camera, file name sync is offered.
		assertNotNull(wizard.findPreference("pref_key_sync_filename"));

		rear(wizard);
		// On the rear camera, the file name sync entry is removed from the screen.
		assertNull(wizard.findPreference("pref_key_sync_filename"));
		change(wizard, "pref_key_setting_recording_interval", "3");
		assertEquals("3", stored(rearCamera, "cw_recording_interval_drive", "3"));
		// The front keeps interval 1 while the rear gets 3.
		assertEquals("1", camera.getSetting("cw_recording_interval_drive"));
	}

	@Test
	public void voltageListsFollowTheCameraAndDurationPickerSendsMinutes() throws Exception {
		camera = startCamera("AW2", folder.getRoot());
		CameraStandIn rearCamera = camera.getRear();
		rearCamera.putSetting("cw_current_voltage", "24.5");
		rearCamera.putSetting("cw_park_voltage", "24.0");
		RecordingWizardActivity recording = open("pref_key_setting_recordings", RecordingWizardActivity.class);
		click(recording, "pref_key_setting_voltage");
		VoltageWizardActivity wizard = build(VoltageWizardActivity.class, recording);
		idle();
		ListPreference parking = (ListPreference) wizard.findPreference("pref_key_setting_parking_voltage");
		// The front list runs from 13.1 down to 12.0 in steps of 0.1, which gives 12 values.
		assertEquals("[13.1, 13.0, 12.9, 12.8, 12.7, 12.6, 12.5, 12.4, 12.3, 12.2, 12.1, 12.0]", Arrays.toString(parking.getEntryValues()));
		assertEquals("12.4", parking.getValue());
		change(wizard, "pref_key_setting_parking_voltage", "12.8");
		assertEquals("12.8", stored(camera, "cw_park_voltage", "12.8"));

		click(wizard, "pref_key_setting_recording_duration");
		VoltageSettingActivity.DurationPickerView picker = wizard.durationPicker;
		// The picker starts at 12:00; hour plus gives 13:00, and minute minus wraps 00 to 59
		// without lowering the hour, so 13 h 59 min is sent as 13*60+59 = 839.
		assertEquals("12:00", picker.hoursText.getText() + ":" + picker.minutesText.getText());
		picker.hourPlus.performClick();
		picker.minuteMinus.performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("839", stored(camera, "cw_new_park_duration_min", "839"));

		rear(wizard);
		// The same ListPreference object now holds the rear's 24.0, and its list runs from 25.8
		// down to 23.6 in steps of 0.2, again 12 values.
		assertEquals("24.0", parking.getValue());
		assertEquals("[25.8, 25.6, 25.4, 25.2, 25.0, 24.8, 24.6, 24.4, 24.2, 24.0, 23.8, 23.6]", Arrays.toString(parking.getEntryValues()));
		change(wizard, "pref_key_settings_end_voltage", "22.0");
		assertEquals("22.0", stored(rearCamera, "cw_park_shutdown_voltage", "22.0"));
		wizard.findViewById(R.id.button_front).performClick();
		idle();
		// The front button stores 0 as the camera choice, and the front's 12.8 and its 12-value
		// list come back.
		assertEquals(0, wizard.getSharedPreferences("keepalive", 0).getInt("settingcamera", -1));
		Looping.until(() -> "12.8".equals(parking.getValue()), 5000);
		assertEquals(12, parking.getEntryValues().length);
	}

	@Test
	public void deviceSendsEachSettingAndWifiRenameRelaunches() throws Exception {
		camera = startCamera("AW1", folder.getRoot());
		DeviceWizardActivity wizard = open("pref_key_setting_device", DeviceWizardActivity.class);
		assertEquals(camera.getSetting("cw_mac_address"), summary(wizard, "pref_key_setting_mac_address"));
		assertEquals("6", ((ListPreference) wizard.findPreference("pref_key_wifi_channel")).getValue());
		// Motion sensitivity is shown as 4; after the seek bar is moved to 8, it shows 9 and the
		// camera stores 2.
		assertEquals("4", summary(wizard, "pref_key_dectect_motion"));

		change(wizard, "pref_key_wifi_auto_shut", "180");
		assertEquals("180", stored(camera, "cw_wifi_off_timer_sec", "180"));
		toggle(wizard, "pref_key_led_on");
		assertEquals("0", stored(camera, "cw_led_rec_parking", "0"));
		toggle(wizard, "pref_key_led_on_drive");
		assertEquals("0", stored(camera, "cw_led_rec_always", "0"));
		toggle(wizard, "pref_key_setting_use_ddns");
		assertEquals("1", stored(camera, "cw_ddns_use_flag", "1"));
		toggle(wizard, "pref_key_setting_ddns_auto_start");
		assertEquals("1", stored(camera, "cw_ddns_boot_start_flag", "1"));

		click(wizard, "pref_key_dectect_motion");
		seek(R.id.motionSeekBar, 8);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", stored(camera, "cw_gsensor_motionsensitivity", "2"));
		assertEquals("9", summary(wizard, "pref_key_dectect_motion"));
		click(wizard, "pref_key_parking_sens");
		seek(R.id.seekBar1, 7);
		seek(R.id.seekBar3, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("7", stored(camera, "cw_gsensor_intensity_parking_x", "7"));
		// seekBar2 is left alone, so y keeps 3 while x becomes 7 and z becomes 0.
		assertEquals("3", camera.getSetting("cw_gsensor_intensity_parking_y"));
		assertEquals("0", camera.getSetting("cw_gsensor_intensity_parking_z"));

		click(wizard, "pref_key_ddns_change_name");
		((EditText) dialog().findViewById(R.id.ddnsssidEdtxt)).setText("home net");
		((Spinner) dialog().findViewById(R.id.security_category)).setSelection(1);
		// Lets the spinner's selection handling run before the password is typed.
		idle();
		((EditText) dialog().findViewById(R.id.ddnspasstxt1)).setText("secret12");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", stored(camera, "cw_ddns_security", "1"));
		// The space in the network name reaches the camera form-encoded as a plus sign.
		assertEquals("home+net", camera.getSetting("cw_ddns_ssid"));
		assertEquals("secret12", camera.getDdnsApPassword());

		click(wizard, "pref_key_wifi_change_name");
		// The name field is filled with the device ID after its first 12 characters, which is what
		// follows GARDENOR-AW1.
		assertEquals(camera.getDeviceId().substring(12), ((EditText) dialog().findViewById(R.id.ssidEdtxt)).getText().toString());
		((EditText) dialog().findViewById(R.id.ssidEdtxt)).setText("Car7");
		((EditText) dialog().findViewById(R.id.passtxt1)).setText("abcd1234");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// After the rename, the camera's Wi-Fi goes off, its device ID becomes the prefix plus the
		// new name, and the password changes.
		Looping.until(() -> !camera.isWifiOn(), 5000);
		assertEquals("GARDENOR-AW1Car7", camera.getDeviceId());
		assertEquals("abcd1234", camera.getApPassword());
		// The rename ends by starting MainActivity again.
		Looping.until(() -> shadowOf(wizard).peekNextStartedActivity() != null, 5000);
		assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}
}
