/*
 * Login screen for reaching the rear camera over a DDNS address: a connect click sends the typed
 * password to the device's login_check page and, on success, opens the player and closes this
 * screen. The URL and password can be remembered in text files named with fileSuffix(), the
 * password encrypted with AesCrypto. onCreate restores the files and ticks the checkboxes when
 * they exist, and both a successful login and the back key write or delete the files to match the
 * checkboxes. Network calls run on the UI thread, which the StrictMode policy set in onCreate
 * permits.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DdnsStreamingRear extends Activity implements View.OnClickListener {

	private Button connectButton;
	private EditText urlEdit;
	private EditText passEdit;
	
	/**
	 * Static, so the values stay readable from other classes after finish(); set on every connect
	 * click and in onCreate, where ddnsPassword holds the still-encrypted file text until the next
	 * click.
	 */
	static String ddnsUrl;
	static String ddnsPassword;
	
	private String encryptedPwd;
	private CheckBox saveUrlCheck;
	private CheckBox savePwdCheck;

	private String loginUrl;
	/**
	 * Last line returned by getquality.html, fetched on every connect click whatever the login
	 * result; "" if that request fails.
	 */
	static String qualityResponse;

	/**
	 * Percent-encodes with UTF-8, e.g. "a b&c" becomes "a+b%26c"; UTF-8 is always supported, so
	 * the checked exception is rethrown unchecked rather than declared.
	 */
	static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// Returns the last line of the response, or "" when the URL cannot be opened
	private String fetchResponse(String url) {
		String result = "";
		InputStream is = null;
		String line = "";
		
		// Anything that isn't an http or https URL, such as an address typed without a scheme,
		// yields "" without a connection attempt.
		if(!URLUtil.isNetworkUrl(url)) {
				return result;
			}
		
		try {
			URL connectUrl = new URL(url);
			URLConnection uc = connectUrl.openConnection();
			// Connect and read waits are each capped at 3 seconds, so an unreachable device gives
			// up within a bounded time.
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			uc.connect();
			is = uc.getInputStream();
		} 
		catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		
		try {
			// Any connect failure leaves is null and is reported as "", which onClick treats as a
			// failed login.
			if(is == null) {
				return result;
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			// Each line overwrites result, so a reply of "x\n1" yields "1" and an empty body
			// yields "".
			while ((line = br.readLine()) != null) {
				result = line;
				Log.d("key","key====================="+result);
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(is != null) {
					is.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	// The remembered URL and password files are ddns_url<suffix>.txt and ddns_pwd<suffix>.txt
	protected String fileSuffix() {
		return "_rear";
	}

	// DdnsStreaming and DdnsStreamingAW1 override this to open their own players
	protected void openPlayer() {
		Intent intent = new Intent(getApplicationContext(), DdnsMjpegPlayerRear.class);
		startActivity(intent);
	}

	public void bindViews() {
		connectButton = (Button) findViewById(R.id.ddns_connect_rear);
		connectButton.setOnClickListener(this);
		
		saveUrlCheck = (CheckBox) findViewById(R.id.save_url_rear);
		saveUrlCheck.setOnClickListener(this);
		
		savePwdCheck = (CheckBox) findViewById(R.id.save_pwd_rear);
		savePwdCheck.setOnClickListener(this);
	}

	/**
	 * Writes the URL field as UTF-8 under MainActivity.versionDir, replacing earlier content; IO
	 * errors are only logged.
	 */
	public void saveUrl() {
		
		File ddnsUrlFile = new File(MainActivity.versionDir + "/ddns_url" + fileSuffix() + ".txt");
		try {
			FileOutputStream fosS = new FileOutputStream(ddnsUrlFile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fosS, "UTF8"));
			
			urlEdit = (EditText ) findViewById(R.id.urlEdtxt_rear);
			writer.write(urlEdit.getText().toString());
			
			writer.close();
			fosS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void savePassword() {
		
		File ddnsPwdFile = new File(MainActivity.versionDir + "/ddns_pwd" + fileSuffix() + ".txt");
		try {
			FileOutputStream fosS = new FileOutputStream(ddnsPwdFile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fosS, "UTF8"));
			
			try {
				passEdit = (EditText ) findViewById(R.id.ddns_passtxt_rear);
				// The file stores only this encrypted form; onCreate reverses it with
				// AesCrypto.decrypt.
				encryptedPwd = AesCrypto.encrypt(passEdit.getText().toString());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			writer.write(encryptedPwd);
			
			writer.close();
			fosS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the file's lines with no separator; a missing or unreadable file is logged and gives
	 * "".
	 */
	public String loadUrl() {
		String ret = "";

		try {
			InputStream inputStream = openFileInput("ddns_url" + fileSuffix() + ".txt");

			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (Exception e) {
			Log.e("makeTextFileee", e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same as loadUrl for the password file; the result is still encrypted.
	 */
	public String loadPassword() {
		String ret = "";

		try {
			InputStream inputStream = openFileInput("ddns_pwd" + fileSuffix() + ".txt");

			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (Exception e) {
			Log.e("makeTextFileee", e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	@Override
	public void onBackPressed() {
		
		// Leaving applies the checkboxes: a ticked box rewrites its file from the current field,
		// an unticked one deletes any saved file, so unticking then pressing back forgets the
		// value.
		if(saveUrlCheck.isChecked()) {
			saveUrl();
		} else if(!saveUrlCheck.isChecked()) {
			File ddnsUrlFile = new File(MainActivity.versionDir + "/ddns_url" + fileSuffix() + ".txt");
			if(ddnsUrlFile.exists()) {
				ddnsUrlFile.delete();
			}
		}
		
		if(savePwdCheck.isChecked()) {
			savePassword();
		} else if(!savePwdCheck.isChecked()) {
			File ddnsPwdFile = new File(MainActivity.versionDir + "/ddns_pwd" + fileSuffix() + ".txt");
			if(ddnsPwdFile.exists()) {
				ddnsPwdFile.delete();
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.ddns_connect_rear) {
			
			urlEdit = (EditText) findViewById(R.id.urlEdtxt_rear);
			passEdit = (EditText) findViewById(R.id.ddns_passtxt_rear);

			ddnsUrl = urlEdit.getText().toString();
			ddnsPassword = passEdit.getText().toString();
			loginUrl = ddnsUrl + "/login_check.html?pass=" + encodeQueryValue(ddnsPassword);

			String value = fetchResponse(loginUrl);
			// The quality page is queried before the login reply is examined, so qualityResponse
			// is refreshed even on a wrong password.
			qualityResponse = fetchResponse(ddnsUrl + "/getquality.html");
			// Reply codes: "" or "0" show the wrong-password dialog, "1" saves or forgets the
			// fields and opens the player, "9" reports the trial limit; any other number only
			// reaches the log.
			if(value == null || value.length()== 0 || Integer.parseInt(value) == 0) {
				new AlertDialog.Builder(this).setMessage(R.string.wrong_pass).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}}).show();
			} else if(Integer.parseInt(value) == 1) {
				
				// Same persist-or-delete step as onBackPressed, needed here because the task
				// finishes the activity without going through the back key.
				if(saveUrlCheck.isChecked()) {
					saveUrl();
				} else if(!saveUrlCheck.isChecked()) {
					File ddnsUrlFile = new File(MainActivity.versionDir + "/ddns_url" + fileSuffix() + ".txt");
					if(ddnsUrlFile.exists()) {
						ddnsUrlFile.delete();
					}
				}
				
				if(savePwdCheck.isChecked()) {
					savePassword();
				} else if(!savePwdCheck.isChecked()) {
					File ddnsPwdFile = new File(MainActivity.versionDir + "/ddns_pwd" + fileSuffix() + ".txt");
					if(ddnsPwdFile.exists()) {
						ddnsPwdFile.delete();
					}
				}
				StreamOpenTask sot = new StreamOpenTask();
				sot.execute();
				
			} else if(Integer.parseInt(value) == 9) {
				Toast.makeText(getApplicationContext(),"Exceeding of trial limit. try later",Toast.LENGTH_SHORT).show(); 
			}
			Log.d("value","value====================="+value);
			Log.d("value","value2====================="+qualityResponse);
		}
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ddns_rear_loginpage);
		bindViews();

		String strtmp = "";
		File ddnsUrlFile = new File(MainActivity.versionDir + "/ddns_url" + fileSuffix() + ".txt");
		// The checkboxes mirror whether each file exists, so a previously saved value comes back
		// pre-ticked.
		if(ddnsUrlFile.exists()) {
			saveUrlCheck.setChecked(true);
			ddnsUrl = loadUrl();
			Log.d("murl","strurl====================="+ddnsUrl);
			urlEdit = (EditText) findViewById(R.id.urlEdtxt_rear);
			if(ddnsUrl!=null) {
				urlEdit.setText(ddnsUrl);
			}
		} else {
			saveUrlCheck.setChecked(false);
		}
		
		File ddnsPwdFile = new File(MainActivity.versionDir + "/ddns_pwd" + fileSuffix() + ".txt");
		if(ddnsPwdFile.exists()) {
			savePwdCheck.setChecked(true);
			ddnsPassword = loadPassword();
			
			try {
				// If decryption throws, strtmp stays "" and the password field is set to an empty
				// string.
				strtmp = AesCrypto.decrypt(ddnsPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d("murl","strpwd=====================");
			passEdit = (EditText) findViewById(R.id.ddns_passtxt_rear);
			if(strtmp!=null) {
				passEdit.setText(strtmp);
			}
		} else {
			savePwdCheck.setChecked(false);
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog before doInBackground opens the player, then
	 * onPostExecute, on the UI thread, dismisses it.
	 */
	public class StreamOpenTask extends AsyncTask {
		ProgressDialog progressDialog;
		@Override 
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(DdnsStreamingRear.this);
			String massage = getString(R.string.connecting_msg);
			progressDialog.setMessage(massage);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected Object doInBackground(Object[] params) {
			return openStreamPage(params);
		}

		@Override
		protected void onProgressUpdate(Object [] params) {
			showProgress((Integer[]) params);
		}

		// No progress is shown
		protected void showProgress(Integer... params) {
		}

		/**
		 * 플레이어를 실행시킨다.
		 */
		protected Integer openStreamPage(Object ...params) {

			// finish() drops this login screen, so leaving the player doesn't return here; the
			// returned 1 reaches dismissDialog, which ignores it.
			openPlayer();
			DdnsStreamingRear.this.finish();
			return new Integer(1);
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissDialog((Integer)result);
		}

		protected void dismissDialog(Integer result) {
			progressDialog.dismiss();
		}
	}

}
