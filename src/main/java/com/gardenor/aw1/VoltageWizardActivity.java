/*
 * Settings screen where the user picks whether settings come from the front or the rear camera.
 * The choice is stored as "settingcamera" (0 front, 1 rear) in the "keepalive" preferences,
 * mirrored in Player.cameraMode (1 front, 2 rear) and in the Utils URL, and each switch reloads
 * settings with LoadSettingsTask. The rear choice is checked first on a worker thread that reports
 * to connectHandler, and ConnectionChecker reports through onRearConnectionChecked and uiHandler.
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

import com.gardenor.aw1.ConnectionChecker.ConnectionListener;

public class VoltageWizardActivity extends VoltageSettingActivity implements ConnectionListener {
	public static ToggleButton frontButton ;
	public static ToggleButton rearButton ;
	/**
	 * Created while the activity is constructed on the UI thread, so its messages run there: 200
	 * shows the connection error and closes the screen, and 300 redraws the toggles after a rear
	 * check.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
				showConnectError();
				break;
			case 300:
				Log.d("URL", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
				updateToggleState();
				break;
			}
			super.handleMessage(msg);
		}
	};
	public static String ssid ="";
	private Context context;
	private ConnectionChecker rearChecker ;
	SharedPreferences keepAlivePrefs;
	SharedPreferences.Editor prefsEditor;

	private void showConnectError() {
		Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Enables both buttons and sets their checked state from the stored choice rather than from
	 * the tap; any stored value other than 0 counts as rear.
	 */
	private void updateToggleState() {
		frontButton.setTextColor(Color.WHITE);
		rearButton.setTextColor(Color.WHITE);
		frontButton.setClickable(true);
		rearButton.setClickable(true);
		
		// initViews calls this from onCreate before keepAlivePrefs is assigned there, so the
		// preferences are loaded here when still null.
		if(keepAlivePrefs == null)
		{
			keepAlivePrefs =  getSharedPreferences("keepalive", MODE_PRIVATE);
			prefsEditor = keepAlivePrefs.edit();
		}
		int cameramode = keepAlivePrefs.getInt("settingcamera",0);
		if(cameramode == 0)
		{
			frontButton.setChecked(true);
			rearButton.setChecked(false);
		}
		else{
			frontButton.setChecked(false);
			rearButton.setChecked(true);
		}
	}

	public void initViews() {
		frontButton = (ToggleButton) findViewById(R.id.button_front);
		frontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.useDefaultUrl();
				prefsEditor.putInt("settingcamera", 0);
				prefsEditor.commit();
				updateToggleState();
				new LoadSettingsTask().execute();
				Player.cameraMode=1;
			}
		});
		rearButton = (ToggleButton) findViewById(R.id.button_rear);
		rearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rear check runs off the UI thread, and connectHandler applies its result.
				new RearCheckThread().start();
			}
		});

		ssid = Utils.getDeviceInfo();
		// AW1 devices hide both buttons, AW2 and AQ2 devices show them, and any other SSID keeps
		// the layout's visibility.
		if (ssid.startsWith("GARDENOR-AW1")) {
			frontButton.setVisibility(View.GONE);
			rearButton.setVisibility(View.GONE);
		} else if (ssid.startsWith("GARDENOR-AW2") || ssid.startsWith("GARDENOR-AQ2")) {
			frontButton.setVisibility(View.VISIBLE);
			rearButton.setVisibility(View.VISIBLE);
		}
		updateToggleState();
	}

	@Override
	public void onRearConnectionChecked() {
		// Called on the ConnectionChecker thread, so the redraw is posted to uiHandler and no
		// views are touched here.
		uiHandler.sendEmptyMessage(300);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wrapper);
		initViews();
		context = this;
		keepAlivePrefs =  getSharedPreferences("keepalive", MODE_PRIVATE);
		prefsEditor = keepAlivePrefs.edit();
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
		ssid = Utils.getDeviceInfo();
		// Time sync runs only when this is not the initial request and no automatic datetime sync
		// has been recorded; it stores what syncDeviceTime returns, so a false result means the
		// next resume tries again.
		if (!Utils.isInitialRequest() && !Utils.isInitialDatetimeAutoRequested()) {
			Utils.useDefaultUrl();
			Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
		}
		
		Utils.setInitialRequest(false);
		Utils.setFrontConnected(true);
		updateToggleState();
		// Front was marked connected just above, so on an AQ2 device a rear check starts whenever
		// the rear is not yet known to be connected.
		if (ssid.startsWith("GARDENOR-AQ2")
				&& Utils.isFrontConnected() 
				&& !Utils.isRearConnected()) {
			rearChecker = new ConnectionChecker(context,this);
			rearChecker.start();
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
	
	private class RearCheckThread extends Thread {
		@Override
		public void run() {
			try {
				Log.e("smkim","CheckRearCheck  start");
				if (Utils.checkRearConnected(context)) {
					connectHandler.sendEmptyMessage(1);
				} else {
					connectHandler.sendEmptyMessage(0);
				}
			} catch (Throwable e) {
				// Any Throwable from the check counts as a failed connection.
				connectHandler.sendEmptyMessage(0);
			}
		}
	};
	
	Handler connectHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Utils.useRearUrl();
				// This call still sees the old stored choice, so the buttons are set by hand below
				// until the commit and the final updateToggleState bring the stored value into
				// line.
				updateToggleState();
				new LoadSettingsTask().execute();
				Player.cameraMode=2;
				frontButton.setChecked(false);
				rearButton.setChecked(true);
				prefsEditor.putInt("settingcamera", 1);
				
			} else {
				// On failure the screen falls back to the front camera and stores 0.
				Toast.makeText(VoltageWizardActivity.this,
						R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
				Utils.useDefaultUrl();
				updateToggleState();
				new LoadSettingsTask().execute();
				Player.cameraMode=1;
				prefsEditor.putInt("settingcamera", 0);
				
			}
			prefsEditor.commit();
			updateToggleState();
			super.handleMessage(msg);
		}
	};
}
