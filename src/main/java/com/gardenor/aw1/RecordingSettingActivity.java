/*
 * Edits a connected device's recording settings over HTTP and shows the values the device reports.
 * LoadIniTask reads key=value lines from cw_ini.htm into the shared settings map through
 * fetchSettings, then copies them into the list and checkbox entries on the UI thread.
 * SetValueTask sends one cw_setvalue.htm request per change. onPreferenceChange arms loadPending,
 * queues a set and then a reload, and because execute queues tasks on one serial executor, the
 * reload reads after the set. Checkbox clicks send a set with no reload.
 */
package com.gardenor.aw1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Set;

public class RecordingSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Handle to the PrefName file, assigned in onCreate and again by every persistValue.
	 */
	static SharedPreferences prefs;

	public static PreferenceCategory syncFilenameCategory;
	public static PreferenceScreen recordingsScreen;
	PreferenceScreen voltagePref;

	ListPreference counterTimePref;
	ListPreference recordingIntervalPref;
	ListPreference dataAlloc1Pref;
	ListPreference dataAlloc2Pref;
	ListPreference sortVideoPref;
	CheckBoxPreference normalRecordingPref;

	public class LoadIniTask extends AsyncTask<String, Integer, Integer> {

		ProgressDialog loadingDialog;
		String statusText;
		// whether this task reads the device: taken from loadPending as the task is queued
		boolean fetch;
		// the settings as this task left them, copied on the worker thread for applySettings
		HashMap<String, String> loaded;

		@Override
		protected Integer doInBackground(String... params) {
			return loadSettings(params);
		}

		@Override
		protected void onPreExecute() {
			// Each task takes the pending flag as it is queued, so the reload a change arms reads
			// after that change's request even while an earlier reload waits to run.
			fetch = loadPending == 1;
			loadPending = 0;
			// The dialog is not cancelable, so the screen stays blocked until applySettings
			// dismisses it, even when nothing was fetched.
			loadingDialog = new ProgressDialog(RecordingSettingActivity.this);
			String text = getString(R.string.loading_msg);
			loadingDialog.setMessage(text);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			applySettings(result);
		}

		protected Integer loadSettings(String... params) {
			// A task queued while loadPending was 0 shows and dismisses the dialog without
			// reloading.
			if (fetch) {
				readIniFile();
				publishProgress(0);
			}
			// With fetch false, this copies whatever the last read left, so the entries are set
			// again to those same values.
			loaded = new HashMap<String, String>(settings);
			return null;
		}

		void readIniFile() {

			// Cleared first, so a failed read or a non-network URL leaves an empty map, which
			// makes applySettings skip every entry.
			settings.clear();
			Log.d("first", "first_____________________________");
			// The return value is not used; only the pairs fetchSettings puts into settings
			// matter.
			fetchSettings(Utils.getBaseUrl() + "/cw_ini.htm");

			Set<String> set = settings.keySet();
			for (String key : set) {
				String value = settings.get(key);
				Log.v("key", key + ":" + value);
			}
		}

		protected void reportProgress(Integer... values) {
		}

		protected void applySettings(Integer result) {
			// A reload queued behind this task refills the shared map on the worker thread
			// meanwhile, so the values applied are this task's copy.
			HashMap<String, String> settings = loaded;
			lastStatus = statusText;

			if (settings.size() > 0) {
				String value;

				value = settings.get("cw_park_counter_time");
				// A key missing from the map passes null; getEntry then finds no index and returns
				// null, which clears the summary.
				counterTimePref.setValue(value);
				counterTimePref.setSummary(counterTimePref.getEntry());

				value = settings.get("cw_recording_interval_drive");
				recordingIntervalPref.setValue(value);
				recordingIntervalPref.setSummary(recordingIntervalPref.getEntry());

				value = settings.get("cw_limit_space_type");
				sortVideoPref.setValue(value);
				sortVideoPref.setSummary(sortVideoPref.getEntry());
				
				// Throws if the device sends a non-number; without a value the lists stay as they are.
				// 1 disables both allocation lists, 2 enables only the first, 3 only the second.
				int sortType = value == null ? 0 : Integer.parseInt(value);
				if (sortType == 1) {
					dataAlloc1Pref.setEnabled(false);
					dataAlloc2Pref.setEnabled(false);
				} else if (sortType == 2) {
					dataAlloc1Pref.setEnabled(true);
					dataAlloc2Pref.setEnabled(false);

					value = settings.get("cw_limit_space_percent_type");
					dataAlloc1Pref.setValue(value);

				} else if (sortType == 3) {
					dataAlloc1Pref.setEnabled(false);
					dataAlloc2Pref.setEnabled(true);

					value = settings.get("cw_limit_space_percent_type");
					dataAlloc2Pref.setValue(value);
				}

				value = settings.get("cw_use_rec_parking_always");
				// Only the string 1 checks the box; 0, any other number or a missing key unchecks
				// it, and a non-number throws here on the UI thread.
				if (value != null && Integer.parseInt(value) == 1) {
					normalRecordingPref.setChecked(true);
				} else {
					normalRecordingPref.setChecked(false);
				}

				// ssid must be non-null; for other device names the sync checkbox keeps whatever
				// state it had.
				if (RecordingWizardActivity.ssid.startsWith("GARDENOR-AW2") || RecordingWizardActivity.ssid.startsWith("GARDENOR-AQ2")) {
					value = settings.get("cw_file_name_sync_type");
					if (value != null && Integer.parseInt(value) == 1) {
						syncFilenamePref.setChecked(true);
					} else {
						syncFilenamePref.setChecked(false);
					}
				}

			}

			// Reached even when the map is empty, so the dialog closes in every case unless a
			// parse above throws.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Sends one setting change to the device on the worker thread and writes to the PrefName file
	 * when done. Each change needs a fresh instance, since an AsyncTask runs only once.
	 */
	public class SetValueTask extends AsyncTask<Object, Integer, Integer> {

		String response;
		Preference targetPreference;
		String extraText = "";

		int retryCount = 0;
		float progressFraction = 0.0f;

		@Override
		protected Integer doInBackground(Object... params) {

			return sendCommand(params);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		@Override
		protected void onPostExecute(Integer result) {

			persistValue(result);
		}

		@Override
		protected void onCancelled() {
		}

		protected Integer sendCommand(Object... params) {
			// params[0] is the full request URL, such as the base plus
			// /cw_setvalue.htm?cw_park_counter_time=2; params[1] must be a Preference or the cast
			// throws.
			response = Utils.getSecondThreadHttpValue(params[0].toString());
			targetPreference = (Preference) params[1];

			publishProgress(0);

			return null;
		}

		protected void persistValue(Integer result) {

			Log.d("command", "command__________________________________________________________" + response);
			// Stores the static prefKey and prefValue pair as last assigned, whatever the device
			// answered. response only reaches the log, and commit writes synchronously on the UI
			// thread.
			prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(prefKey, prefValue);
			ed.commit();
		}

		protected void reportProgress(Integer... values) {

		}

	}

	public static CheckBoxPreference syncFilenamePref;
	public static String prefKey;
	public static String prefValue;

	/**
	 * Shared between tasks: fetchSettings writes it on the worker thread, each read clears it
	 * first, and each task copies it into its own loaded map.
	 */
	private HashMap<String, String> settings = new HashMap<String, String>();

	/**
	 * When 1, the next queued LoadIniTask fetches from the device; every LoadIniTask's
	 * onPreExecute takes it and resets it to 0.
	 */
	int loadPending = 0;

	String lastStatus;

	private Context appContext;

	private String fetchSettings(String url) {
		// Returns empty for a non-http(s) URL or a null stream; after a full read the loop leaves
		// result null, so null is returned, and the data travels only through settings.
		String result = "";

		if (!URLUtil.isNetworkUrl(url))
			return result;

		try {
			URL connectURL = new URL(url);

			URLConnection connection = connectURL.openConnection();
			// The connect and each read of the body have a 4 s timeout.
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.connect();

			InputStream input = connection.getInputStream();

			if (input == null)
				return "";

			BufferedReader reader = new BufferedReader(new InputStreamReader(input));

			try {
				// each line has the form key=value
				while ((result = reader.readLine()) != null) {
					int index = result.indexOf('=');

					// index > 0 skips lines without '=' and lines that start with it. For example,
					// cw_limit_space_type=2 stores 2 and cw_limit_space_type= stores an empty
					// value, while a later duplicate key overwrites the earlier one.
					if (index > 0) {
						String key = result.substring(0, index);
						String value = (index + 1) < result.length() ? result.substring(index + 1) : "";
						settings.put(key, value);
					}
				}
			} finally {
				// Closing runs even if a read throws; the IOException then reaches the catch
				// below.
				reader.close();
				input.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a read that broke off counts as no load: applySettings skips an empty map
			settings.clear();
		}

		return result;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("onCreateSetting", "onCreateSetting======================11");

		appContext = this;

		// Must precede the findPreference calls, which otherwise return null and make the listener
		// setup throw.
		addPreferencesFromResource(R.xml.recording_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);

		recordingsScreen = (PreferenceScreen) findPreference("pref_key_recordings");
		syncFilenameCategory = (PreferenceCategory) findPreference("pref_key_setting_recordings_sync_filename");

		voltagePref = (PreferenceScreen) findPreference("pref_key_setting_voltage");
		voltagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent intent = new Intent(getApplicationContext(), VoltageWizardActivity.class);
				startActivity(intent);
				return false;
			}
		});

		recordingIntervalPref = (ListPreference) findPreference("pref_key_setting_recording_interval");
		recordingIntervalPref.setOnPreferenceChangeListener(this);

		counterTimePref = (ListPreference) findPreference("pref_key_setting_counter_time");
		counterTimePref.setOnPreferenceChangeListener(this);

		sortVideoPref = (ListPreference) findPreference("pref_key_sort_video");
		sortVideoPref.setOnPreferenceChangeListener(this);

		dataAlloc1Pref = (ListPreference) findPreference("pref_key_data_alloc1");
		dataAlloc1Pref.setOnPreferenceChangeListener(this);

		dataAlloc2Pref = (ListPreference) findPreference("pref_key_data_alloc2");
		dataAlloc2Pref.setOnPreferenceChangeListener(this);

		normalRecordingPref = (CheckBoxPreference) findPreference("pref_key_normal_recording");
		normalRecordingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// CheckBoxPreference flips its state before this listener runs, so isChecked is
				// already the new state; unticking, for example, sends
				// cw_use_rec_parking_always=0. No reload follows, so the box shows the local state
				// until the next load.
				if (normalRecordingPref.isChecked()) {
					normalRecordingPref.setChecked(true);
					new SetValueTask().execute(
							Utils.getBaseUrl() + "/cw_setvalue.htm?cw_use_rec_parking_always=1", preference);
				} else {
					normalRecordingPref.setChecked(false);
					new SetValueTask().execute(
							Utils.getBaseUrl() + "/cw_setvalue.htm?cw_use_rec_parking_always=0", preference);
				}
				return false;
			}
		});

		syncFilenamePref = (CheckBoxPreference) findPreference("pref_key_sync_filename");
		syncFilenamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (syncFilenamePref.isChecked()) {
					syncFilenamePref.setChecked(true);
					// Same flow for the filename sync flag, sending cw_file_name_sync_type=1 or 0.
					new SetValueTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_file_name_sync_type=1", preference);
				} else {
					syncFilenamePref.setChecked(false);
					new SetValueTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_file_name_sync_type=0", preference);
				}
				return false;
			}
		});

		// reload settings whenever coming to preferences
		loadPending = 1;
		new LoadIniTask().execute();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int dataAllocType;

		// execute runs onPreExecute at once, so the reload takes the flag before this method
		// returns, and the set request is sent before the read. newValue enters the query as its
		// string, so choosing 2 sends cw_park_counter_time=2.
		if (preference.getKey().equals("pref_key_setting_counter_time")) {
			loadPending = 1;
			new SetValueTask().execute(
					Utils.getBaseUrl() + "/cw_setvalue.htm?cw_park_counter_time=" + newValue, preference);
			new LoadIniTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_park_counter_time");
		} else if (preference.getKey().equals("pref_key_setting_recording_interval")) {
			loadPending = 1;
			new SetValueTask().execute(
					Utils.getBaseUrl() + "/cw_setvalue.htm?cw_recording_interval_drive=" + newValue, preference);
			new LoadIniTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_recording_interval_drive");
		} else if (preference.getKey().equals("pref_key_sort_video")) {
			loadPending = 1;
			new SetValueTask().execute(
					Utils.getBaseUrl() + "/cw_setvalue.htm?cw_limit_space_type=" + newValue, preference);
			new LoadIniTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_limit_space_type");
			// The enabled state follows the new choice at once; the reload's applySettings then
			// shows what the device stored.
			dataAllocType = Integer.parseInt(newValue.toString());
			if (dataAllocType == 1) {
				dataAlloc1Pref.setEnabled(false);
				dataAlloc2Pref.setEnabled(false);
			} else if (dataAllocType == 2) {
				dataAlloc1Pref.setEnabled(true);
				dataAlloc2Pref.setEnabled(false);
			} else if (dataAllocType == 3) {
				dataAlloc1Pref.setEnabled(false);
				dataAlloc2Pref.setEnabled(true);
			}
		} else if (preference.getKey().equals("pref_key_data_alloc1")) {
			loadPending = 1;
			new SetValueTask().execute(
					Utils.getBaseUrl() + "/cw_setvalue.htm?cw_limit_space_percent_type=" + newValue, preference);
			// Both allocation lists write the same device key, cw_limit_space_percent_type; which
			// list is enabled follows cw_limit_space_type.
			new LoadIniTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_limit_space_percent_type");
		} else if (preference.getKey().equals("pref_key_data_alloc2")) {
			loadPending = 1;
			new SetValueTask().execute(
					Utils.getBaseUrl() + "/cw_setvalue.htm?cw_limit_space_percent_type=" + newValue, preference);
			new LoadIniTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_limit_space_percent_type");
		}else {
			// Keys not handled here are accepted without any request.
			return true;
		}
		// true lets the ListPreference store newValue; its summary changes only when the reload's
		// applySettings runs.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		return false;
	}

}
