package com.gardenor.aw1;

import a.a.a.b_2;
import a.a.a.g;
import a.a.a.h;
import a.a.a.j;
import a.a.a.k;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener,
		OnPreferenceClickListener {
	/**
	 * Static, so it points at whichever "PrefName" preferences were opened last. onCreate sets it,
	 * and SendCommandTask.onPostExecute reopens it before writing prefKeyName and prefValue.
	 */
	static SharedPreferences prefs;
	PreferenceScreen devicePrefScreen;
	PreferenceScreen dateTimePrefScreen;
	PreferenceScreen videoPrefScreen;
	PreferenceScreen soundPrefScreen;
	PreferenceScreen recordingsPrefScreen;
	/**
	 * Holds the unit's settings as name/value pairs read from cw_ini.htm. loadDeviceInfo clears
	 * and refills it on a background thread. The update checks, the upload tasks and the version
	 * dialog read cw_build_number and cw_fw_version from it, so those reads give null until a load
	 * has finished.
	 */
	private HashMap<String, String> deviceInfo = new HashMap<String, String>();
	/**
	 * Filled by readVersionFile from the cached version file for the current model. It is never
	 * cleared, so a key missing from a later read keeps its earlier value.
	 */
	private HashMap<String, String> versionMap = new HashMap<String, String>();
	/**
	 * Folder that holds update.bin. DownloadFirmwareTask writes the file, the MD5 checks read it,
	 * the upload tasks send it, and the cancel and failure paths delete it.
	 */
	private String storageDir = Environment.getExternalStorageDirectory()
			+ "/AutoCapsule";
	
	/**
	 * Static copies of the cached version file's VERSION and HASH entries. The upload preference
	 * and CheckUpdateTask.onPreExecute refresh them, but only when both the version file and
	 * update.bin exist.
	 */
	public static String latestVersion;
	public static String latestHash;
	
	Preference uploadFwPref;
	Preference downloadFwPref;
	Preference memoryInfoPref;
	Preference verInfoPref;
	Preference serviceInfoPref;
	Preference initialisePref;
	private String memorySize;
	
	private Button formatButton;
	private TextView formatText;
	private CheckBox formatFrontChk;
	private CheckBox formatRearChk;
	
	private TextView uploadText;
	private CheckBox uploadFrontChk;
	private CheckBox uploadRearChk;
	
	private TextView initialiseText;
	private CheckBox initialiseFrontChk;
	private CheckBox initialiseRearChk;

	ProgressDialog progressDialog;
	private Context context;
	WifiManager wifiManager;

	/**
	 * Read once when the activity object is built, before onCreate runs. Almost every per-model
	 * branch tests it with startsWith against three name prefixes, while updateUploadOkState uses
	 * equals. A name that matches none of the prefixes skips those branches.
	 */
	final String deviceName = Utils.getDeviceInfo();
	/**
	 * Also fixed at construction. CheckUpdateTask maps "ko", "ru" and "ja" to their version-info
	 * entries and every other language to the last entry of the model's chain.
	 */
	String language = Locale.getDefault().getLanguage();

	/**
	 * Static key and value that SendCommandTask.onPostExecute stores into prefs after each
	 * command; whatever they hold at that moment is written.
	 */
	public static String prefKeyName;
	public static String prefValue;
	/**
	 * Static handle to the last reset, format or upload dialog built here.
	 * updateInitialiseOkState, updateFormatOkState and updateUploadOkState enable or disable its
	 * positive button through it.
	 */
	public static AlertDialog dialog;
	/**
	 * Prefix that checkHandler's message 100 looks for at the start of the password-check reply.
	 */
	String okPrefix = "OK";
	/**
	 * Passed unchanged as the "flag" extra to every wizard screen; nothing in this class changes
	 * it from 0.
	 */
	public int wizardFlag = 0;
	String configText;
	/**
	 * The "download" integer in this preferences file is set to 1 when UploadFrontTask or
	 * UploadAw1Task starts, and back to 0 in their closeFtp. Other code reading the same file can
	 * therefore tell that an upload is running.
	 */
	SharedPreferences keepAlivePrefs = null;
	Editor keepAliveEditor;

	/**
	 * Version-info addresses, one group per model, picked in CheckUpdateTask.doInBackground by
	 * name prefix and language. The four entries of the second model's group hold the same value,
	 * so language does not change its choice.
	 */
	public static String urlAw1Default = "http://download.vendor.example/data/C08/AW1/version.info";
	public static String urlAw1English = "http://download.vendor.example/data/C08/AW1/version_en.info";
	public static String urlAw1Japanese = "http://download.vendor.example/data/C08/AW1/version_ja.info";
	public static String urlAw1Russian = "http://download.vendor.example/data/C08/AW1/version_ru.info";

	public static String urlAw2Korean = "http://download.vendor.example/data/C08/AW2/version.info";
	public static String urlAw2Default = "http://download.vendor.example/data/C08/AW2/version.info";
	public static String urlAw2Japanese = "http://download.vendor.example/data/C08/AW2/version.info";
	public static String urlAw2Russian = "http://download.vendor.example/data/C08/AW2/version.info";

	public static String urlAq2Korean = "http://download.vendor.example/data/C08/AQ2/version.info";
	public static String urlAq2English = "http://download.vendor.example/data/C08/AQ2/version_en.info";
	public static String urlAq2Japanese = "http://download.vendor.example/data/C08/AQ2/version_ja.info";
	public static String urlAq2Russian = "http://download.vendor.example/data/C08/AQ2/version_ru.info";
	
	/**
	 * Returns the versionName of this app's own package, or null when the package manager cannot
	 * find it. The version dialog appends the result after "v", so null shows as "vnull".
	 */
	public static String getAppVersionName(Context context) {
		String version=null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return version;
		}
		return version;
	}
	
	/**
	 * Enables the shared dialog's OK button only while at least one reset check box is ticked. It
	 * is called right after dialog.show(), because an AlertDialog's buttons can be fetched only
	 * once the dialog has been shown.
	 */
	private void updateInitialiseOkState() {
		if (dialog != null) {
			if(this.initialiseFrontChk.isChecked() || this.initialiseRearChk.isChecked() )dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}
	
	 /**
	  * 30 000 ms, passed to the timeout object that each upload task builds for its client; the
	  * delete helpers use 5000 instead.
	  */
	 final int timeoutMs = 30 * 1000;

	 /**
	  * Runs on its own thread because both steps block. It sends the cw_wifi_off request to the
	  * default unit with a 4000 ms limit and disconnects the phone from its current Wi-Fi. It then
	  * posts to networkHandler after 4000 ms, so connectivity is checked only at that point.
	  */
	 public class WifiDisconnectThread extends Thread {
	    	@Override
	    	public void run() {
	    		Utils.getSecondThreadHttpValueWithTimeout(Utils.getDefaultBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1",4000);
		    	((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).disconnect();
		    	networkHandler.sendEmptyMessageDelayed(0,4000);
			}
	    }
	 /**
	  * Created on the UI thread with the activity, so handleMessage runs there and may start an
	  * AsyncTask and show a toast. With Wi-Fi or mobile data connected or connecting, it runs
	  * CheckUpdateTask. Otherwise it drops the spinner, shows the cannot-connect message and opens
	  * the system Wi-Fi picker.
	  */
	 Handler networkHandler = new Handler() {
			public void handleMessage(Message msg) {
							
				if (isNetworkConnected()) {
					new CheckUpdateTask().execute();
				} else {
					if (progressDialog!=null) progressDialog.dismiss();
					Toast.makeText(SettingsActivity.this,
							R.string.cannot_connect_msg, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
					startActivity(intent);
				}

				super.handleMessage(msg);
			}
		};
	    
	 /**
	  * Reads a key=value text page into deviceInfo. A non-network URL gives "" at once. Connect
	  * and read each time out after 4000 ms, and IO errors are only printed, leaving any lines
	  * already read in the map. The returned string is the loop variable, which is null after a
	  * full read, so callers use deviceInfo rather than the return value.
	  */
	 private String fetchSettings(String urlStr) {
	    	String str="";
		    	if (!URLUtil.isNetworkUrl(urlStr)) {
		    		return "";
		    	}
		        try {
		        	URL url = new URL(urlStr);
					URLConnection connection = url.openConnection();
					connection.setConnectTimeout(4000);
					connection.setReadTimeout(4000);
	    			connection.connect();
	    			
	    			InputStream inputStream = connection.getInputStream();
	    			if (inputStream==null) return "";
	    			
		        	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		            
		        	try {
		    			while ((str = in.readLine()) != null) {
		    				// Only the first '=' splits a line, so values may contain '=':
		    				// "name=abc=1" gives key "name" and value "abc=1". Lines without '=',
		    				// or starting with it, are skipped.
		    				int index = str.indexOf('=');
		    				if (index > 0) {
		                    	String name = str.substring(0, index);
		                    	// ++index steps past the '='. For "mode=" the index becomes 5,
		                    	// equal to the length, so the value is the empty string rather
		                    	// than an out-of-range substring.
		                    	String value = (++index < str.length())? str.substring(index): "";
		                    	deviceInfo.put(name, value);
		                    }
		                }
		        	} finally {
		        		// Closed in finally so both streams are released even when readLine
		        		// throws; the IOException then reaches the outer catch.
		        		in.close();
		        		inputStream.close();
		        	}
		        } catch (MalformedURLException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
					e.printStackTrace();
				}
		        return str;
	}
	/**
	 * Checks online for newer firmware in three stages. onPreExecute may decide no check is
	 * needed. doInBackground sends cw_wifi_off requests, loads the model's version info into Utils
	 * and splits the version strings. onPostExecute compares them and offers a download or reports
	 * the result. bCheckUpdate carries the decision between stages, because AsyncTask still runs
	 * doInBackground and onPostExecute after onPreExecute returns.
	 */
	public class CheckUpdateTask extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		String build_no;
		boolean bCheckUpdate;
		int state = 0;
		float ratio = 0;
		String web_ver_maj = null;
		String web_ver_min = null;
		String current_ver_min = null;
		String current_ver_maj= null;
		String downURL=null;
		private String cur_build_no_copy;
		
		@Override
		protected String doInBackground(String... params) {
			// onPreExecute clears bCheckUpdate when the unit is already current or update.bin is
			// already downloaded. Returning null here leaves onPostExecute to stop at its own
			// check.
			if (!bCheckUpdate) return null;
			// The minor part is everything after the first '_', and the major part is always the
			// first six characters. For "123456_000007" that gives "123456" and "000007". With no
			// '_' past index 0, both stay null and onPostExecute returns before comparing.
			if(cur_build_no_copy.indexOf('_')>0){
				current_ver_min= new String(cur_build_no_copy.substring(cur_build_no_copy.indexOf('_')+1)); 
				current_ver_maj= new String(cur_build_no_copy.substring(0,6)); 
				Log.d("current_vermin","current_ver_token======================["+current_ver_min+"]");
				Log.d("current_vermaj","current_ver_token======================["+current_ver_maj+"]");
			}
			
			// The first model sends the request through Utils.getBaseUrl only; the other two send
			// it to the default and the rear unit. The language chain tests "ko", then "ru", then
			// "ja", and any other language falls to the last entry.
			if(deviceName.startsWith("GARDENOR-AW1")){
				downURL=(language.equalsIgnoreCase("ko"))?urlAw1Default :(language.equalsIgnoreCase("ru"))?urlAw1Russian :(language.equalsIgnoreCase("ja"))?urlAw1Japanese :urlAw1English;	

				Log.d("deviceInfo","deviceInfo======================["+ deviceName+"]");
		    	Utils.getSecondThreadHttpValueWithTimeout(Utils.getBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1",4000);	
			}else if(deviceName.startsWith("GARDENOR-AW2")){
				downURL=(language.equalsIgnoreCase("ko"))?urlAw2Korean :(language.equalsIgnoreCase("ru"))?urlAw2Russian :(language.equalsIgnoreCase("ja"))?urlAw2Japanese :urlAw2Default;
				
				Log.d("deviceInfo","deviceInfo======================["+ deviceName+"]");
				Utils.getSecondThreadHttpValueWithTimeout(Utils.getDefaultBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1",4000);	
		    	Utils.getSecondThreadHttpValueWithTimeout(Utils.getRearBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1",4000);	
			}else if(deviceName.startsWith("GARDENOR-AQ2")){
				downURL=(language.equalsIgnoreCase("ko"))?urlAq2Korean :(language.equalsIgnoreCase("ru"))?urlAq2Russian :(language.equalsIgnoreCase("ja"))?urlAq2Japanese :urlAq2English;
				
				Log.d("deviceInfo","deviceInfo======================["+ deviceName+"]");
				Utils.getSecondThreadHttpValueWithTimeout(Utils.getDefaultBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1",4000);	
		    	Utils.getSecondThreadHttpValueWithTimeout(Utils.getRearBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1",4000);	 	
			}
			
			
			// Connectivity is tested only after the wifi-off requests. Without a network, the
			// toast is posted to the UI thread, the spinner is dismissed through progressHandler,
			// and null makes onPostExecute return right after its own dismiss message.
			if(isNetworkConnected()){
				Log.e("test"," network linked  true");
		        Log.d("Utils.getUpdateURL(lang)","Utils.getUpdateURL(lang)======================["+ downURL+"]");	

		        if(deviceName.startsWith("GARDENOR-AW1")){
		    		
		        	// The first model stores remote version info in Utils' ini fields with a
		        	// 60-second limit; the others use the alt fields. A null version still returns
		        	// "ok", but web_ver_maj then stays null, so onPostExecute shows nothing. The
		        	// split matches the one used for the unit's build number.
		        	Utils.loadIni(downURL,60*1000L); 
					Utils.populateIniFields();
					
					if(Utils.iniVersion==null)return "ok";
				
					if(Utils.iniVersion.indexOf('_')>0){
						web_ver_min=new String(Utils.iniVersion.substring(Utils.iniVersion.indexOf('_')+1)); 
						web_ver_maj=new String(Utils.iniVersion.substring(0,6)); 
						Log.d("web_vermin","web_ver_token======================["+web_ver_min+"]");
						Log.d("web_vermaj","web_ver_token======================["+web_ver_maj+"]");
					}
		        }else if(deviceName.startsWith("GARDENOR-AW2")){
		        	Utils.loadAltIni(downURL,60*1000L); 
		        	Utils.populateAltIniFields();
		        	if(Utils.altIniVersion==null)return "ok";
		        	if(Utils.altIniVersion.indexOf('_')>0){
		        		web_ver_min=new String(Utils.altIniVersion.substring(Utils.altIniVersion.indexOf('_')+1)); 
		        		web_ver_maj=new String(Utils.altIniVersion.substring(0,6)); 
		        		Log.d("web_vermin","web_ver_token======================["+web_ver_min+"]");
		        		Log.d("web_vermaj","web_ver_token======================["+web_ver_maj+"]");
		        	}	
		        }else if(deviceName.startsWith("GARDENOR-AQ2")){
		        	Utils.loadAltIni(downURL,60*1000L); 
		        	Utils.populateAltIniFields();
		        	if(Utils.altIniVersion==null)return "ok";
		        	if(Utils.altIniVersion.indexOf('_')>0){
		        		web_ver_min=new String(Utils.altIniVersion.substring(Utils.altIniVersion.indexOf('_')+1)); 
		        		web_ver_maj=new String(Utils.altIniVersion.substring(0,6)); 
		        		Log.d("web_vermin","web_ver_token======================["+web_ver_min+"]");
		        		Log.d("web_vermaj","web_ver_token======================["+web_ver_maj+"]");
		        	}	
		        }
				
		        
			}else{
				// toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_SHORT).show();
					}
				});
				Log.e("test"," network linked False============ ");
				progressHandler.sendEmptyMessage(0);
				return null;
			}
			
			return "ok";
		}

		/**
		 * Dismisses the spinner first so every exit leaves it closed, then stops on null. Both
		 * major parts must be set; otherwise the method returns without a dialog.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (!bCheckUpdate) return;
			progressHandler.sendEmptyMessage(0);
			
			if (result==null) return;
			
			File fVersionFile = null;
			
			if(deviceName.startsWith("GARDENOR-AW1")){
				fVersionFile = new File(MainActivity.versionDir+"/version_aw1.txt");
			}else if(deviceName.startsWith("GARDENOR-AW2")){
				fVersionFile = new File(MainActivity.versionDir+"/version_aw2.txt");
			}else if(deviceName.startsWith("GARDENOR-AQ2")){
				fVersionFile = new File(MainActivity.versionDir+"/version_aq2.txt");
			}
				
			Log.e("test","  AAAAA  "+web_ver_maj +"          "+current_ver_maj);
			if(web_ver_maj==null || current_ver_maj==null)return;
			
			boolean need_update=false;
			
			// Majors and minors are compared as integers, so leading zeros do not matter. Web
			// 123457 against unit 123456 needs an update. With equal majors, minor "000010" (10)
			// beats "000002" (2). Any lower or equal pair leaves need_update false.
			if(Integer.parseInt(web_ver_maj) > Integer.parseInt(current_ver_maj))need_update=true;
			else if(Integer.parseInt(web_ver_maj) == Integer.parseInt(current_ver_maj))
				{
					if(Integer.parseInt(web_ver_min) > Integer.parseInt(current_ver_min))need_update=true;
				}
			
			Log.d("need_update","need_update=============================="+need_update);
			AlertDialog.Builder builder;
			DialogInterface.OnClickListener onClickListener;
			DialogInterface.OnClickListener onCancelListener;
			
			if (need_update) {
				if(deviceName.startsWith("GARDENOR-AW1")){
					// When the cached version file exists and update.bin's MD5 matches the remote
					// hash, the file is already downloaded. The version file is rewritten, the
					// connect message is shown, and OK closes the activity. This branch shows its
					// own dialog and returns, skipping the shared show() at the end.
					if(Utils.fileExists(fVersionFile) && Utils.verifyFileMd5(storageDir + "/update.bin", Utils.iniHash)){
						writeVersionFile();
						String message = getString(R.string.connect_aw1,Utils.getModelName());
						builder = new AlertDialog.Builder(
								SettingsActivity.this.context).setMessage(message)
								.setCancelable(false);
						onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SettingsActivity.this.finish();
								dialog.dismiss();
							}
						};
						builder.setPositiveButton(android.R.string.ok,onClickListener).show();
						return;

					}else{
						// Otherwise the user is offered the download. OK writes the version file
						// before DownloadFirmwareTask starts, which is why later checks pair the
						// version file with update.bin's existence and MD5. Cancel opens the Wi-Fi
						// picker.
						String message = getString(R.string.update_new_ver, Utils.iniVersionTag);
						onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.d("downURL","downURL=============================="+Utils.iniUrl);
								 writeVersionFile();
								 Log.d("com.gardenor.aw1.SettingsActivity ","MainActivity.versionDir======================["+MainActivity.versionDir+"]");
								 new DownloadFirmwareTask().execute();
								dialog.dismiss();
							}
						};
						onCancelListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
								startActivity(intent);
							}
						};
						builder= new AlertDialog.Builder(
								SettingsActivity.this.context).setMessage(message)
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok,onClickListener)
								.setNegativeButton(android.R.string.cancel,onCancelListener);
					}
					
				}else if(deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")){
					
					// Same flow for the two models that also use the rear unit, reading the hash
					// and version tag from Utils' alt fields.
					if(Utils.fileExists(fVersionFile) && Utils.verifyFileMd5(storageDir + "/update.bin", Utils.altIniHash)){
						writeVersionFile();
						String message = getString(R.string.connect_aw1,Utils.getModelName());
						builder = new AlertDialog.Builder(
								SettingsActivity.this.context).setMessage(message)
								.setCancelable(false);
						onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SettingsActivity.this.finish();
								dialog.dismiss();
							}
						};
						builder.setPositiveButton(android.R.string.ok,onClickListener).show();
						return;

					}else{
						String message = getString(R.string.update_new_ver, Utils.altIniVersionTag);
						onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.d("downURL","downURL=============================="+Utils.iniUrl);
								 writeVersionFile();
								 Log.d("com.gardenor.aw1.SettingsActivity ","MainActivity.versionDir======================["+MainActivity.versionDir+"]");
								 new DownloadFirmwareTask().execute();
								dialog.dismiss();
							}
						};
						onCancelListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
								startActivity(intent);
							}
						};
						builder= new AlertDialog.Builder(
								SettingsActivity.this.context).setMessage(message)
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok,onClickListener)
								.setNegativeButton(android.R.string.cancel,onCancelListener);
							
					}
					
				}else return;
				
			} else {
					
				// No newer firmware: OK closes the activity.
				String message = getString(R.string.not_new_ver);
				builder = new AlertDialog.Builder(
						SettingsActivity.this.context).setMessage(message)
						.setCancelable(false);
				onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SettingsActivity.this.finish();
						dialog.dismiss();
					}
				};
				builder.setPositiveButton(android.R.string.ok, onClickListener);
			}

			// Shows whichever dialog the download-offer branch or the not-newer branch built.
			builder.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setProgress(values[0]);
		}

		/**
		 * Runs on the UI thread before the background work. It skips the check, with a toast and
		 * bCheckUpdate false, when Utils.isVersionBefore reports the unit's build is not before
		 * the cached version, or when the version file exists and update.bin matches the cached
		 * hash. A missing or empty build number or cached version skips the first test. Otherwise
		 * it shows the shared spinner.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bCheckUpdate = true;
			build_no = deviceInfo.get("cw_build_number");
			Log.e("test","test "+deviceInfo.get("cw_build_number"));
			// without a build number (device info not loaded) there is no version to compare
			cur_build_no_copy = (build_no == null) ? "" : new String(build_no);
			
			String current_ver;
			
			if(deviceName.startsWith("GARDENOR-AW1")){
				current_ver = Utils.iniVersion;
			}else if(deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")){
				current_ver = Utils.altIniVersion;
			}else current_ver = Utils.iniVersion;

			Log.e("test","== FIRMWARE CHECK  "+current_ver+"  =================== ");
			
			if(build_no != null && build_no.length()!=0 && 
					current_ver != null && current_ver.length()!=0){
				
				boolean bBefore = false;
				bBefore = Utils.isVersionBefore(build_no, current_ver);
				
				if (!bBefore) {
					Toast.makeText(getApplicationContext(), R.string.not_new_ver,
							Toast.LENGTH_LONG).show();
					bCheckUpdate = false;
					return;
				}
			}
			
			
			File fVersionFile = null;
			
			if(deviceName.startsWith("GARDENOR-AW1")){
				fVersionFile = new File(MainActivity.versionDir+"/version_aw1.txt");
		    }else if(deviceName.startsWith("GARDENOR-AW2")){
		    	fVersionFile = new File(MainActivity.versionDir+"/version_aw2.txt");
		    }else if(deviceName.startsWith("GARDENOR-AQ2")){
		    	fVersionFile = new File(MainActivity.versionDir+"/version_aq2.txt");
		    }
			
			if(deviceName.startsWith("GARDENOR-AW1")){
				if(Utils.fileExists(fVersionFile) && Utils.verifyFileMd5(storageDir + "/update.bin", Utils.iniHash)){
					Toast.makeText(getApplicationContext(), R.string.downed_new_firm,Toast.LENGTH_LONG).show();
					bCheckUpdate = false;
					return;
				}
			}else if(deviceName.startsWith("GARDENOR-AW2")){
				if(Utils.fileExists(fVersionFile) && Utils.verifyFileMd5(storageDir + "/update.bin", Utils.altIniHash)){
					Toast.makeText(getApplicationContext(), R.string.downed_new_firm,Toast.LENGTH_LONG).show();
					bCheckUpdate = false;
					return;
				}
			}else if(deviceName.startsWith("GARDENOR-AQ2")){
				if(Utils.fileExists(fVersionFile) && Utils.verifyFileMd5(storageDir + "/update.bin", Utils.altIniHash)){
					Toast.makeText(getApplicationContext(), R.string.downed_new_firm,Toast.LENGTH_LONG).show();
					bCheckUpdate = false;
					return;
				}
			}
			
			// latestHash is read only when both files exist; with either one missing, it keeps its
			// last value.
			if(Utils.fileExists(fVersionFile) && Utils.fileExists(new File(storageDir + "/update.bin"))){
				readVersionFile();
				latestHash = versionMap.get("HASH");	
			}
			progressHandler.sendEmptyMessage(1);
			
		}
	}
	
	/**
	 * One spinner shared by LoadDeviceInfoTask, CheckUpdateTask and the download preference.
	 * Message 1 creates it on first use and shows it; any other value dismisses it. Because the
	 * dialog is reused, a later message 1 only shows it again.
	 */
	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==1) {
				if(progressDialog == null)
				{
					progressDialog = new ProgressDialog(SettingsActivity.this);
					String message = getString(R.string.connecting_msg);
					progressDialog.setMessage(message);
				}
				progressDialog.show();
			}
			else progressDialog.dismiss();
			super.handleMessage(msg);
		}
	};
	
	 /**
	  * Start-up sequence queued by onCreate. Message 101 switches Utils to its default URL, calls
	  * Utils.syncDeviceTime, records its result with setInitialDatetimeAutoRequested, and queues
	  * 100 after 50 ms. Message 100 starts LoadDeviceInfoTask and then checks on the UI thread
	  * whether the unit's build is before the cached version, prompting an upload or a download.
	  */
	 Handler checkHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				case 100:
				{	
					new LoadDeviceInfoTask().execute();
					
					wifiManager =(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					String wifiname = Utils.getDeviceInfo();
					String password = Utils.getSecondThreadHttpValue(Utils.getDefaultBaseUrl()+"/cw_setvalue.htm?cw_wifi_ap_pwd_check=1234567890");
					
					Log.d("com.gardenor.aw1.SettingsActivity ", "com.gardenor.aw1.SettingsActivity wifiname---------------["+ wifiname+"]");
					Log.d("com.gardenor.aw1.SettingsActivity ", "com.gardenor.aw1.SettingsActivity password---------------["+ password+"]");
					
					// A null name skips the whole version check below.
					if (wifiname!=null) {
						// the SSID may be reported wrapped in quotes
						if (wifiname.startsWith("\"")) {
							wifiname = wifiname.substring(1);
						}
						if (wifiname.endsWith("\"")) {
							wifiname = wifiname.substring(0, wifiname.length()-1);
						}
						if (wifiname.compareToIgnoreCase("GARDENOR-AW1")==0 ||
	    						wifiname.compareToIgnoreCase("GARDENOR-AW2")==0 ||
	    						wifiname.compareToIgnoreCase("GARDENOR-AW2")==0
	    						) {
	    					if (password.startsWith(okPrefix)) {
	    						String message = getString(R.string.alert_msg_init_wifi);
	    					}
	    				}
						
						String stCurVer =  null;
	    				stCurVer =  deviceInfo.get("cw_build_number");
	    			
	    				String current_ver;
	    				
	    				if(deviceName.startsWith("GARDENOR-AW1")){
	    					current_ver = Utils.iniVersion;
	    				}else if(deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")){
	    					current_ver = Utils.altIniVersion;
	    				}else current_ver = Utils.iniVersion;

	    				Log.d("current_ver","current_ver="+stCurVer+" txt_ver="+current_ver);
	    				
	        			boolean bBefore = false;
	        			
	        			// Both strings must be non-empty; otherwise bBefore stays false and no
	        			// prompt appears.
	        			if(stCurVer != null && stCurVer.length()!=0 && 
	        					current_ver != null && current_ver.length()!=0){
	        				bBefore = Utils.isVersionBefore(stCurVer, current_ver);
	        			
	        			}
	        			
	        			// With update.bin and the version file present, the prompt leads to
	        			// upload; otherwise it leads to download. Each OK calls the matching
	        			// preference's click listener directly, so the same checks run as when
	        			// that preference is tapped.
	        			if (bBefore) {
	        				
	        				File fVersionFile = null;
	        				
	        				if(deviceName.startsWith("GARDENOR-AW1")){
	        					Log.d("com.gardenor.aw1.SettingsActivity ","version_file1=========================================");
	        					fVersionFile = new File(MainActivity.versionDir+"/version_aw1.txt");
	        				}else if(deviceName.startsWith("GARDENOR-AW2")){
	        					Log.d("com.gardenor.aw1.SettingsActivity ","version_file2=========================================");
	        					fVersionFile = new File(MainActivity.versionDir+"/version_aw2.txt");
	        				}else if(deviceName.startsWith("GARDENOR-AQ2")){
	        					Log.d("com.gardenor.aw1.SettingsActivity ","version_file2=========================================");
	        					fVersionFile = new File(MainActivity.versionDir+"/version_aq2.txt");
	        				}
	        				if(Utils.fileExists(fVersionFile) && Utils.fileExists(new File(storageDir + "/update.bin"))){
	        					Log.d("com.gardenor.aw1.SettingsActivity ","fileexist=========================================");
								String message = getString(R.string.upgrage_possible_update, Utils.getModelName());
								AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok,
		    							new DialogInterface.OnClickListener() {
		    								@Override
		    								public void onClick(DialogInterface dialog, int which) {
		    									if(uploadFwPref!=null)
		    										uploadFwPref.getOnPreferenceClickListener().onPreferenceClick(uploadFwPref);
		    									dialog.dismiss();
		    								}
		    							});
		    					builder.setNegativeButton(android.R.string.cancel,
		    							new DialogInterface.OnClickListener() {
		    								@Override
		    								public void onClick(DialogInterface dialog, int which) {
		    									dialog.dismiss();
		    								}
		    							}).show();	
	        				}else{
	        					
	        					Log.d("com.gardenor.aw1.SettingsActivity ","filenotexist=========================================");
	        					String message = getString(R.string.upgrage_possible_check, Utils.getModelName());
	        					AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok,
		    							new DialogInterface.OnClickListener() {
		    								@Override
		    								public void onClick(DialogInterface dialog, int which) {
		    									if(downloadFwPref!=null)
		    										downloadFwPref.getOnPreferenceClickListener().onPreferenceClick(downloadFwPref);
		    									dialog.dismiss();
		    								}
		    							});
	        						builder.setNegativeButton(android.R.string.cancel,
	    							new DialogInterface.OnClickListener() {
		    								@Override
		    								public void onClick(DialogInterface dialog, int which) {
		    									dialog.dismiss();
		    								}
		    							}).show();	
	        				}
	        			
	        			}
					}
					
				}	
					break;
				case 101:
					Utils.useDefaultUrl();
					
					Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
					
					checkHandler.sendEmptyMessageDelayed(100, 50);
					break;
					

				}
				super.handleMessage(msg);
			}
		};

	
	/**
	 * Sets context before any listener or task can use it, loads the preference layout, keeps the
	 * screen on and wires each preference to its handler. It then queues the start-up message on
	 * checkHandler with a 50 ms delay, so handling starts after onCreate returns.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.e("test","#######################################################################################################"+deviceInfo.size());
		Log.d("onCreateSetting","onCreateSetting======================1234556773624");
		context = this;
		
		addPreferencesFromResource(R.layout.setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prefs = getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		
		keepAlivePrefs = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
		keepAliveEditor = keepAlivePrefs.edit();

		downloadFwPref = findPreference("pref_key_download_fw");
		downloadFwPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Log.e("test","== FIRMWARE CHECK =================== ");
						
						// Relies on wifiManager having been set by checkHandler's message 100.
						// When Utils' access-point check passes, the user confirms first, and OK
						// shows the spinner and starts WifiDisconnectThread, whose networkHandler
						// step later starts CheckUpdateTask. Otherwise the check starts at once.
						if(Utils.isConnectedToGardenorAp(wifiManager,context)){
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							String message = getString(R.string.check_ver, Utils.modelName);
							builder.setMessage(message);
							builder.setCancelable(false);
							builder.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											progressHandler.sendEmptyMessage(1);
											WifiDisconnectThread wdt = new WifiDisconnectThread();
											wdt.start();
										}
									});
							builder.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});

							AlertDialog dialog = builder.create();
							dialog.show();
						}else{
							
							new CheckUpdateTask().execute();
							
						}
						
						// Returning false lets the default preference handling run as well; every
						// handler in onCreate does the same.
						return false;
					}
				});

		uploadFwPref = findPreference("pref_key_upload_fw");
		String title = getString(R.string.upload_fw, Utils.getModelName());
		uploadFwPref.setTitle(title);
		
		
		uploadFwPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					// Uploads only when all of these hold: the version file and update.bin both
					// exist, Utils.isVersionBefore(current build, cached VERSION) is true, and
					// update.bin's MD5 matches the cached HASH. Each failed test shows its own
					// toast. OK starts UploadAw1Task for the first model, or UploadFrontTask
					// (which chains to UploadRearTask) for the other two.
					public boolean onPreferenceClick(Preference preference) {
						
						String current_ver_min=null;
						String current_ver_maj=null;
						
						
						String current_ver = deviceInfo.get("cw_build_number");
						
						if(current_ver != null && current_ver.indexOf('_')>0){
							current_ver_min= new String(current_ver.substring(current_ver.indexOf('_')+1)); 
							current_ver_maj= new String(current_ver.substring(0,6)); 
							Log.d("current_vermin","current_ver_token======================["+current_ver_min+"]");
							Log.d("current_vermaj","current_ver_token======================["+current_ver_maj+"]");
						}
							
						File fVersionFile = null;
						
						if(deviceName.startsWith("GARDENOR-AW1")){
							fVersionFile = new File(MainActivity.versionDir+"/version_aw1.txt");
						}else if(deviceName.startsWith("GARDENOR-AW2")){
							fVersionFile = new File(MainActivity.versionDir+"/version_aw2.txt");
						}else if(deviceName.startsWith("GARDENOR-AQ2")){
							fVersionFile = new File(MainActivity.versionDir+"/version_aq2.txt");
						}
						Log.d("com.gardenor.aw1.SettingsActivity ","MainActivity.versionDir======================["+MainActivity.versionDir+"]");
						Log.d("com.gardenor.aw1.SettingsActivity ","MainActivity.versionDir isFileExist======================["+Utils.fileExists(fVersionFile)+"]");	
						if(Utils.fileExists(fVersionFile) && Utils.fileExists(new File(storageDir + "/update.bin"))){
							
							readVersionFile();
							latestHash = versionMap.get("HASH");	
							latestVersion = versionMap.get("VERSION");
							
							if(latestVersion.indexOf('_')>0){
								current_ver_min= new String(latestVersion.substring(latestVersion.indexOf('_')+1)); 
								current_ver_maj= new String(latestVersion.substring(0,6)); 
								Log.d("current_vermin","current_ver_token======================["+current_ver_min+"]");
								Log.d("current_vermaj","current_ver_token======================["+current_ver_maj+"]");
							}
							boolean need_update = Utils.isVersionBefore(current_ver, latestVersion);
							Log.d("current_vermaj","need_update======================["+need_update+"]");
							if(need_update){
								if(Utils.verifyFileMd5(storageDir + "/update.bin", latestHash)){
									AlertDialog.Builder builder = null;
									builder = new AlertDialog.Builder(context);
									LayoutInflater inflater = (LayoutInflater) context
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View layout = inflater.inflate(
											R.layout.front_rear_dialog,
											(ViewGroup) findViewById(R.id.dialog_layout));
									uploadText = (TextView) layout
											.findViewById(R.id.dialog_txt);
									uploadFrontChk = (CheckBox) layout
											.findViewById(R.id.front_chk);
									uploadRearChk = (CheckBox) layout
											.findViewById(R.id.rear_chk);

									// Both check boxes are hidden, so this dialog only confirms
									// the upload.
									builder.setTitle(R.string.fw_update);
									uploadText.setText(getString(
											R.string.update_file_msg,
											Utils.getModelName()));
									uploadFrontChk
											.setVisibility(View.GONE);
									uploadRearChk
											.setVisibility(View.GONE);
									builder.setView(layout);

									builder.setCancelable(false);
									builder.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (deviceName.startsWith("GARDENOR-AW1")) {
														new UploadAw1Task().execute();
													} else if (deviceName.startsWith("GARDENOR-AW2")) {
														new UploadFrontTask().execute();
													} else if (deviceName.startsWith("GARDENOR-AQ2")) {
														new UploadFrontTask().execute();
													}
												}
											});
									builder.setNegativeButton(
											android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});

									dialog = builder.create();
									dialog.show();
									// Called after show() for the same reason as
									// updateInitialiseOkState; the button state depends on
									// deviceName matching a model name exactly.
									updateUploadOkState();
								}else Toast.makeText(getApplicationContext(),
										R.string.update_file_invalid,
										Toast.LENGTH_LONG).show();
							}else Toast.makeText(getApplicationContext(),
									R.string.not_new_ver,
									Toast.LENGTH_LONG).show();
							
						} else Toast.makeText(getApplicationContext(),
								R.string.no_update_file_msg,
								Toast.LENGTH_LONG).show();
						return false;
					}
				});

		// Shows a static layout in a dialog whose OK only closes it.
		serviceInfoPref = findPreference("pref_key_service_info");
		serviceInfoPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						LayoutInflater inflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.service_info,
								(ViewGroup) findViewById(R.id.layout_root));

						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);

						builder.setTitle(R.string.service_info);
						builder.setView(layout);
						builder.setCancelable(false);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();
						return false;
					}
				});

		// Memory figures are fetched in the background; the dialog appears when MemoryInfoTask
		// finishes.
		memoryInfoPref = findPreference("pref_key_memory_info");
		memoryInfoPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new MemoryInfoTask().execute();
						return false;
					}
				});
		verInfoPref = findPreference("pref_key_ver_info");
		verInfoPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						LayoutInflater inflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.ver_info,
								(ViewGroup) findViewById(R.id.ver_info));

						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);

						// Missing keys appear in the text as "null", because Java string
						// concatenation renders null that way.
						String resultValue = deviceInfo.get("cw_fw_version");
						String resultValue1 = deviceInfo.get("cw_build_number");
						
						
						Log.d("resultValue1","resultvalue_________________"+resultValue);
						String message = getString(R.string.firm_ver,
								Utils.getModelName())
								+ " : v"
								+ resultValue
								+ "\n\n" + getString(R.string.build_no) + " : " + resultValue1;
						
						String appver= getAppVersionName(context);
						
						message = message+"\n\n"+ getString(R.string.app_ver) + " : v" + appver;
						
						builder.setMessage(message);
						builder.setTitle(R.string.ver_info);
						builder.setView(layout);
						builder.setCancelable(false);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();
						return false;
					}
				});
		// Two confirmations guard the reset. The second OK sends the initialize-and-reboot request
		// to the rear unit and/or the default unit, one for each ticked box, each in its own
		// SendCommandTask. It then closes the activity at once, without waiting for replies.
		initialisePref = findPreference("pref_key_initialise_settings");
		initialisePref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						LayoutInflater inflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(
								R.layout.front_rear_dialog,
								(ViewGroup) findViewById(R.id.dialog_layout));
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						initialiseText = (TextView) layout
								.findViewById(R.id.dialog_txt);
						initialiseFrontChk = (CheckBox) layout
								.findViewById(R.id.front_chk);
						initialiseRearChk = (CheckBox) layout
								.findViewById(R.id.rear_chk);
						builder.setTitle(R.string.initialise_settings);
						initialiseText.setText(R.string.initialise_settings_msg_i);
						initialiseFrontChk.setVisibility(View.GONE);
						initialiseRearChk.setVisibility(View.GONE);
						builder.setView(layout);
						builder.setCancelable(false);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String message = getString(R.string.initialise_settings_msg_ii);
										new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok,
				    							new DialogInterface.OnClickListener() {
				    								@Override
				    								public void onClick(DialogInterface dialog, int which) {
				    									if (initialiseRearChk
																.isChecked()) {
														new SendCommandTask()
																.execute(
																		Utils
																				.getRearBaseUrl()
																				+ "/cw_setvalue.htm?cw_setting_initialize_flag=1&cw_reboot_requested=1",
																		initialisePref);
													}
													if (initialiseFrontChk
															.isChecked()) {
														new SendCommandTask()
																.execute(
																		Utils
																				.getDefaultBaseUrl()
																				+ "/cw_setvalue.htm?cw_setting_initialize_flag=1&cw_reboot_requested=1",
																		initialisePref);
				    									}
				    									finish();
				    								}
				    							}).setNegativeButton(android.R.string.cancel, 
				    									new DialogInterface.OnClickListener() {
				    								@Override
				    								public void onClick(DialogInterface dialog, int which) {
				    								}
				    							}).show();
									}
								});
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});

						dialog = builder.create();
						dialog.show();
						updateInitialiseOkState();
						return false;
					}
				});
		// Each settings screen opens its wizard activity with the same flag extra; the five
		// handlers differ only in the target class.
		dateTimePrefScreen = (PreferenceScreen) findPreference("pref_key_setting_date_time");
		dateTimePrefScreen
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								DateTimeWizardActivity.class);
						intent.putExtra("flag", wizardFlag);
						startActivity(intent);
						return false;
					}
				});
		videoPrefScreen = (PreferenceScreen) findPreference("pref_key_setting_video");
		videoPrefScreen
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								VideoWizardActivity.class);
						intent.putExtra("flag", wizardFlag);
						startActivity(intent);
						return false;
					}
				});
		soundPrefScreen = (PreferenceScreen) findPreference("pref_key_setting_sound");
		soundPrefScreen
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								AudioWizardActivity.class);
						intent.putExtra("flag", wizardFlag);
						startActivity(intent);
						return false;
					}
				});
		recordingsPrefScreen = (PreferenceScreen) findPreference("pref_key_setting_recordings");
		recordingsPrefScreen
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								RecordingWizardActivity.class);
						intent.putExtra("flag", wizardFlag);
						startActivity(intent);
						return false;
					}
				});
		devicePrefScreen = (PreferenceScreen) findPreference("pref_key_setting_device");
		devicePrefScreen
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								DeviceWizardActivity.class);
						intent.putExtra("flag", wizardFlag);
						startActivity(intent);
						return false;
					}
				});

		// A missing key reads as "" first and then as "1". When the value is 1 and Utils has not
		// yet recorded an automatic time request, message 101 syncs time before loading info;
		// otherwise message 100 goes straight to loading.
		String mAuto_time = prefs.getString("cw_auto_time", "");
		
		if (mAuto_time == "") {
			mAuto_time = prefs.getString("cw_auto_time", "1"); // Default: automatic
		}
		int cur_auto_time = 0;
		cur_auto_time = Integer.parseInt(mAuto_time);
		if (cur_auto_time == 1) {
			if (!Utils.isInitialDatetimeAutoRequested()) {
				checkHandler.sendEmptyMessageDelayed(101, 50);
			} else {
				checkHandler.sendEmptyMessageDelayed(100, 50);
			}
		}else{
			cur_auto_time = Integer.parseInt(mAuto_time);
			checkHandler.sendEmptyMessageDelayed(100, 50);
		}
		keepAlivePrefs = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
		keepAliveEditor = keepAlivePrefs.edit();
	}


	/**
	 * Sends one command URL, params[0], from a background thread; params[1] must be a Preference
	 * or the cast fails. The reply is only logged. onPostExecute then stores prefKeyName and
	 * prefValue with commit, which writes synchronously on the UI thread.
	 */
	public class SendCommandTask extends AsyncTask<Object, Integer, Integer> {
		String status = "";
		int state = 0;
		float ratio = 0;
		String result;
		Preference pref;

		@Override
		protected Integer doInBackground(Object... params) {
			result = Utils.getSecondThreadHttpValue(params[0].toString());
			pref = (Preference) params[1];
			publishProgress(0);
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Integer result_progress) {
			Log.d("command","command__________________________________________________________"+result);
			prefs = getSharedPreferences("PrefName", Context.MODE_PRIVATE);
			Editor ed = prefs.edit();
			ed.putString(prefKeyName, prefValue);
			ed.commit();
		}
	}

	/**
	 * Sends one request with a 4000 ms limit and ignores the reply; the upload tasks use it for
	 * their reboot requests.
	 */
	public class RebootCommandTask extends AsyncTask<Object, Integer, Integer> {
		String result;

		@Override
		protected Integer doInBackground(Object... params) {
			result = Utils.readHttpFirstLine(params[0].toString(), 4000L);
			publishProgress(0);
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	/**
	 * Downloads the firmware to storageDir/update.bin behind a cancellable progress dialog. state
	 * records the outcome for onPostExecute: 0 finished, 1 cancelled, 2 not enough free space, 3
	 * any exception.
	 */
	public class DownloadFirmwareTask extends
			AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		int length = 0;
		float ratio = 0;
		int state = 0;

		@Override
		protected String doInBackground(String... params) {
			try {
				String downUrl = null;
				// Uses the URL from whichever version info the model's check loaded.
				if(deviceName.startsWith("GARDENOR-AW1")){
					downUrl = Utils.iniUrl;
				}else if(deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")){
					downUrl = Utils.altIniUrl;
				}else downUrl = Utils.iniUrl;
				
				System.out.println("downURLsetting----------------------------------------------------="+downUrl);
				URL url = new URL(downUrl);
				long startTime = System.currentTimeMillis();
				URLConnection connection = url.openConnection();
				connection.connect();
				
				// This first connection only supplies the length. The data come from a second
				// stream opened by url.openStream, and a -1 length is replaced by parseInt of the
				// version info's size entry.
				int fileLength = connection.getContentLength();
				// fall back to the size announced in the version info
				if(fileLength == -1){
					if(deviceName.startsWith("GARDENOR-AW1")){
						fileLength = Integer.parseInt(Utils.iniSize);
					}else if(deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")){
						fileLength = Integer.parseInt(Utils.altIniSize);
					}
				}
				
				System.out.println("fileLength="+fileLength);
				System.out.println("getAvailableExternal="+Utils.getFreeStorageBytes());
				// Stops before writing anything when the expected size exceeds Utils' free-storage
				// figure.
				if (fileLength > Utils.getFreeStorageBytes()) {
					state = 2;
					return null;
				}

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				// Opening the stream truncates any earlier update.bin, so a failed or cancelled
				// run leaves only the partial new data.
				OutputStream output = new FileOutputStream(storageDir + "/update.bin");

				byte data[] = new byte[1024 * 10];
				long total = 0;
				int count;
				
				// The cancel flag is checked once per 10 KB read, so a cancel leaves a partial
				// file that onPostExecute deletes. Progress is total*100/fileLength with total as
				// a long: 512000 of 2048000 bytes gives 25. A length of 0 throws on division and
				// lands in state 3.
				while ((count = input.read(data)) != -1) {
					if(state==1) {
						break;
					}

					total += count;
					publishProgress((int) (total * 100 / fileLength));

					output.write(data, 0, count);
				}
				output.flush();

				output.close();
				input.close();
			} catch (Exception e) {
				state = 3;
			}
			return null;
		}

		/**
		 * Cancelled and failed downloads delete the partial update.bin, but only a failure shows a
		 * dialog. A completed download shows the download-complete and connect messages, and OK
		 * closes the activity.
		 */
		@Override
		protected void onPostExecute(String result_progress) {
			progressDialog.dismiss();
			if (state == 1) {
				File fUpdateFile = new File(storageDir + "/update.bin");
				if (fUpdateFile.exists()) {
					fUpdateFile.delete();
				}
			}else if(state == 2 ){
				Toast.makeText(getApplicationContext(),
						R.string.insufficient_storage,
						Toast.LENGTH_SHORT).show();
			} else if(state==3){
				File fUpdateFile = new File(storageDir + "/update.bin");
				if (fUpdateFile.exists()) {
					fUpdateFile.delete();
				}
				String message = getString(R.string.down_failed);
				
				new AlertDialog.Builder(
						SettingsActivity.this.context).setMessage(message)
						.setCancelable(false).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}else{
				String stReboot = getString(R.string.down_complete)+" "+getString(R.string.connect_aw1,Utils.getModelName());
				new AlertDialog.Builder(SettingsActivity.this.context)
						.setMessage(stReboot).setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										SettingsActivity.this.finish();
										dialog.dismiss();
									}
			    							}).show();
						
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SettingsActivity.this);
			String message = getString(R.string.downloading);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			// Cancel only sets state to 1; the loop in doInBackground sees it at its next read.
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("XXXXXXXXXXXXXXX ERROR_CANCEL");
							state = 1;
							dialog.dismiss();
						}
					});
			progressDialog.show();
		}

		/**
		 * Last percent shown, so setProgress runs only when the value changes.
		 */
		private int before = -1;

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int pprogress = values[0];
			if (pprogress != before) {
				progressDialog.setProgress(values[0]);
			}
			before = pprogress;
		}
	}

	/**
	 * First stage of the two-unit upload. It needs Utils' access-point and rear checks to pass. It
	 * then sets up a client with Utils.getRearIp(), clears any leftover update.bin there and sends
	 * the local update.bin. It returns 1 on success and null on any early exit or caught
	 * exception; onPostExecute uses that to chain UploadRearTask or report a failure.
	 */
	public class UploadFrontTask extends AsyncTask<String, Integer, Integer> {
		b_2 ftpClient;
		long totalSize;
		long transSize;
		int state = -1;
		boolean bExist = false;
		int transResult = 0;
		int before = -1;

		@Override
		protected Integer doInBackground(String... params) {
			Log.e("autocapsule", " start update =====");

			// Both checks come first, so no client is created when either one fails.
			if (!Utils.isConnectedToGardenorAp(wifiManager, context)) {
				return null;
			}
			if (!Utils.checkRearConnected(context)) {
				return null;
			}

			ftpClient = new b_2();

			try{
				ftpClient.a(Utils.getRearIp());
				ftpClient.a("FTP_USER", "FTP_PASSWORD");
				ftpClient.a(2);
				ftpClient.a(new a.a.a.a.b(timeoutMs));
				
				// remove a leftover update.bin, retrying up to three times
				long fileSize = 0;
				// If the value read into fileSize is still positive after three rounds of calling
				// d on the path, bExist is set and the task stops. onPostExecute then reports
				// upload_exist instead of a plain failure.
				for (int i = 0; i < 3; i++) {
					fileSize = 0;
					try {
						fileSize = ftpClient.c("/update.bin");
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("" + i + ":update.bin size=" + fileSize);

					if (fileSize > 0) {
						try {
							ftpClient.d("/update.bin");
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
					break;
				}
				if (fileSize > 0) {
					bExist = true;
					return null;
				}
				if (ftpClient != null) {
					File file = new File(storageDir + "/update.bin");
					totalSize = file.length();
					// The callback turns transferred bytes into a percent: 3000000 of 12000000
					// bytes gives 25, and an empty local file reports 0. Its c() sets transResult
					// to 4, which onPostExecute treats like a cancel; its b() dismisses the
					// progress dialog.
					ftpClient.a(file, new h() {
						@Override
						public void a(int length) {
							int progress;
							transSize += length;
							if (totalSize == 0) progress = 0;
							else progress = (int) (transSize * 100 / (int) totalSize);
							publishProgress(progress);
						}

						@Override
						public void b() {
							progressDialog.dismiss();
							Log.d("completed","completed===================");
						}

						@Override
						public void c() {
							Log.d("failed","failed===================");
							transResult = 4;
						}

						@Override
						public void a() {
							Log.d("aborted","aborted===================");
						}

						@Override
						public void d() {
						}

					});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (k e) {
				e.printStackTrace();
				return null;
			} catch (j e) {
				e.printStackTrace();
				Log.v("ftp", e.toString());
				return null;
			} catch (g e) {
				e.printStackTrace();
				return null;
			} catch (a.a.a.a_2 e) {
				e.printStackTrace();
				return null;
			}
			return new Integer(1);
		}

		/**
		 * Uses the activity's shared progressDialog field, replacing any earlier dialog. Cancel
		 * sets transResult to 1 and closes the client. The keepalive flag is raised after the
		 * dialog is shown.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			String message = getString(R.string.upload_fw, Utils.getModelName())
					+ " (1/2) - " + getString(R.string.front);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("XXXXXXXXXXXXXXX ERROR_CANCEL");
							transResult = 1;
							dialog.dismiss();
							closeFtp();
						}
					});
			progressDialog.show();
			keepAliveEditor.putInt("download", 1);
			keepAliveEditor.commit();
		}

		/**
		 * Returns at once when ftpClient is null. Otherwise it lowers the keepalive flag and runs
		 * the client's shutdown calls on a new thread, so the UI thread does not wait on them.
		 */
		void closeFtp() {
			if (ftpClient == null)
				return;
			keepAliveEditor.putInt("download", 0);
			keepAliveEditor.commit();
			// The thread works on the client of this call: onPostExecute closes twice, and the
			// other thread may already have cleared ftpClient.
			final b_2 client = ftpClient;
			Thread thread = new Thread() {
				public void run() {
					client.c();
					try {
						client.b(true);
						client.a(true);
						ftpClient = null;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (k e) {
						e.printStackTrace();
					} catch (j e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				closeFtp();
				File fUpdateFile = new File(storageDir + "/update.bin");
				if (deviceName.startsWith("GARDENOR-AW1"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aw1.txt");
				else if (deviceName.startsWith("GARDENOR-AW2"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aw2.txt");
				else if (deviceName.startsWith("GARDENOR-AQ2"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aq2.txt");
			}
			// The dialog is dismissed on every outcome. closeFtp runs again here and returns early
			// once its thread has cleared ftpClient.
			progressDialog.dismiss();
			closeFtp();
			// A cancel or a failed transfer removes update.bin from the rear side through
			// FtpDeleteRearTask.
			if (transResult == 1 || transResult == 4) {
				
				Toast.makeText(context, R.string.cannot_connect_msg,
						Toast.LENGTH_LONG).show();
				
				
				new FtpDeleteRearTask().execute("update.bin");
				
			}
			// bExist separates a leftover file that could not be removed from every other failure.
			if (result == null) {
				if (bExist) {
					String message = getString(R.string.upload_exist);
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					String message = getString(R.string.upload_fail);
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			} else {
				// On success the UI thread waits one second, then starts UploadRearTask for the
				// second unit.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				new UploadRearTask().execute();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int progress = values[0];
			if (progress != before) {
				progressDialog.setProgress(values[0]);
			}
			before = progress;
		}
	}

	/**
	 * Second stage, started by UploadFrontTask. It runs the same leftover check and transfer as
	 * the first stage, but against Utils.getDefaultIp(), with no rear test and no keepalive flag.
	 * On success it sends reboot requests; after OK it removes the phone's current Wi-Fi network
	 * and closes the activity.
	 */
	public class UploadRearTask extends AsyncTask<String, Integer, Integer> {
		b_2 ftpClient;
		long totalSize;
		long transSize;
		int state = -1;
		boolean bExist = false;
		int transResult = 0;
		int before = -1;

		@Override
		protected Integer doInBackground(String... params) {

			if (!Utils.isConnectedToGardenorAp(wifiManager, context)) {
				return null;
			}

			ftpClient = new b_2();

			try{
				ftpClient.a(Utils.getDefaultIp());
				ftpClient.a("FTP_USER", "FTP_PASSWORD");
				ftpClient.a(2);
				ftpClient.a(new a.a.a.a.b(timeoutMs));
				// remove a leftover update.bin, retrying up to three times
				long fileSize = 0;
				for (int i = 0; i < 3; i++) {
					fileSize = 0;
					try {
						fileSize = ftpClient.c("/update.bin");
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("" + i + ":update.bin size=" + fileSize);

					if (fileSize > 0) {
						try {
							ftpClient.d("/update.bin");
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
					break;
				}
				if (fileSize > 0) {
					bExist = true;
					return null;
				}
				if (ftpClient != null) {
					File file = new File(storageDir + "/update.bin");
					totalSize = file.length();
					ftpClient.a(file, new h() {
						@Override
						public void a(int length) {
							int progress;
							transSize += length;
							if (totalSize == 0) progress = 0;
							else progress = (int) (transSize * 100 / (int) totalSize);
							publishProgress(progress);
						}

						@Override
						public void b() {
							progressDialog.dismiss();
							Log.d("completed","completed===================");
						}

						@Override
						public void c() {
							Log.d("failed","failed===================");
							transResult = 4;
						}

						@Override
						public void a() {
							Log.d("aborted","aborted===================");
						}

						@Override
						public void d() {
						}

					});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (k e) {
				e.printStackTrace();
				return null;
			} catch (j e) {
				e.printStackTrace();
				Log.v("ftp", e.toString());
				return null;
			} catch (g e) {
				e.printStackTrace();
				return null;
			} catch (a.a.a.a_2 e) {
				e.printStackTrace();
				return null;
			}
			return new Integer(1);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			String message = getString(R.string.upload_fw, Utils.getModelName())
					+ " (2/2) - " + getString(R.string.rear);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("XXXXXXXXXXXXXXX ERROR_CANCEL");
							transResult = 1;
							dialog.dismiss();
							closeFtp();
						}
					});
			progressDialog.show();
		}

		void closeFtp() {
			if (ftpClient == null)
				return;
			// The thread works on the client of this call: onPostExecute closes twice, and the
			// other thread may already have cleared ftpClient.
			final b_2 client = ftpClient;
			Thread thread = new Thread() {
				public void run() {
					client.c();
					try {
						client.b(true);
						client.a(true);
						ftpClient = null;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (k e) {
						e.printStackTrace();
					} catch (j e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				closeFtp();
				File fUpdateFile = new File(storageDir + "/update.bin");
				
				if (deviceName.startsWith("GARDENOR-AW1"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aw1.txt");
				else if (deviceName.startsWith("GARDENOR-AW2"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aw2.txt");
				else if (deviceName.startsWith("GARDENOR-AQ2"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aq2.txt");
			}
			progressDialog.dismiss();
			closeFtp();
			// On cancel or failure, update.bin is removed from the default unit, and for the two
			// rear-unit models from the rear unit too.
			if (transResult == 1 || transResult == 4) {
				if (deviceName.startsWith("GARDENOR-AW1")) {
					new FtpDeleteFrontTask().execute("update.bin");
				}
				else if (deviceName.startsWith("GARDENOR-AW2")) {
					new FtpDeleteFrontTask().execute("update.bin");
					new FtpDeleteRearTask().execute("update.bin");
				}
				else if (deviceName.startsWith("GARDENOR-AQ2")) {
					new FtpDeleteFrontTask().execute("update.bin");
					new FtpDeleteRearTask().execute("update.bin");
				}
				
			}
			if (result == null) {
				if (bExist) {
					String message = getString(R.string.upload_exist);
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					String message = getString(R.string.upload_fail);
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			}else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
				// A unit whose build Utils.isVersionLower reports as lower than the fixed build
				// string gets the restart message and no reboot request. Other units receive the
				// reboot requests and the reboot message.
				String cur_build_no = deviceInfo.get("cw_build_number");
				
				cur_build_no.substring(2,4);
				
				
				boolean bUnderVer = Utils.isVersionLower(cur_build_no, "201303_000002");
				System.out.println("cw_build_number=" + cur_build_no);
				System.out.println("bUnderVer=" + bUnderVer);
				if (bUnderVer) {
					String message = getString(R.string.restart_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				else if (deviceName.startsWith("GARDENOR-AW1")) {
					new RebootCommandTask()
							.execute(Utils.getBaseUrl()
									+ "/cw_setvalue.htm?cw_reboot_requested=1");
					String message = getString(R.string.reboot_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// OK removes the network the phone is currently
											// connected to from its saved configurations, then
											// closes the activity.
											WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											WifiInfo wifiinfo = wifiManager.getConnectionInfo(); 

											wifiManager.removeNetwork(wifiinfo.getNetworkId());
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				else if (deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")) {
					new RebootCommandTask()
							.execute(Utils.getDefaultBaseUrl()
									+ "/cw_setvalue.htm?cw_reboot_requested=1");
					 new RebootCommandTask()
					 .execute(Utils.getRearBaseUrl() +
					 "/cw_setvalue.htm?cw_reboot_requested=1");
					String message = getString(R.string.reboot_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											WifiInfo wifiinfo = wifiManager.getConnectionInfo(); 

											wifiManager.removeNetwork(wifiinfo.getNetworkId());
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int progress = values[0];
			if (progress != before) {
				progressDialog.setProgress(values[0]);
			}
			before = progress;
		}
	}

	/**
	 * Single-stage upload used for the first model. It follows the same steps as UploadRearTask
	 * against Utils.getDefaultIp(), plus UploadFrontTask's keepalive flag. Its onPostExecute has
	 * reboot branches for all three prefixes and sends requests to both units for the two
	 * rear-unit models.
	 */
	public class UploadAw1Task extends AsyncTask<String, Integer, Integer> {
		b_2 ftpClient;
		long totalSize;
		long transSize;
		int state = -1;
		boolean bExist = false;
		int transResult = 0;
		int before = -1;

		@Override
		protected Integer doInBackground(String... params) {

			if (!Utils.isConnectedToGardenorAp(wifiManager, context)) {
				return null;
			}

			ftpClient = new b_2();

			try{
				
				ftpClient.a(Utils.getDefaultIp());
				ftpClient.a("FTP_USER", "FTP_PASSWORD");
				ftpClient.a(2);
				ftpClient.a(new a.a.a.a.b(timeoutMs));
				// remove a leftover update.bin, retrying up to three times
				long fileSize = 0;
				for (int i = 0; i < 3; i++) {
					fileSize = 0;
					try {
						fileSize = ftpClient.c("/update.bin");
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("" + i + ":update.bin size=" + fileSize);

					if (fileSize > 0) {
						try {
							ftpClient.d("/update.bin");
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
					break;
				}
				if (fileSize > 0) {
					bExist = true;
					return null;
				}
				if (ftpClient != null) {
					File file = new File(storageDir + "/update.bin");
					totalSize = file.length();
					ftpClient.a(file, new h() {
						@Override
						public void a(int length) {
							int progress;
							transSize += length;
							if (totalSize == 0) progress = 0;
							else progress = (int) (transSize * 100 / (int) totalSize);
							publishProgress(progress);
						}

						@Override
						public void b() {
							progressDialog.dismiss();
							Log.d("completed","completed===================");
						}

						@Override
						public void c() {
							Log.d("failed","failed===================");
							transResult = 4;
						}

						@Override
						public void a() {
							Log.d("aborted","aborted===================");
						}

						@Override
						public void d() {
						}

					});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (k e) {
				e.printStackTrace();
				return null;
			} catch (j e) {
				e.printStackTrace();
				Log.v("ftp", e.toString());
				return null;
			} catch (g e) {
				e.printStackTrace();
				return null;
			} catch (a.a.a.a_2 e) {
				e.printStackTrace();
				return null;
			}
			return new Integer(1);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			String message = getString(R.string.upload_fw, Utils.getModelName());
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("XXXXXXXXXXXXXXX ERROR_CANCEL");
							transResult = 1;
							dialog.dismiss();
							closeFtp();
						}
					});
			progressDialog.show();
			keepAliveEditor.putInt("download", 1);
			keepAliveEditor.commit();
		}

		void closeFtp() {
			if (ftpClient == null)
				return;
			keepAliveEditor.putInt("download", 0);
			keepAliveEditor.commit();
			// The thread works on the client of this call: onPostExecute closes twice, and the
			// other thread may already have cleared ftpClient.
			final b_2 client = ftpClient;
			Thread thread = new Thread() {
				public void run() {
					client.c();
					try {
						client.b(true);
						client.a(true);
						ftpClient = null;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (k e) {
						e.printStackTrace();
					} catch (j e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				closeFtp();
				File fUpdateFile = new File(storageDir + "/update.bin");
				if (deviceName.startsWith("GARDENOR-AW1"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aw1.txt");
				else if (deviceName.startsWith("GARDENOR-AW2"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aw2.txt");
				else if (deviceName.startsWith("GARDENOR-AQ2"))
					fUpdateFile = new File(MainActivity.versionDir+"/version_aq2.txt");
			}
			progressDialog.dismiss();
			closeFtp();
			if (transResult == 1 || transResult == 4) {
				if (deviceName.startsWith("GARDENOR-AW1")) {
					new FtpDeleteFrontTask().execute("update.bin");
				}
				else if (deviceName.startsWith("GARDENOR-AW2")) {
					new FtpDeleteFrontTask().execute("update.bin");
					new FtpDeleteRearTask().execute("update.bin");
				}
				else if (deviceName.startsWith("GARDENOR-AQ2")) {
					new FtpDeleteFrontTask().execute("update.bin");
					new FtpDeleteRearTask().execute("update.bin");
				}
				
			}
			if (result == null) {
				if (bExist) {
					String message = getString(R.string.upload_exist);
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					String message = getString(R.string.upload_fail);
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			}else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The same fixed-string check as in UploadRearTask decides between the restart
				// message and the reboot requests.
				String cur_build_no = deviceInfo.get("cw_build_number");
				
				cur_build_no.substring(2,4);
				
				
				boolean bUnderVer = Utils.isVersionLower(cur_build_no, "201303_000002");
				System.out.println("cw_build_number=" + cur_build_no);
				System.out.println("bUnderVer=" + bUnderVer);
				if (bUnderVer) {
					String message = getString(R.string.restart_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											finish();
											dialog.dismiss();
										}
									}).show();
				}
				else if (deviceName.startsWith("GARDENOR-AW1")) {
					// The first model's reboot request goes through Utils.getBaseUrl; the other
					// two send it to both the default and the rear unit.
					new RebootCommandTask()
							.execute(Utils.getBaseUrl()
									+ "/cw_setvalue.htm?cw_reboot_requested=1");
					String message = getString(R.string.reboot_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											WifiInfo wifiinfo = wifiManager.getConnectionInfo(); 


											wifiManager.removeNetwork(wifiinfo.getNetworkId());			
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				else if (deviceName.startsWith("GARDENOR-AW2")) {
					new RebootCommandTask()
							.execute(Utils.getDefaultBaseUrl()
									+ "/cw_setvalue.htm?cw_reboot_requested=1");
					 new RebootCommandTask()
					 .execute(Utils.getRearBaseUrl() +
					 "/cw_setvalue.htm?cw_reboot_requested=1");
					String message = getString(R.string.reboot_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											WifiInfo wifiinfo = wifiManager.getConnectionInfo(); 

											wifiManager.removeNetwork(wifiinfo.getNetworkId());
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				else if (deviceName.startsWith("GARDENOR-AQ2")) {
					new RebootCommandTask()
							.execute(Utils.getDefaultBaseUrl()
									+ "/cw_setvalue.htm?cw_reboot_requested=1");
					 new RebootCommandTask()
					 .execute(Utils.getRearBaseUrl() +
					 "/cw_setvalue.htm?cw_reboot_requested=1");
					String message = getString(R.string.reboot_aw1,Utils.getModelName());
					new AlertDialog.Builder(SettingsActivity.this.context)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											WifiInfo wifiinfo = wifiManager.getConnectionInfo(); 

											wifiManager.removeNetwork(wifiinfo.getNetworkId());
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int progress = values[0];
			if (progress != before) {
				progressDialog.setProgress(values[0]);
			}
			before = progress;
		}
	}

	/**
	 * Enables the format dialog's OK while either box is ticked. For the first model both boxes
	 * are hidden but still preset from Utils' connection checks, so OK starts enabled only when
	 * Utils reports the front or rear unit connected.
	 */
	private void updateFormatOkState() {
		if (dialog != null) {
			if (formatFrontChk.isChecked() || formatRearChk.isChecked()) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}

	/**
	 * Matches deviceName exactly, so a name that only starts with a model prefix leaves the button
	 * unchanged. For the first name OK is always enabled. For the other two, the condition reduces
	 * to the front box being ticked, whatever the rear box shows.
	 */
	private void updateUploadOkState() {
		if (dialog != null) {
			if (deviceName.equals("GARDENOR-AW1")) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else if (deviceName.equals("GARDENOR-AW2")) {
				if ((uploadFrontChk.isChecked() && !uploadRearChk.isChecked()) ||
						(uploadFrontChk.isChecked() && uploadRearChk.isChecked())) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							false);
				}
			} else if (deviceName.equals("GARDENOR-AQ2")) {
				if ((uploadFrontChk.isChecked() && !uploadRearChk.isChecked()) ||
						(uploadFrontChk.isChecked() && uploadRearChk.isChecked())) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							false);
				}
			}
		}
	}

	/**
	 * Asks the unit for cw_memory_storage with a 4000 ms limit in the background. onPostExecute
	 * then builds the memory dialog, with a format button, from the comma-separated reply.
	 */
	public class MemoryInfoTask extends AsyncTask<Object, Integer, Integer> {
		ProgressDialog progressDialog;
		String summary = "";
		String token = "";
		int index = 0;
		String key = "";
		String value;
		String stResult;
		float memValue = 0;

		@Override
		protected Integer doInBackground(Object... params) {
			stResult = Utils.getSecondThreadHttpValueWithTimeout(
					Utils.getBaseUrl() + "/cw_getvalue.htm?cw_memory_storage",4000);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			String message = getString(R.string.loading_msg);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.memory_info,
					(ViewGroup) findViewById(R.id.memory_info));

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			formatButton = (Button) layout.findViewById(R.id.format_button);
			// Format opens a second dialog whose front and rear boxes are shown only for the two
			// rear-unit models. Each box is ticked and enabled only when Utils reports that unit
			// connected. A further confirmation sends cw_format_requested to each ticked unit and
			// closes the activity without waiting.
			formatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					LayoutInflater layoutInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View layout = layoutInflater.inflate(R.layout.front_rear_dialog,
							(ViewGroup) findViewById(R.id.dialog_layout));
					AlertDialog.Builder formatBuilder = new AlertDialog.Builder(
							context);
					formatText = (TextView) layout
							.findViewById(R.id.dialog_txt);
					formatFrontChk = (CheckBox) layout.findViewById(R.id.front_chk);
					formatRearChk = (CheckBox) layout.findViewById(R.id.rear_chk);
					formatBuilder.setTitle(R.string.format_title);
					formatText.setText(R.string.format_msg_i);
					if (deviceName.startsWith("GARDENOR-AW1")) {
						formatFrontChk.setVisibility(View.GONE);
						formatRearChk.setVisibility(View.GONE);
					}else if (deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")) {
						formatFrontChk.setVisibility(View.VISIBLE);
						formatRearChk.setVisibility(View.VISIBLE);
					}
					if(Utils.isFrontConnected()) {
						formatFrontChk.setChecked(true);
						formatFrontChk.setEnabled(true);
					}
					else {
						formatFrontChk.setChecked(false);
						formatFrontChk.setEnabled(false);
					}
					if(Utils.isRearConnected()) {
						formatRearChk.setChecked(true);
						formatRearChk.setEnabled(true);
					}
					else {
						formatRearChk.setChecked(false);
						formatRearChk.setEnabled(false);
					}
					formatFrontChk.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                updateFormatOkState();
			            }
			        });
					formatRearChk.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                updateFormatOkState();
			            }
			        });
					formatBuilder.setView(layout);
					formatBuilder.setCancelable(false);
					formatBuilder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
			    					String message = getString(R.string.format_msg_ii);
			    					new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok,
			    							new DialogInterface.OnClickListener() {
			    								@Override
			    								public void onClick(DialogInterface dialog, int which) {
			    									if (formatRearChk.isChecked()) {
			    										new SendCommandTask()
			    												.execute(
			    														Utils.getRearBaseUrl()
			    																+ "/cw_setvalue.htm?cw_format_requested=1",
			    														memoryInfoPref);
			    									}
			    									if (formatFrontChk.isChecked()) {
			    										new SendCommandTask()
			    												.execute(
			    														Utils.getDefaultBaseUrl()
			    																+ "/cw_setvalue.htm?cw_format_requested=1",
			    														memoryInfoPref);
			    									}
			    									finish();
			    								}
			    							}).setNegativeButton(android.R.string.cancel, 
			    									new DialogInterface.OnClickListener() {
			    								@Override
			    								public void onClick(DialogInterface dialog, int which) {
			    								}
			    							}).show();
										}
							});
					formatBuilder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
								}
							});

					// Stored in the shared static so updateFormatOkState can reach the button
					// after show().
					dialog = formatBuilder.create();
					dialog.show();
					updateFormatOkState();
				}
			});

			Log.d("resultValue1","result_________________"+stResult);

			// A null reply becomes "", which gives an empty summary. Text up to the first '=' is
			// dropped when that '=' is past index 0, so "cw_memory_storage=T=100,A=50" leaves
			// "T=100,A=50".
			if (stResult == null)
				stResult = "";
			String temp_stResult= new String(stResult);
			if(stResult.indexOf('=')>0){
				temp_stResult=stResult.substring(stResult.indexOf('=')+1);
			}	
			StringTokenizer tokens = new StringTokenizer(temp_stResult, ",");
			
			while (tokens.hasMoreTokens()) {
				token = tokens.nextToken();
				Log.d("resultValue1","resultvalue_________________"+token);
				index = token.indexOf('=');
				if (index > 0) {
					// Each token is name=value, and the label comes from the first letter of the
					// name.
					String keyName = token.substring(0, index);
					Log.d("key","key======================================================="+keyName);
					// an unknown key keeps the previous label
					if(keyName.startsWith("T")){
						key = getString(R.string.memory_total);
						System.out.println("Key : " + key);
					}
					else if (keyName.startsWith("A")) {
						key = getString(R.string.memory_available);
						System.out.println("Key : " + key);
					}
					else if (keyName.startsWith("N")) {
						key = getString(R.string.memory_nor);
						System.out.println("Key : " + key);
					}
					else if (keyName.startsWith("E")) {
						key = getString(R.string.memory_evt);
						System.out.println("Key : " + key);
					}
					else if (keyName.startsWith("M")) {
						key = getString(R.string.memory_mot);
						System.out.println("Key : " + key);
					}
					// Same value split as fetchSettings; the number is parsed as a long and held
					// as a float.
					value = (++index < token.length()) ? token.substring(index)
							: "";
					memValue = Long.parseLong(value);
					
					// Sizes use 1024-based thresholds and one decimal: 8589934592 gives "8.0 GB "
					// and 5242880 gives "5.0 MB ". Exactly 1073741824 or 1048576 fails both strict
					// tests and falls to the byte branch, giving "1048576.0 B ". String.format
					// uses the default locale, so the decimal mark may be a comma.
					if(memValue > 1024*1024*1024){
						memorySize = String.format("%.1f GB ",(memValue/(1024.0*1024*1024)));
					}else if(memValue < 1024*1024*1024 && memValue > 1024*1024){
						memorySize = String.format("%.1f MB ",(memValue/(1024.0*1024)));
					}else{
						if(memValue < 1024*1024 && memValue > 1024){
							memorySize = String.format("%.1f KB ",(memValue/1024.0));
						}
						else memorySize = String.format("%.1f B ",(double) memValue);
					}
					// summary grows across tokens. Each click creates a new task, so it starts
					// empty every time.
					summary += key + " : " + memorySize + "\n\n";

					System.out.println("Key : " + key);
					System.out.println("Value : " + value);
				}
			}

			builder.setMessage(summary);
			builder.setTitle(R.string.memory_info);
			builder.setView(layout);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

			progressDialog.dismiss();
		}
	}

	/**
	 * Runs the front delete off the UI thread; no result is reported.
	 */
	public class FtpDeleteFrontTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			ftpDeleteOnFront(params[0]);
			return null;
		}

	}

	public class FtpDeleteRearTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			ftpDeleteOnRear(params[0]);
			return null;
		}
	}

	/**
	 * Sets up a client for Utils.getDefaultIp() with a 5000 ms timeout object, then calls b("/")
	 * and d(fileName). Caught exceptions are only printed, so a failed delete goes unnoticed by
	 * the caller.
	 */
	public void ftpDeleteOnFront(String fileName) {
		b_2 ftpClient = new b_2();

		try {
			ftpClient.a(Utils.getDefaultIp());
			ftpClient.a("FTP_USER", "FTP_PASSWORD");
			ftpClient.a(new a.a.a.a.b(5000));
			ftpClient.b("/");
			ftpClient.d(fileName);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (k e) {
			e.printStackTrace();
		} catch (j e) {
			e.printStackTrace();
			Log.v("ftp", e.toString());
		}
	}

	/**
	 * Same sequence against Utils.getRearIp().
	 */
	public void ftpDeleteOnRear(String fileName) {
		b_2 ftpClient = new b_2();

		try {
			ftpClient.a(Utils.getRearIp());
			ftpClient.a("FTP_USER", "FTP_PASSWORD");
			ftpClient.a(new a.a.a.a.b(5000));
			ftpClient.b("/");
			ftpClient.d(fileName);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (k e) {
			e.printStackTrace();
		} catch (j e) {
			e.printStackTrace();
			Log.v("ftp", e.toString());
		}
	}
	
	/**
	 * Parses the model's cached version file into versionMap with the same first-'=' split as
	 * fetchSettings, so "HASH=abc" gives key HASH. An IOException, such as a missing file, is
	 * swallowed and leaves versionMap as it was; callers check that the file exists first. The
	 * collected text is only logged.
	 */
	public void readVersionFile(){
		String str;
		
		File fVersionFile = null;
		if(deviceName.startsWith("GARDENOR-AW1")){
			Log.d("read","read================================="+deviceName);
			fVersionFile = new File(MainActivity.versionDir+"/version_aw1.txt");
		}else if(deviceName.startsWith("GARDENOR-AW2")){
			Log.d("read","read2================================="+deviceName);
			fVersionFile = new File(MainActivity.versionDir+"/version_aw2.txt");
		}else if(deviceName.startsWith("GARDENOR-AQ2")){
			Log.d("read","read2================================="+deviceName);
			fVersionFile = new File(MainActivity.versionDir+"/version_aq2.txt");
		}
		
		StringBuilder text = new StringBuilder();

		try {
		    BufferedReader br = new BufferedReader(new FileReader(fVersionFile));

		    while ((str = br.readLine()) != null) {
		        text.append(str);
		        text.append('\n');
		        int index = str.indexOf('=');
		        if (index > 0) {
                	String name = str.substring(0, index);
                	String value = (++index < str.length())? str.substring(index): "";
                	versionMap.put(name, value);
                }
		    }
		    Log.d("read","read================================="+text);

		} catch (IOException e) {
		
		}
		
	}
	
	/**
	 * Overwrites the model's version file with one name=value line per entry, in UTF-8 and in the
	 * map's iteration order. The first model uses Utils.iniValues and the others
	 * Utils.altIniValues. readVersionFile reads this format back, and the upload path then looks
	 * up HASH and VERSION in it.
	 */
	public void writeVersionFile(){
		
		File fVersionFile = null;
		if(deviceName.startsWith("GARDENOR-AW1")){
			fVersionFile = new File(MainActivity.versionDir+"/version_aw1.txt");
			Log.d("read","makeTextFile=================================");
			
	    	FileOutputStream fos = null;
			try {
				fos = new FileOutputStream (fVersionFile);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
			    Set<String> values = Utils.iniValues.keySet();
				for (String name : values) {
					out.write(name+"="+Utils.iniValues.get(name)+"\n");
				}
			    	
			    out.flush();
			    out.close();	
			    fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}else if(deviceName.startsWith("GARDENOR-AW2")){
			fVersionFile = new File(MainActivity.versionDir+"/version_aw2.txt");
			Log.d("read","makeTextFile2=================================");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream (fVersionFile);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
			    Set<String> values = Utils.altIniValues.keySet();
				for (String name : values) {
					out.write(name+"="+Utils.altIniValues.get(name)+"\n");
				}
			    	
			    out.flush();
			    out.close();	
			    fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if(deviceName.startsWith("GARDENOR-AQ2")){
			fVersionFile = new File(MainActivity.versionDir+"/version_aq2.txt");
			Log.d("read","makeTextFile2=================================");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream (fVersionFile);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
			    Set<String> values = Utils.altIniValues.keySet();
				for (String name : values) {
					out.write(name+"="+Utils.altIniValues.get(name)+"\n");
				}
			    	
			    out.flush();
			    out.close();	
			    fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		    
	}
	
	/**
	 * Shows the shared spinner, reloads deviceInfo from cw_ini.htm off the UI thread, then hides
	 * the spinner. checkHandler's message 100 starts it.
	 */
	public class LoadDeviceInfoTask extends
			AsyncTask<String, Integer, Integer> {
		String name;

		@Override
		protected Integer doInBackground(String... params) {
			loadDeviceInfo();
			publishProgress(0);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressHandler.sendEmptyMessage(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			configText = name;
			if (deviceInfo.size() > 0) {
				String resultValue = deviceInfo.get("cw_ddns_security");
				Log.d("resultvalue","resultvalue------------------"+resultValue);
			}

			progressHandler.sendEmptyMessage(0);
		}
		
		/**
		 * Clearing first removes keys from a previous load. If the fetch fails, the map stays
		 * empty and later reads of cw_build_number give null.
		 */
		void loadDeviceInfo() {
			deviceInfo.clear();
			Log.d("first","first_____________________________");
			fetchSettings(Utils.getBaseUrl() + "/cw_ini.htm");
	        for (String key : deviceInfo.keySet()) { 
	           Log.v("key",key + ":" + deviceInfo.get(key));
	        }
		}
	}
	
	/**
	 * A Wi-Fi state of connected or connecting returns true; otherwise the mobile state decides.
	 * getNetworkInfo may return null for a network type the device lacks, and the getState call on
	 * it then throws; the catch turns that, and any other error, into false.
	 */
	public boolean isNetworkConnected() {   
        try {
        	ConnectivityManager _ConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);         
            NetworkInfo.State _Wifi = _ConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (_Wifi != null && (_Wifi == NetworkInfo.State.CONNECTED || _Wifi == NetworkInfo.State.CONNECTING)) return true;
            
            NetworkInfo.State _Mobile = _ConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (_Mobile != null) return (_Mobile == NetworkInfo.State.CONNECTED || _Mobile == NetworkInfo.State.CONNECTING);
        } catch (Throwable e) {
        }
        return false;   
 	}   

	/**
	 * The lifecycle overrides from here on only log before calling the superclass.
	 */
	@Override
	protected void onDestroy() {
		Log.d("onDestroySetting","onDestroySetting======================11");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.d("onPauseSetting","onPauseSetting======================11");
		super.onPause();
	}

	/**
	 * Accepts every change it is asked to validate.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	/**
	 * Returns false; each preference set up in onCreate has its own listener instead.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	protected void onResume() {
		Log.e("test","$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$"+deviceInfo.size());
		Log.d("onResumeSetting","onResumeSetting======================11");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d("onStartSetting","onStartSetting======================11");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("onSTopSetting","onSTopSetting======================11");
		super.onStop();
	}
}
