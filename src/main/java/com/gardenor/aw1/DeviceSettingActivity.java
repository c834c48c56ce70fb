/*
 * Presents the device's settings as a preference screen and keeps it in step with the device over
 * HTTP. SettingsLoadTask clears the shared settingsMap and refills it on a worker thread from the
 * key=value lines of cw_ini.htm. On the UI thread it then copies a snapshot of that map into the
 * list, checkbox and summary preferences. Preference listeners and dialog OK buttons send
 * cw_setvalue.htm requests through CommandTask, and several queue another SettingsLoadTask right
 * after, so the screen is reread from the device. The Wi-Fi rename and DDNS dialogs take their
 * starting values from settingsMap and share the static dialog field with the validators that
 * enable their OK button.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as change listener only for the auto-shut and channel lists; every other
 * preference gets its own anonymous click listener in onCreate.
 */
public class DeviceSettingActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {

	/**
	 * Fallback access point name for the rename dialog; the part after its first hyphen is exactly
	 * three characters long, which substring(3) removes completely.
	 */
	public static String defaultSsid = "GARDENOR-AW1";
	/**
	 * Static and reassigned in onCreate and after every CommandTask reply, each time to the
	 * private PrefName preferences file.
	 */
	static SharedPreferences prefs;
	static PreferenceCategory wifiCategory;
	
	static Preference wifiNamePref;
	Preference ddnsNamePref;
	Preference macAddressPref;
	Preference normalSensPref,parkingSensPref;

	static ListPreference autoShutPref;
	static ListPreference wifiChannelPref;

	CheckBoxPreference ledParkingPref;
	CheckBoxPreference ledDrivePref;
	CheckBoxPreference ddnsUsePref;
	CheckBoxPreference ddnsAutoStartPref;
	
	Preference motionPref;
	String wifiSsid;
	String ddnsSsid;
	private EditText ssidEdit;
	private EditText ddnsSsidEdit;
	private EditText passwordEdit;
	private EditText ddnsPasswordEdit;
	String ddnsSecurity;
	long ddnsSecurityId;
	/**
	 * Together with prefValue, written as one key/value pair into PrefName after every CommandTask
	 * reply, whatever the request was.
	 */
	public static String prefKey;
	public static String prefValue;
	String loadedValue;
	/**
	 * Holds the Wi-Fi rename or DDNS dialog most recently created; validateWifiInput and
	 * validateDdnsInput reach its OK button through this field and do nothing while it is null.
	 * The motion and sensitivity dialogs are not stored here.
	 */
	public static AlertDialog dialog;
	String motionValue;
	/**
	 * Motion slider position 0 to 8, derived from the device's sensitivity code by the same table
	 * in CommandTask and SettingsLoadTask; the summary and dialog label show it plus one.
	 */
	int motionLevel;
	/**
	 * Written by fetchSettings on SettingsLoadTask's worker thread and read by the dialogs on the
	 * UI thread; each load clears it first, so it holds only the keys of the latest reply.
	 */
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * Set to 1 before each request that is followed by a settings reload, and before the first
	 * load in onCreate.
	 */
	private int pendingUpdate = 0;
	private Context activityContext;
	String okText="OK";

	/**
	 * Inflates the preference XML, looks up each preference by key and attaches its listener, then
	 * starts the first SettingsLoadTask. Until that load has filled settingsMap, dialogs opened
	 * from these listeners find keys missing and fall back to their defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreateSetting", "onCreateSetting======================11");
		activityContext = this;
		addPreferencesFromResource(R.xml.device_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Same file name CommandTask uses when it writes prefKey and prefValue.
		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);

		wifiCategory = (PreferenceCategory) findPreference("pref_key_setting_wifi");
		wifiNamePref = findPreference("pref_key_wifi_change_name");

		// Opens the access point rename dialog: it shows the model prefix as a fixed label,
		// pre-fills the editable rest of the loaded name, and on OK hands the name and password to
		// WifiSettingTask.
		wifiNamePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Context context = activityContext;
				// Chooses the fixed label below; when it starts with none of the three model
				// prefixes, the label keeps the text the layout gives it.
				String deviceInfo = Utils.getDeviceInfo();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.wifirenamedialog, (ViewGroup) findViewById(R.id.layout_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.wifi_change_title, Utils.getModelName()));
				builder.setView(layout);
				// Not cancelable, so the dialog closes only through OK or Cancel.
				builder.setCancelable(false);
				TextView name = (TextView) layout.findViewById(R.id.devicename);

				if (deviceInfo.startsWith("GARDENOR-AW1")) {
					name.setText("GARDENOR-AW1");
				} else if (deviceInfo.startsWith("GARDENOR-AW2")) {
					name.setText("GARDENOR-AW2");
				} else if(deviceInfo.startsWith("GARDENOR-AQ2")) {
					name.setText("GARDENOR-AQ2");
				}

				ssidEdit = (EditText) layout.findViewById(R.id.ssidEdtxt);
				// InputFilters run in array order: ssidFilter drops any insertion with a character
				// outside its pattern, then the length filter cuts the field at 15 characters, the
				// same upper bound validateWifiInput tests.
				ssidEdit.setFilters(new InputFilter[] { ssidFilter, new InputFilter.LengthFilter(15) });
				// Every edit re-runs validateWifiInput, so the OK button tracks the current name
				// and password.
				ssidEdit.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						validateWifiInput();
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});

				passwordEdit = (EditText) layout.findViewById(R.id.passtxt1);
				// Letters and digits only, at most 16 characters; validateWifiInput also needs at
				// least 8 before OK is enabled.
				passwordEdit.setFilters(new InputFilter[] { passwordFilter, new InputFilter.LengthFilter(16) });
				passwordEdit.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						validateWifiInput();
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});

				final CheckBox showPassword = (CheckBox) layout.findViewById(R.id.show_password);
				showPassword.setChecked(false);
				// The password starts masked with the checkbox unchecked, so the two agree when
				// the dialog opens.
				passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				showPassword.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (showPassword.isChecked()) {
							passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						}
						
						// Puts the cursor back at the end of the password after the input type
						// changes.
						passwordEdit.setSelection(passwordEdit.getText().length(), passwordEdit.getText().length());
					}
				});

				wifiSsid = settingsMap.get("cw_wifi_ap_ssid");
				// Not loaded (load failed or no such key): the name field starts empty
				if (wifiSsid == null)
					wifiSsid = defaultSsid;
				// Keep only the part after the model prefix
				String[] temptoken = (wifiSsid).split("-", 2);
				// Example: a loaded name AB-XYZcam1 splits at its first hyphen into AB and
				// XYZcam1; dropping the first three characters leaves cam1, the only part the user
				// edits. WifiSettingTask later puts the model prefix back in front.
				String token_no = temptoken[1];
				String ssidname = token_no.substring(3);

				ssidEdit.setText(ssidname);
				ssidEdit.setSelection(ssidEdit.getText().length(), ssidEdit.getText().length());
				Log.d("token", "token_no2__________________________" + token_no);
				Log.d("token", "token_ssid__________________________" + ssidname);
				
				// OK does not send directly; WifiSettingTask shows a progress dialog and queues
				// the request.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new WifiSettingTask().execute();
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
				// Stored in the shared field before validation, because validateWifiInput reaches
				// the OK button only through it.
				dialog = builder.create();
				dialog.show();
				// Validated only after show(), because getButton has no button before the dialog
				// is shown; with the password still empty, OK starts disabled.
				validateWifiInput();
				Log.d("ssidname", "ssidname____________________________________" + ssidEdit.getText().toString());
				Log.d("passwd1", "passwd1______________________________________" + passwordEdit.getText().toString());
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs after the dialog opens.
				return false;
			}
		});

		ddnsNamePref = findPreference("pref_key_ddns_change_name");

		// Opens the DDNS dialog: it pre-fills the decoded name and the loaded security choice,
		// hides the password row when security is 0, and on OK sends name, password and security
		// together and then reloads all settings.
		ddnsNamePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Context context = activityContext;
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.ddnsnamedialog, (ViewGroup) findViewById(R.id.layout_root1));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.ddns_dialog_title);
				builder.setView(layout);
				builder.setCancelable(false);
				ddnsSsidEdit = (EditText) layout.findViewById(R.id.ddnsssidEdtxt);
				// These fields have no input filters; validateDdnsInput alone holds the name to 31
				// and the password to 20 characters.
				ddnsSsidEdit.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						validateDdnsInput();
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});

				ddnsPasswordEdit = (EditText) layout.findViewById(R.id.ddnspasstxt1);
				ddnsPasswordEdit.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						validateDdnsInput();
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});

				final CheckBox showPassword = (CheckBox) layout.findViewById(R.id.show_password1);
				showPassword.setChecked(false);
				ddnsPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				showPassword.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (showPassword.isChecked()) {
							ddnsPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							ddnsPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						}

						ddnsPasswordEdit.setSelection(ddnsPasswordEdit.getText().length(), ddnsPasswordEdit.getText().length());
					}
				});

				final TextView password = (TextView) layout.findViewById(R.id.ddnspasswdtxt);
				final Spinner securitySpinner = (Spinner) layout.findViewById(R.id.security_category);
				ddnsSecurity = settingsMap.get("cw_ddns_security");
				
				// Both branches attach the same listener; they differ in the spinner's starting
				// position, and only a loaded value sets the password row's visibility before the
				// listener runs.
				if(ddnsSecurity == null){

					securitySpinner.setSelection(0);
					securitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// The adapter's item id, not the position, becomes ddnsSecurityId and
						// later the cw_ddns_security value sent on OK; id 0 hides the password
						// label, field and checkbox.
						long item = securitySpinner.getItemIdAtPosition(arg2);
						Log.d("item", "item=====================================" + item);
						ddnsSecurityId = item;

						if (item == 0) {
							password.setVisibility(View.GONE);
							ddnsPasswordEdit.setVisibility(View.GONE);
							showPassword.setVisibility(View.GONE);
						} else {
							password.setVisibility(View.VISIBLE);
							ddnsPasswordEdit.setVisibility(View.VISIBLE);
							showPassword.setVisibility(View.VISIBLE);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				}else{
					// A loaded code is used directly as the spinner position, so code 2 selects
					// the third entry and, being non-zero, shows the password row.
					int sec = Integer.parseInt(ddnsSecurity);
					Log.d("ddnspasswd11", "sec______________________________________" + ddnsSecurity);

					if (sec == 0) {
						password.setVisibility(View.GONE);
						ddnsPasswordEdit.setVisibility(View.GONE);
						showPassword.setVisibility(View.GONE);
					} else {
						password.setVisibility(View.VISIBLE);
						ddnsPasswordEdit.setVisibility(View.VISIBLE);
						showPassword.setVisibility(View.VISIBLE);
					}
					
					
					securitySpinner.setSelection(sec);
					securitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						long item = securitySpinner.getItemIdAtPosition(arg2);
						Log.d("item", "item=====================================" + item);
						ddnsSecurityId = item;

						if (item == 0) {
							password.setVisibility(View.GONE);
							ddnsPasswordEdit.setVisibility(View.GONE);
							showPassword.setVisibility(View.GONE);
						} else {
							password.setVisibility(View.VISIBLE);
							ddnsPasswordEdit.setVisibility(View.VISIBLE);
							showPassword.setVisibility(View.VISIBLE);
						}
					}
					public void onNothingSelected(AdapterView<?> arg0) {}
				});

				}

				// The loaded name is URL-decoded for editing, and OK encodes it again before
				// sending, so the field shows plain text.
				ddnsSsid = settingsMap.get("cw_ddns_ssid");
				
				if(ddnsSsid != null){
					String ssid_temp = Utils.urlDecode(ddnsSsid);
					ddnsSsidEdit.setText(ssid_temp);
					Log.d("ddnsssidname", "ssidname_temp2____________________________________" + ssid_temp);
				}
				
				Log.d("ddnsssidname", "ddnsssid____________________________________" + ddnsSsid);
				ddnsSsidEdit.setSelection(ddnsSsidEdit.getText().length(), ddnsSsidEdit.getText().length());

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String ssid_temp = Utils.urlEncode(ddnsSsidEdit.getText().toString());
						String password_temp = Utils.urlEncode(ddnsPasswordEdit.getText().toString());
						pendingUpdate = 1;
						// Name and password travel in one cw_ddns_ap value as name:password:, each
						// URL-encoded first; name home with password abc123 sends
						// cw_ddns_ap=home:abc123: next to cw_ddns_security.
						new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_ddns_security=" + ddnsSecurityId + "&cw_ddns_ap=" + ssid_temp + ":"
								+ password_temp + ":", ddnsNamePref);
						// Under AsyncTask's default serial executor this reload runs after the set
						// request above has finished. SettingsLoadTask ignores its URL argument
						// and always rereads the whole cw_ini.htm.
						new SettingsLoadTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_ddns_security");

						Log.d("ddnsssidname", "ssidname_temp____________________________________" + ssid_temp);
						Log.d("ddnsssidname", "ssidname____________________________________" + ddnsSsidEdit.getText().toString());
						Log.d("ddnspasswd1", "passwd1______________________________________");
						Log.d("ddnspasswd1", "sec______________________________________" + ddnsSecurityId);
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
				dialog = builder.create();
				dialog.show();
				// With the pre-filled values OK starts enabled unless the loaded name is longer
				// than 31 characters.
				validateDdnsInput();
				return false;
			}
		});

		macAddressPref = findPreference("pref_key_setting_mac_address");
		// Asks the device for cw_mac_address on each click and shows everything after the first
		// '=' as the summary; a reply k=v shows v, and k=v=w shows v=w.
		macAddressPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String macAddress_cmd = Utils.getBaseUrl() + "/cw_getvalue.htm?cw_mac_address";
				String address_temp = Utils.getSecondThreadHttpValue(macAddress_cmd);
				Log.d("mac_address", "mac_address=====================" + address_temp);
				// an empty reply (camera unreachable) has no value to show
				if (address_temp != null && address_temp.contains("=")) {
					String[] tempAddr = address_temp.split("=", 2);
					String macAddr = tempAddr[1];
					macAddressPref.setSummary(macAddr);
				}
				return false;
			}
		});

		// Both lists report through onPreferenceChange on this activity rather than a click
		// listener.
		autoShutPref = (ListPreference) findPreference("pref_key_wifi_auto_shut");
		autoShutPref.setOnPreferenceChangeListener(this);
		wifiChannelPref = (ListPreference) findPreference("pref_key_wifi_channel");
		wifiChannelPref.setOnPreferenceChangeListener(this);

		ledParkingPref = (CheckBoxPreference)findPreference("pref_key_led_on");
		ledParkingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled when this listener runs, so isChecked() is the
				// new state, sent to the device as 1 or 0.
				if (ledParkingPref.isChecked()) {
					ledParkingPref.setChecked(true);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_led_rec_parking=1", preference);
				} else {
					ledParkingPref.setChecked(false);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_led_rec_parking=0", preference);
				}
				return false;
			}
		});

		ledDrivePref = (CheckBoxPreference)findPreference("pref_key_led_on_drive");
		ledDrivePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Same pattern as the parking LED: the toggled state is sent as cw_led_rec_always.
				if (ledDrivePref.isChecked()) {
					ledDrivePref.setChecked(true);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_led_rec_always=1", preference);
				} else {
					ledDrivePref.setChecked(false);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_led_rec_always=0", preference);
				}
				return false;
			}
		});

		ddnsUsePref = (CheckBoxPreference)findPreference("pref_key_setting_use_ddns");
		ddnsUsePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// The toggled state becomes cw_ddns_use_flag; no settings reload follows, so the
				// checkbox shows the user's choice, not a value read back.
				if (ddnsUsePref.isChecked()) {
					ddnsUsePref.setChecked(true);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_ddns_use_flag=1", preference);
				} else {
					ddnsUsePref.setChecked(false);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_ddns_use_flag=0", preference);
				}
				return false;
			}
			
			
		});

		ddnsAutoStartPref = (CheckBoxPreference)findPreference("pref_key_setting_ddns_auto_start");
		ddnsAutoStartPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Same toggle-and-send pattern, for cw_ddns_boot_start_flag.
				if (ddnsAutoStartPref.isChecked()) {
					ddnsAutoStartPref.setChecked(true);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_ddns_boot_start_flag=1", preference);
				} else {
					ddnsAutoStartPref.setChecked(false);
					new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_ddns_boot_start_flag=0", preference);
				}
				return false;
			}
			
			
		});

		motionPref = findPreference("pref_key_dectect_motion");
		// Opens a slider dialog for motion sensitivity; the slider starts at motionLevel, its
		// label shows the 1-based level, and OK converts the position to a device code and sends
		// it.
		motionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Context context = activityContext;
				LayoutInflater theinflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = theinflator.inflate(R.layout.mot_seek_dialog, (ViewGroup) findViewById(R.id.layout_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.setting_dectect_motion_title);
				builder.setView(layout);
				builder.setCancelable(false);

				final TextView msg = (TextView) layout.findViewById(R.id.msg_dialog2);
				msg.setText(motionPref.getSummary().toString());

				final SeekBar bar = (SeekBar) layout.findViewById(R.id.motionSeekBar);
				// Nine positions, 0 to 8, one for each code in the table below.
				bar.setMax(8);

				// Starts at the level from the last load or reply, which is 0 before either has
				// set it.
				bar.setProgress(motionLevel);
				bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Shows the 1-based level, so positions 0 to 8 read 1 to 9, matching the
						// summary.
						msg.setText(String.valueOf(progress + 1));
					}
				});

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String b = String.valueOf(bar.getProgress());
						// Slider positions 0-8 map to the device's sensitivity codes 94-99, 0-2
						int mot_Value = 0;
						if (Integer.parseInt(b) == 0) {
							mot_Value = 94;
						} else if (Integer.parseInt(b) == 1) {
							mot_Value = 95;
						} else if (Integer.parseInt(b) == 2) {
							mot_Value = 96;
						} else if (Integer.parseInt(b) == 3) {
							mot_Value = 97;
						} else if (Integer.parseInt(b) == 4) {
							mot_Value = 98;
						} else if (Integer.parseInt(b) == 5) {
							mot_Value = 99;
						} else if (Integer.parseInt(b) == 6) {
							mot_Value = 0;
						} else if (Integer.parseInt(b) == 7) {
							mot_Value = 1;
						} else if (Integer.parseInt(b) == 8) {
							mot_Value = 2;
						}  else {
							mot_Value = 99;
						}
						
						// No preference is passed; if the reply mentions
						// cw_gsensor_motionsensitivity, CommandTask maps the echoed code back to
						// motionLevel. Example: position 7 sends code 1, and the summary becomes
						// 8.
						new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_gsensor_motionsensitivity=" + mot_Value, null);

						// The summary changes at once, whether or not the device accepted the
						// value.
						motionPref.setSummary(String.valueOf(bar.getProgress() + 1));
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				builder.create().show();
				return false;
			}

		});

		normalSensPref = findPreference("pref_key_normal_sens");
		// Opens a three-slider dialog for the cw_gsensor_intensity_always_x, y and z values, each
		// 0 to 9; OK sends all three in one request and reloads the settings.
		normalSensPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Context context = activityContext;
				LayoutInflater theinflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = theinflator.inflate(R.layout.triple_seek_dialog, (ViewGroup) findViewById(R.id.layout_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.setting_normal_sens_title);
				builder.setView(layout);
				builder.setCancelable(false);

				// x seekbar
				final TextView msg_dialog1 = (TextView) layout.findViewById(R.id.msg_dialog1);
				msg_dialog1.setText(R.string.setting_normal_up_down_title);
				final TextView seekValue_a = (TextView) layout.findViewById(R.id.seekValue1);
				// Label and slider both start from the loaded text, or from 0 when the key is
				// missing.
				seekValue_a.setText(intensity("cw_gsensor_intensity_always_x"));

				final SeekBar bar = (SeekBar) layout.findViewById(R.id.seekBar1);
				bar.setMax(9);
				// SeekBar keeps progress within 0 and max, so a loaded 12 puts the slider at 9
				// while the label still reads 12 until the slider moves.
				int mot_lev = Integer.parseInt(intensity("cw_gsensor_intensity_always_x"));
				bar.setProgress(mot_lev);
				bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Unlike the motion dialog, the label shows the raw progress, 0 to 9.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						seekValue_a.setText(String.valueOf(progress));
					}
				});

				// y seekbar
				final TextView msg_dialog2 = (TextView) layout.findViewById(R.id.msg_dialog2);
				msg_dialog2.setText(R.string.setting_normal_left_right_title);
				final TextView seekValue_b = (TextView) layout.findViewById(R.id.seekValue2);
				seekValue_b.setText(intensity("cw_gsensor_intensity_always_y"));
				final SeekBar seekbar2 = (SeekBar) layout.findViewById(R.id.seekBar2);
				seekbar2.setMax(9);
				int mot_lev_norm_y = Integer.parseInt(intensity("cw_gsensor_intensity_always_y"));
				seekbar2.setProgress(mot_lev_norm_y);
				seekbar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						seekValue_b.setText(String.valueOf(progress));
					}
				});

				// z seekbar
				final TextView msg_dialog3 = (TextView) layout.findViewById(R.id.msg_dialog3);
				msg_dialog3.setText(R.string.setting_normal_front_back_title);
				final TextView seekValue_c = (TextView) layout.findViewById(R.id.seekValue3);
				seekValue_c.setText(intensity("cw_gsensor_intensity_always_z"));
				final SeekBar seekbar3 = (SeekBar) layout.findViewById(R.id.seekBar3);
				seekbar3.setMax(9);
				int mot_lev_norm_z = Integer.parseInt(intensity("cw_gsensor_intensity_always_z"));
				seekbar3.setProgress(mot_lev_norm_z);
				seekbar3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						seekValue_c.setText(String.valueOf(progress));

					}
				});

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pendingUpdate = 1;
						// One request carries the three axes, e.g. x 3, y 5, z 0 send
						// cw_gsensor_intensity_always_x=3&cw_gsensor_intensity_always_y=5&cw_gsensor_intensity_always_z=0.
						new CommandTask().execute(
								Utils.getBaseUrl() + "/cw_setvalue.htm?cw_gsensor_intensity_always_x=" + String.valueOf(bar.getProgress()) + "&cw_gsensor_intensity_always_y=" + String.valueOf(seekbar2.getProgress()) + "&cw_gsensor_intensity_always_z="
										+ String.valueOf(seekbar3.getProgress()), null);
						// The URL is ignored by SettingsLoadTask; this queues a full reload of
						// cw_ini.htm behind the set request.
						new SettingsLoadTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_memory_mounted");
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create().show();
				return false;
			}
		});

		parkingSensPref = findPreference("pref_key_parking_sens");
		// Same three-slider dialog as for normal sensitivity, reading and writing the
		// cw_gsensor_intensity_parking_x, y and z keys instead.
		parkingSensPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Context context = activityContext;
				LayoutInflater theinflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = theinflator.inflate(R.layout.triple_seek_dialog, (ViewGroup) findViewById(R.id.layout_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.setting_parking_sens_title);
				builder.setView(layout);
				builder.setCancelable(false);

				// x seekbar
				final TextView msg_dialog1 = (TextView) layout.findViewById(R.id.msg_dialog1);
				msg_dialog1.setText(R.string.setting_parking_up_down_title);

				final TextView seekValue_a = (TextView) layout.findViewById(R.id.seekValue1);
				seekValue_a.setText(intensity("cw_gsensor_intensity_parking_x"));

				final SeekBar bar = (SeekBar) layout.findViewById(R.id.seekBar1);

				bar.setMax(9);

				// A missing key starts the slider at 0; a loaded value above 9 is clamped to 9 by
				// the SeekBar.
				int mot_lev = Integer.parseInt(intensity("cw_gsensor_intensity_parking_x"));
				bar.setProgress(mot_lev);
				bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						seekValue_a.setText(String.valueOf(progress));

					}
				});

				// y seekbar
				final TextView msg_dialog2 = (TextView) layout.findViewById(R.id.msg_dialog2);
				msg_dialog2.setText(R.string.setting_parking_left_right_title);

				final TextView seekValue_b = (TextView) layout.findViewById(R.id.seekValue2);
				seekValue_b.setText(intensity("cw_gsensor_intensity_parking_y"));
				final SeekBar seekbar2 = (SeekBar) layout.findViewById(R.id.seekBar2);
				seekbar2.setMax(9);
				int mot_lev_park_y = Integer.parseInt(intensity("cw_gsensor_intensity_parking_y"));
				seekbar2.setProgress(mot_lev_park_y);
				seekbar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						seekValue_b.setText(String.valueOf(progress));

					}
				});

				// z seekbar
				final TextView msg_dialog3 = (TextView) layout.findViewById(R.id.msg_dialog3);
				msg_dialog3.setText(R.string.setting_parking_front_back_title);

				final TextView seekValue_c = (TextView) layout.findViewById(R.id.seekValue3);
				seekValue_c.setText(intensity("cw_gsensor_intensity_parking_z"));
				final SeekBar seekbar3 = (SeekBar) layout.findViewById(R.id.seekBar3);
				seekbar3.setMax(9);
				int mot_lev_park_z = Integer.parseInt(intensity("cw_gsensor_intensity_parking_z"));
				seekbar3.setProgress(mot_lev_park_z);
				seekbar3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						seekValue_c.setText(String.valueOf(progress));

					}
				});

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pendingUpdate = 1;
						// Sends the three parking axes in one request, as the normal-sensitivity
						// dialog does for its keys.
						new CommandTask().execute(
								Utils.getBaseUrl() + "/cw_setvalue.htm?cw_gsensor_intensity_parking_x=" + String.valueOf(bar.getProgress()) + "&cw_gsensor_intensity_parking_y=" + String.valueOf(seekbar2.getProgress()) + "&cw_gsensor_intensity_parking_z="
										+ String.valueOf(seekbar3.getProgress()), null);
						// Again a full reload; the query in the URL does not change what
						// SettingsLoadTask reads.
						new SettingsLoadTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_memory_mounted");
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create().show();
				return false;
			}

		});

		// The first load runs with no URL at all, which makes no difference since SettingsLoadTask
		// always fetches cw_ini.htm.
		pendingUpdate = 1;
		new SettingsLoadTask().execute();
	}

	/**
	 * Sends the chosen list value to the device and returns true, so the ListPreference stores
	 * newValue at once without waiting for the reply.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("pref_key_wifi_channel")) {

			// The channel change first sends cw_wifi_off=1 to the rear base URL, then the new
			// channel with cw_wifi_off=1 to the main one; a reply naming cw_wifi_channel makes
			// CommandTask drop the current network and relaunch the app.
			new CommandTask().execute(Utils.getRearBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1", preference);
			new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_wifi_channel=" + newValue + "&cw_wifi_off=1", preference);

		} else if (preference.getKey().equals("pref_key_wifi_auto_shut")) {
			pendingUpdate = 1;

			// The raw list value becomes cw_wifi_off_timer_sec, and the queued reload then resets
			// the list from what the device reports.
			new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_wifi_off_timer_sec=" + newValue, preference);
			new SettingsLoadTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_wifi_off_timer_sec");
		}
		return true;
	}

	/**
	 * Required by the interface; returns false, leaving clicks to the default handling.
	 */
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	/**
	 * Runs the access point change: onPreExecute shows a non-cancelable progress dialog,
	 * doInBackground picks the model prefix and queues a CommandTask, and onPostExecute dismisses
	 * the dialog. Because the request itself runs in that CommandTask, the progress dialog closes
	 * once the request is queued, not when the device replies.
	 */
	public class WifiSettingTask extends AsyncTask<Object, Integer, Integer> {

		ProgressDialog progressDialog;
		/**
		 * Read once, when the task is created on OK.
		 */
		final String deviceName = Utils.getDeviceInfo();

		protected Integer doInBackground(Object... arg0) {
			
			if (deviceName.startsWith("GARDENOR-AW1")) {
				// The value joins the model prefix, the typed name and the password as
				// prefix+name:password:, e.g. name cam1 and password abcd1234 give the prefix
				// followed by cam1:abcd1234:, sent together with cw_wifi_off=1.
				new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_wifi_ap=GARDENOR-AW1" + ssidEdit.getText().toString() + ":" + passwordEdit.getText().toString() + ":&cw_wifi_off=1",
						wifiNamePref);
			} else if (deviceName.startsWith("GARDENOR-AW2")) {
				new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_wifi_ap=GARDENOR-AW2" + ssidEdit.getText().toString() + ":" + passwordEdit.getText().toString() + ":&cw_wifi_off=1",
						wifiNamePref);
			} else if (deviceName.startsWith("GARDENOR-AQ2")) {
				new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?cw_wifi_ap=GARDENOR-AQ2" + ssidEdit.getText().toString() + ":" + passwordEdit.getText().toString() + ":&cw_wifi_off=1",
						wifiNamePref);
			} else {
				// A device whose info starts with none of the three prefixes gets no request; the
				// progress dialog still closes.
				return null;
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			handleProgress(values);
		}

		protected void onPreExecute() {

			progressDialog = new ProgressDialog(DeviceSettingActivity.this);
			String message = getString(R.string.loading_msg);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected void onPostExecute(Integer result) {
			hideProgress(result);
		}

		protected void handleProgress(Integer... values) {

		}

		protected void hideProgress(Integer result) {

			progressDialog.dismiss();
		}
	}

	/**
	 * Sends one HTTP request off the UI thread and handles the reply back on it. The first execute
	 * argument is the URL, the second a Preference or null.
	 */
	public class CommandTask extends AsyncTask<Object, Integer, Integer> {
		String buffer = "";
		int count = 0;
		float ratio = 0;
		Preference pref;
		String response;

		protected Integer doInBackground(Object... arg0) {

			// The reply text is kept in a field so handleResponse can read it on the UI thread.
			response = Utils.getSecondThreadHttpValue(arg0[0].toString());
			pref = (Preference) arg0[1];
			// handleProgress is empty, so this has no visible effect.
			publishProgress(0);
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			handleProgress(values);
		}

		protected void onPreExecute() {

		}

		protected void onPostExecute(Integer result) {

			handleResponse(result);
		}

		protected void onCancelled() {

		}

		/**
		 * Checks the reply for keys that need more than storing: a Wi-Fi channel or access point
		 * reply relaunches the app, and a motion sensitivity reply updates motionLevel. Every
		 * reply then writes prefKey and prefValue to PrefName.
		 */
		protected void handleResponse(Integer result) {

			Log.d("command", "command__________________________________________________________" + response);

			// matches needs the whole reply to fit .*key.*, and . does not match line breaks, so a
			// reply containing a line break matches neither branch.
			if (response.matches(".*cw_wifi_channel.*")||response.matches(".*cw_wifi_ap.*") ) {
				// The access point changes, so forget the current network and restart the app
				Log.v("wifimanager", "in");
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Removes the network the phone is currently connected to, by its network id.
				wifi.removeNetwork(wifi.getConnectionInfo().getNetworkId());

				// The app's own launch intent; FLAG_ACTIVITY_CLEAR_TOP clears activities above an
				// existing instance of the launch activity.
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}else if(response.matches(".*cw_gsensor_motionsensitivity.*") ) {
				// The echoed code is mapped back to a slider position with the inverse of the
				// motion dialog's table: e.g. 0 becomes 6 and the summary 7. A code outside the
				// table leaves motionLevel unchanged.
				motionValue = Utils.getValueAfterEquals(response);
				
				Log.d("motval1", "motval1-------------------------------------------" + motionValue);
				if (Integer.parseInt(motionValue) == 94) {
					motionLevel = 0;
				} else if (Integer.parseInt(motionValue) == 95) {
					motionLevel = 1;
				} else if (Integer.parseInt(motionValue) == 96) {
					motionLevel = 2;
				} else if (Integer.parseInt(motionValue) == 97) {
					motionLevel = 3;
				} else if (Integer.parseInt(motionValue) == 98) {
					motionLevel = 4;
				} else if (Integer.parseInt(motionValue) == 99) {
					motionLevel = 5;
				} else if (Integer.parseInt(motionValue) == 0) {
					motionLevel = 6;
				} else if (Integer.parseInt(motionValue) == 1) {
					motionLevel = 7;
				} else if (Integer.parseInt(motionValue) == 2) {
					motionLevel = 8;
				} 
				motionPref.setSummary(String.valueOf(motionLevel + 1));
			}
			prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			// commit writes synchronously on the UI thread before handleResponse returns.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(prefKey, prefValue);
			edit.commit();
		}

		protected void handleProgress(Integer... values) {

		}
	}

	/**
	 * Reloads all settings: doInBackground ignores its URL arguments, refills settingsMap from
	 * cw_ini.htm and snapshots it, and onPostExecute applies the snapshot to the preferences. A
	 * non-cancelable progress dialog covers the whole load.
	 */
	public class SettingsLoadTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog progressDialog;
		String result;
		// the settings as this task left them, copied on the worker thread for onPostExecute
		HashMap<String, String> loaded;

		protected Integer doInBackground(String... arg0) {
			readSettingsFile();
			publishProgress(0);
			loaded = new HashMap<String, String>(settingsMap);
			return null;
		}

		void readSettingsFile() {

			// Cleared first so keys missing from the new reply are not carried over from an
			// earlier load.
			settingsMap.clear();
			Log.d("first", "first_____________________________");
			fetchSettings(Utils.getBaseUrl() + "/cw_ini.htm");
			for (String key : settingsMap.keySet()) {
				Log.v("key", key + ":" + settingsMap.get(key));
			}

		}

		protected void onProgressUpdate(Integer... values) {
			handleProgress(values);
		}

		protected void onPreExecute() {

			// Each task shows its own dialog, so queued reloads cover the screen one after
			// another.
			progressDialog = new ProgressDialog(DeviceSettingActivity.this);
			String message = getString(R.string.loading_msg);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected void onPostExecute(Integer result) {
			// A reload queued behind this task refills the shared map on the worker thread
			// meanwhile, so the values applied are this task's copy.
			HashMap<String, String> settingsMap = loaded;
			loadedValue = this.result;
			// An empty snapshot, as after a failed load, leaves every preference as it was.
			if (settingsMap.size() > 0) {
				String tempString = settingsMap.get("cw_wifi_off_timer_sec");
				// ListPreference.setValue stores the device's raw string, which selects an entry
				// only if it equals one of the list's entry values.
				autoShutPref.setValue(tempString);
				String wifichannel = settingsMap.get("cw_wifi_channel");
				wifiChannelPref.setValue(wifichannel);

				String led_parking = settingsMap.get("cw_led_rec_parking");
				// Only the value 1 checks the box; 0, any other number or a missing key clears it.
				if (led_parking != null && Integer.parseInt(led_parking) == 1) {
					ledParkingPref.setChecked(true);
				} else {
					ledParkingPref.setChecked(false);
				}

				String led_drive = settingsMap.get("cw_led_rec_always");
				if (led_drive != null && Integer.parseInt(led_drive) == 1) {
					ledDrivePref.setChecked(true);
				} else {
					ledDrivePref.setChecked(false);
				}

				String ddns_use_flagVal =  settingsMap.get("cw_ddns_use_flag");
				if (ddns_use_flagVal != null){
					if (Integer.parseInt(ddns_use_flagVal) == 1) {
						ddnsUsePref.setChecked(true);
					} else {
						ddnsUsePref.setChecked(false);
					}
				} else {
					ddnsUsePref.setChecked(false);
				}
				
				String ddnsBootValue = settingsMap.get("cw_ddns_boot_start_flag");
				// Unlike the DDNS use flag, a missing boot flag leaves this checkbox as it was.
				if (ddnsBootValue != null){

				if (Integer.parseInt(ddnsBootValue) == 1) {
					ddnsAutoStartPref.setChecked(true);
				} else {
					ddnsAutoStartPref.setChecked(false);
				}}

				String mot = settingsMap.get("cw_gsensor_motionsensitivity");
				// without a value the motion level stays as it is
				if (mot != null) {
					int motVal = Integer.parseInt(mot);
					motionValue = mot;
					Log.d("motval1", "motval1-------------------------------------------" + motionValue);
					// Same code-to-position table as in CommandTask: e.g. 98 gives position 4 and
					// summary 5.
					if (Integer.parseInt(motionValue) == 94) {
						motionLevel = 0;
					} else if (Integer.parseInt(motionValue) == 95) {
						motionLevel = 1;
					} else if (Integer.parseInt(motionValue) == 96) {
						motionLevel = 2;
					} else if (Integer.parseInt(motionValue) == 97) {
						motionLevel = 3;
					} else if (Integer.parseInt(motionValue) == 98) {
						motionLevel = 4;
					} else if (Integer.parseInt(motionValue) == 99) {
						motionLevel = 5;
					} else if (Integer.parseInt(motionValue) == 0) {
						motionLevel = 6;
					} else if (Integer.parseInt(motionValue) == 1) {
						motionLevel = 7;
					} else if (Integer.parseInt(motionValue) == 2) {
						motionLevel = 8;
					} 
					motionPref.setSummary(String.valueOf(motionLevel + 1));
				}

				// Taken straight from the loaded file; the click handler can later replace it with
				// a fresh reply.
				String macAddress = settingsMap.get("cw_mac_address");
                if (macAddress != null) {
                    macAddressPref.setSummary(macAddress.toString());
                }
			}

			// Dismissed in every case, including an empty load.
			progressDialog.dismiss();
		}

		protected void handleProgress(Integer... values) {

		}
	}
	/**
	 * Enables the Wi-Fi dialog's OK button only for a name of at most 15 characters and a password
	 * of 8 to 16; an empty name passes, while a 7-character password keeps OK disabled.
	 */
	private void validateWifiInput() {
		if (dialog != null) {
			if (ssidEdit.getText().toString().length() <= 15 && passwordEdit.getText().toString().length() >= 8
					&& passwordEdit.getText().toString().length() <= 16
					&& !passwordEdit.getText().toString().equals("")) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}

	// A G-sensor level the last load did not bring (load failed or key missing) shows as 0,
	// as the DDNS dialog starts at security 0 without a loaded value.
	private String intensity(String key) {
		String value = settingsMap.get(key);
		return value == null ? "0" : value;
	}

	/**
	 * Returning an empty string drops the whole inserted text, returning null keeps it; pasting "a
	 * b" is refused because of the space. A deletion passes an empty source, which fails the +
	 * pattern, yet returning an empty string still deletes.
	 */
	protected InputFilter ssidFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Compiled afresh on each call and tested against the whole source, not just start to
			// end.
			Pattern pattern = Pattern.compile("^[a-zA-Z0-9-_]+$");
			Matcher matcher = pattern.matcher(source);
			if (!matcher.matches()) {
				return "";
			}
			return null;
		}
	};

	protected InputFilter passwordFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Letters and digits only, so a paste such as abc-123 is refused entirely.
			Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
			Matcher matcher = pattern.matcher(source);
			if (!matcher.matches()) {
				return "";
			}
			return null;
		}
	};

	// Reads key=value lines from the given URL into settingsMap
	private String fetchSettings(String url) {
		// A non-http(s) URL returns early without touching settingsMap. Each line is split at its
		// first '=': a=b=c stores key a with value b=c, a line with no '=' or starting with '=' is
		// skipped, and a repeated key keeps its last value. The returned string is the last
		// readLine result, null after a complete read, and readSettingsFile does not use it.
		String result = "";
		BufferedReader br;
		if (!URLUtil.isNetworkUrl(url)) {
			return "";
		}
		try {
			URL sourceUrl = new URL(url);
			URLConnection urlConnection = sourceUrl.openConnection();
			// Connecting and each read wait at most 4 seconds before failing with an IOException.
			urlConnection.setConnectTimeout(4000);
			urlConnection.setReadTimeout(4000);
			urlConnection.connect();
			InputStream in = urlConnection.getInputStream();
			if (in == null) {
				return "";
			}
			br = new BufferedReader(new InputStreamReader(in));
			try {
				while ((result = br.readLine()) != null) {
					int eqIdx = result.indexOf('=');
					if (eqIdx > 0) {
						String key = result.substring(0, eqIdx);
						String value;
						if (eqIdx + 1 < result.length()) {
							value = result.substring(eqIdx + 1);
						} else {
							value = "";
						}

						// A key seen again overwrites the earlier value.
						settingsMap.put(key, value);
					}
				}
			} finally {
				// Runs even when a read fails, before the IOException reaches the catch below.
				br.close();
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a read that broke off counts as no load: onPostExecute skips an empty map
			settingsMap.clear();
		}
		return result;
	}

	/**
	 * Enables the DDNS dialog's OK button while the name is at most 31 and the password at most 20
	 * characters; both may be empty, and a hidden password field still counts toward its limit.
	 */
	private void validateDdnsInput() {
		if (dialog != null) {
			if (ddnsSsidEdit.getText().toString().length() <= 31 && ddnsPasswordEdit.getText().toString().length() <= 20) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}

}
