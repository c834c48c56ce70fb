/*
 * Builds the app's main tab screen and sets up shared state on creation. onCreate keeps the screen
 * on, stores the files directory, fills deviceName when Utils.isConnectedToGardenorAp reports
 * true, asks for external storage write permission, starts InitialAct and creates folders under
 * Utils.storageDir. It then adds four tabs hosting Player, DownloadPlayer, MJpegPlayerActivity and
 * SettingsActivity. Each tab indicator gets a click listener that writes "touch"=1 to the
 * "keepalive" preferences, then switches tab, starts an activity or opens the Wi-Fi picker,
 * depending on the connection check and Player.downloading. TopScreenService starts at the end of
 * onCreate and stops in onDestroy, and onResume always returns to tab 1.
 */
package com.gardenor.aw1;

import android.Manifest;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.gardenor.aw1.service.DebugLog;
import com.gardenor.aw1.service.TopScreenService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each tab's content is a separate activity started from an Intent, and this class is its own
 * tab-change listener, though that callback does nothing.
 */
public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Static so other classes can read it; it stays empty until a connection check in onCreate or
	 * the first tab's click succeeds.
	 */
	public static String deviceName = "";
	/**
	 * Static handle used by the click listeners and onResume; it is valid only after onCreate
	 * assigns it.
	 */
	static TabHost tabHost;
	public static String versionDir;
	/**
	 * Set to this activity in onCreate and used for Toasts and connection checks inside the
	 * listeners.
	 */
	private static Context appContext;

	/**
	 * Taken from the application context in onCreate; the receiver and every tab listener depend
	 * on it being set first.
	 */
	WifiManager wifiManager;
	ListView wifiListView;
	private List<ScanResult> scanResults;
	/**
	 * Created in onCreate and cleared and refilled by each showScanResults call.
	 */
	private ArrayList<String> ssidList;
	ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
	SharedPreferences keepAlivePrefs;
	/**
	 * One editor shared by all four tab listeners, each of which commits right after its put.
	 */
	SharedPreferences.Editor prefsEditor;

	/**
	 * Stays null until onCreate starts the service; onDestroy stops it using this intent.
	 */
	Intent serviceIntent = null;

	/**
	 * Hard-coded false, so every DebugLog call in this class is skipped unless it is changed here.
	 */
	boolean debug = false;
	String tag = "MainActivity";

	/**
	 * Only two actions are handled and any other action is ignored.
	 */
	public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (debug) DebugLog.log(debug + " BroadcastReceiver OnRecevied ");

			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				showScanResults();
				if (debug) DebugLog.log(tag + " BroadcastReceiver OnRecevied  :: " + " WifiManager.SCAN_RESULTS_AVAILABLE_ACTION");
				// Starts a new scan after each result, so scanning repeats for as long as this
				// receiver stays registered.
				wifiManager.startScan();
			}
			else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				if (debug) DebugLog.log(tag + " BroadcastReceiver OnRecevied  :: " + " WifiManager.ON_NETWORK_STATE_CHAMGED");
				// Re-sends the system network change as a custom action that other parts of the
				// app can listen for.
				sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHAMGED"));
			}
		}
	};

	/**
	 * Builds one string per ScanResult in scan order; two access points with the same SSID give
	 * two entries, because nothing removes duplicates.
	 */
	public void showScanResults() {
		if (debug) DebugLog.log( tag + " getWIFIScanResult Success ");
		// Each call lists the latest scan only, so an SSID shows up once per scan.
		scanResults = wifiManager.getScanResults();
		ssidList.clear();
		for (int i = 0; i < scanResults.size(); i++) {
			ScanResult result = scanResults.get(i);
			Log.v("aplist", result.SSID.toString());
			// Assumes onCreate has already set ssidList; if it is null this call throws.
			ssidList.add(result.SSID.toString());
		}
		// simple_list_item_1 shows each SSID as a single text row.
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, ssidList);
		// No layout of this screen holds a Wi-Fi list, so wifiListView may be null.
		if (wifiListView != null) {
			wifiListView.setAdapter(adapter);
		}
	}

	/**
	 * Left empty because the click listeners set in onCreate make the tab changes themselves.
	 */
	@Override
	public void onTabChanged(String tabId) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The version is read only for logging; catching Throwable means a failed package lookup
		// can never stop onCreate, and the nested try guards the error log as well.
		try {
			if (debug) DebugLog.log( " App Version Num#  :   " +getPackageManager().getPackageInfo(getPackageName(), 0).versionName );
		} catch (Throwable e) {
			try {
				if (debug) DebugLog.log( " App Version Num#  :    ERROR  " + e.getMessage() );
			} catch (Throwable ee) {
				if (debug) DebugLog.log( " App Version Num#  :    ERROR  "+"Critical Problem ");
			}
		}
		// versionDir still holds its earlier static value here, which is null on first launch,
		// because it is assigned a few lines below.
		if (debug) DebugLog.log( tag + " OnCreate  version_Dir["+versionDir+"]" );

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		appContext = this;
		versionDir = appContext.getFilesDir().getAbsolutePath();
		Log.d("version_Dir", "version_Dir["+ versionDir +"]");
		if (debug) DebugLog.log( tag + " OnCreate  version_Dir["+versionDir +"]" );

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// If not connected, deviceName keeps its previous value, which is "" on a fresh process.
		if (Utils.isConnectedToGardenorAp(this.wifiManager, appContext)) {
			deviceName = Utils.getDeviceInfo();
		}

		// The folders below are made with mkdir in Utils.storageDir. Without this permission they are not
		// created; the first launch asks for it, and onRequestPermissionsResult makes them once granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
			}
		}

		Log.v("aw1 thread", "call onCreate");
		// Must be created before any scan result reaches showScanResults.
		ssidList = new ArrayList<String>();
		// requestWindowFeature has to come before setContentView; Android throws if it is called
		// afterwards.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_main);
		if (debug) DebugLog.log( tag + " OnCreate  ContentView" );

		Intent i = new Intent(getApplicationContext(), InitialAct.class);
		if (debug) DebugLog.log( tag + " OnCreate  InitialAct" );
		// InitialAct opens on top of this screen every time onCreate runs, while the tabs below
		// are still built.
		startActivity(i);

		// Create the app's storage folders if missing
		File blackboxF = new File(Utils.storageDir);
		if (debug) DebugLog.log( tag + " OnCreate  blackboxF" );
		// mkdir makes one level only, so the folders are created parent first; its result is
		// ignored, so a failed parent makes every child fail too.
		if (!blackboxF.exists()) {
			blackboxF.mkdir();
		}
		File confF = new File(Utils.storageDir + "/Config");
		if (debug) DebugLog.log( tag + " OnCreate  confF" );
		if (!confF.exists()) {
			confF.mkdir();
		}
		File recF = new File(Utils.storageDir + "/Recordings");
		if (debug) DebugLog.log( tag + " OnCreate  recF" );
		if (!recF.exists()) {
			recF.mkdir();
		}
		File thumbnailF = new File(Utils.storageDir + "/Recordings/Thumbnail/");
		if (debug) DebugLog.log( tag + " OnCreate  thumbnailF" );
		if (!thumbnailF.exists()) {
			thumbnailF.mkdir();
		}

		// Stored in the static field so that onResume and the listeners can reach it.
		tabHost = this.getTabHost();

		tabHost.setOnTabChangedListener(this);

		// Setup the tabs

		View tabIndicatorEx = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.tab_filelist, null);

		View tabIndicatorEx2 = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.tab_download, null);

		View tabIndicatorEx3 = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.tab_streaming, null);

		View tabIndicatorEx4 = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.tab_setting, null);

		// for new intent
		Intent intent = new Intent().setClass(this, Player.class);
		// set the content of the new intent to the new tab view
		TabHost.TabSpec spec = tabHost.newTabSpec("Fils List")
				.setIndicator(tabIndicatorEx).setContent(intent);
		// Turns off the strip drawn under the tab indicators.
		tabHost.getTabWidget().setStripEnabled(false);
		// set the new intent as a new tab
		tabHost.addTab(spec);

		// for new intent
		Intent intent2 = new Intent().setClass(this, DownloadPlayer.class);
		// set the content of the new intent to the new tab view
		TabHost.TabSpec spec2 = tabHost.newTabSpec("DownloadPlayer")
				.setIndicator(tabIndicatorEx2).setContent(intent2);
		// set the new intent as a new tab
		tabHost.addTab(spec2);

		// for new intent
		Intent intent3 = new Intent().setClass(this, MJpegPlayerActivity.class);
		// set the content of the new intent to the new tab view
		TabHost.TabSpec spec3 = tabHost.newTabSpec("streamming")
				.setIndicator(tabIndicatorEx3).setContent(intent3);
		// set the new intent as a new tab
		tabHost.addTab(spec3);

		// for new intent
		Intent intent4 = new Intent().setClass(this, SettingsActivity.class);
		// set the content of the new intent to the new tab view
		TabHost.TabSpec spec4 = tabHost.newTabSpec("setting")
				.setIndicator(tabIndicatorEx4).setContent(intent4);
		// set the new intent as a new tab
		tabHost.addTab(spec4);

		keepAlivePrefs = this.getSharedPreferences("keepalive",
				Context.MODE_PRIVATE);
		if (debug) DebugLog.log( tag + " OnCreate  share preference" );
		prefsEditor = keepAlivePrefs.edit();

		// Index 1 is DownloadPlayer, the second tab added, so that tab is shown first.
		tabHost.setCurrentTab(1);

		// A click listener on an indicator replaces the default tab switch, so a tab changes only
		// when its listener calls setCurrentTab; children 0 to 3 follow the addTab order.
		getTabHost().getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefsEditor.putInt("touch", 1);
						if (debug) DebugLog.log( tag + " OnCreate  Menu Set 1 choice" );
						prefsEditor.commit();

						if (Utils
								.isConnectedToGardenorAp(wifiManager, appContext)) {
							// Marks Player ready before switching to its tab; the connected flag
							// is set right after.
							Player.ready = true;
							tabHost.setCurrentTab(0);

							Utils.setFrontConnected(true);

							deviceName = Utils.getDeviceInfo();
							Log.d("deviceInfo","deviceInfo========================"+deviceName);


							// The AW1 prefix hides both channel buttons, AW2 or AQ2 shows them,
							// and any other name leaves their visibility as it was.
							if(deviceName.startsWith("GARDENOR-AW1")){
								// 1Ch device: hide channel buttons
								Player.frontButton.setVisibility(View.GONE);
								Player.rearButton.setVisibility(View.GONE);
							}else if (deviceName.startsWith("GARDENOR-AW2") ||
									deviceName.startsWith("GARDENOR-AQ2"))
					{
						// 2Ch device: show channel buttons
						Player.frontButton.setVisibility(View.VISIBLE);
						Player.rearButton.setVisibility(View.VISIBLE);
					}




						} else {
							// When not connected, the system Wi-Fi picker opens and the current
							// tab stays as it is.
							Intent i = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
							startActivity(i);

						}
					}
				});

		getTabHost().getTabWidget().getChildAt(1)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefsEditor.putInt("touch", 1);
						prefsEditor.commit();
						if (debug) DebugLog.log( tag + " OnCreate  Menu Set 2 choice" );
							// The download tab is blocked with a toast while Player.downloading is
							// true.
							if(Player.downloading){
								Toast.makeText(appContext, R.string.downloading_no_function,Toast.LENGTH_LONG).show();
							}else{
								tabHost.setCurrentTab(1);
							}

					}
				});

		getTabHost().getTabWidget().getChildAt(2)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefsEditor.putInt("touch", 1);
						if (debug) DebugLog.log( tag + " OnCreate  Menu Set 3 choice" );
						prefsEditor.commit();
						if (Utils
								.isConnectedToGardenorAp(wifiManager, appContext)) {
							Utils.setFrontConnected(true);
							if(Player.downloading){
								Toast.makeText(appContext, R.string.downloading_no_function,Toast.LENGTH_LONG).show();
							}else{

								// This tab never calls setCurrentTab; it starts
								// MJpegPlayerActivity as a separate activity on top of the tab
								// screen.
								Intent intent = new Intent(getApplicationContext(),
										MJpegPlayerActivity.class);

								startActivity(intent);
							}

						} else {
							Intent i = new Intent(
									WifiManager.ACTION_PICK_WIFI_NETWORK);
							startActivity(i);
						}
					}
				});

		getTabHost().getTabWidget().getChildAt(3)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefsEditor.putInt("touch", 1);
						if (debug) DebugLog.log( tag + " OnCreate  Menu Set 4 choice" );
						prefsEditor.commit();

						if (Utils
								.isConnectedToGardenorAp(wifiManager, appContext)) {
							Utils.setFrontConnected(true);
							if(Player.downloading){
								Toast.makeText(appContext, R.string.downloading_no_function,Toast.LENGTH_LONG).show();
							}else{

								// The settings tab starts SettingsWizardActivity on top, not the
								// SettingsActivity hosted inside the tab.
								Intent intent = new Intent(getApplicationContext(),
										SettingsWizardActivity.class);

								startActivity(intent);
							}

						} else {
							Intent i = new Intent(
									WifiManager.ACTION_PICK_WIFI_NETWORK);
							startActivity(i);
						}
					}
				});

		Log.e("smkim","call TopScreenService service on ");
		serviceIntent = new Intent(this, TopScreenService.class);
		if (debug) DebugLog.log( tag + " OnCreate  start Managing System" );
		// Started here and stopped in onDestroy, so the service runs for as long as this activity
		// lives.
		startService(serviceIntent);

		if (debug) DebugLog.log(tag + " OnCreate Success ");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Makes the folders onCreate could not make before the grant; mkdirs makes the parents too
		if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new File(Utils.storageDir + "/Config").mkdirs();
			new File(Utils.storageDir + "/Recordings/Thumbnail/").mkdirs();
		}
	}

	@Override
	public void onDestroy() {
		Log.e("smkim","call onDestroy() service off ");

		try {
			// Any Throwable from stopping the service is swallowed so that super.onDestroy still
			// runs.
			stopService(serviceIntent);
		}catch (Throwable th){
		}
		if (debug) DebugLog.log( tag + " OnDestroy Success ");
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		if (debug) DebugLog.log( tag + " OnPause Success ");
		Log.v("aw1", "call onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v("aw1", "call onResume");
		// Runs on every resume, including the one right after onCreate and each return from a
		// started activity, so the download tab is always shown again.
		tabHost.setCurrentTab(1);

		if (debug) DebugLog.log( tag + " OnResume Success ");
		super.onResume();
	}



}
