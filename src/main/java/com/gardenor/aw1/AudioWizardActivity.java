/*
 * Wraps the audio preference screen in a layout with front and rear camera toggles and switches
 * which camera the settings are read from and written to. The choice is kept as settingcamera in
 * the keepalive preferences, 0 for front and 1 for rear, and mirrored in Player.cameraMode as 1 or
 * 2. Choosing front switches at once, while choosing rear first runs RearCheckThread off the UI
 * thread, whose result reaches resultHandler, which sets the URL, queues a settings load and
 * stores the choice. On resume the stored choice is re-applied the same way.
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
import android.view.View.OnClickListener;
import android.widget.Toast;
import android.widget.ToggleButton;

public class AudioWizardActivity extends AudioSettingActivity implements ConnectionChecker.ConnectionListener {
	
	private Context context;
    ToggleButton frontToggle;
	ToggleButton rearToggle;
	public static String cameraSsid = "";

	SharedPreferences keepAlivePrefs;
	SharedPreferences.Editor keepAliveEditor;
	
	/**
	 * Started on resume for dual-camera SSIDs while the rear is not connected; it reports back
	 * through onRearConnectionChecked.
	 */
	private ConnectionChecker connectionMonitor;

	@SuppressWarnings("rawtypes")
	private class RearCheckThread extends Thread {
		@Override
		public void run() {
			try {
				Log.e("smkim", "CheckRearCheck  start");
				if(Utils.checkRearConnected(context)) {
					resultHandler.sendEmptyMessage(1);
				}
				else {
					resultHandler.sendEmptyMessage(0);
				}
            } catch(Throwable ex) {
            	resultHandler.sendEmptyMessage(0);
            }
		}
	}

	/**
	 * Created with the activity on the UI thread, so its messages run there: 200 shows a
	 * connection failure and closes the screen, 300 redraws the toggles.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 200:
					Log.d("URL","POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
					showConnectFailure();
					break;
				case 300:
					Log.d("URL","CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
					updateCameraToggles();
					break;				
			}
			super.handleMessage(msg);
		}
	};

	@SuppressWarnings("rawtypes")
	Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 1 arms a fetch before queuing, so the rear camera's settings are read.
			if(msg.what == 1) {
				Utils.useRearUrl();
				pendingLoad = 1;
				new SettingsLoadTask().execute();
				Player.cameraMode = 2;
				frontToggle.setChecked(false);
				rearToggle.setChecked(true);
				keepAliveEditor.putInt("settingcamera", 1);
			}
			else {
				Toast.makeText(AudioWizardActivity.this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
				Utils.useDefaultUrl();
				// pendingLoad is not set here, so this load reads the camera only if a fetch is
				// still armed; otherwise it re-applies the values already held.
				new SettingsLoadTask().execute();
				Player.cameraMode = 1;
				frontToggle.setChecked(true);
				rearToggle.setChecked(false);
				keepAliveEditor.putInt("settingcamera", 0);
			}
			keepAliveEditor.commit();
			// Reads settingcamera back after the commit, so the toggles end up matching what was
			// stored.
			updateCameraToggles();
			
            super.handleMessage(msg);
		}
	};

	
	
	private void showConnectFailure() {
		Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
		finish();
	}

	private void updateCameraToggles() {
		frontToggle.setTextColor(Color.WHITE);
		rearToggle.setTextColor(Color.WHITE);
		
		frontToggle.setClickable(true);
		rearToggle.setClickable(true);
		
		// setupButtons calls this from onCreate before keepAlivePrefs is assigned there, so the
		// preferences are opened here while still null.
		if(keepAlivePrefs == null) {
			keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
			keepAliveEditor = keepAlivePrefs.edit();
		}

		// The toggles are redrawn from the stored choice, not from the one that was tapped.
		if(keepAlivePrefs.getInt("settingcamera", 0) == 0) {
			frontToggle.setChecked(true);
			rearToggle.setChecked(false);
		}
		else {
			frontToggle.setChecked(false);
			rearToggle.setChecked(true);
		}
	}
	
	public void setupButtons() {

		frontToggle = (ToggleButton)findViewById(R.id.button_front);
		frontToggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.useDefaultUrl();
				pendingLoad = 1;
				new SettingsLoadTask().execute();
				Player.cameraMode = 1;
				
				keepAliveEditor.putInt("settingcamera", 0);
				keepAliveEditor.commit();
				updateCameraToggles();
			}
		});
		
		rearToggle = (ToggleButton)findViewById(R.id.button_rear);
		rearToggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new RearCheckThread().start();
			}
		});

		// SSIDs starting with GARDENOR-AW1 hide both toggles, AW2 and AQ2 show them, and any other
		// SSID keeps the layout's visibility.
		cameraSsid = Utils.getDeviceInfo();
		if(cameraSsid.startsWith("GARDENOR-AW1")) {
			frontToggle.setVisibility(View.GONE);
			rearToggle.setVisibility(View.GONE);
		}
		else if(cameraSsid.startsWith("GARDENOR-AW2") || cameraSsid.startsWith("GARDENOR-AQ2")) {
			frontToggle.setVisibility(View.VISIBLE);
			rearToggle.setVisibility(View.VISIBLE);
		}
		
		updateCameraToggles();
	}
	
	
	

	@Override
	public void onRearConnectionChecked() {
		// Connection changes from ConnectionChecker arrive on its own thread and are forwarded to
		// the UI thread as message 300.
		uiHandler.sendEmptyMessage(300);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wrapper layout must be set before setupButtons looks up the toggles.
		setContentView(R.layout.setting_wrapper);
		
	
		setupButtons();
		context = this;
		
		keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
		keepAliveEditor = keepAlivePrefs.edit();
	}

	@Override
	protected void onDestroy() {
		Log.d("onDestroySetting","onDestroySetting======================");
		super.onDestroy();		
	}

	@Override
	protected void onPause() {
		Log.d("onPauseSetting","onPauseSetting======================");

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d("onResumeSetting","onResumeSetting======================");
		
		cameraSsid = Utils.getDeviceInfo();

		// The time sync runs against the front camera, and what syncDeviceTime returns is stored
		// as the requested flag that this check reads on later resumes.
		if(Utils.isInitialRequest() == false && Utils.isInitialDatetimeAutoRequested() == false) {
			Utils.useDefaultUrl();				
			Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());		
		}
		
		
		Utils.setInitialRequest(false);
		Utils.setFrontConnected(true);
		updateCameraToggles();
		
		// With front just marked connected above, starting the monitor depends only on the SSID
		// and the rear state.
		if((cameraSsid.startsWith("GARDENOR-AW2") || cameraSsid.startsWith("GARDENOR-AQ2"))) {
			if(Utils.isFrontConnected() == true && Utils.isRearConnected() == false) {
				connectionMonitor = new ConnectionChecker(context, this);
				connectionMonitor.start();
			}
		}
		
		if(keepAlivePrefs.getInt("settingcamera", 0) == 0) {
			Utils.useDefaultUrl();
			updateCameraToggles();
			// No fetch is armed for this load, so it re-applies the values held from an earlier
			// load instead of reading the camera again.
			new SettingsLoadTask().execute();
			Player.cameraMode = 1;
			frontToggle.setChecked(true);
			rearToggle.setChecked(false);
			keepAliveEditor.putInt("settingcamera", 0);
			keepAliveEditor.commit();
		}
		else {
			// A stored rear choice is checked again before use; if the rear camera does not
			// answer, resultHandler switches back to front.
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
	protected void onStop() {
		Log.d("onSTopSetting","onSTopSetting======================");		
		super.onStop();
	}

}
