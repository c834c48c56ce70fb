/*
 * Wraps the date and time settings so one screen can target either the front or the rear camera.
 * The saved choice lives in the keepalive SharedPreferences under settingcamera, 0 for front and 1
 * for rear. Each switch changes the Utils base URL, Player.cameraMode and which inherited static
 * preferences appear on dateTimeScreen, then reloads settings with SettingsLoadTask. Choosing rear
 * first runs RearCheckThread off the UI thread, and resultHandler falls back to front when the
 * rear is unreachable. onResume also performs a first clock sync and, on two-camera models, starts
 * a ConnectionChecker whose callbacks refresh the toggles.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

/**  두개의 카메라에 해당되는 Date Setting을 관리하는 Wrapper.
     Front용과 Rear용 DateSetting을 래핑한다.
    
 */


public class DateTimeWizardActivity extends DateTimeSettingActivity implements ConnectionChecker.ConnectionListener
{
	ToggleButton frontToggle, rearToggle;
	SharedPreferences keepAlivePrefs;
	SharedPreferences.Editor prefsEditor;
	
	public static String model="";
	
	/**
	 * Called from onCreate after setContentView, since both toggles live in the setting_wrapper
	 * layout.
	 */
	public void setupViews() {
		
		frontToggle = (ToggleButton)findViewById(R.id.button_front);
		frontToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Front mode shows auto time, GPS sync and timezone and hides the rear date entry.
				// The last refreshToggles, after the commit, shows front as selected.
				Utils.useDefaultUrl();
				
				refreshToggles();
				
				dateTimeScreen.addPreference(autoTimePref);
				dateTimeScreen.removePreference(rearDateTimePref);
				dateTimeScreen.addPreference(gpsSyncPref);
				dateTimeScreen.addPreference(timezonePref);
				new SettingsLoadTask().execute();
				Player.cameraMode = 1;

				prefsEditor.putInt("settingcamera", 0);
				prefsEditor.commit();
				
				refreshToggles();
  		  }
  	  });
 
 		rearToggle = (ToggleButton)findViewById(R.id.button_rear);
 		rearToggle.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v){
		    	// The rear click changes nothing by itself; the switch waits for RearCheckThread's
		    	// result in resultHandler.
		    	new RearCheckThread().start();				
 		  }
 	  });
 		
 		model = Utils.getDeviceInfo();
 		// AW1 models hide both toggles and AW2 or AQ2 models show them; any other model keeps the
 		// layout's visibility.
 		if (model.startsWith("GARDENOR-AW1")) {
 			frontToggle.setVisibility(View.GONE);
 			rearToggle.setVisibility(View.GONE);
 		} else if (model.startsWith("GARDENOR-AW2") || model.startsWith("GARDENOR-AQ2")) {
 			frontToggle.setVisibility(View.VISIBLE);
 			rearToggle.setVisibility(View.VISIBLE);
 		}

 		refreshToggles();
	}
	
    /**
     * Checks the rear connection off the UI thread and posts 1 when it is connected, or 0 when it
     * is not or the check throws. Either way resultHandler always gets a reply.
     */
    private class RearCheckThread extends Thread {
    	@Override
    	public void run() {
    		try {
    			Log.e("jdoe","CheckRearCheck  start");
    			 if (Utils.checkRearConnected(context)) {
    				 resultHandler.sendEmptyMessage(1);
    	        } else {
    	        	resultHandler.sendEmptyMessage(0);
    	        }
    		} catch (Throwable e){

    			resultHandler.sendEmptyMessage(0);
    		}
    	}
    }
    
    private ConnectionChecker mConnectionChecker;
    
    //ConnectionChecker Handler
    private Handler mHandler = new Handler() {
      	// Runs on the thread that created the activity, so ConnectionChecker callbacks reach the
      	// views only through it. Message 200 shows the failure toast and closes the screen, and
      	// 300 refreshes the toggles.
      	public void handleMessage(Message msg) {
      		switch(msg.what) {
	      		case 200:
      				Log.d("URL","POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
      				showConnectFailure();
		    		break;
	      		case 300:
      				Log.d("URL","CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
      				refreshToggles();
		    		break;
	      		default:
      		}
      		super.handleMessage(msg);
        }
    };

    //Handler for RearCheck
    Handler resultHandler = new Handler() {
     	// Message 1 switches to the rear URL and leaves only the rear date entry on screen; any
     	// other value shows a toast and restores front mode. Both branches reload settings and set
     	// settingcamera. The single commit must come before refreshToggles, which reads that value
     	// back.
     	public void handleMessage(Message msg) {
     		
    			if (msg.what == 1){
    					Utils.useRearUrl();
    	  		
    	  			dateTimeScreen.removePreference(autoTimePref);
    	  			dateTimeScreen.addPreference(rearDateTimePref);
    	  			dateTimeScreen.removePreference(gpsSyncPref);
    	  			dateTimeScreen.removePreference(timezonePref);

    	        	new SettingsLoadTask().execute();
    	  
    	  			Player.cameraMode = 2;
    	  			frontToggle.setChecked(false);
    	  			rearToggle.setChecked(true);
    	  
    	  			prefsEditor.putInt("settingcamera", 1);
     			
     		} else {
     			Toast.makeText(DateTimeWizardActivity.this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
     	  
     			Utils.useDefaultUrl();
     	  
     			dateTimeScreen.addPreference(autoTimePref);
     			dateTimeScreen.removePreference(rearDateTimePref);
     			dateTimeScreen.addPreference(gpsSyncPref);
     			dateTimeScreen.addPreference(timezonePref);

     			new SettingsLoadTask().execute();
     
     			Player.cameraMode = 1;
     	  
     			prefsEditor.putInt("settingcamera", 0);
     		}
     		prefsEditor.commit();
     		
     		refreshToggles();

    	    super.handleMessage(msg);
     	}
     };
    
     /**
      * Reached only through message 200 on mHandler; finish closes this screen.
      */
     private void showConnectFailure() {
	     Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
	     finish();
     }

     /**
      * Separate from the parent's private field of the same name. Set in onCreate and read by
      * RearCheckThread and showConnectFailure, which run only after onCreate.
      */
     private Context context;
     
    @Override
    public void onRearConnectionChecked() {
    	mHandler.sendEmptyMessage(300);
    }

	
	/**
	 * Resets both toggles to white and clickable, then checks one from settingcamera: 0 or missing
	 * checks front, any other value checks rear.
	 */
	private void refreshToggles() {
		frontToggle.setTextColor(Color.WHITE);
  		rearToggle.setTextColor(Color.WHITE);
  		frontToggle.setClickable(true);
  	    rearToggle.setClickable(true);
  	    // The prefs are opened lazily because setupViews calls this method before onCreate assigns
  	    // keepAlivePrefs.
  	    if( keepAlivePrefs == null){
  	    	keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
  	    	prefsEditor = keepAlivePrefs.edit();
  	    }
  	    if( keepAlivePrefs.getInt("settingcamera", 0) == 0)
  	    {
  	    	frontToggle.setChecked(true);
  	    	rearToggle.setChecked(false);
  	    } else {
  	    	frontToggle.setChecked(false);
  	    	rearToggle.setChecked(true);
  	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The parent's onCreate has already inflated the preferences and started a load before the
		// wrapper layout is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wrapper);
		setupViews();
		context = this;
		
		keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
    	prefsEditor = keepAlivePrefs.edit();
	}
	
	
	@Override
	protected void onDestroy(){
		Log.d("onDestroySetting", "onDestroySetting======================");
	    super.onDestroy();
		}
		
	@Override
	protected void onPause(){
		Log.d("onPauseSetting", "onPauseSetting======================");
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		Log.d("onResumeSetting", "onResumeSetting======================");
		
		model = Utils.getDeviceInfo();		
        // Syncs the camera clock through the default URL only when neither initial flag is set,
        // and stores the result of syncDeviceTime as the auto-request flag.
        if((Utils.isInitialRequest() == false)		
         && (Utils.isInitialDatetimeAutoRequested() == false))		
		{		
			Utils.useDefaultUrl();    	   	
		    
		    Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
		}
		
		// Clears the initial-request flag and marks the front as connected before the model check
		// below.
		Utils.setInitialRequest(false);
		Utils.setFrontConnected(true);
				
		refreshToggles();
		
		if((model.startsWith("GARDENOR-AW2") ||     		
            model.startsWith("GARDENOR-AQ2")) &&
			(Utils.isFrontConnected() == true) && 		
			(Utils.isRearConnected() == false)) 		
		{		
       	    	// Watches for the rear camera on two-camera models while only the front is
       	    	// connected. Callbacks arrive through onRearConnectionChecked.
       	    	mConnectionChecker = new ConnectionChecker(context, this);
       	    	mConnectionChecker.start();		
        }		
    		
		// Front mode is restored directly. Rear mode is applied only after RearCheckThread
		// confirms the rear camera; otherwise resultHandler falls back to front.
		if( keepAlivePrefs.getInt("settingcamera", 0) == 0){
		    
        	Utils.useDefaultUrl();
        	 	  
        	dateTimeScreen.addPreference(autoTimePref);
        	dateTimeScreen.removePreference(rearDateTimePref);
        	dateTimeScreen.addPreference(gpsSyncPref);
        	dateTimeScreen.addPreference(timezonePref);

        	new SettingsLoadTask().execute();
 		 
        	Player.cameraMode = 1;
        	frontToggle.setChecked(true);
        	rearToggle.setChecked(false);
        			
        	refreshToggles();

		} else {
			new RearCheckThread().start();	//check whether rear camera is connected
		}

		super.onResume();
	}
	
	@Override
	protected void onStart(){
		Log.d("onStartSetting", "onStartSetting======================");
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		Log.d("onSTopSetting", "onSTopSetting======================");
		super.onStop();
	}
}
