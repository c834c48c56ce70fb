/*
 * Extends the video settings screen with front and rear camera toggles for some device models.
 * onCreate first lets the base class build the preferences and queue a load, then sets the layout
 * and wires the toggles. The camera choice is stored as "settingcamera" in the "keepalive"
 * preferences (0 for front, 1 for rear), and onResume restores it. Choosing the rear camera first
 * probes it on RearCheckThread, which reports to cameraHandler on the UI thread. That handler then
 * points Utils at the rear or default URL, queues a reload and stores the choice.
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

/**
 * Video settings screen with front and rear camera selection.
 */
public class VideoWizardActivity extends VideoSettingActivity implements ConnectionChecker.ConnectionListener{

    /**
     * Holds "settingcamera" across launches; refreshToggles and onResume both read it to decide
     * which toggle is checked.
     */
    SharedPreferences keepAlivePrefs;
    SharedPreferences.Editor keepAliveEditor;
    ToggleButton frontToggle;
    ToggleButton rearToggle;
    private ConnectionChecker connectionChecker;
    private Context context;
	/**
	 * Static; refreshed from Utils.getDeviceInfo in setupViews and onResume.
	 */
	public static String currentModel="";
	/**
	 * Created with the activity, so its messages run on the UI thread. Message 200 shows a failure
	 * toast and closes the screen; message 300 redraws the toggles.
	 */
	private Handler popupHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 200: {
                    Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
                    showConnectFailure();
                }
                    break;
                case 300: {
                    Log.d("URL", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
                    refreshToggles();
                }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    private void showConnectFailure() {
        Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
        finish();
    }
    
	
    
    /**
     * Re-enables both toggles and checks one from the stored choice. The preferences are opened
     * lazily here because setupViews calls this before onCreate assigns keepAlivePrefs.
     */
    private void refreshToggles() {
    	frontToggle.setTextColor(Color.WHITE);
        rearToggle.setTextColor(Color.WHITE);
        frontToggle.setClickable(true);
        rearToggle.setClickable(true);
        if(keepAlivePrefs==null){
        	keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
        	keepAliveEditor = keepAlivePrefs.edit();
        }
        if (keepAlivePrefs.getInt("settingcamera", 0) == 0) {
            frontToggle.setChecked(true);
            rearToggle.setChecked(false);
        } else {
            frontToggle.setChecked(false);
            rearToggle.setChecked(true);
        }
    }


    public void setupViews() {
    	frontToggle = (ToggleButton) findViewById(R.id.button_front);
    	frontToggle.setOnClickListener(new View.OnClickListener() {
            // Switches to the default URL before arming and queuing the reload, so the load reads
            // the front device; the choice is then saved as 0.
            public void onClick(View v) {
        			Utils.useDefaultUrl();
        			refreshPending = 1;
        			new SettingsLoadTask().execute(new String[0]);
        			Player.cameraMode = 1;
                    keepAliveEditor.putInt("settingcamera", 0);
                    keepAliveEditor.commit();
                    refreshToggles();
            }
        });
    	rearToggle = (ToggleButton) findViewById(R.id.button_rear);
    	rearToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The rear probe does network work, so it runs off the UI thread and answers
            	// through cameraHandler.
            	new RearCheckThread().start();
            }
        });

    	currentModel=Utils.getDeviceInfo();
        // The model prefix decides the layout. The first prefix shows video output and hides the
        // toggles, the other two hide video output and show the toggles, and any other model keeps
        // the layout as it was.
        if(currentModel.startsWith("GARDENOR-AW1")){
        	etcCategory.addPreference(videoOutPref);
    		frontToggle.setVisibility(View.GONE);
    		rearToggle.setVisibility(View.GONE);
    	}else if(currentModel.startsWith("GARDENOR-AW2")||currentModel.startsWith("GARDENOR-AQ2")){
    		etcCategory.removePreference(videoOutPref);
    		frontToggle.setVisibility(View.VISIBLE);
    		rearToggle.setVisibility(View.VISIBLE);
    	}
        refreshToggles();
    }

    /* (non-Javadoc)
     * @see com.gardenor.aw1.ConnectionChecker.ConnectionListener#onRearConnectionChecked()
     */
    @Override
    public void onRearConnectionChecked() {
        // Posting to popupHandler moves the toggle refresh onto the UI thread, whichever thread
        // calls this method.
        popupHandler.sendEmptyMessage(300);
    }

    
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate, which has already queued the first load; setupViews
		// needs this layout's buttons.
		setContentView(R.layout.setting_wrapper);
		setupViews();
		context = this;
    	keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
    	keepAliveEditor = keepAlivePrefs.edit();
	}

    /**
     * Message 1 means the rear camera answered: the handler switches to its URL, arms and queues a
     * reload and saves 1. Any other message shows an error, switches back to the default URL and
     * saves 0. That fallback reload does not arm refreshPending, so it reads the device only if
     * the flag is already 1.
     */
    Handler cameraHandler = new Handler() {
        public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Utils.useRearUrl();
				refreshPending = 1;
				new SettingsLoadTask().execute(new String[0]);
				Player.cameraMode = 2;
		        frontToggle.setChecked(false);
		        rearToggle.setChecked(true);
		        keepAliveEditor.putInt("settingcamera", 1);
            }else{
			    Toast.makeText(VideoWizardActivity.this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
            	Utils.useDefaultUrl();
    			new SettingsLoadTask().execute(new String[0]);
    			Player.cameraMode = 1;
                keepAliveEditor.putInt("settingcamera", 0);
            }
            keepAliveEditor.commit();
            refreshToggles();
			super.handleMessage(msg);
        }
    };
    
    
	private class RearCheckThread extends Thread{
		public void run(){
			try {
				Log.e("jdoe","CheckRearCheck  start");
				// Any Throwable from the probe, not just a false result, is treated as the rear
				// camera being unreachable.
				boolean chk_rear_conn = Utils.checkRearConnected(context);
				if (chk_rear_conn) {
					cameraHandler.sendEmptyMessage(1);
				}else {
					cameraHandler.sendEmptyMessage(0);
				}
			} catch (Throwable e) {
				cameraHandler.sendEmptyMessage(0);
			}
		}
	}
  
    @Override
    protected void onResume() {
    	Log.d("onResumeSetting","onResumeSetting======================");
    	currentModel=Utils.getDeviceInfo();
    	
    	// The device time is synced at most once: the stored flag records whether syncDeviceTime
    	// succeeded, and the sync is skipped while the initial-request flag is set.
    	if(!Utils.isInitialRequest()&&!Utils.isInitialDatetimeAutoRequested()){
    		Utils.useDefaultUrl();
    		Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
    	}

    	Utils.setInitialRequest(false);
        // The front camera is marked connected before the check below, so for the two toggle
        // models the watcher starts whenever the rear camera is not connected.
        Utils.setFrontConnected(true);
        refreshToggles();
        if ((currentModel.startsWith("GARDENOR-AW2")||currentModel.startsWith("GARDENOR-AQ2"))&&Utils.isFrontConnected() && !Utils.isRearConnected()) {
        	
            // Watches for the rear camera while only the front one is connected; changes arrive
            // through onRearConnectionChecked.
            connectionChecker = new ConnectionChecker(context, this);
            connectionChecker.start();
        }
        if(currentModel.startsWith("GARDENOR-AW1")){
        	etcCategory.addPreference(videoOutPref);
    	}else if(currentModel.startsWith("GARDENOR-AW2")||currentModel.startsWith("GARDENOR-AQ2")){
    		etcCategory.removePreference(videoOutPref);
    	}
        // A stored 0 reloads from the front camera at once. This reload does not arm
        // refreshPending, so right after onCreate it shows the map that onCreate's load filled. A
        // stored 1 re-probes the rear camera.
        if (keepAlivePrefs.getInt("settingcamera", 0) == 0) {
        	Utils.useDefaultUrl();
			new SettingsLoadTask().execute(new String[0]);
			Player.cameraMode = 1;
        	frontToggle.setChecked(true);
            rearToggle.setChecked(false);
            keepAliveEditor.putInt("settingcamera", 0);
            keepAliveEditor.commit();
            refreshToggles();
        } else {
            new RearCheckThread().start();
        }
    	super.onResume();
    }
    @Override
    protected void onStart() {
    	Log.d("onStartSetting","onStartSetting======================");
    	super.onStart();
    }

    @Override
    protected void onPause() {
    	Log.d("onPauseSetting","onPauseSetting======================");
    	super.onPause();
    }
    @Override
    protected void onDestroy() {
    	Log.d("onDestroySetting","onDestroySetting======================");
    	super.onDestroy();
    }
    @Override
    protected void onStop() {
    	Log.d("onSTopSetting","onSTopSetting======================");
    	super.onStop();
    }
}
