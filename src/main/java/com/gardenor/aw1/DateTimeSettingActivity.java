/*
 * Shows date and time preferences for a camera reached over HTTP and sends each change to it.
 * onCreate inflates the preferences, wires listeners, restores the auto-time choice from the
 * PrefName SharedPreferences and starts SettingsLoadTask. That task reads key=value lines from
 * cw_ini.htm into the settings map on a background thread, then applies the GPS sync and timezone
 * values on the UI thread. Changes go out through CommandTask as cw_setvalue.htm queries, and
 * TimeSyncTask pushes the phone's clock. The preference fields are static so a subclass can add or
 * remove them from dateTimeScreen to switch cameras.
 */
package com.gardenor.aw1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Date and time settings screen for the camera. Each change is sent as an HTTP request to
 * Utils.getBaseUrl(), and the current values are read back from cw_ini.htm. The
 * preferences are static so DateTimeWizardActivity can add and remove them from dateTimeScreen.
 */
public class DateTimeSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private Context context;

	/**
	 * Static so DateTimeWizardActivity can show or hide these on dateTimeScreen; each onCreate
	 * reassigns them.
	 */
	public static ListPreference autoTimePref, timezonePref;
	public static CheckBoxPreference gpsSyncPref;

	public static PreferenceScreen dateTimeScreen;
	public static Preference rearDateTimePref;

	/**
	 * Filled by loadConfig from key=value response lines and shared by every task here;
	 * SettingsLoadTask clears it before each load and then reads cw_gps_sync_time and
	 * cw_gps_timezone from it.
	 */
	private HashMap<String, String > settings = new HashMap<String, String >();
    String language = Locale.getDefault().getLanguage();
    
    	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("onCreateSetting", "onCreateSetting======================11");
		context = this;
    	addPreferencesFromResource(R.xml.datetime_setting);
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
		// Must be assigned before the cw_auto_time lookup below; the field is static, so all
		// instances share one reference.
		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
       
    	dateTimeScreen = (PreferenceScreen) findPreference("pref_key_datetime");
        rearDateTimePref = findPreference("pref_key_setting_time_date_rear");
        
       	autoTimePref = (ListPreference) findPreference("pref_key_setting_time_date");
       	autoTimePref.setOnPreferenceChangeListener(this);
       	
       	timezonePref = (ListPreference) findPreference("pref_key_setting_gmt_time");
       	timezonePref.setOnPreferenceChangeListener(this);
       	
       	gpsSyncPref = (CheckBoxPreference) findPreference("pref_key_setting_gps_time_sync");
       	gpsSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

       	// CheckBoxPreference toggles itself before calling this listener, so isChecked already
       	// holds the new state, which is sent as cw_gps_sync_time 1 or 0.
       	public boolean onPreferenceClick(Preference target) {
       		if(gpsSyncPref.isChecked()){
       			gpsSyncPref.setChecked(true);
       			
        		new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?" + "cw_gps_sync_time=" + 1, target);
       		} else {
       			gpsSyncPref.setChecked(false);
       			new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?" + "cw_gps_sync_time=" + 0, target);
       		}

       		return false;
       	}
        });
        
	    // When nothing is stored, the value becomes "1", so the list starts at index 0.
	    String autoTime = prefs.getString("cw_auto_time", "");
	    if( autoTime == "" ) // if is not set time, do initialize.
	    {
	    	autoTime = prefs.getString("cw_auto_time", "1");
	    }
	    
		// The stored value is inverted against the list index: stored "0" selects index 1 and
		// stored "1" selects index 0. This mirrors onPreferenceChange, which stores "1" when list
		// value "0" is picked.
		if (Integer.parseInt(autoTime) == 0)
		{		
			autoTimePref.setValueIndex(1);
		}
		else 
		{
			autoTimePref.setValueIndex(0);
		}

    	// Runs with no arguments; the load always targets cw_ini.htm.
    	new SettingsLoadTask().execute();
    	
    	
    }
	
	static SharedPreferences prefs; //shared preference

	/**
	 * Key and value that CommandTask.saveResult writes to PrefName after each command; no code in
	 * this class assigns them.
	 */
	public static String pendingKey, pendingValue;

	public boolean onPreferenceClick(Preference target) {
		return false;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// Only the auto-time and timezone lists register this listener; any other key falls
		// through to return true.
		if (preference.getKey().equals("pref_key_setting_time_date")) {

	   		StringBuffer sb = new StringBuffer();
	   		
	   		Calendar cal = Calendar.getInstance();
	   		sb.append( "cw_datetime="+ (cal.get(Calendar.YEAR)) +"/"+
	   		( cal.get(Calendar.MONTH)+1) +"/"+
		    (cal.get(Calendar.DAY_OF_MONTH))+"/"+
		    (cal.get(Calendar.HOUR_OF_DAY)) +":"+
		    (cal.get(Calendar.MINUTE)) + ":"+
		    (cal.get(Calendar.SECOND)) );//date  
		   		    		
	   		// List value "0" stores cw_auto_time "1" and starts TimeSyncTask to push the phone
	   		// clock. Value "1" only stores "0" and sends nothing to the camera.
	   		if (newValue.toString().equals("0")){

	    		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
	    		SharedPreferences.Editor edit = prefs.edit();
	    	    
	    		edit.putString("cw_auto_time", "1");
	    		edit.commit();
	    		
	    		new TimeSyncTask().execute();
	    		
	    	} else if (newValue.toString().equals("1")) {

	    		prefs = getSharedPreferences("PrefName", MODE_PRIVATE); 
	    		SharedPreferences.Editor edit = prefs.edit();
	    	    
	    		edit.putString("cw_auto_time", "0");
	    		edit.commit();
	    	}
	    	
			
		} else if (preference.getKey().equals("pref_key_setting_gmt_time")) {

			// Sends the chosen timezone, then starts a full reload of cw_ini.htm. With AsyncTask's
			// serial default executor, the reload runs after the command finishes.
			new CommandTask().execute(Utils.getBaseUrl() + "/cw_setvalue.htm?" +"cw_gps_timezone=" + newValue, preference);

			new SettingsLoadTask().execute(Utils.getBaseUrl() + "/cw_getvalue.htm?cw_gps_timezone");
		} 

		// Returning true lets the ListPreference keep the new value.
		return true;
	}
	
	/**
	 * Performs a GET on Url and merges each key=value line of the body into settings, so it is
	 * only called from background threads. A non-network URL returns "" without connecting.
	 * Connect or read errors are printed and keep whatever lines were already merged. Callers here
	 * ignore the returned string.
	 */
	private String loadConfig(String Url){
		String message = "";
	URL url;
		if( URLUtil.isNetworkUrl(Url) == false)
		return message;
		try {
			url = new URL(Url);
			URLConnection httpConn = url.openConnection();
			// Connecting gives up after 4000 ms with an IOException, caught below.
			httpConn.setConnectTimeout(4000);
			httpConn.connect();
			InputStream	fistream = httpConn.getInputStream();
			if( fistream != null){
				InputStreamReader isReader = new InputStreamReader(fistream);
				BufferedReader br = new BufferedReader(isReader);
	
				while ( (message = br.readLine()) != null) 	{
				
					// seperator > 0 skips lines without '=' and lines starting with '=', so keys
					// are never empty. "cw_gps_timezone=9" has '=' at 15, giving key
					// "cw_gps_timezone" and value "9". "key=" stores an empty value, and a
					// repeated key overwrites the earlier one.
					int seperator = message.indexOf('=');
					if( seperator > 0){
						String keyval = message.substring(0,seperator);
						String value = "";
						seperator++;
					
						if(seperator< message.length())
						value = message.substring(seperator);
						settings.put(keyval,value);
					}
				}	  
				br.close();
				fistream.close();
			
			}
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return message;
	}
    
    //Time synchronization
    public class TimeSyncTask extends
    AsyncTask<Object, Integer, Integer> {
    	ProgressDialog progressDialog;
    	String statusText = "";
    	String messageText = "";
    	int progressCount = 0;
    	float progressRatio = 0.0f;

   		/**
   		 * Builds cw_datetime from the phone's current local time and sends it through loadConfig,
   		 * so any key=value lines in the reply also land in settings. Calendar.MONTH is zero-based,
   		 * hence the +1. Fields are not zero-padded, so 9:05:00 is sent as 9:5:0.
   		 */
   		protected Integer syncTime(Object... args) {
    		
   			StringBuffer sb = new StringBuffer();
   	   		
		    Calendar cal = Calendar.getInstance();
		    
		    sb.append( "cw_datetime="+ (cal.get(Calendar.YEAR)) +"/"+
		    ( cal.get(Calendar.MONTH)+1) +"/"+
		    (cal.get(Calendar.DAY_OF_MONTH))+"/"+
		    (cal.get(Calendar.HOUR_OF_DAY)) +":"+
		    (cal.get(Calendar.MINUTE)) + ":"+
		    (cal.get(Calendar.SECOND)) );//date
		    	    		
			loadConfig(Utils.getBaseUrl() + "/cw_setvalue.htm?"+ sb.toString());
    		return null;
    	}
    	
    	protected void onProgress(Integer... progress) {
    		return;
    	}

    	protected void dismissProgress(Integer result) {
    		progressDialog.dismiss();
    	}

   		@Override
    	protected Integer doInBackground(Object... args) {
    		// Stuff that takes a long time
    		return syncTime(args);
    	}	

    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		onProgress(progress);
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		dismissProgress(result);
    	}	

    	@Override
    	protected void onPreExecute() {
    		// The dialog cannot be cancelled and stays up until onPostExecute dismisses it,
    		// blocking input while the clock is sent.
    		progressDialog = new ProgressDialog(DateTimeSettingActivity.this);
    		String message= getString(R.string.time_sync_msg);
    		progressDialog.setMessage(message);
    		progressDialog.setCancelable(false);
    		progressDialog.show();
   		}
    }    
  
    //Command task which sends commands to camera for each menu item.
    public class CommandTask extends
      AsyncTask<Object, Integer, Integer> {
   		String statusText = "";
   		String response;
   		Preference target;
       int progressCount = 0;
      	float progressRatio = 0.0f;

    /**
     * args[0] is the full request URL, and args[1] must be a Preference or the cast throws. The
     * reply is kept in response only for the log line in saveResult.
     */
    protected Integer sendCommand(Object... args) {
			response = Utils.getSecondThreadHttpValue(args[0].toString());
			target = (Preference) args[1];
			publishProgress(0);

			return null;
		}
    
    @Override
    protected void onProgressUpdate(Integer... values) {
		onProgress(values);
	    }

    protected void onProgress(Integer... values) {
		return;
    }


    /**
     * Runs on the UI thread after every request, whatever the reply, and stores pendingKey and
     * pendingValue as they stand at that moment.
     */
    protected void saveResult(Integer result) {
		Log.d("command", "command__________________________________________________________"+response);
		

		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    
		edit.putString(pendingKey, pendingValue);
	    edit.commit();
	}


       @Override
    	protected void onCancelled() {
    	}
    	
    	
    	@Override
    	protected Integer doInBackground(Object... params) {
    		return sendCommand(params);
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		saveResult(result);
		}

    	@Override
    	protected void onPreExecute() {
    	}

    }    
  
    
    /**
     * Shows a blocking loading dialog, reloads settings from cw_ini.htm in the background, then
     * applies the values to the GPS sync checkbox and timezone list on the UI thread.
     */
    public class SettingsLoadTask extends
            AsyncTask<String, Integer, Integer> {
        ProgressDialog progressDialog;
        String resultText;

        @Override
        protected Integer doInBackground(String... params) {
            // Stuff that takes a long time
        	return loadSettings(params);
        }

        protected Integer loadSettings(String... params) {
            fetchSettings();
            publishProgress(0);
            return null;
        }

        void fetchSettings() {
            // Clearing first means a failed request leaves the map empty, which applySettings
            // treats as nothing to apply.
            settings.clear();

            Log.d("first", "first_____________________________");
            loadConfig(Utils.getBaseUrl() + "/cw_ini.htm");


            Set<String> keys = settings.keySet();
            for(String k : keys ) {
            	Log.v("key", k + ":" + settings.get(k));
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
     		onProgress(progress);
        }
        
        protected void onProgress(Integer... progress) {
     		return;
        }
        

        @Override
        protected void onPostExecute(Integer result) {
        	applySettings(result);
        }

        protected void applySettings(Integer result) {
        	loadedValue = resultText;
        	
        	// When any key was read, cw_gps_sync_time must be present and numeric, or parseInt
        	// throws. A value of 1 checks the box, and any other number clears it.
        	if (settings.size() > 0) {
        		
        	    int nGpsSync = Integer.parseInt(settings.get("cw_gps_sync_time"));
        	    gpsSyncPref.setChecked(nGpsSync == 1);

        	    String timezone = settings.get("cw_gps_timezone");
            	// setValue selects an entry only when the camera's string matches one of the list
            	// values. Otherwise getEntry returns null and the summary is cleared.
            	timezonePref.setValue(timezone);
            	timezonePref.setSummary(timezonePref.getEntry());
        	}
        	
        	// Dismissed whether or not anything was applied, so the dialog never outlives the
        	// load.
        	progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DateTimeSettingActivity.this);
            String message= getString(R.string.loading_msg);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }
    String loadedValue;
}
