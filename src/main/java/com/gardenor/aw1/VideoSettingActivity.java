/*
 * Presents the device's video settings as a preference screen and keeps them in step with the
 * device over HTTP. onCreate wires each preference to a listener. List changes go through
 * onPreferenceChange, and checkbox or brightness changes go through click listeners. Each change
 * sends a cw_setvalue.htm request through CommandTask, and most changes then queue a
 * SettingsLoadTask. That task reads cw_ini.htm into the shared settingsMap on a worker thread,
 * copies it, and maps the copy back onto the preferences on the UI thread. A load only reads the
 * device if refreshPending was set to 1 before the task was queued.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class VideoSettingActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * Static and shared by every instance; after each command CommandTask stores pendingValue
	 * under pendingKey in the "PrefName" preferences.
	 */
	public static String pendingKey;
	public static String pendingValue;
	public static String defaultModel="GARDENOR-AW1";
	/**
	 * Static, and reassigned both in onCreate and in every CommandTask.onPostExecute.
	 */
	static SharedPreferences prefs;
	private Context appContext;
	/**
	 * Written by fetchSettings on a worker thread and cleared before each read; onPostExecute
	 * reads a copy taken in doInBackground, never this map directly.
	 */
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * Static so that VideoWizardActivity can add it to etcCategory or remove it, depending on the
	 * device model.
	 */
	static ListPreference videoOutPref;
	public static PreferenceCategory etcCategory;
	ListPreference speedTypePref;
	CheckBoxPreference osdDateTimePref;
	Preference brightnessPref;
	CheckBoxPreference osdSpeedPref;
	ListPreference recordingNormalPref;
	ListPreference recordingParkPref;
	String lastResult;
	String okLabel = "OK";
	String[] outputLabels = { "FullHD(1920*1080)", "HD(1280*720)" };
	String[] outputValues = { "0", "1" };
	/**
	 * A value of 1 arms the next queued SettingsLoadTask to read the device; that task's
	 * onPreExecute takes the flag and resets it to 0.
	 */
	int refreshPending = 0;

	// Reads "key=value" lines from the device into settingsMap
	private String fetchSettings(String comm) {
		// line doubles as the return value: it stays empty for a non-network URL and is null once
		// the loop reaches end of stream; readDeviceSettings ignores it.
		String line="";
		// URLUtil.isNetworkUrl accepts only http and https URLs; anything else returns at once and
		// leaves settingsMap as it was.
		if (!URLUtil.isNetworkUrl(comm)) {
		} else {
			try {
				URL url = new URL(comm);
				URLConnection connection = url.openConnection();
				// A 4000 ms timeout applies to connecting and to each read.
				connection.setConnectTimeout(4000);
				connection.setReadTimeout(4000);
				connection.connect();
				InputStream stream = connection.getInputStream();
				if (stream == null)
					return "";
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				try {
					while ((line = reader.readLine()) != null) {
						// position > 0 skips lines without '=' and lines that start with '=' (an
						// empty key). For example, "cw_osd_datetime=1" stores key cw_osd_datetime
						// with value "1", and "cw_local_display=" stores an empty value. A
						// repeated key keeps the later line's value.
						int position = line.indexOf('=');
						if (position > 0) {
							String key = line.substring(0, position);
							String value;
							if (position + 1 < line.length())
								value = line.substring(position + 1);
							else
								value = "";
							this.settingsMap.put(key, value);
						}
					}
				} finally {
					reader.close();
					stream.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// a read that broke off counts as no load: the UI update skips an empty map
				this.settingsMap.clear();
			}
		}
		return line;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreateSetting", "onCreateSetting======================11");
		this.appContext = this;
		addPreferencesFromResource(R.xml.video_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
		prefs.edit();
		prefs.getString(pendingKey, "");
		// Static so that the subclass can show or hide videoOutPref inside this category.
		etcCategory=(PreferenceCategory) findPreference("pref_key_setting_video_etc");
		this.recordingNormalPref = ((ListPreference) findPreference("pref_key_recording_resolution_n"));
		this.recordingNormalPref.setOnPreferenceChangeListener(this);
		this.recordingParkPref = ((ListPreference) findPreference("pref_key_recording_resolution_p"));
		this.recordingParkPref.setOnPreferenceChangeListener(this);
		this.speedTypePref = ((ListPreference) findPreference("pref_key_speed_type"));
		this.speedTypePref.setOnPreferenceChangeListener(this);
		videoOutPref = ((ListPreference) findPreference("pref_key_video_out"));
		videoOutPref.setOnPreferenceChangeListener(this);
		this.osdDateTimePref = ((CheckBoxPreference) findPreference("pref_key_setting_OSD"));
		// A CheckBoxPreference toggles itself before its click listener runs, so isChecked already
		// holds the new state. The branch sends that state as 1 or 0 for cw_osd_datetime, and no
		// reload follows.
		this.osdDateTimePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		
				if(osdDateTimePref.isChecked()){
					osdDateTimePref.setChecked(true);
					new CommandTask().execute(new Object[] {Utils.getBaseUrl() + "/cw_setvalue.htm?cw_osd_datetime=1",preference});
				}else{
					osdDateTimePref.setChecked(false);
					new CommandTask().execute(new Object[] {Utils.getBaseUrl() + "/cw_setvalue.htm?cw_osd_datetime=0",preference});
				}
				return false;
			}
		});
		this.osdSpeedPref = ((CheckBoxPreference)findPreference("pref_key_setting_speed"));
		// Works like the date/time listener, but sends cw_osd_gps_speed_display.
		this.osdSpeedPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if(osdSpeedPref.isChecked()){
					osdSpeedPref.setChecked(true);
					new CommandTask().execute(new Object[] {Utils.getBaseUrl() + "/cw_setvalue.htm?cw_osd_gps_speed_display=1",preference});
				}else{
					osdSpeedPref.setChecked(false);
					new CommandTask().execute(new Object[] {Utils.getBaseUrl() + "/cw_setvalue.htm?cw_osd_gps_speed_display=0",preference});
				}
				return false;
			}
		});
		this.brightnessPref = findPreference("pref_key_brightness_control");
		this.brightnessPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Builds a 0..10 seek dialog around brightnessPref's summary, which acts as the
				// only record of the current brightness.
				LinearLayout layoutView = (LinearLayout) layoutInflater.inflate(R.layout.seek_dialog, (ViewGroup) findViewById(R.id.layout_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoSettingActivity.this);
				builder.setTitle(R.string.setting_brightness_title);
				builder.setView(layoutView);
				builder.setCancelable(false);
				((TextView) layoutView.findViewById(R.id.msg_dialog)).setText(R.string.setting_brightness_summary);
				final TextView valueView = (TextView) layoutView.findViewById(R.id.brightnessValue);
				valueView.setText(brightnessPref.getSummary().toString());
				final SeekBar bar = (SeekBar) layoutView.findViewById(R.id.brightnessSeekBar);
				bar.setMax(10);
				// The summary must be a numeric string or parseInt throws; onPostExecute sets it
				// from cw_display_brightness. For example, a summary of "7" starts the bar at 7.
				bar.setProgress(Integer.parseInt(brightnessPref.getSummary().toString()));
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}
					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						valueView.setText(String.valueOf(arg1));
					}
				});
				builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null preference is passed, so this CommandTask holds no preference; no
						// reload is queued after it.
						new CommandTask().execute(new Object[] {Utils.getBaseUrl() + "/cw_setvalue.htm?cw_display_brightness=" + String.valueOf(bar.getProgress()), null });
						// The summary is updated straight away, without waiting for the device's
						// reply, so the next dialog opens at the chosen value.
						brightnessPref.setSummary(String.valueOf(bar.getProgress()));
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
				return false;
			}
		});
		// SettingsLoadTask only reads from the device when this flag is 1 as it is queued, and
		// clears it then, so each load has to be armed first.
		this.refreshPending = 1;
		// No URL is passed; doInBackground ignores its parameters and always reads the whole
		// cw_ini.htm.
		new SettingsLoadTask().execute(new String[0]);
	}


	/**
	 * Turns a list choice into cw_setvalue.htm parameters. For resolutions, list index 0..3 maps
	 * to the mode/quality pairs (0,0), (0,1), (1,0) and (1,1); for example, newValue "2" sends
	 * cw_display_mode=1&cw_display_quality=0. Any other value leaves command empty, so the request
	 * carries no parameters.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String command = "";
		if (preference.getKey().equals("pref_key_recording_resolution_n")) {
			if (newValue.toString().equals("0")) {
				command = command + "cw_display_mode=0&cw_display_quality=0";
			} else if (newValue.toString().equals("1")) {
				command = command + "cw_display_mode=0&cw_display_quality=1";
			} else if (newValue.toString().equals("2")) {
				command = command + "cw_display_mode=1&cw_display_quality=0";
			} else if (newValue.toString().equals("3")) {
				command = command + "cw_display_mode=1&cw_display_quality=1";
			}
			// The flag is armed before either task is queued, so the reload queued just after the
			// set request reads the device again.
			this.refreshPending = 1;
			new CommandTask().execute(new Object[] { Utils.getBaseUrl() + "/cw_setvalue.htm?" + command, preference });
			// The query on this URL is never used: doInBackground reads the full cw_ini.htm.
			new SettingsLoadTask().execute(new String[] {Utils.getBaseUrl()+ "/cw_getvalue.htm?cw_display_mode&cw_display_quality"});
		} else if (preference.getKey().equals("pref_key_recording_resolution_p")) {
			if (newValue.toString().equals("0")) {
				command = command + "cw_display_mode_park=0&cw_display_quality_park=0";
			} else if (newValue.toString().equals("1")) {
				command = command + "cw_display_mode_park=0&cw_display_quality_park=1";
			} else if (newValue.toString().equals("2")) {
				command = command + "cw_display_mode_park=1&cw_display_quality_park=0";
			} else if (newValue.toString().equals("3")) {
				command = command + "cw_display_mode_park=1&cw_display_quality_park=1";
			}
			this.refreshPending = 1;
			new CommandTask().execute(new Object[] { Utils.getBaseUrl() + "/cw_setvalue.htm?" + command, preference });
			new SettingsLoadTask().execute(new String[] {Utils.getBaseUrl()+ "/cw_getvalue.htm?cw_display_mode_park&cw_display_quality_park" });
		} else if (preference.getKey().equals("pref_key_video_out")) {
			this.refreshPending = 1;
			new CommandTask().execute(new Object[] { Utils.getBaseUrl() + "/cw_setvalue.htm?cw_local_display=" + newValue, preference });
			new SettingsLoadTask().execute(new String[] { Utils.getBaseUrl() + "/cw_getvalue.htm?cw_local_display" });
			// Returning true lets the ListPreference store newValue; the reload then overwrites it
			// with what the device reports. The video-out and speed-type branches show no toast.
			return true;
		} else if (preference.getKey().equals("pref_key_speed_type")) {
			this.refreshPending = 1;
			new CommandTask().execute(new Object[] { Utils.getBaseUrl() + "/cw_setvalue.htm?cw_osd_speed_display_type=" + newValue, preference });
			new SettingsLoadTask().execute(new String[] { Utils.getBaseUrl() + "/cw_getvalue.htm?cw_osd_speed_display_type" });
			return true;
		}else {
			return true;
		}
		// Only the two resolution branches reach this toast.
		Toast.makeText(getApplicationContext(), R.string.msg_resolution, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Returns false, so a click goes on to the preference's default handling.
	 */
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	/**
	 * Its lifecycle is as follows. onPreExecute, on the UI thread, takes the fetch flag and shows
	 * a non-cancelable progress dialog. doInBackground optionally refills settingsMap and
	 * snapshots it. onPostExecute pushes the snapshot into the preferences and dismisses the
	 * dialog.
	 */
	public class SettingsLoadTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog progressDialog;
		String resultText;
		// whether this task reads the device: taken from refreshPending as the task is queued
		boolean fetch;
		// the settings as this task left them, copied on the worker thread: a reload queued
		// behind this task refills settingsMap while onPostExecute reads
		HashMap<String, String> loaded;

		 protected Integer doInBackground(String[] params) {
			// If the flag was 0 when this task was queued, for example when a second task is queued
			// after the first one took it, nothing is fetched and onPostExecute shows the map that
			// is already there.
			if (this.fetch) {
				readDeviceSettings();
				publishProgress(new Integer[] { Integer.valueOf(0) });
			}
			// The snapshot is taken even when nothing was fetched, so every task shows the map as
			// it stood when the task ran.
			this.loaded = new HashMap<String, String>(VideoSettingActivity.this.settingsMap);
			return null;
		}

		/**
		 * Clearing first means a key the device stops reporting does not survive from an earlier
		 * read. An IOException inside fetchSettings clears the map too, so a failed read leaves
		 * onPostExecute with nothing to apply, and the screen keeps its values.
		 */
		void readDeviceSettings() {
			VideoSettingActivity.this.settingsMap.clear();
			Log.d("first", "first_____________________________");
			
			VideoSettingActivity.this.fetchSettings(Utils.getBaseUrl() + "/cw_ini.htm");
			for (String key : VideoSettingActivity.this.settingsMap.keySet()) {
				Log.v("key",key+":"+VideoSettingActivity.this.settingsMap.get(key));
			}
		}

		 protected void onProgressUpdate(Integer[] values) {
		}

		 protected void onPostExecute(Integer result) {
			VideoSettingActivity.this.lastResult = this.resultText;
			// A missing key counts as an unknown value (a flag shows unchecked, the brightness keeps
			// its summary); a value that is present must be numeric, otherwise parseInt throws.
			if (this.loaded.size() > 0) {
				
				// This reverses the mapping in onPreferenceChange. For example, mode "1" with
				// quality "1" gives index 3, and any pair outside 0/1 leaves index 0.
				String reslution_mode = this.loaded.get("cw_display_mode");
				String reslution_quality = this.loaded.get("cw_display_quality");
				
				int n_index = 0;
				if (reslution_mode == null || reslution_quality == null) {
					// a missing value shows the first entry, as an unknown pair does
				} else if ((Integer.parseInt(reslution_mode) == 0) && (Integer.parseInt(reslution_quality) == 0)) {
					n_index = 0;
				} else if ((Integer.parseInt(reslution_mode) == 0) && (Integer.parseInt(reslution_quality) == 1)) {
					n_index = 1;
				} else if ((Integer.parseInt(reslution_mode) == 1) && (Integer.parseInt(reslution_quality) == 0)) {
					n_index = 2;
				} else if ((Integer.parseInt(reslution_mode) == 1) && (Integer.parseInt(reslution_quality) == 1)) {
					n_index = 3;
				}
				// setValueIndex selects the entry by position, and the summary then shows that
				// entry's label.
				VideoSettingActivity.this.recordingNormalPref.setValueIndex(n_index);
				VideoSettingActivity.this.recordingNormalPref.setSummary(VideoSettingActivity.this.recordingNormalPref.getEntry());
				
				String reslution_mode_p = this.loaded.get("cw_display_mode_park");
				String reslution_quality_p = this.loaded.get("cw_display_quality_park");
				// Unknown or missing park values fall back to the normal-mode index.
				int p_index = n_index;
				if (reslution_mode_p == null || reslution_quality_p == null) {
					// keeps n_index
				} else if ((Integer.parseInt(reslution_mode_p) == 0) && (Integer.parseInt(reslution_quality_p) == 0)) {
					p_index = 0;
				} else if ((Integer.parseInt(reslution_mode_p) == 0) && (Integer.parseInt(reslution_quality_p) == 1)) {
					p_index = 1;
				} else if ((Integer.parseInt(reslution_mode_p) == 1) && (Integer.parseInt(reslution_quality_p) == 0)) {
					p_index = 2;
				} else if ((Integer.parseInt(reslution_mode_p) == 1) && (Integer.parseInt(reslution_quality_p) == 1)) {
					p_index = 3;
				}
				VideoSettingActivity.this.recordingParkPref.setValueIndex(p_index);
				VideoSettingActivity.this.recordingParkPref.setSummary(VideoSettingActivity.this.recordingParkPref.getEntry());
				String video_out = this.loaded.get("cw_local_display");
				// A value missing from the list's entry values leaves getEntry returning null,
				// which clears the summary.
				videoOutPref.setValue(video_out);
				videoOutPref.setSummary(videoOutPref.getEntry());
				String speedType = this.loaded.get("cw_osd_speed_display_type");
				VideoSettingActivity.this.speedTypePref.setValue(speedType);
				VideoSettingActivity.this.speedTypePref.setSummary(VideoSettingActivity.this.speedTypePref.getEntry());
				
				String date_time = this.loaded.get("cw_osd_datetime");
				// Only a value of exactly 1 checks the box; 0 or any other number leaves it
				// unchecked.
				if(date_time != null && Integer.parseInt(date_time)==1){
					VideoSettingActivity.this.osdDateTimePref.setChecked(true);
				}else{
					VideoSettingActivity.this.osdDateTimePref.setChecked(false);
				}
				String speed = this.loaded.get("cw_osd_gps_speed_display");
				if(speed != null && Integer.parseInt(speed)==1){
					VideoSettingActivity.this.osdSpeedPref.setChecked(true);
				}else{
					VideoSettingActivity.this.osdSpeedPref.setChecked(false);
				}
				String brightness = this.loaded.get("cw_display_brightness");
				// the dialog starts from this summary, so without a value it keeps the number it shows
				if (brightness != null)
					VideoSettingActivity.this.brightnessPref.setSummary(brightness.toString());
			
			}
			// The dialog is dismissed whether or not anything was applied, which unblocks the
			// screen.
			progressDialog.dismiss();
		}

		protected void onPreExecute() {
			// Each task takes the pending flag as it is queued, so the reload a change arms reads
			// after that change's request even while an earlier reload waits to run.
			this.fetch = VideoSettingActivity.this.refreshPending == 1;
			VideoSettingActivity.this.refreshPending = 0;
			// A non-cancelable dialog blocks input until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(VideoSettingActivity.this);
			String loading = VideoSettingActivity.this.getString(R.string.loading_msg);
			this.progressDialog.setMessage(loading);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}

	/**
	 * params[0] is the full request URL and params[1] is the Preference it came from, or null for
	 * brightness.
	 */
	public class CommandTask extends AsyncTask {
		String response;
		Preference preference;
		String buttonLabel = "";
		int buttonId = 0;
		float controlValue = 0.0F;
		
		 protected void onCancelled() {
		}

		 protected Integer doInBackground(Object[] params) {
				// The response is only logged in onPostExecute, never parsed.
				this.response = Utils.getSecondThreadHttpValue(params[0].toString());
				this.preference = ((Preference) params[1]);
				publishProgress(new Integer[] { Integer.valueOf(0) });
				return null;
		}

		 protected void onProgressUpdate(Object[] values) {
		}

		 protected void onPostExecute(Object result) {
			Log.d("command","command__________________________________________________________"+this.response);
			// This runs after every command, whatever the response, and writes the static
			// pendingValue under pendingKey.
			prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(pendingKey, pendingValue);
			editor.commit();
		}

		 protected void onPreExecute() {
		}
	}
}
