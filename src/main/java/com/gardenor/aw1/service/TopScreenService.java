package com.gardenor.aw1.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.gardenor.aw1.Utils;

/**
 * Keeps the camera link alive while the user is active. Every KEEP_ALIVE_PERIOD ms, when "touch",
 * "download" or "liveview" in the "keepalive" preferences is 1 and the phone is on the camera's
 * access point, it asks the camera for cw_getinfo.htm and sets "touch" back to 0. The check and
 * the request run on a worker thread, since both may wait on the network.
 */
public class TopScreenService extends Service {
	static final long KEEP_ALIVE_PERIOD = 10000;

	boolean debug = false;
	String tag = "TopScreenService";

	SharedPreferences keepAlivePrefs;
	Handler keepAliveHandler = new Handler(Looper.getMainLooper());

	Runnable keepAliveTask = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendKeepAlive();
				}
			}).start();
			keepAliveHandler.postDelayed(this, KEEP_ALIVE_PERIOD);
		}
	};

	void sendKeepAlive() {
		if (keepAlivePrefs.getInt("touch", 0) != 1 && keepAlivePrefs.getInt("download", 0) != 1
				&& keepAlivePrefs.getInt("liveview", 0) != 1) {
			return;
		}
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (Utils.isConnectedToGardenorAp(wifiManager, getApplicationContext())) {
			if (debug) DebugLog.log(tag + " keep alive");
			Utils.getThreadHttpValue(Utils.getBaseUrl() + "/cw_getinfo.htm");
			keepAlivePrefs.edit().putInt("touch", 0).commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		keepAlivePrefs = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
		keepAliveHandler.postDelayed(keepAliveTask, KEEP_ALIVE_PERIOD);
		if (debug) DebugLog.log(tag + " onCreate");
	}

	@Override
	public void onDestroy() {
		keepAliveHandler.removeCallbacks(keepAliveTask);
		if (debug) DebugLog.log(tag + " onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
