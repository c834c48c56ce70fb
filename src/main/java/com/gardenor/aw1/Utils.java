/*
 * Static helpers for an app that talks to a camera unit over the unit's own Wi-Fi access point
 * using plain HTTP GETs. Each request runs on a worker thread while the calling thread polls every
 * 100 ms. There are two independent request slots (httpThread and secondHttpThread), so a
 * device-info or time-sync query never shares a slot with a value query. The unit's address starts
 * at a default IP and can be switched to a rear unit's IP after setRearIp or checkRearConnected
 * has recorded it. Update descriptions are fetched as key=value text into two maps, then copied
 * into named fields by populateIniFields or populateAltIniFields.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Every member is static, so the fields below are one shared state for all callers and threads of
 * the app.
 */
public class Utils {
	/**
	 * Built once at class load from the external storage root.
	 */
	public static String storageDir = Environment.getExternalStorageDirectory() + "/AutoCapsule";
	/**
	 * Filled by fetchIniIntoMap and read by populateIniFields; nothing in this class clears it, so
	 * keys from an earlier fetch stay until a later fetch overwrites them.
	 */
	public static HashMap<String, String> iniValues = new HashMap<String, String>();
	public static HashMap<String, String> altIniValues = new HashMap<String, String>();
	/**
	 * These ini fields are null until populateIniFields runs, and stay null for any key the
	 * fetched document did not contain.
	 */
	public static String iniVersion;
	public static String iniUrl;
	public static String iniHash;
	public static String iniVersionTag;
	public static String iniSize;
	public static String altIniVersion;
	public static String altIniUrl;
	public static String altIniHash;
	public static String altIniVersionTag;
	public static String altIniSize;
	/**
	 * Cached first line of cw_getinfo.htm; getDeviceInfo reuses it only once it starts with a
	 * recognised model prefix.
	 */
	public static String deviceInfo = "";
	public static String modelName = "";
	public static String productLabel = "";
	/**
	 * Each slot holds at most one in-flight HttpGetThread: the first serves getThreadHttpValue*,
	 * the second serves getSecondThreadHttpValue*.
	 */
	private static Utils.HttpGetThread httpThread = null;
	private static Utils.HttpGetThread secondHttpThread = null;
	private static WifiManager.WifiLock wifiLock = null;
	/**
	 * These flags are only stored and returned in this class.
	 */
	private static boolean initialRequest = false;
	private static boolean initialDatetimeAutoRequested = false;
	private static Utils.IniFetchThread iniThread = null;
	private static Utils.AltIniFetchThread altIniThread = null;
	private static boolean frontConnected = false;
	private static boolean rearConnected = false;
	/**
	 * The default unit address can be overridden by the system property camera.ip before the class
	 * loads.
	 */
	private static String defaultIp = System.getProperty("camera.ip", "192.168.6.216");
	private static String defaultBaseUrl = "http://" + defaultIp;
	/**
	 * Empty until setRearIp runs.
	 */
	private static String rearIp = "";
	private static String rearBaseUrl = "";
	/**
	 * baseUrl and host change together, along with the two using flags, in the static block,
	 * useDefaultUrl and useRearUrl.
	 */
	private static String baseUrl;
	private static String host;
	public static boolean usingDefaultUrl;
	public static boolean usingRearUrl;

	static {
		// Requests start out aimed at the default unit.
		baseUrl = defaultBaseUrl;
		host = defaultIp;
		usingDefaultUrl = true;
		usingRearUrl = false;
	}

	/**
	 * Uses the first slot with a 4000 ms limit.
	 */
	public static String getThreadHttpValue(String path) {
		return getThreadHttpValueWithTimeout(path, 4000);
	}

	public Utils() {
	}

	/**
	 * Issues a GET on the first slot and returns the first line of the reply. It returns "" for a
	 * null or empty path, for a timeout, or for any failure inside readHttpFirstLine. The caller
	 * blocks and checks every 100 ms; a msTimeout of -1 turns off the deadline checks here. With
	 * msTimeout 4000, a reply that would arrive at 4.2 s is dropped: the first check after 4000 ms
	 * cancels the worker and returns "".
	 */
	public static String getThreadHttpValueWithTimeout(String path, int msTimeout) {
		String strResult = "";
		long startTime;
		if (path != null) {
			if (path.length() == 0) {
				return "";
			} else {
				// Wait for a request still in flight; give up if it exceeds the timeout
				if (httpThread != null && httpThread.isRunning()) {
					startTime = System.currentTimeMillis();

					while (httpThread != null && httpThread.isRunning()) {
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							;
						}

						// On this timeout the earlier request is cancelled and "" is returned
						// without sending path at all. httpThread still points at the cancelled
						// thread, whose running flag is now false, so the next call goes straight
						// to a new request.
						if (httpThread != null && msTimeout != -1
								&& System.currentTimeMillis() - startTime > msTimeout) {
							httpThread.cancel();
							Log.i("com.gardenor.aw1.Utils", "com.gardenor.aw1.Utils getThreadHttpValueresult1rear=["
									+ "" + "]getThreadHttpValuepath1rear=[" + path + "]");
							return strResult;
						}
					}
				}

				// Any thread still referenced here has finished, because its running flag is
				// false.
				if (httpThread != null) {
					httpThread = null;
				}

				// The worker uses the same msTimeout for its connect and read timeouts, so a reply
				// usually arrives or fails near this method's own deadline.
				httpThread = new Utils.HttpGetThread(path, msTimeout);
				httpThread.start();
				startTime = System.currentTimeMillis();

				// running starts true in the constructor, so this loop waits even if the worker
				// has not been scheduled yet.
				while (httpThread != null && httpThread.isRunning()) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						;
					}

					if (httpThread != null && msTimeout != -1
							&& System.currentTimeMillis() - startTime > msTimeout) {
						// cancel interrupts and then joins, so this call blocks until the worker's
						// run returns.
						httpThread.cancel();
						httpThread = null;
						Log.i("com.gardenor.aw1.Utils", "com.gardenor.aw1.Utils getThreadHttpValueresult2rear=["
								+ "" + "]getThreadHttpValuepath2rear=[" + path + "]");
						return strResult;
					}
				}

				// result is read only after running became false, and run writes result before the
				// volatile write of running, so the value written by the worker is visible here.
				if (httpThread != null) {
					strResult = httpThread.getResult();
					httpThread = null;
				}

				Log.i("com.gardenor.aw1.Utils", "com.gardenor.aw1.Utils getThreadHttpValueresult3rear=[" + strResult
						+ "]getThreadHttpValuepath3rear=[" + path + "]");
				return strResult;
			}
		} else {
			return "";
		}
	}

	/**
	 * Opens path with connect and read timeouts both set to msTimeout and returns only the first
	 * line of the body, decoded with the platform default charset. It returns "" when path is not
	 * an http or https URL, when the body is empty, or when any exception occurs. Errors are
	 * logged, never thrown.
	 */
	public static String readHttpFirstLine(String path, long msTimeout) {
		if (!URLUtil.isNetworkUrl(path)) {
			return "";
		} else {
			String strResult = "";


			try {
				URL url = new URL(path);
				Log.e("test", "GO===============  " + path + " ======================");
				URLConnection urlConn = url.openConnection();
				urlConn.setConnectTimeout((int) msTimeout);
				urlConn.setReadTimeout((int) msTimeout);
				urlConn.connect();
				InputStream inputStream = urlConn.getInputStream();
				if (inputStream == null) {
					return "";
				} else {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					try {
						strResult = reader.readLine();
					} finally {
						// Both closes run even if readLine throws; that exception then reaches the
						// catches below and strResult stays "".
						reader.close();
						inputStream.close();
					}
					// An empty body has no first line
					if (strResult == null) {
						strResult = "";
					}
				}
			} catch (MalformedURLException e) {
				Log.e("test", "GO ERROR===============  " + path + " ======================");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("test", "GO ERROR===============  " + path + " ======================");
				e.printStackTrace();
			} catch (Throwable e) {
				Log.e("test", "GO ERROR===============  " + path + " ======================");
			}

			return strResult;
		}
	}

	/**
	 * acquireWifiLock acquires its lock once per creation, so this single release balances it.
	 * Nulling the field lets the next acquireWifiLock create a fresh lock.
	 */
	public static void releaseWifiLock() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}

	}

	public static void setInitialRequest(boolean initialRequest) {
		Utils.initialRequest = initialRequest;
	}

	public static boolean isInitialRequest() {
		return initialRequest;
	}

	public static void setInitialDatetimeAutoRequested(boolean initialDatetimeAutoRequested) {
		Utils.initialDatetimeAutoRequested = initialDatetimeAutoRequested;
	}

	public static boolean isInitialDatetimeAutoRequested() {
		return initialDatetimeAutoRequested;
	}

	public static void setFrontConnected(boolean connected) {
		frontConnected = connected;
		System.out.println("XXXXXXX sFrontConnected=" + frontConnected);
	}

	public static boolean isFrontConnected() {
		return frontConnected;
	}

	public static void setRearIp(String ip) {
		rearIp = ip;
		rearBaseUrl = "http://" + rearIp;
		System.out.println("XXXXXXX sRearHttpAddress=" + rearBaseUrl);
	}

	public static void setRearConnected(boolean connected) {
		rearConnected = connected;
		System.out.println("XXXXXXX sRearConnected=" + rearConnected);
	}

	public static boolean isRearConnected() {
		return rearConnected;
	}

	public static String getDefaultBaseUrl() {
		return defaultBaseUrl;
	}

	public static String getRearBaseUrl() {
		return rearBaseUrl;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static String getHost() {
		return host;
	}

	public static String getDefaultIp() {
		return defaultIp;
	}

	public static String getRearIp() {
		return rearIp;
	}

	public static void useDefaultUrl() {
		baseUrl = defaultBaseUrl;
		host = defaultIp;
		usingDefaultUrl = true;
		usingRearUrl = false;
		System.out.println("XXXXXXX HTTP_BASIC_URL=" + baseUrl);
	}

	/**
	 * If setRearIp has not run, rearBaseUrl and rearIp are still empty, so baseUrl and host both
	 * become "".
	 */
	public static void useRearUrl() {
		baseUrl = rearBaseUrl;
		host = rearIp;
		usingDefaultUrl = false;
		usingRearUrl = true;
		System.out.println("XXXXXXX HTTP_BASIC_URL=" + baseUrl);
	}

	public static boolean isUsingDefaultUrl() {
		return usingDefaultUrl;
	}

	/**
	 * Reads a key=value document from urlstring into iniValues, splitting each line at its first
	 * '='. "SIZE=" stores an empty value, and "URL=a=b" stores "a=b" under URL. Later lines and
	 * later fetches overwrite earlier values for the same key. Returns false for a non-network
	 * URL, a null stream or an I/O error, and true otherwise, even when no line was usable. Lines
	 * read before a failure stay in the map.
	 */
	private static boolean fetchIniIntoMap(String urlstring, long msTimeout) {
		if (!URLUtil.isNetworkUrl(urlstring)) {
			return false;
		} else {
			boolean result = true;

			try {
				URL url = new URL(urlstring);
				URLConnection urlConn = url.openConnection();
				urlConn.setConnectTimeout((int) msTimeout);
				urlConn.setReadTimeout((int) msTimeout);
				urlConn.connect();
				InputStream inputStream = urlConn.getInputStream();
				if (inputStream == null) {
					return false;
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				try {
					String line;
					while ((line = reader.readLine()) != null) {
						String key = null;
						String value = "";
						int index = line.indexOf('=');
						// index > 0 skips lines with no '=' and lines whose key would be empty.
						if (index > 0) {
							key = line.substring(0, index);
							++index;
							if (index < line.length()) {
								value = line.substring(index);
							}

							iniValues.put(key, value);
						}
					}
				} finally {
					// A failure while closing does not change the result
					try {
						reader.close();
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (MalformedURLException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Same parsing and results as fetchIniIntoMap, but it fills altIniValues, so two update
	 * descriptions can be held at once.
	 */
	private static boolean fetchAltIniIntoMap(String urlstring, long msTimeout) {
		if (!URLUtil.isNetworkUrl(urlstring)) {
			return false;
		} else {
			boolean result = true;

			try {
				URL url = new URL(urlstring);
				URLConnection urlConn = url.openConnection();
				urlConn.setConnectTimeout((int) msTimeout);
				urlConn.setReadTimeout((int) msTimeout);
				urlConn.connect();
				InputStream inputStream = urlConn.getInputStream();
				if (inputStream == null) {
					return false;
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				try {
					String line;
					while ((line = reader.readLine()) != null) {
						String key = null;
						String value = "";
						int index = line.indexOf('=');
						if (index > 0) {
							key = line.substring(0, index);
							++index;
							if (index < line.length()) {
								value = line.substring(index);
							}

							altIniValues.put(key, value);
						}
					}
				} finally {
					// A failure while closing does not change the result
					try {
						reader.close();
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (MalformedURLException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Returns true only when the active network is Wi-Fi; it does not check which access point. No
	 * active network gives null info and so false.
	 */
	public static boolean isWifiConnected(Context act) {

		ConnectivityManager conMan = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = conMan.getActiveNetworkInfo();
		if(null==activeNetInfo){
			Log.i("com.gardenor.aw1.Utils","activeNetInfo = null");
			return false;
		}else{
			int netType = activeNetInfo.getType();
			if (netType== ConnectivityManager.TYPE_WIFI) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Decides whether the phone is joined to one of the unit's access points. It first checks the
	 * SSID; if that does not match, it asks the unit at the default address for its info line,
	 * which can block up to 4 s on the second slot. wfm is only checked for null; the WifiManager
	 * actually queried comes from act.
	 */
	public static boolean isConnectedToGardenorAp(WifiManager wfm,Context act) {
		if (wfm == null) {
			Log.e("test","wifimanager null");
			return false;
		}

		WifiManager wifiManager = (WifiManager) act
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			Log.e("test","wifiInfo null");
			return false;
		}
		if (!wifiManager.isWifiEnabled()) {
			Log.e("test","isWifiEnabled null");
			return false;
		}
		if (act != null && isWifiConnected(act)) {
				// getSSID commonly returns the name wrapped in double quotes;
				// isGardenorDeviceName's second check handles the leading one.
				String strSSID = wifiInfo.getSSID();
			Log.d("com.gardenor.aw1.Utils","com.gardenor.aw1.Utils strName-------------------------------------"+strSSID);
			if (strSSID == null) {
				return false;
			}

			if (isGardenorDeviceName(strSSID)) {
				return true;
			}

			// This fallback still counts the phone as connected when the SSID does not match but
			// the unit answers over HTTP with a known prefix.
			String strDeviceInfo = getDeviceInfo();
			if (strDeviceInfo.isEmpty()) {
				return false;
			}
			return isGardenorDeviceName(strDeviceInfo);

		} else {
			if (act == null) {
				Log.e("test", "context  is null");
			}
			return false;
		}
	}

	/**
	 * Removes only a leading double quote; a trailing one stays, so "\"X\"" becomes "X\"".
	 */
	public static String stripQuote(String strSSID) {
		if (strSSID.startsWith("\"")) {
			String strHead = "\"";
			int indexStart = strHead.length();
			strSSID = strSSID.substring(indexStart);
			Log.d("strName","strName=================="+strSSID);
		}
		return strSSID;
	}

	/**
	 * Accepts a name that starts with any of the three model prefixes, either directly or after
	 * dropping its first character. A quoted SSID therefore also matches.
	 */
	public static boolean isGardenorDeviceName(String ssid) {
		if ((ssid.startsWith("GARDENOR-AW1")) || (ssid.startsWith("GARDENOR-AW2")) || (ssid.startsWith("GARDENOR-AQ2"))) {
			return true;
		}

		// The SSID may start with a quote; check again without the first character
		String strSsidFilter = ssid.substring(1);
		if ( (strSsidFilter.startsWith("GARDENOR-AW1")) ||
				(strSsidFilter.startsWith("GARDENOR-AW2")) ||
				(strSsidFilter.startsWith("GARDENOR-AQ2")) ) {
			return true;
		}

		return false;

	}

	public static boolean fileExists(File file) {
		if (file != null && file.exists()){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Checks a file's MD5 against a 32-character hex string. The hex is decoded pair by pair into
	 * 16 bytes; "ff" or "FF" parses to 255, and the cast gives byte -1, matching the signed digest
	 * byte. The file is hashed in 1 MiB chunks, and the arrays are compared with
	 * MessageDigest.isEqual. A null hash, a missing file, a wrong length or a read failure gives
	 * false.
	 */
	public static boolean verifyFileMd5(String path, String strHash) {
		if (strHash == null) {
			return false;
		}

		File file = new File(path);
		if (!fileExists(file)) {
			return false;
		}

		if (strHash.length() != 32) {
			System.out.println("wrong input length " + strHash.length());
			return false;
		}

		byte[] testArray = new byte[strHash.length() / 2];
		for (int i = 0; i < testArray.length; i++) {
			String strByte = strHash.substring(i * 2, (i + 1) * 2);
			try {
				testArray[i] = (byte) Integer.parseInt(strByte, 16);
			} catch (NumberFormatException e) {
				System.out.print(e);
				e.printStackTrace();
			}
		}

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(path);
			final int readbuf_size = 1024 * 1024;
			byte[] dataBytes = new byte[readbuf_size];

			int nread = 0;
			// read returns how many bytes it filled, and only those are hashed; -1 marks the end
			// of the file.
			while ((nread = fis.read(dataBytes)) != -1) {
				md5.update(dataBytes, 0, nread);
			}
			fis.close();

			byte[] mdbytes = md5.digest();
			if (mdbytes == null) {
				return false;
			}

			System.out.println("Digest length=" + mdbytes.length);
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				// The hex string is built only for logging; the match itself compares bytes.
				hexString.append(String.format("%02X", 0xFF & mdbytes[i]));
			}
			System.out.println("Digest(in hex format):: " + hexString.toString());

			boolean bEqual = MessageDigest.isEqual(mdbytes,
					testArray);
			System.out.println("Digest(bEqual):: " + bEqual);
			Log.d("path", "path=[" + path + "]strHash[" + strHash + "]");
			return bEqual;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * File.length returns 0 for a file that does not exist.
	 */
	public static long getFileLength(File file) {
		return file.length();
	}

	/**
	 * Uses the second slot with a 4000 ms limit.
	 */
	public static String getSecondThreadHttpValue(String path) {
		return getSecondThreadHttpValueWithTimeout(path, 4000);
	}

	/**
	 * Returns the text after the first '='. "cw_rear_connected=1" gives "1" and "a=b=c" gives
	 * "b=c". Null input, no '=', or '=' at position 0 gives "".
	 */
	public static String getValueAfterEquals(String strLine) {
		if (strLine == null) {
			return "";
		}
		int indexEquals = strLine.indexOf("=");
		if (indexEquals <= 0) {
			return "";
		}

		indexEquals++;
		String strValue = strLine.substring(indexEquals);
		return strValue;
	}

	/**
	 * Same waiting, timeout and cancel rules as getThreadHttpValueWithTimeout, but on
	 * secondHttpThread. A call here never cancels or waits on a first-slot request.
	 */
	public static String getSecondThreadHttpValueWithTimeout(String path, int msTimeout) {
		String strResult = "";
		long startTime;
		if (path != null) {
			if (path.length() == 0) {
				return "";
			} else {
				// Wait for a request still in flight; give up if it exceeds the timeout
				if (secondHttpThread != null && secondHttpThread.isRunning()) {
					startTime = System.currentTimeMillis();

					while (secondHttpThread != null && secondHttpThread.isRunning()) {
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							;
						}

						if (secondHttpThread != null && msTimeout != -1
								&& System.currentTimeMillis() - startTime > msTimeout) {
							secondHttpThread.cancel();
							Log.i("com.gardenor.aw1.Utils", "com.gardenor.aw1.Utils getThreadHttpValueresult1=["
											+ "" + "]getThreadHttpValuepath1=[" + path + "]");
							return strResult;
						}
					}
				}

				if (secondHttpThread != null) {
					secondHttpThread = null;
				}

				secondHttpThread = new Utils.HttpGetThread(path, msTimeout);
				secondHttpThread.start();
				startTime = System.currentTimeMillis();

				while (secondHttpThread != null && secondHttpThread.isRunning()) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						;
					}

					if (secondHttpThread != null && msTimeout != -1
							&& System.currentTimeMillis() - startTime > msTimeout) {
						secondHttpThread.cancel();
						secondHttpThread = null;
						Log.i("com.gardenor.aw1.Utils", "com.gardenor.aw1.Utils getThreadHttpValueresult2=["
								+ "" + "]getThreadHttpValuepath2=[" + path + "]");
						return strResult;
					}
				}

				if (secondHttpThread != null) {
					strResult = secondHttpThread.getResult();
					secondHttpThread = null;
				}

				Log.i("com.gardenor.aw1.Utils", "com.gardenor.aw1.Utils getThreadHttpValueresult3=[" + strResult
						+ "]getThreadHttpValuepath3=[" + path + "]");
				return strResult;
			}
		} else {
			return "";
		}
	}

	/**
	 * Creates and acquires a lock only when none is held, so repeated calls still leave exactly
	 * one acquisition for releaseWifiLock to undo.
	 */
	public static void acquireWifiLock(Context context) {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The application context keeps the manager from being tied to the calling component.
			wifiLock = wifiManager.createWifiLock("SmartManager_WifiWakeLock");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
	}

	/**
	 * UTF-8 form encoding, so "a b&c" becomes "a+b%26c". Returns "" only if UTF-8 were
	 * unsupported.
	 */
	public static String urlEncode(String strValue) {
		String strUtf8 = "";
		try {
			strUtf8 = URLEncoder.encode(strValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strUtf8;
	}

	/**
	 * Reverses urlEncode, so "a+b%26c" becomes "a b&c". A malformed % escape throws
	 * IllegalArgumentException, which this method does not catch.
	 */
	public static String urlDecode(String strValue) {
		String strUtf8 = "";
		try {
			strUtf8 = URLDecoder.decode(strValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strUtf8;
	}

	/**
	 * Compares versions laid out as six digits, one separator character, then a number. Characters
	 * 0–5 form the major part, character 6 is skipped, and the rest is the minor part. For
	 * "100203.9" against "100203.12" the majors are equal and 9 < 12, so the result is true; a
	 * plain string comparison would say otherwise. Both strings need at least seven characters,
	 * and a non-numeric part gives false.
	 */
	public static boolean isVersionLower(String currentVersion,
										 String latestVersion) {
		if (currentVersion == null || latestVersion == null) {
			return false;
		}

		int current_major, current_minor;
		int latest_major, latest_minor;
		try {
			current_major = Integer.parseInt(currentVersion.substring(0, 6));
			current_minor = Integer.parseInt(currentVersion.substring(7));
			latest_major = Integer.parseInt(latestVersion.substring(0, 6));
			latest_minor = Integer.parseInt(latestVersion.substring(7));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		if (current_major < latest_major) {
			return true;
		} else if (current_major == latest_major) {
			if (current_minor < latest_minor) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Same parsing and comparison as isVersionLower: true only when currentVersion is strictly
	 * older.
	 */
	public static boolean isVersionBefore(String currentVersion,
										  String latestVersion) {
		if (currentVersion == null || latestVersion == null) {
			return false;
		}

		int current_major, current_minor;
		int latest_major, latest_minor;
		try {
			current_major = Integer.parseInt(currentVersion.substring(0, 6));
			current_minor = Integer.parseInt(currentVersion.substring(7));
			latest_major = Integer.parseInt(latestVersion.substring(0, 6));
			latest_minor = Integer.parseInt(latestVersion.substring(7));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		if (current_major < latest_major) {
			return true;
		} else if (current_major == latest_major) {
			if (current_minor < latest_minor) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the cached info line if it already starts with a model prefix. Otherwise it asks the
	 * default unit for cw_getinfo.htm on the second slot, waiting up to 4 s, and caches whatever
	 * comes back. An empty reply is therefore tried again on the next call.
	 */
	public static String getDeviceInfo() {
		if ( (deviceInfo.startsWith("GARDENOR-AW1")) ||
				(deviceInfo.startsWith("GARDENOR-AW2")) ||
				(deviceInfo.startsWith("GARDENOR-AQ2")) ) {
			return deviceInfo;
		} else {
			final int TIME_OUT_MILLISEC = 4000;
			String url = getDefaultBaseUrl() + "/cw_getinfo.htm";
			deviceInfo = Utils.getSecondThreadHttpValueWithTimeout(url, TIME_OUT_MILLISEC);
			Log.d("com.gardenor.aw1.Utils","getDeviceInfoUtils===================================="+deviceInfo);
			return deviceInfo;
		}
	}

	/**
	 * Maps the info line's prefix to a short model name and falls back to "Auto Capsule" when none
	 * matches, including after a failed fetch. It may trigger getDeviceInfo's network request.
	 */
	public static String getModelName() {
		deviceInfo = getDeviceInfo();
		if (deviceInfo.startsWith("GARDENOR-AW1")) {
			modelName = "AW1";
		} else if (deviceInfo.startsWith("GARDENOR-AW2")) {
			modelName = "AW2";
		} else if (deviceInfo.startsWith("GARDENOR-AQ2")) {
			modelName = "AQ2";
		} else {
			modelName = "Auto Capsule";
		}

		return modelName;
	}

	/**
	 * Picks one of the SettingsActivity URLs by language code, ignoring case: ko, ru, ja, or any
	 * other code for the fallback. strLan must not be null.
	 */
	public static String getAw1VersionInfoUrl(String strLan) {
		String retValue = "";
		if (strLan.equalsIgnoreCase("ko")) {
			retValue = SettingsActivity.urlAw1Default;
		} else if (strLan.equalsIgnoreCase("ru")) {
			retValue = SettingsActivity.urlAw1Russian;
		} else if (strLan.equalsIgnoreCase("ja")) {
			retValue = SettingsActivity.urlAw1Japanese;
		} else {
			retValue = SettingsActivity.urlAw1English;
		}
		return retValue;
	}

	/**
	 * Same language selection as getAw1VersionInfoUrl, over a different set of URLs.
	 */
	public static String getAw2VersionInfoUrl(String strLan) {
		String retValue = "";
		if (strLan.equalsIgnoreCase("ko")) {
			retValue = SettingsActivity.urlAw2Korean;
		} else if (strLan.equalsIgnoreCase("ru")) {
			retValue = SettingsActivity.urlAw2Russian;
		} else if (strLan.equalsIgnoreCase("ja")) {
			retValue = SettingsActivity.urlAw2Japanese;
		} else {
			retValue = SettingsActivity.urlAw2Default;
		}
		return retValue;
	}

	/**
	 * Same language selection as getAw1VersionInfoUrl, over a different set of URLs.
	 */
	public static String getAq2VersionInfoUrl(String strLan) {
		String retValue = "";
		if (strLan.equalsIgnoreCase("ko")) {
			retValue = SettingsActivity.urlAq2Korean;
		} else if (strLan.equalsIgnoreCase("ru")) {
			retValue = SettingsActivity.urlAq2Russian;
		} else if (strLan.equalsIgnoreCase("ja")) {
			retValue = SettingsActivity.urlAq2Japanese;
		} else {
			retValue = SettingsActivity.urlAq2English;
		}
		return retValue;
	}

	/**
	 * Logs every entry, then copies the five known keys into the ini fields. Call it after
	 * loadIni; a key absent from the map sets its field to null.
	 */
	public static void populateIniFields() {
		Iterator<String> iterator = iniValues.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Log.v("key", key + ":" + iniValues.get(key));
		}
		iniVersion = iniValues.get("VERSION");
		iniUrl = iniValues.get("URL");
		iniVersionTag = iniValues.get("VERSION_TAG");
		iniSize = iniValues.get("SIZE");
		iniHash = iniValues.get("HASH");
	}

	/**
	 * Same as populateIniFields, but it reads altIniValues and is meant to follow loadAltIni.
	 */
	public static void populateAltIniFields() {
		Iterator<String> iterator = altIniValues.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Log.v("key", key + ":" + altIniValues.get(key));
		}
		altIniVersion = altIniValues.get("VERSION");
		altIniUrl = altIniValues.get("URL");
		altIniVersionTag = altIniValues.get("VERSION_TAG");
		altIniSize = altIniValues.get("SIZE");
		altIniHash = altIniValues.get("HASH");
	}

	/**
	 * Asks the default unit whether a rear unit is attached. Only the value "1" after '=' leads to
	 * a second query for the rear IP, which is stored with setRearIp; any other text or an empty
	 * reply counts as no. The connected flag is set either way, but an earlier rear IP is kept on
	 * a no. Both queries use the first slot and can each block up to 4 s.
	 */
	public static boolean checkRearConnected(Context context) {
		String strRcValue;
		String strRcEqualsValue;
		boolean result = false;

		strRcValue = getThreadHttpValue(getDefaultBaseUrl() + "/cw_getvalue.htm?"
				+ "cw_rear_connected");
		strRcEqualsValue = getValueAfterEquals(strRcValue);
		if (strRcEqualsValue.compareToIgnoreCase("1") == 0) {
			result = true;
			String strIpValue;
			String strIpEqualsValue;
			strIpValue = getThreadHttpValue(getDefaultBaseUrl() + "/cw_getvalue.htm?"
					+ "cw_rear_ip_address");
			strIpEqualsValue = getValueAfterEquals(strIpValue);
			setRearIp(strIpEqualsValue);
		}

		setRearConnected(result);
		return result;
	}


	/**
	 * Runs one readHttpFirstLine call. running starts true, so pollers that check right after
	 * start() wait instead of reading the still-null result.
	 */
	static class HttpGetThread extends Thread {
		private volatile boolean running = true;
		private String url = null;
		private String result = null;
		private long timeout = 4000L;

		public HttpGetThread(String url, long timeout) {
			this.timeout = timeout;
			this.url = url;
		}

		/**
		 * Clears running, interrupts, then join waits for run to finish. The caller is therefore
		 * held until readHttpFirstLine returns.
		 */
		public void cancel() {
			this.running = false;

			try {
				this.interrupt();
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		public String getResult() {
			return this.result;
		}

		public boolean isRunning() {
			return this.running;
		}

		/**
		 * run writes result before the volatile write of running; this order is what lets a poller
		 * that sees running false also see result.
		 */
		@Override
		public void run() {
			this.result = Utils.readHttpFirstLine(this.url, this.timeout);
			this.running = false;
		}
	}

	/**
	 * Runs fetchAltIniIntoMap once with the same running/result handshake as HttpGetThread. It has
	 * no cancel, so a poller always waits for the fetch to end.
	 */
	public static class AltIniFetchThread extends Thread {
		private volatile boolean running = true;
		private String url = null;
		private boolean result = false;
		private long timeout = 5000L;

		public AltIniFetchThread(String url, long timeout) {
			this.url = url;
			this.timeout = timeout;
		}

		public boolean getResult() {
			return this.result;
		}

		public boolean isRunning() {
			return this.running;
		}

		@Override
		public void run() {
			this.result = Utils.fetchAltIniIntoMap(this.url, this.timeout);
			Log.d("getIni2", "getIni2222222222222222222222======================["+ this.url + "]");
			this.running = false;
		}
	}

	/**
	 * Fetches the alternate description into altIniValues on a worker and blocks, polling every
	 * 100 ms, until it finishes. There is no deadline here; only the fetch's own connect and read
	 * timeouts of msTimeout apply. A null or empty url gives false without starting a thread.
	 */
	public static boolean loadAltIni(String url, long msTimeout) {
		Log.d("ParseVerRequestShort2","ParseVerRequestShort22222222222222222222222222222======================["+ url+"]");
		if (url == null) {
			return false;
		} else if (url.length() == 0) {
			return false;
		} else {
			if (altIniThread != null) {
				altIniThread = null;
			}

			altIniThread = new Utils.AltIniFetchThread(url, msTimeout);
			altIniThread.start();

			while (altIniThread.isRunning()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					;
				}
			}

			boolean result = altIniThread.getResult();
			altIniThread = null;
			return result;
		}
	}

	/**
	 * Same handshake as AltIniFetchThread, but it fills iniValues through fetchIniIntoMap.
	 */
	public static class IniFetchThread extends Thread {
		private volatile boolean running = true;
		private String url = null;
		private boolean result = false;
		private long timeout = 5000L;

		public IniFetchThread(String url, long timeout) {
			this.url = url;
			this.timeout = timeout;
		}

		public boolean getResult() {
			return this.result;
		}

		public boolean isRunning() {
			return this.running;
		}

		@Override
		public void run() {
			this.result = Utils.fetchIniIntoMap(this.url, this.timeout);
			Log.d("getIni", "getIniutillllllllllll======================["+ this.url + "]");
			this.running = false;
		}
	}

	/**
	 * Same blocking pattern and results as loadAltIni, writing into iniValues; follow it with
	 * populateIniFields.
	 */
	public static boolean loadIni(String url, long msTimeout) {
		Log.d("ParseVerRequestShort","ParseVerRequestShort1111111111111111111111======================["+ url+"]");
		if (url == null) {
			return false;
		} else if (url.length() == 0) {
			return false;
		} else {
			if (iniThread != null) {
				iniThread = null;
			}

			iniThread = new Utils.IniFetchThread(url, msTimeout);
			iniThread.start();

			while (iniThread.isRunning()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					;
				}
			}

			boolean result = iniThread.getResult();
			iniThread = null;
			return result;
		}
	}

	/**
	 * Sends the phone's local time to the default unit as cw_datetime_auto=Y/M/D/H:M:S on the
	 * second slot with a 1 s limit. Calendar.MONTH counts from 0, hence the +1. Fields are not
	 * zero-padded, so seven minutes past the hour is sent as "7". True means only that a non-empty
	 * first line came back; its content is not checked.
	 */
	public static boolean syncDeviceTime() {
		StringBuffer get = new StringBuffer();
		Calendar cal;

		cal = Calendar.getInstance();
		get.append("cw_datetime_auto=" + cal.get(Calendar.YEAR) + "/"
				+ (cal.get(Calendar.MONTH) + 1) + "/"
				+ cal.get(Calendar.DAY_OF_MONTH) + "/"
				+ cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
		final String path = "/cw_setvalue.htm?" + get;

		final int TIME_OUT_MILLISEC = 1000;
		// Always targets the default unit, whatever useRearUrl has set.
		String url = defaultBaseUrl + path;

		String strResult = Utils.getSecondThreadHttpValueWithTimeout(url, TIME_OUT_MILLISEC);
		if ((strResult == null) || (strResult.length() == 0)) {
			return false;
		}
		return true;

	}

	/**
	 * Free bytes are free blocks times block size. The cast to long before multiplying keeps large
	 * totals: 2,000,000 blocks of 4096 bytes is 8,192,000,000, beyond the int range.
	 */
	public static long getFreeStorageBytes() {
		StatFs sfs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long freeSpaceBytes = (long) sfs.getFreeBlocks() * sfs.getBlockSize();
		return freeSpaceBytes;
	}
}
