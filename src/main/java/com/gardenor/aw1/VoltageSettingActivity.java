/*
 * Drives a preference screen that reads and writes a camera's parking-mode voltage and
 * recording-duration settings over HTTP. onCreate wires each preference: checkbox taps and list
 * changes send a cw_setvalue.htm command through SendCommandTask, and list changes and the
 * duration dialog also queue a LoadSettingsTask. LoadSettingsTask clears and refills the shared
 * settings map from name=value lines of cw_ini.htm on a worker thread. On the UI thread it then
 * picks 12 V or 24 V voltage lists by model and measured voltage and copies the values into the
 * preferences. DurationPickerView supplies the hour and minute steppers for the duration dialog,
 * whose starting values come from the same map.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class VoltageSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Static so the dialog's own button handlers can reach it to dismiss it; each click on the
	 * duration preference replaces it with a new dialog.
	 */
	static AlertDialog durationDialog;
	private Context context;
	/**
	 * Read with settingValue by SendCommandTask.onPostExecute, which writes the pair into
	 * PrefName; no code in this class assigns either static.
	 */
	public static String settingKey;
	/**
	 * Setting name to raw value, as parsed from cw_ini.htm by fetchSettings on a worker thread;
	 * the duration click handler reads it on the UI thread, while LoadSettingsTask hands its
	 * onPostExecute a copy.
	 */
	private HashMap<String, String> settings = new HashMap<String, String>();
	static public String deviceModel = "";
	Preference presentVoltagePref;
	ListPreference parkingVoltagePref,endVoltagePref;
	Preference recordingDurationPref;
	CheckBoxPreference useVoltagePref,useEndVoltagePref,driveShutdownPref;
	public static String settingValue;
	static SharedPreferences prefs;
	DurationPickerView durationPicker;
	/**
	 * Last duration split from cw_new_park_duration_min; when the map is empty at click time the
	 * previous pair is shown again, starting at 0 and 0.
	 */
	int hours,minutes;
	String pendingValue;

	/**
	 * Each labels array pairs index by index with its values array, the label being the value plus
	 * "V"; ListPreference maps the chosen entry's index into the values array, so the two lengths
	 * must match. The 12 V lists step 0.1 V, highest first.
	 */
	String voltageLabels12_4To13_1[] = new String[] {"13.1V", "13.0V", "12.9V", "12.8V", "12.7V",
			"12.6V", "12.5V", "12.4V"
	};
	String voltageValues12_4To13_1[] = new String[] {"13.1", "13.0", "12.9", "12.8", "12.7",
			"12.6", "12.5", "12.4"
	};
	String voltageLabels12_0To13_1[] = new String[] {"13.1V", "13.0V", "12.9V", "12.8V", "12.7V",
			"12.6V", "12.5V", "12.4V","12.3V", "12.2V", "12.1V","12.0V"
	};
	String voltageValues12_0To13_1[] = new String[] {"13.1", "13.0", "12.9", "12.8", "12.7",
			"12.6", "12.5", "12.4","12.3", "12.2", "12.1","12.0"
	};
	String voltageLabels11_8To12_9[] = new String[] {"12.9V","12.8V", "12.7V", "12.6V", "12.5V", 
			"12.4V", "12.3V", "12.2V", "12.1V", "12.0V", "11.9V","11.8V"
	};
	String voltageValues11_8To12_9[] = new String[] {"12.9","12.8", "12.7", "12.6", "12.5", 
			"12.4", "12.3", "12.2", "12.1", "12.0", "11.9","11.8"
	};
	
	/**
	 * The 24 V lists step 0.2 V, so eight entries span 26.2 down to 24.8.
	 */
	String voltageLabels24_8To26_2[] = new String[] {"26.2V", "26.0V", "25.8V", "25.6V", "25.4V", "25.2V", "25.0V", "24.8V"};
	String voltageValues24_8To26_2[] = new String[] {"26.2", "26.0", "25.8", "25.6", "25.4", "25.2", "25.0", "24.8"};
	String voltageLabels24_0To26_2[] = new String[] {"26.2V", "26.0V", "25.8V", "25.6V", "25.4V", "25.2V", "25.0V", "24.8V", "24.6V", "24.4V", "24.2V", "24.0V"};
	String voltageValues24_0To26_2[] = new String[] {"26.2", "26.0", "25.8", "25.6", "25.4", "25.2", "25.0", "24.8", "24.6", "24.4", "24.2", "24.0"};
	String voltageLabels23_6To25_8[] = new String[] {"25.8V", "25.6V", "25.4V", "25.2V", "25.0V", "24.8V", "24.6V", "24.4V", "24.2V", "24.0V", "23.8V", "23.6V"};
	String voltageValues23_6To25_8[] = new String[] {"25.8", "25.6", "25.4", "25.2", "25.0", "24.8", "24.6", "24.4", "24.2", "24.0", "23.8", "23.6"};

	/**
	 * These lower ranges feed endVoltagePref, the shutdown threshold, while the higher ones above
	 * feed parkingVoltagePref.
	 */
	String voltageLabels11_7To12_3[] = new String[] {"12.3V", "12.2V", "12.1V", "12.0V", "11.9V", "11.8V",
			"11.7V"
	};
	String voltageValues11_7To12_3[] = new String[] {"12.3", "12.2", "12.1", "12.0", "11.9", "11.8",
			"11.7"
	};
	String voltageLabels10_9To12_3[] = new String[] {"12.3V", "12.2V", "12.1V", "12.0V", "11.9V", "11.8V",
			"11.7V", "11.6V", "11.5V", "11.4V", "11.3V", "11.2V", "11.1V", "11.0V", "10.9V"
	};
	String voltageValues10_9To12_3[] = new String[] {"12.3", "12.2", "12.1", "12.0", "11.9", "11.8",
			"11.7", "11.6", "11.5", "11.4", "11.3", "11.2", "11.1", "11.0", "10.9"
	};
	String voltageLabels10_7To12_1[] = new String[] {"12.1V", "12.0V", "11.9V", "11.8V", "11.7V", "11.6V",
			"11.5V", "11.4V", "11.3V", "11.2V", "11.1V", "11.0V", "10.9V", "10.8V", "10.7V"
	};
	String voltageValues10_7To12_1[] = new String[] {"12.1", "12.0", "11.9", "11.8", "11.7", "11.6",
			"11.5", "11.4", "11.3", "11.2", "11.1", "11.0", "10.9", "10.8", "10.7"
	};
	
	String voltageLabels23_4To24_6[] = new String[] {"24.6V", "24.4V", "24.2V", "24.0V", "23.8V",
			"23.6V", "23.4V"
	};
	String voltageValues23_4To24_6[] = new String[] {"24.6", "24.4", "24.2", "24.0", "23.8",
			"23.6", "23.4"
	};

	String voltageLabels21_8To24_6[] = new String[] {"24.6V", "24.4V", "24.2V", "24.0V", "23.8V",
			"23.6V", "23.4V", "23.2V", "23.0V", "22.8V", "22.6V", "22.4V", "22.2V", "22.0V", "21.8V"
			};
	String voltageValues21_8To24_6[] = new String[]	{"24.6", "24.4", "24.2", "24.0", "23.8",
			"23.6", "23.4", "23.2", "23.0", "22.8", "22.6", "22.4", "22.2", "22.0", "21.8"
			};
	String voltageLabels21_4To24_2[] = new String[]	{"24.2V", "24.0V", "23.8V", "23.6V", "23.4V", "23.2V",
			"23.0V", "22.8V", "22.6V", "22.4V", "22.2V", "22.0V",
			"21.8V", "21.6V", "21.4V"
			};
	String voltageValues21_4To24_2[] = new String[]	{"24.2", "24.0", "23.8", "23.6", "23.4", "23.2",
			"23.0", "22.8", "22.6", "22.4", "22.2", "22.0",
			"21.8", "21.6", "21.4"
			};
	
	/**
	 * Downloads a plain-text listing and puts each name=value line into settings, adding to what
	 * the map already holds. The local settingValue shadows the static field, so parsing never
	 * changes what SendCommandTask stores. Connection or read failures are caught and logged
	 * rather than thrown.
	 */
	private String fetchSettings(String url) {
		String line = "";
		String settingName="";
		String settingValue ="";
		int pos = 0;
		// only http/https URLs are fetched
		if (!URLUtil.isNetworkUrl(url)) {
			return "";
		}
		try {

			URL u = new URL(url);

			URLConnection conn = u.openConnection();
			// Connecting and each read of the body are bounded, at 4000 ms.
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			conn.connect();

			InputStream inputStream = conn.getInputStream();

			if (inputStream == null) {
				return "";
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));

			try {
				while ((line = reader.readLine()) != null) {

					// For "cw_park_voltage=12.4", pos is 15, giving name "cw_park_voltage" and
					// value "12.4"; only the first '=' splits, so "a=b=c" yields name "a" and
					// value "b=c".
					pos = line.indexOf('=');

					if (pos > 0)// lines without a name before '=' are ignored
					{

						settingName = line.substring(0, pos);

						if (pos + 1 < line.length())

							settingValue = line.substring(pos + 1);

						else
							// nothing follows the equal sign
							settingValue = "";

						// A name listed twice keeps its last value, since put overwrites.
						settings.put(settingName, settingValue);

					}
				}
			} finally {
				reader.close();
				inputStream.close();
			}
		} catch (MalformedURLException me) {
			me.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
			// a read that broke off counts as no load: onPostExecute skips an empty map
			settings.clear();
		}
		return line;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.d("onCreateSetting","onCreateSetting======================11");
		context = this;
		addPreferencesFromResource(R.xml.voltage_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Mode 0 is MODE_PRIVATE; SendCommandTask writes to the same "PrefName" file.
		prefs = getSharedPreferences("PrefName", 0);
		prefs.edit(); // for general preferences
		prefs.getString(settingKey, "");

		presentVoltagePref = findPreference("pref_key_setting_present_voltage");
		
		presentVoltagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				
				final String presentVoltageUrl = Utils.getBaseUrl()
						+ "/cw_getvalue.htm?cw_current_voltage";
				String presentVoltageReply=Utils.getSecondThreadHttpValue(presentVoltageUrl);
				Log.d("present_volt","present_volt====================="+presentVoltageReply);
				// The reply is expected as "name=value"; the limit of 2 keeps everything after the
				// first '=', so "cw_current_voltage=12.6" shows as "12.6V". An empty reply (camera
				// unreachable) leaves the summary as it is.
				if (presentVoltageReply != null && presentVoltageReply.contains("=")) {
					String[] parts = presentVoltageReply.split("=", 2);
					String tempPresentVoltage = parts[1];
					
					presentVoltagePref.setSummary(tempPresentVoltage+"V");
				}
				// Returning false lets the preference's default click handling go on.
				return false;
			}
		});
		
		useVoltagePref = (CheckBoxPreference)findPreference("pref_key_setting_use_voltage");
		useVoltagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {

				// The checkbox has already toggled before this listener runs, so isChecked is the
				// state the user just chose and the flag sent matches it.
				if (useVoltagePref.isChecked()) {
					useVoltagePref.setChecked(true);
					new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_park_voltage_use_flag=1",arg0);
				} else {
					useVoltagePref.setChecked(false);
					new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_park_voltage_use_flag=0",arg0);
				}
				return false;
			}
		});
		useEndVoltagePref = (CheckBoxPreference)findPreference("pref_key_setting_use_end_voltage");
		useEndVoltagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(final Preference arg0) {
				if (useEndVoltagePref.isChecked()) {
					useEndVoltagePref.setChecked(true);

					new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_shutdown_voltage_use_flag=1",arg0);
				} else {
					// Turning the end-voltage check off needs confirmation; turning it on is sent
					// at once.
					String myMessage = getString(R.string.settings_use_end_voltage_msg);
					
					 AlertDialog.Builder alertDialogBuilder =
				            new AlertDialog.Builder(context);
					// Not cancelable, so the user must press OK or Cancel and one of the two
					// commands is always sent.
					alertDialogBuilder
				          .setMessage(myMessage)
				          .setCancelable(false)
				          .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

				            public void onClick( DialogInterface dialog, int which ) {

			                  VoltageSettingActivity.this.useEndVoltagePref.setChecked(false);

			                  new SendCommandTask()
									.execute(Utils.getBaseUrl()
											+ "/cw_setvalue.htm?cw_shutdown_voltage_use_flag=0",arg0);

				            }
				          })
				          .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {

				            public void onClick( DialogInterface dialog, int which )
				            {
				            	// Cancel restores the check and resends flag 1, so the device and
				            	// the box agree again.
				            	VoltageSettingActivity.this.useEndVoltagePref.setChecked(true);

				                 new SendCommandTask()
									.execute(Utils.getBaseUrl()
											+ "/cw_setvalue.htm?cw_shutdown_voltage_use_flag=1",arg0);
				            }
				          });

				        AlertDialog alert = alertDialogBuilder.create();

				        alert.show();
					
				}
				return false;
				
			}
		});

		driveShutdownPref = (CheckBoxPreference)findPreference("pref_key_drive_shutdown_vol");
		driveShutdownPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {

				// Same toggle-then-send pattern as the parking-voltage checkbox, for
				// cw_use_drive_shutdown_voltage.
				if (driveShutdownPref.isChecked()) {
					driveShutdownPref.setChecked(true);
					new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_use_drive_shutdown_voltage=1",arg0);
				} else {
					driveShutdownPref.setChecked(false);

					new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_use_drive_shutdown_voltage=0",arg0);
				}

				return false;
			}
		});
		
		
		// Both voltage lists report changes to onPreferenceChange, which sends the command and
		// reloads.
		parkingVoltagePref = (ListPreference)findPreference("pref_key_setting_parking_voltage");
		parkingVoltagePref.setOnPreferenceChangeListener(this);
		
		endVoltagePref = (ListPreference)findPreference("pref_key_settings_end_voltage");
		endVoltagePref.setOnPreferenceChangeListener(this);
		
		recordingDurationPref = findPreference("pref_key_setting_recording_duration");
		recordingDurationPref.setOnPreferenceChangeListener(this);
		
		recordingDurationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			
			public boolean onPreferenceClick(Preference arg0) {
				// For a stored value of 125 minutes, hours becomes 2 and minutes 5, shown as "02"
				// and "05".
				if(settings.size() > 0) {
					int durationInMins = 0;
					try {
						// A missing key (toString on null) or a non-numeric value lands in the
						// catch and leaves 0, so the picker opens at 00:00.
						String durationInMinutesStr = settings.get("cw_new_park_duration_min").toString();
						durationInMins = Integer.parseInt(durationInMinutesStr);
					} catch (Throwable t) {}

					hours = durationInMins / 60;
					minutes = durationInMins % 60;
				}
				Log.e("DASHCAM", "VoltagesettingActivity  230 line :   preference clicked ");
				// The text fields must be filled before the dialog is shown, since the stepper
				// buttons parse whatever text they hold.
				durationPicker = new DurationPickerView(VoltageSettingActivity.this);
				durationPicker.hoursText.setText(hours < 10 ? "0" + hours : "" + hours);
				durationPicker.minutesText.setText(minutes < 10 ? "0" + minutes : "" + minutes);

				durationDialog = new AlertDialog.Builder(VoltageSettingActivity.this)
								.setTitle(getResources().getString(R.string.settings_recording_expire_title) + " " + getResources().getString(R.string.parking_time_out_extended_str))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The fields hold only two-digit text set by code, so
										// parsing succeeds; 02:05 is sent as 2 * 60 + 5 = 125.
										int recording_hours = Integer.parseInt(durationPicker.hoursText.getText().toString());
										int recording_minutes = Integer.parseInt(durationPicker.minutesText.getText().toString());

										// The second execute argument is null here because no
										// preference is tied to this command.
										new SendCommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_new_park_duration_min=" + ((recording_hours * 60) + recording_minutes), null);
										
										//To update the value in settings
										new LoadSettingsTask().execute(Utils.getBaseUrl()+"/cw_getvalue.htm?cw_new_park_duration_min");

										durationDialog.dismiss();
									}
								}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										durationDialog.dismiss();
									}
								}).setView(durationPicker).create();

				durationDialog.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
		// The first load of the screen; the preferences keep their stored state until its
		// onPostExecute runs.
		new LoadSettingsTask()
		.execute();

	}
	
	/**
	 * Builds an hours:minutes stepper in code: a row of plus buttons, a row with the two values, a
	 * row of minus buttons and a 20 px spacer, stacked vertically and centered. Hours wrap between
	 * 00 and 99, minutes between 00 and 59, and both always hold two digits.
	 */
	static class DurationPickerView extends FrameLayout {
		 LinearLayout plusRow;
		 LinearLayout valueRow;
		 LinearLayout minusRow;
		 LinearLayout spacer;
		 ImageView hourPlus;
		 ImageView minutePlus;
		 ImageView hourMinus;
		 ImageView minuteMinus;
		 public EditText hoursText;
		 public EditText minutesText;
		 /**
		  * Plain pixel sizes, so the buttons' on-screen size depends on screen density.
		  */
		 int buttonWidth = 400;
		 int buttonHeight = 120;

		 public DurationPickerView(final Context context) {
			 super(context);
			 buildLayout();
		 }

		 public void buildLayout() {
			  LinearLayout overallLayout = new LinearLayout(getContext());
			  FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			  layoutParams.gravity = Gravity.CENTER;

			  overallLayout.setLayoutParams(layoutParams);
			  overallLayout.setOrientation(LinearLayout.VERTICAL);
			  overallLayout.setGravity(Gravity.CENTER);

			  LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			  plusParams.gravity = Gravity.CENTER;
			  plusRow = new LinearLayout(getContext());
			  hourPlus = new ImageView(getContext());
			  hourPlus.setLayoutParams(plusParams);
			  hourPlus.setBackgroundResource(R.drawable.plusbutton);
			  hourPlus.setOnClickListener(new View.OnClickListener() {
				    @Override public void onClick(View v) {

				    	int hour = Integer.parseInt(hoursText.getText().toString());
		 				hour +=1;
		 				// Increments wrap past 99: "99" becomes 100, which prints "00"; values
		 				// under 10 get a leading zero, so 7 prints "07".
		 				hoursText.setText(hour >= 10 ? (hour > 99 ? "00" : hour+"") : ("0"+hour));
				    }
				});

			  // An empty 30 px TextView keeps the plus buttons aligned with the value columns
			  // below; the value and minus rows use matching gaps.
			  TextView hoursMinutsIdentification = new TextView(getContext());
			  LinearLayout.LayoutParams dotpars = new LinearLayout.LayoutParams(30,LinearLayout.LayoutParams.WRAP_CONTENT);
			  dotpars.gravity = Gravity.CENTER;
			  hoursMinutsIdentification.setLayoutParams(dotpars);
			 
			  minutePlus = new ImageView(getContext());
			  minutePlus.setLayoutParams(plusParams);
			  minutePlus.setBackgroundResource(R.drawable.plusbutton);
			  minutePlus.setOnClickListener(new View.OnClickListener() {
				    @Override public void onClick(View v) {
				    	int minutes = Integer.parseInt(minutesText.getText().toString());
		 				minutes +=1;
		 				// Same wrap for minutes: "59" plus one is 60, which prints "00".
		 				minutesText.setText(minutes >= 10 ? (minutes > 59 ? "00" : minutes+"") : ("0"+minutes));
				    }
				});
			  plusRow.addView(hourPlus);
			  plusRow.addView(hoursMinutsIdentification);
			  plusRow.addView(minutePlus);

			  LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			  valueParams.gravity = Gravity.CENTER;
			  valueRow = new LinearLayout(getContext());
			  hoursText = new EditText(getContext());
			  hoursText.setLayoutParams(valueParams);
			  hoursText.setBackgroundColor(Color.TRANSPARENT);
			  hoursText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			  hoursText.setGravity(Gravity.CENTER);
			  hoursText.setTextColor(Color.WHITE);
			  hoursText.setMaxLines(1);
			  // The hours field is disabled and its touch listener returns true, so taps never
			  // reach the EditText and the value changes through the buttons.
			  hoursText.setEnabled(false);
			  hoursText.setOnTouchListener(new View.OnTouchListener() {
				  @Override public boolean onTouch(View v, MotionEvent event) {
					  return true;
				  }
			  });

			  TextView layoutIdentText = new TextView(getContext());
			  LinearLayout.LayoutParams dotparsa = new LinearLayout.LayoutParams(30,LinearLayout.LayoutParams.WRAP_CONTENT);
			  dotparsa.gravity = Gravity.CENTER;
			  layoutIdentText.setLayoutParams(dotparsa);
			
			  minutesText = new EditText(getContext());
			  minutesText.setLayoutParams(valueParams);
			  minutesText.setBackgroundColor(Color.TRANSPARENT);
			  minutesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			  minutesText.setTextColor(Color.WHITE);
			  minutesText.setGravity(Gravity.CENTER);
			  // Returning true swallows every touch on the minutes field too, although it stays
			  // enabled.
			  minutesText.setOnTouchListener(new View.OnTouchListener() {
				  @Override public boolean onTouch(View v, MotionEvent event) {
					  return true;
				  }
			  });
			  
			  valueRow.addView(hoursText);
			  valueRow.addView(layoutIdentText);
			  valueRow.addView(minutesText);

			  LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			  minusParams.gravity = Gravity.CENTER;
			  minusRow = new LinearLayout(getContext());
			  hourMinus = new ImageView(getContext());
			  hourMinus.setLayoutParams(minusParams);
			  hourMinus.setBackgroundResource(R.drawable.minusbutton);
			  hourMinus.setOnClickListener(new View.OnClickListener() {
				    @Override public void onClick(View v) {
				    	 int hour = Integer.parseInt(hoursText.getText().toString());
			 				hour -= 1; 
			 				// Decrementing below zero wraps to the top: "00" minus one becomes
			 				// "99".
			 				if(hour < 0) {
			 					hoursText.setText("99");
			 				} else {
			 					hoursText.setText(hour >= 10 ? (hour+"") : ("0" + hour));
			 				}
				    }
				});

			  TextView minusDurationSeperator = new TextView(getContext());
			  LinearLayout.LayoutParams minusDotpars = new LinearLayout.LayoutParams(30,LinearLayout.LayoutParams.WRAP_CONTENT);
			  minusDotpars.gravity = Gravity.CENTER;
			  minusDurationSeperator.setLayoutParams(minusDotpars);

			  minuteMinus = new ImageView(getContext());
			  minuteMinus.setLayoutParams(minusParams);
			  minuteMinus.setBackgroundResource(R.drawable.minusbutton);
			  minuteMinus.setOnClickListener(new View.OnClickListener() {
				    @Override public void onClick(View v) {
				    	 int minutes = Integer.parseInt(minutesText.getText().toString());
			 				minutes -=1;  
			 				// Minutes wrap the same way: "00" minus one becomes "59".
			 				if(minutes < 0) {
			 					minutesText.setText("59");
			 				} else {
			 					minutesText.setText(minutes >= 10 ? (minutes+"") : ("0" + minutes));
			 				}
				    }
				});
			  minusRow.addView(hourMinus);
			  minusRow.addView(minusDurationSeperator);
			  minusRow.addView(minuteMinus);
			 
			  spacer = new LinearLayout(getContext());
			  LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 20);
			  spacer.setLayoutParams(spacerParams);
			 
			  overallLayout.addView(plusRow);
			  overallLayout.addView(valueRow);
			  overallLayout.addView(minusRow);
			  overallLayout.addView(spacer);
			 
			  // The whole stack goes in as the FrameLayout's single child, centered by the gravity
			  // set at the top.
			  super.addView(overallLayout);
		 }
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false lets default click handling continue.
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the chosen entry value, such as "12.4", so the command becomes
		// cw_park_voltage=12.4.
		if (preference.getKey().equals("pref_key_setting_parking_voltage")) {

			new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_park_voltage="+newValue,preference);
			
			new LoadSettingsTask()
					.execute(Utils.getBaseUrl()+"/cw_getvalue.htm?cw_park_voltage");

			// Returning true lets the ListPreference keep the new value; the reload then shows
			// what the device reports.
			return true;
		}
		if (preference.getKey().equals("pref_key_settings_end_voltage")) {

			new SendCommandTask()
					.execute(Utils.getBaseUrl()
							+ "/cw_setvalue.htm?cw_park_shutdown_voltage="+newValue,preference);
			
			new LoadSettingsTask()
					.execute(Utils.getBaseUrl()+"/cw_getvalue.htm?cw_park_shutdown_voltage");

			return true;
		}
		// Any other preference, including the recording duration, accepts the change without
		// sending anything.
		return true;
	}

	/**
	 * Sends one command URL to the device off the UI thread; the first execute argument is the
	 * URL, and any later arguments are not read.
	 */
	public class SendCommandTask extends AsyncTask<Object, Integer, Integer> {
		String response;
		String text = "";
		int result = 0;
		float progress = 0;

		protected void onPreExecute() {

		}

		/**
		 * Sends the command URL given as the first parameter on a worker thread.
		 */
		protected Integer doInBackground(Object... params) {

			// response is written on the worker thread and read in onPostExecute, which AsyncTask
			// runs on the UI thread after this returns.
			response = Utils.getSecondThreadHttpValue(params[0].toString());
			

			publishProgress(0);

			return null;
		}

		/**
		 * Logs the response and stores the current setting in the preferences.
		 */
		protected void onPostExecute(Integer result) {
			
			Log.d("command","command__________________________________________________________"+response);
			prefs = getSharedPreferences("PrefName", 0);
			SharedPreferences.Editor editor = prefs.edit(); // for general preferences

			// Stores whatever the static settingKey and settingValue hold when the command
			// finishes, not anything taken from the response.
			editor.putString(settingKey, settingValue);
			editor.commit();

		}

		protected void onCancelled() {

		}

		protected void onProgressUpdate(Integer... progress) {

		}

	}

	/**
	 * Reloads every setting from cw_ini.htm behind a non-cancelable progress dialog, then applies
	 * the values to the preferences. Each run shows its own dialog and dismisses it at the end of
	 * its onPostExecute.
	 */
	public class LoadSettingsTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog dialog = null;

		String returnValue;
		// the settings as this task left them, copied on the worker thread for onPostExecute
		HashMap<String, String> loaded;

		// is called from the UI thread before doInBackground()
		protected void onPreExecute() {
			// setCancelable(false) keeps the user on the loading dialog until onPostExecute
			// dismisses it.
			dialog = new ProgressDialog(VoltageSettingActivity.this);
			dialog.setMessage(getString(R.string.loading_msg));
			dialog.setCancelable(false);
			dialog.show();
		}

		/**
		 * Reloads all settings from the device on a worker thread.
		 */
		protected Integer doInBackground(String... params) {
			loadSettings();
			
			publishProgress(0);
			loaded = new HashMap<String, String>(settings);

			return null;
		}
		
		void loadSettings() {

			// Cleared first because fetchSettings only adds entries; without this, names dropped
			// by the device would stay from an earlier load.
			settings.clear();
			Log.d("first","first_____________________________");
			// Always the full cw_ini.htm listing, whatever URL execute was given, so a single-key
			// refresh reloads everything.
			fetchSettings(Utils.getBaseUrl()
					+ "/cw_ini.htm");
			for (String name : settings.keySet()) {
				String key = name.toString();
				String value = settings.get(name);
				Log.v("key", key +":"+ value);
			}
			
		}
		/**
		 * Applies the loaded settings to the preferences on the UI thread.
		 */
		protected void onPostExecute(Integer result) {
			// A reload queued behind this task refills the shared map on the worker thread
			// meanwhile, so the values applied are this task's copy.
			HashMap<String, String> settings = loaded;
			pendingValue = returnValue;

			// A failed or empty load leaves the map empty, so the preferences keep their current
			// values and only the dialog is dismissed.
			if (settings.size() > 0) {

				double currentVoltage = 0;

				String currentVoltageStr = settings
						.get("cw_current_voltage");

				// cw_current_voltage must be numeric when present, since the voltage ranges and the
				// summary below depend on it; without it the 12 V ranges are shown and the summary
				// stays as it is.
				if (currentVoltageStr != null)
					currentVoltage = Double
							.parseDouble(currentVoltageStr);
				deviceModel=Utils.getDeviceInfo();

					// AW1 chooses by measured voltage alone: 13.8 picks the 12 V lists (parking
					// 13.1 to 12.4, end 12.3 to 11.7), 24.3 picks the 24 V lists (26.2 to 24.8 and
					// 24.6 to 23.4).
					if (deviceModel.startsWith("GARDENOR-AW1")) {
						if(currentVoltage<20){//12V
							parkingVoltagePref.setEntries(voltageLabels12_4To13_1);
							endVoltagePref.setEntries(voltageLabels11_7To12_3);
							parkingVoltagePref.setEntryValues(voltageValues12_4To13_1);
							endVoltagePref.setEntryValues(voltageValues11_7To12_3);
						}
						if (currentVoltage >= 20) {// 24V

							parkingVoltagePref.setEntries(voltageLabels24_8To26_2);
							endVoltagePref.setEntries(voltageLabels23_4To24_6);
							parkingVoltagePref.setEntryValues(voltageValues24_8To26_2);
							endVoltagePref.setEntryValues(voltageValues23_4To24_6);

					}
					
					} else if (deviceModel.startsWith("GARDENOR-AW2")
									|| deviceModel.startsWith("GARDENOR-AQ2")) {

							// On AW2 and AQ2 the lists depend on which camera is connected and
							// selected in VoltageWizardActivity; the rear lists reach lower, for
							// example parking down to 11.8 V.
							if (Utils.isRearConnected()==true && VoltageWizardActivity.rearButton.isChecked()) {
								
								if(currentVoltage<20){//12V
								parkingVoltagePref.setEntries(voltageLabels11_8To12_9);
								endVoltagePref.setEntries(voltageLabels10_7To12_1);
								parkingVoltagePref.setEntryValues(voltageValues11_8To12_9);
								endVoltagePref.setEntryValues(voltageValues10_7To12_1);
								}
								if (currentVoltage >= 20){// 24V

								parkingVoltagePref.setEntries(voltageLabels23_6To25_8);
								endVoltagePref.setEntries(voltageLabels21_4To24_2);
								parkingVoltagePref.setEntryValues(voltageValues23_6To25_8);
								endVoltagePref.setEntryValues(voltageValues21_4To24_2);
								}
							}
							// This check runs after the rear one, so when both apply the front
							// lists win; when neither applies the lists stay as they were.
							if (Utils.isFrontConnected()==true && VoltageWizardActivity.frontButton.isChecked()) {


								if(currentVoltage<20){//12V
									parkingVoltagePref.setEntries(voltageLabels12_0To13_1);
									endVoltagePref.setEntries(voltageLabels10_9To12_3);
									parkingVoltagePref.setEntryValues(voltageValues12_0To13_1);
									endVoltagePref.setEntryValues(voltageValues10_9To12_3);
								}
								if (currentVoltage >= 20){// 24V

									parkingVoltagePref.setEntries(voltageLabels24_0To26_2);
									endVoltagePref.setEntries(voltageLabels21_8To24_6);
									parkingVoltagePref.setEntryValues(voltageValues24_0To26_2);
									endVoltagePref.setEntryValues(voltageValues21_8To24_6);
								}
							}

					}
				
					String parkVoltage = settings
							.get("cw_park_voltage");
					
					// The list is set to the device's value as text, so it must match one of the
					// entry values, such as "12.4", to show as selected.
					parkingVoltagePref.setValue(parkVoltage);

					String shutdownVoltage = settings
							.get("cw_park_shutdown_voltage");
				
					endVoltagePref.setValue(shutdownVoltage);
				
					String loadedText = settings
							.get("cw_park_voltage_use_flag");

					int flag = 0;
					if (loadedText != null)
						flag = Integer
								.parseInt(loadedText);

					// Only the value 1 checks the box; 0 or any other number clears it.
					if (flag == 1)
					{
							useVoltagePref.setChecked(true);
					} else{
							useVoltagePref.setChecked(false);
					}

					loadedText = settings
							.get("cw_shutdown_voltage_use_flag");

					// a missing flag keeps the previous flag's value
					if (loadedText != null)
						flag = Integer
								.parseInt(loadedText);

					if (flag == 1)
					{
							useEndVoltagePref.setChecked(true);
					} else{
							useEndVoltagePref.setChecked(false);
					}

					loadedText = settings
							.get("cw_use_drive_shutdown_voltage");
					
					// Unlike the two flags above, a missing drive-shutdown flag leaves its
					// checkbox untouched.
					if (loadedText != null) {
						flag = Integer
								.parseInt(loadedText);

						if (flag == 1)
						{
								driveShutdownPref.setChecked(true);
						}
						else{
								driveShutdownPref.setChecked(false);
						}
					}
					loadedText = settings
							.get("cw_current_voltage");
					
					if (loadedText != null)
						presentVoltagePref.setSummary(loadedText.toString()	+"V");
				
			}

			// Dismissed on both the loaded and the empty path, so the loading dialog never stays
			// up after this task ends normally.
			dialog.dismiss();

		}
		
		protected void onProgressUpdate(Integer... progress) {

		}
	}
	
}
