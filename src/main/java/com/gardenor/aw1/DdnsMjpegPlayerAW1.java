/*
 * Plays a live MJPEG stream from the camera server whose base URL and password are held in
 * DdnsStreamingAW1, and lets the user switch stream quality or open the server's web page.
 * onResume starts the stream and reads getquality.html to set the quality toggle, while onPause
 * stops playback and releases the Wi-Fi lock. A toggle click stops playback and sends
 * setquality.html through SetQualityTask, which restarts the stream once the reply comes back.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DdnsMjpegPlayerAW1 extends Activity {
	private MjpegView mjpegView;
	private ToggleButton qualityToggle;
	private Button webButton;
	private Context context;
	/**
	 * onResume sets this false before calling startStream, which sets it true again, so every
	 * resume that reaches it restarts playback.
	 */
	private boolean streamReady = true;

	/**
	 * Sends one quality command on a worker thread while a non-cancelable progress dialog covers
	 * the screen, then restarts the stream and dismisses the dialog on the UI thread.
	 */
	public class SetQualityTask extends AsyncTask {
		String result;

		ProgressDialog progressDialog;
		String statusText = "";
		int retryCount = 0;
		float progressFraction = 0;

		/**
		 * params[0] is the complete setquality URL; the reply is stored only for the log line, and
		 * the null return arrives in onPostExecute as a null Integer.
		 */
		protected Integer sendCommand(Object... params) {
			result = Utils.getSecondThreadHttpValue(params[0].toString());

			publishProgress(new Integer[] { 0 });
			return null;
		}

		protected void reportProgress(Integer... values) {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendCommand(params);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Integer) result);
		}

		/**
		 * Runs regardless of the server's reply; the stream restarts before the dialog goes away.
		 */
		protected void handleResult(Integer result) {
			Log.d("command11", "command________________" + this.result);
			startStream();
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DdnsMjpegPlayerAW1.this);
			String loadingMsg = getString(R.string.loading_msg);
			progressDialog.setMessage(loadingMsg);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			reportProgress((Integer[]) values);
		}
	}

	/**
	 * Given to the MjpegView, so its messages land here on the UI thread; codes 200 and 4444 show
	 * the cannot-connect toast and close the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 200 || msg.what == 4444) {
				Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");

				showConnectFailure();
			}
			super.handleMessage(msg);
		}
	};

	// Returns the last line of the response, or an empty string if nothing could be read.
	private String readLastLine(String url) {
		String result = "";
		String line = "";

		// Anything but an http or https URL returns "" without opening a connection.
		if (!URLUtil.isNetworkUrl(url))
			return result;

		InputStream is = null;
		BufferedReader br = null;

		try {
			URL connectUrl = new URL(url);
			URLConnection urlConn = connectUrl.openConnection();

			// Connecting and reading each stop after 3000 ms, limiting how long onResume holds the
			// UI thread.
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(3000);
			urlConn.connect();

			is = urlConn.getInputStream();

			if (is == null) {
				return result;
			}

			br = new BufferedReader(new InputStreamReader(is));

			// Each line replaces result, so a body of "a", "b", "1" returns "1"; if reading fails
			// midway, the last line read so far is returned.
			while ((line = br.readLine()) != null) {
				Log.d("key", "key=====================" + line);
				result = line;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void showConnectFailure() {
		Toast.makeText(context,
				R.string.cannot_connect_msg,
				Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * The password passes through DdnsStreamingRear.encodeQueryValue before it is appended to the
	 * liveview.mjpg URL.
	 */
	public void startStream() {
		mjpegView.startFrameReader(handler, DdnsStreamingAW1.baseUrl
				+ "/liveview.mjpg?pass=" + DdnsStreamingRear.encodeQueryValue(DdnsStreamingAW1.password));
		streamReady = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// Allowing network on the UI thread lets the blocking getquality read in onResume run
		// without a StrictMode violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.liveview_view);

		mjpegView = (MjpegView) findViewById(R.id.mjpeg_view);
		mjpegView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (qualityToggle.getVisibility() == View.VISIBLE) {
					qualityToggle.setVisibility(View.INVISIBLE);
					webButton.setVisibility(View.INVISIBLE);
				} else {
					qualityToggle.setVisibility(View.VISIBLE);
					webButton.setVisibility(View.VISIBLE);
				}
			}
		});

		mjpegView.setHandler(handler);

		qualityToggle = (ToggleButton) findViewById(R.id.qualbtn);
		webButton = (Button) findViewById(R.id.webbtn);

		// Empty or "0" unchecks the toggle and any other integer, such as "1", checks it; a
		// non-numeric value makes parseInt throw.
		if (DdnsStreamingAW1.qualityResponse.length() == 0 || Integer.parseInt(DdnsStreamingAW1.qualityResponse) == 0) {
			qualityToggle.setChecked(false);
		} else {
			qualityToggle.setChecked(true);
		}

		qualityToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A ToggleButton changes its state before calling this listener, so checked sends
				// cqual=1 and unchecked sends cqual=0, each after stopping playback and releasing
				// the Wi-Fi lock.
				if (qualityToggle.isChecked()) {
					mjpegView.stopPlayback();
					Utils.releaseWifiLock();
					String st = DdnsStreamingAW1.baseUrl + "/setquality.html?cqual=1";
					Log.d("command", "command_____________________" + st);
					SetQualityTask setQualityTask = new SetQualityTask();
					setQualityTask.execute(new Object[] { DdnsStreamingAW1.baseUrl
							+ "/setquality.html?" + "pass="
							+ DdnsStreamingRear.encodeQueryValue(DdnsStreamingAW1.password) + "&cqual=1" });

				} else {
					if (qualityToggle.isChecked())
						return;
					else {
						mjpegView.stopPlayback();
						Utils.releaseWifiLock();
						String st = DdnsStreamingAW1.baseUrl + "/setquality.html?cqual=0";
						Log.d("command", "command______________________" + st);
						SetQualityTask setQualityTask = new SetQualityTask();
						setQualityTask.execute(new Object[] { DdnsStreamingAW1.baseUrl
								+ "/setquality.html?" + "pass="
								+ DdnsStreamingRear.encodeQueryValue(DdnsStreamingAW1.password) + "&cqual=0" });
					}
				}
			}
		});

		webButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(DdnsStreamingAW1.baseUrl + "/?pass="
						+ DdnsStreamingRear.encodeQueryValue(DdnsStreamingAW1.password)));

				startActivity(intent);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the Wi-Fi lock acquired in onResume.
		mjpegView.stopPlayback();
		Utils.releaseWifiLock();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Utils.acquireWifiLock(context);

		if (streamReady) {
			streamReady = false;

			startStream();
		}

		// Refreshed on every resume by the same rule as onCreate: "1" checks the toggle, "" or "0"
		// clears it.
		String qualityUrl = DdnsStreamingAW1.baseUrl + "/getquality.html";
		String quality = readLastLine(qualityUrl);

		if (quality.length() == 0 || Integer.parseInt(quality) == 0) {
			qualityToggle.setChecked(false);
		} else {
			qualityToggle.setChecked(true);
		}
	}
}
