/*
 * Device settings screen with front and rear camera toggles on top of DeviceSettingActivity's
 * Wi-Fi preferences. The choice is stored as "settingcamera" (0 front, 1 rear) in the "keepalive"
 * preferences, and refreshCameraButtons sets the toggles from it. Front switches Utils to the
 * default URL at once; rear, or resuming with rear stored, runs RearCheckThread, which posts 1 or
 * 0 to checkHandler to switch to the rear URL or fall back to front. onResume may also start a
 * ConnectionChecker whose callback refreshes the toggles through messageHandler.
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

public class DeviceWizardActivity extends DeviceSettingActivity implements ConnectionChecker.ConnectionListener {
	private Context context;
    ToggleButton frontButton;
    ToggleButton rearButton;
    /**
     * Static, refreshed from Utils.getDeviceInfo in initViews and onResume; its prefix decides
     * toggle visibility and whether the monitor starts.
     */
    public static String deviceName ="";

    /**
     * Also created lazily in refreshCameraButtons, because initViews calls it before onCreate
     * assigns these fields.
     */
    SharedPreferences keepAlivePrefs;
    SharedPreferences.Editor prefsEditor;

	// 리어와의 접속을 감시하는 일을 주로 수행한다.
	private ConnectionChecker monitor;

	private void showConnectFailure() {
		Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Bound to the thread that created the activity, so the monitor's callback can post 300 here
	 * to touch views; 200 shows the failure toast and closes the screen.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 200:
					Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
					showConnectFailure();
					break;
				case 300:
					Log.d("URL", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
					refreshCameraButtons();
					break;
			} // switch
			super.handleMessage(msg);
		};
	};

    Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // 1 means the rear camera answered: settings reload through the rear URL and the
            // auto-shut, channel and name preferences are removed. Any other value, including a
            // check that threw, shows the failure toast and restores the front setup.
            if(msg.what == 1)
            {
                Utils.useRearUrl();
                wifiCategory.removePreference(autoShutPref);
                wifiCategory.removePreference(wifiChannelPref);
                wifiCategory.removePreference(wifiNamePref);
                SettingsLoadTask loadTask = new SettingsLoadTask();
                loadTask.execute();
                Player.cameraMode = 2;
                frontButton.setChecked(false);
                rearButton.setChecked(true);
                prefsEditor.putInt("settingcamera", 1);
            }
            else
            {
                Toast.makeText(DeviceWizardActivity.this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
                Utils.useDefaultUrl();
                wifiCategory.addPreference(autoShutPref);
                wifiCategory.addPreference(wifiChannelPref);
                wifiCategory.addPreference(wifiNamePref);
                SettingsLoadTask loadTask = new SettingsLoadTask();
                loadTask.execute();
                Player.cameraMode = 1;
                frontButton.setChecked(true);
                rearButton.setChecked(false);                
                prefsEditor.putInt("settingcamera", 0);
            }
    		// Commits whichever value the branch stored; refreshCameraButtons then reads it back
    		// so the toggles match it.
    		prefsEditor.commit();
            refreshCameraButtons();
            super.handleMessage(msg);
        }
    };


    private class RearCheckThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                Log.e("jdoe", "CheckRearCheck  start");
                if( Utils.checkRearConnected(context) )
                {
                    checkHandler.sendEmptyMessage(1);
                }
                else
                {
                    checkHandler.sendEmptyMessage(0);
                }
            }
            catch( Throwable t )
            {
                // An exception during the check is reported the same as a negative answer, so the
                // screen falls back to the front camera.
                checkHandler.sendEmptyMessage(0);
            }
        }
    }

    private void refreshCameraButtons() {
        frontButton.setTextColor( Color.WHITE );
        rearButton.setTextColor( Color.WHITE );
    	frontButton.setClickable(true);
    	rearButton.setClickable(true);

		if(keepAlivePrefs == null) {
			keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
			prefsEditor = keepAlivePrefs.edit();
		}

        // A missing key reads as 0, so with nothing stored the front camera is selected.
        int cameraNum = keepAlivePrefs.getInt("settingcamera", 0);
        
        if ( cameraNum == 0)
        {
        	frontButton.setChecked(true);
            rearButton.setChecked(false);                
        }
        else
        {
        	frontButton.setChecked(false);
            rearButton.setChecked(true);
        }
    }      

    public void initViews()
    {
        frontButton = (ToggleButton)findViewById(R.id.button_front);
        frontButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //WiFi url 설정
                Utils.useDefaultUrl();
                wifiCategory.addPreference(autoShutPref);
                wifiCategory.addPreference(wifiChannelPref);
                wifiCategory.addPreference(wifiNamePref);
                SettingsLoadTask loadTask = new SettingsLoadTask();
                loadTask.execute();
                Player.cameraMode = 1;
                prefsEditor.putInt("settingcamera", 0);
                prefsEditor.commit();
                refreshCameraButtons();
            }
        });

        rearButton = (ToggleButton)findViewById(R.id.button_rear);
        rearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The check runs off the main thread and reports through checkHandler; the mode
                // only changes once its message arrives.
                RearCheckThread checkThread = new RearCheckThread();
                checkThread.start();
            }
        });

        deviceName = Utils.getDeviceInfo();
        Log.d("deviceInfo","deviceInfo======================================"+deviceName);

		// The first prefix hides both toggles, the other two show them, and any other name keeps
		// the layout's visibility.
		if(deviceName.startsWith("GARDENOR-AW1")) {
			frontButton.setVisibility(View.GONE);
			rearButton.setVisibility(View.GONE);
		} else if(deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")) {
			frontButton.setVisibility(View.VISIBLE);
			rearButton.setVisibility(View.VISIBLE);
		}
		refreshCameraButtons();
    }

	@Override
	public void onRearConnectionChecked() {
		messageHandler.sendEmptyMessage(300);
	}


	@Override  
    protected void onCreate(Bundle savedInstanceState)  
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_wrapper);

        initViews();
        // context is assigned only after initViews; RearCheckThread and showConnectFailure read it
        // later.
        context = this;
        keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
        prefsEditor = keepAlivePrefs.edit();
    }   

	@Override
	protected void onDestroy() {
		Log.d("onDestroySetting", "onDestroySetting======================");
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.d("onPauseSetting", "onPauseSetting======================");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d("onResumeSetting", "onResumeSetting======================");
		deviceName = Utils.getDeviceInfo();
		// While the initial-request flag set by InitialAct is still true, this sync is skipped and
		// the flag cleared; after that, each resume syncs the device time through the default URL
		// until syncDeviceTime returns true.
		if (!Utils.isInitialRequest() && !Utils.isInitialDatetimeAutoRequested())
		{
			Utils.useDefaultUrl();
			Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
		}
		Utils.setInitialRequest(false);


		// Front is marked connected first, so the monitor starts for the prefixes that show both
		// toggles whenever the rear isn't yet connected.
		Utils.setFrontConnected(true);
		refreshCameraButtons();
		if ((deviceName.startsWith("GARDENOR-AW2") || deviceName.startsWith("GARDENOR-AQ2")) && Utils.isFrontConnected() && ! Utils.isRearConnected())
		{
			// 감시자 시작
			this.monitor = new ConnectionChecker(this.context, this);
			this.monitor.start();
		}
        // front Cam
        if ( keepAlivePrefs.getInt("settingcamera", 0) == 0)
        {
            Utils.useDefaultUrl();
            refreshCameraButtons();
            wifiCategory.addPreference(autoShutPref);
            wifiCategory.addPreference(wifiChannelPref);
            wifiCategory.addPreference(wifiNamePref);
            SettingsLoadTask loadTask = new SettingsLoadTask();
            loadTask.execute();
            Player.cameraMode = 1;
            frontButton.setChecked(true);
            rearButton.setChecked(false);                
            prefsEditor.putInt("settingcamera", 0);
            prefsEditor.commit();
        }           
        else
        {
        	RearCheckThread checkThread = new RearCheckThread();
            checkThread.start();
        }      
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		Log.d("onStartSetting", "onStartSetting======================");
		super.onStart();
	}
	@Override
	protected void onStop() {
		Log.d("onSTopSetting", "onSTopSetting======================");
		super.onStop();
	}

}
