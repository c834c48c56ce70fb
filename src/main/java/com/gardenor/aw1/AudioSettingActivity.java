/*
 * Shows the camera's audio settings as a preference screen and keeps them in step with the camera
 * over HTTP. On creation it wires each preference to send a cw_setvalue.htm request through
 * CommandTask when the user changes it, then queues a SettingsLoadTask. That task reads cw_ini.htm
 * into the shared settings map on a worker thread and copies the result back into the preferences
 * on the UI thread. pendingLoad must be 1 when a task is executed for that task to read the
 * camera; otherwise it re-applies the values already held. The volume item's summary doubles as
 * the stored volume number.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

public class AudioSettingActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * Set to this activity in onCreate; the volume dialog uses it for the inflater and the dialog
	 * builder.
	 */
	private Context ctx;
	// Setting values map
	private HashMap<String, String> settings = new HashMap<String, String>();
	// Background task state
	int pendingLoad = 0;
	
	// language code
	String language = Locale.getDefault().getLanguage();
	
	/**
	 * Shared by every instance of this class; CommandTask reopens the PrefName file into it and
	 * writes storedKey and storedValue after each command.
	 */
	static SharedPreferences prefs;
	public static String storedKey;
	public static String storedValue;

	String savedValue;
	// UI controllers
	ListPreference langPreference;
	CheckBoxPreference voiceSystemPref;
	CheckBoxPreference voiceRecAlwaysPref;
	CheckBoxPreference voiceRecEventPref;
	CheckBoxPreference voiceRecParkingPref;
	CheckBoxPreference audioEnablePref;
	CheckBoxPreference buttonControlPref;
	Preference volumePref;

	// Reads "key=value" lines from the given URL into the settings map
	private String downloadSettings(String strURL) {
		String ret_line = "";
		// Only http and https URLs pass this check; anything else returns at once, leaving the map
		// as loadSettingsFromServer cleared it.
		boolean valid = URLUtil.isNetworkUrl(strURL);
		if (valid == false) {
			return "";
		}
		
		URL url = null;
		URLConnection connection = null;
		try {
			url = new URL(strURL);
			connection = url.openConnection();
			// 4000 ms limits connecting and each read, so a camera that stops answering ends the load.
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			if (inputStream == null) {
				return "";
			}
			
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			
			try {
				while ((ret_line = in.readLine()) != null) {
					int position = ret_line.indexOf('=');
					// Only lines whose first '=' comes after at least one character are kept:
					// "cw_lang=EN" gives key cw_lang and value EN, "a=b=c" gives key a and value
					// b=c, and a line with no '=' or one starting with '=' is skipped.
					if (position > 0) {
						String key = ret_line.substring(0, position);
						String value;
						// A key with nothing after its '=' maps to the empty string.
						if (position + 1 < ret_line.length())
							value = ret_line.substring(position + 1);
						else
							value = "";
						// A key that appears twice keeps its last value.
						settings.put(key, value);
					}
				}
			} finally {
				// Closed in finally so a failed readLine still releases the streams before the
				// catch below clears the map.
				in.close();
				inputStream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a read that broke off counts as no load: applySettings skips an empty map
			settings.clear();
		}
		
		return ret_line;
	}

	/**
	 * One load-and-apply cycle: onPreExecute shows a progress dialog, the worker step may refresh
	 * the shared map from the camera and then snapshots it, and onPostExecute pushes the snapshot
	 * into the preferences and closes the dialog.
	 */
	public class SettingsLoadTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog progressDialog;
		String resultValue;
		// whether this task reads the camera: taken from pendingLoad as the task is queued
		boolean fetch;
		// the settings as this task left them, copied on the worker thread for applySettings
		HashMap<String, String> loaded;

		/**
		 * execute runs this on the caller's thread before returning, so a pendingLoad set just
		 * before execute is seen here, and a second execute right after sees 0.
		 */
		@Override
		protected void onPreExecute() {
			// Each task takes the pending flag as it is queued, so a reload armed while an earlier
			// one waits to run still reads.
			fetch = pendingLoad == 1;
			pendingLoad = 0;
			progressDialog = new ProgressDialog(AudioSettingActivity.this);
			final String loading = getString(R.string.loading_msg);
			progressDialog.setMessage(loading);
			// Not cancelable, so the screen stays blocked until applySettings dismisses it, which
			// also happens when the load fails.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onProgressUpdate(Integer... update) {
			reportProgress(update);
		}

		@Override
		protected void onPostExecute(Integer result) {
			applySettings(result);
		}
		
		
		/**
		 * Clearing first means keys the camera no longer sends do not survive a reload, and a
		 * failed or rejected download leaves the map empty.
		 */
		void loadSettingsFromServer() {
			settings.clear();
				// Load settings list from camera
				Log.d("first","first_____________________________");
				// The base URL is read when this runs on the worker thread, so it follows the
				// camera selected at that moment, not when the task was queued.
				downloadSettings(Utils.getBaseUrl() + "/cw_ini.htm");
				// display result value through debug log
				for(String key : settings.keySet()) {
					Log.v("key", key + ":" + settings.get(key));
				}
		}

		/**
		 * The server is read only by a task queued while pendingLoad was 1, and queuing clears
		 * the flag. Tasks queued with the flag at 0 leave the map untouched, and applySettings
		 * then reuses the existing values.
		 */
		protected Integer loadInBackground(String... params) {
			// try to load server settings file
			if(fetch) {
				// Load settings list
				loadSettingsFromServer();
				// Goes to reportProgress, which does nothing.
				publishProgress(0);
			}
			// The copy is taken even when nothing was fetched, so a task queued with the flag at 0
			// applies whatever the last load left, or nothing if the map is empty.
			loaded = new HashMap<String, String>(settings);
			// applySettings does not read this result.
			return null;
		}

		protected void applySettings(Integer result) {
			// A reload queued behind this task refills the shared map on the worker thread
			// meanwhile, so the values applied are this task's copy.
			HashMap<String, String> settings = loaded;
			savedValue = resultValue;
			// An empty snapshot, from a failed or rejected load, changes no preference and only
			// closes the dialog.
			if(settings.size() > 0) { // valid settings are loaded
				String idx;
				
				// lang
				idx = settings.get("cw_lang");
				// When cw_lang is present the list is enabled, the entry whose value matches is
				// selected and its display text becomes the summary; when absent the list is
				// disabled and keeps its last value.
				if(idx != null) {
					// enable preference menu
					langPreference.setEnabled(true);
					langPreference.setValue(idx);
					langPreference.setSummary(langPreference.getEntry());
				
				}
				else {
					// disable preference menu
					langPreference.setEnabled(false);
				}
				// voice_system
				idx = settings.get("cw_voice_system");
				// A value of 1 means checked. Any other number, or no value, means unchecked.
				int option_value = idx == null ? 0 : Integer.parseInt(idx);
				if(option_value==1)
					voiceSystemPref.setChecked(true);
				else
					voiceSystemPref.setChecked(false);
				
				// voice_rec_always
				idx = settings.get("cw_voice_rec_always");
				// This key and the three after it follow the same 1-means-checked rule as
				// cw_voice_system, so cw_voice_rec_always=0 or 2 leaves the box unchecked.
				option_value = idx == null ? 0 : Integer.parseInt(idx);
				if(option_value==1)
					voiceRecAlwaysPref.setChecked(true);
				else
					voiceRecAlwaysPref.setChecked(false);
				
				// voice_rec_event
				idx = settings.get("cw_voice_rec_event");
				option_value = idx == null ? 0 : Integer.parseInt(idx);
				if(option_value==1)
					voiceRecEventPref.setChecked(true);
				else
					voiceRecEventPref.setChecked(false);
				
				// voice_rec_parking
				idx = settings.get("cw_voice_rec_parking");
				option_value = idx == null ? 0 : Integer.parseInt(idx);
				if(option_value==1)
					voiceRecParkingPref.setChecked(true);
				else
					voiceRecParkingPref.setChecked(false);
				
				// audio_enable
				idx = settings.get("cw_audio_enable");
				option_value = idx == null ? 0 : Integer.parseInt(idx);
				if(option_value==1)
					audioEnablePref.setChecked(true);
				else
					audioEnablePref.setChecked(false);
				
				// buttonControl
				idx = settings.get("cw_button_control");
				// Unlike the other checkboxes, a missing cw_button_control disables the item
				// instead of unchecking it; a value of 1 checks it and any other number unchecks
				// it.
				if(idx != null) {
					int control_Value =Integer.parseInt(idx);
					buttonControlPref.setEnabled(true);
					if(control_Value==1)
						buttonControlPref.setChecked(true);
					else
						buttonControlPref.setChecked(false);
				}
				else 
					buttonControlPref.setEnabled(false);
				
				// audio_volume
				idx = settings.get("cw_audio_volume");
					// The volume summary is later parsed as the seek bar's starting position, so
					// it has to stay a plain number; without a value it keeps the one it shows.
					if(idx != null)
						volumePref.setSummary(idx.toString());
			}
			// Runs for empty and filled snapshots alike, closing the dialog opened in
			// onPreExecute.
			progressDialog.dismiss();
		}

		protected void reportProgress(Integer... progress) {

		}
	};


	/**
	 * Builds the screen from R.xml.audio_setting, attaches a sender to each preference and ends by
	 * arming and queuing the first load; every preference field must be looked up before that load
	 * is queued, because applySettings writes to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreateSetting","onCreateSetting======================11");
		ctx = this;

		addPreferencesFromResource(R.xml.audio_setting);
		// keep the screen on
		AudioSettingActivity.this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		prefs = getSharedPreferences("PrefName",MODE_PRIVATE);
		prefs.edit();
		prefs.getString(storedKey, "");
		
		// set editable preference items
				langPreference = (ListPreference) findPreference("pref_key_lang_type");
				// The language list reports through onPreferenceChange, while the checkboxes below
				// use click listeners.
				langPreference.setOnPreferenceChangeListener(this);
				
				voiceSystemPref = (CheckBoxPreference)findPreference("pref_key_voice_system");
				// A checkbox has already flipped when its click listener runs, so isChecked gives
				// the new state, which is sent to cw_setvalue.htm as 1 or 0.
				voiceSystemPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if(voiceSystemPref.isChecked()) {
							voiceSystemPref.setChecked(true);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_system=" + "1", preference );
						}	
						else {
							voiceSystemPref.setChecked(false);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_system=" + "0", preference );
						}					
						// Returning false lets the framework go on with its default click
						// handling.
						return false;
					}
				});
				
				// This checkbox and the four after it repeat the same pattern, each with its own
				// cw_ key.
				voiceRecAlwaysPref = (CheckBoxPreference)findPreference("pref_key_voice_rec_always");
				voiceRecAlwaysPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if(voiceRecAlwaysPref.isChecked()) {
							voiceRecAlwaysPref.setChecked(true);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_rec_always=" + "1", preference );
						}	
						else {
							voiceRecAlwaysPref.setChecked(false);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_rec_always=" + "0", preference );
						}					
						return false;
					}
				});
				
				voiceRecEventPref = (CheckBoxPreference)findPreference("pref_key_voice_rec_event");
				voiceRecEventPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if(voiceRecEventPref.isChecked()) {
							voiceRecEventPref.setChecked(true);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_rec_event=" + "1", preference );
						}	
						else {
							voiceRecEventPref.setChecked(false);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_rec_event=" + "0", preference );
						}					
						return false;
					}
				});
				
				voiceRecParkingPref = (CheckBoxPreference)findPreference("pref_key_voice_rec_parking");
				voiceRecParkingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if(voiceRecParkingPref.isChecked()) {
							voiceRecParkingPref.setChecked(true);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_rec_parking=" + "1", preference );
						}	
						else {
							voiceRecParkingPref.setChecked(false);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_voice_rec_parking=" + "0", preference );
						}					
						return false;
					}
				});
				
				// The XML key is pref_key_voice_recording, while the value it sends is
				// cw_audio_enable.
				audioEnablePref = (CheckBoxPreference)findPreference("pref_key_voice_recording");
				audioEnablePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if(audioEnablePref.isChecked()) {
							audioEnablePref.setChecked(true);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_audio_enable=" + "1", preference );
						}	
						else {
							audioEnablePref.setChecked(false);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_audio_enable=" + "0", preference );
						}					
						return false;
					}
				});
				
				buttonControlPref = (CheckBoxPreference)findPreference("pref_key_rec_audio_button");
				buttonControlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if(buttonControlPref.isChecked()) { 
							buttonControlPref.setChecked(true);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_button_control=" + "1", preference );
						}	
						else {
							buttonControlPref.setChecked(false);
							new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_button_control=" + "0", preference );
						}					
						return false;
					}
				});
				
				volumePref = findPreference("pref_key_audio_volume");
				volumePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        View dialogLayout = vi.inflate(R.layout.seek_dialog, (ViewGroup) findViewById(R.id.layout_root));
				        
				        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				        builder.setTitle(R.string.audio_volume);
				        builder.setView(dialogLayout);
				        
				        builder.setCancelable(false);
				        TextView messageText = (TextView) dialogLayout.findViewById(R.id.msg_dialog);
				        messageText.setText(R.string.audio_volume_summary);
				       	
				        final TextView valueText = (TextView) dialogLayout.findViewById(R.id.brightnessValue);
				        valueText.setText(volumePref.getSummary().toString());
				        final SeekBar bar = (SeekBar) dialogLayout.findViewById(R.id.brightnessSeekBar);
				        // The bar spans 0 to 10 and starts at the number in the summary, so a
				        // summary of 7 opens the dialog at 7; the text beside it follows each
				        // move.
				        bar.setMax(10);
						bar.setProgress((Integer.parseInt(volumePref.getSummary().toString())));
				        
				        bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				            public void onStartTrackingTouch(SeekBar seekBar) {}

				            public void onStopTrackingTouch(SeekBar seekBar) {}

				            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				                valueText.setText(String.valueOf(progress));
				            }
				        });
				        
				        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	int finalValue = bar.getProgress();
				            	// The dialog belongs to no single preference, so null goes as the
				            	// target, and the summary is updated right after queuing, before
				            	// the camera answers.
				            	new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_audio_volume=" +  String.valueOf(finalValue), null );
				            	volumePref.setSummary(String.valueOf(bar.getProgress()));
				            }
				        });

				        // Cancel sends nothing and leaves the summary as it was.
				        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            
				            }
				        });
				        AlertDialog alert = builder.create();
				        alert.show();
						return false;
					}
				});

				// Set just before execute so this first task reads the camera; onPreExecute resets
				// it to 0.
				pendingLoad = 1;
				new SettingsLoadTask().execute();
				
	}

	@SuppressWarnings("rawtypes")
	public class CommandTask extends AsyncTask {
		String message = "";
		
		int count = 0;
		float progress = 0f;		
		String response;
		Preference target;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object value) {
			// sendCommand returns null, so value is null here and handleResult does not use it.
			handleResult( (Integer)value );
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendCommand( params );
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			reportProgress( (Integer[])progress );
		}
		
		protected Integer sendCommand(Object... values) {	
			response = Utils.getSecondThreadHttpValue(values[0].toString());
			// A null target is allowed here, as the volume dialog passes one.
			target = (Preference)values[1];
			publishProgress( new Integer[]{0} );
			
			return null;
		}
		
		protected void handleResult( Integer value ) {
			Log.d("command","command__________________________________________________________"+ response);
			
			// String.matches needs the whole reply to match and '.' does not cross line
			// terminators, so only a reply that contains cw_lang and no line break takes this
			// branch.
			if( response.matches( ".*cw_lang.*") ) {
				response = Utils.getValueAfterEquals( response );
				// Codes are compared ignoring case, so ko and KO both show the Korean label; any
				// other code leaves the summary unchanged.
				if (response.equalsIgnoreCase("KO")) {
					langPreference.setSummary(R.string.korean);
				} else if (response.equalsIgnoreCase("EN")) {
					langPreference.setSummary(R.string.english);
				} else if (response.equalsIgnoreCase("CN")) {
					langPreference.setSummary(R.string.chinese_cn);
				} else if (response.equalsIgnoreCase("JA")) {
					langPreference.setSummary(R.string.japanese);
				} else if (response.equalsIgnoreCase("RU")) {
					langPreference.setSummary(R.string.russian);
				}
			} 
			// Runs after every command, including those unrelated to language.
			prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(storedKey, storedValue);
			editor.commit();
		}

		
		protected void reportProgress( Integer... values ) {	
			
		}
		
	};
	
	@Override
	@SuppressWarnings("rawtypes")
	public boolean onPreferenceChange(Preference preference, Object newValue) {

	   	// newValue is the entry value the user picked, appended as cw_lang.
	   	if(preference.getKey().equals("pref_key_lang_type"))  {
			new CommandTask().execute( Utils.getBaseUrl() + "/" + "cw_setvalue.htm?cw_lang="+newValue ,preference );
			}

		// Returning true lets the list store the new value right away, before the camera answers.
		return true;
	}

	/**
	 * Returns false, so a preference using this listener keeps its default click handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

}
