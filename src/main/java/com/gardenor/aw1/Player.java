/*
 * Lists recordings held on a connected camera, filters them by event type and by front or rear
 * camera, and downloads, deletes, streams or plays them. onResume posts message 3 to modeHandler,
 * which selects the front camera and starts ListTask; ListTask fetches the list over HTTP, turns
 * each valid name into a FileEntry in the static recordings list and binds it through
 * RecordingAdapter. Context-menu choices start the download and delete tasks, which share busy,
 * downloading, progressDialog and the "download" preference with the activity. loadBitmaps must
 * run before any thumbnail is set, because applyThumbnail sizes everything from normalBitmap.
 */
package com.gardenor.aw1;

import a.a.a.b_2;
import a.a.a.k;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Serves as its own listener for clicks, list-row taps and rear-connection checks, so every
 * button, toggle and row event lands in onClick, onItemClick or onRearConnectionChecked of this
 * class.
 */
public class Player extends Activity 
						implements View.OnClickListener, AdapterView.OnItemClickListener, ConnectionChecker.ConnectionListener {
	
	/**
	 * Set to true by DownloadAllTask.finishDownload once a batch ends; nothing in this class reads
	 * it.
	 */
	public static boolean ready = false;
	/**
	 * True from a download task's onPreExecute until its finish or cancel handler; while set, the
	 * filter toggles and modeHandler's messages 1 and 3 change nothing, so the list is not rebuilt
	 * under a running download.
	 */
	public static boolean downloading = false;
	/**
	 * Set only by the two download tasks; it blocks back-press exit and the download, stream,
	 * delete and re-download menu items. The delete tasks show progressDialog instead and leave it
	 * false.
	 */
	private boolean busy = false;
	/**
	 * Local root for files: downloads land in its /Recordings folder and thumbnails in
	 * /Recordings/Thumbnail as "<name>.png". Whether a recording counts as downloaded is decided
	 * only by a file of the same name existing there.
	 */
	private String storagePath = Environment.getExternalStorageDirectory()+"/AutoCapsule";
	
	WifiManager wifiManager;
	
	RecordingAdapter adapter;
	
	/**
	 * Rebuilt as a new list on every ListTask run; holds only the entries that passed the camera
	 * and type filters, sorted with FileEntryComparator.
	 */
	public static  ArrayList<FileEntry> recordings = new ArrayList<FileEntry>();
	
	/**
	 * Row positions of the list view index into this list, so context-menu positions and the
	 * DownloadTask and DeleteOneTask indices refer to it. After ListTask it is the very same
	 * object as recordings; after a search it is a separate subset.
	 */
	public static  ArrayList<FileEntry> filteredRecordings = new ArrayList<FileEntry>();
	/**
	 * Copy of the checked rows taken by the batch menu items for their size check; the batch tasks
	 * fetch the selection again from the adapter themselves.
	 */
	public static  ArrayList<FileEntry> selectedRecordings = new ArrayList<FileEntry>();
	public static  ArrayList<FileEntry> pendingRecordings = new ArrayList<FileEntry>();
	
	ProgressDialog progressDialog;
	
	private ListView listView;
	private ImageButton searchButton;
	private ImageButton menuButton;
	private EditText searchText;
	
	private DownloadNotification notifier;
	
	private ToggleButton allToggle;
	private ToggleButton normalToggle;
	private ToggleButton emergencyToggle;
	private ToggleButton protectToggle;
	static ToggleButton frontButton;
	static ToggleButton rearButton;
	
	private Context context;
	
	private DownloadTask downloadTask;
	private DownloadAllTask multiDownloadTask;
	private DeleteOneTask deleteTask;
	private DeleteAllTask multiDeleteTask;
	
	/**
	 * Created in onStart only when a two-camera model shows the front link up and the rear down;
	 * onPause closes and drops it, so each start begins a fresh check.
	 */
	private ConnectionChecker rearChecker;
	
	String deviceInfo = "";
	/**
	 * Bit 1 selects front recordings and bit 2 rear ones in ListTask; modeHandler sets it to 1 or
	 * 2.
	 */
	static int cameraMode = 1;
	/**
	 * Reset to 0 before each item of a batch download; the download tasks report storage shortage
	 * through their own errorCode fields, which shadow this one.
	 */
	static int errorCode = 0;
	final int connectTimeout = 10000;
	/**
	 * Read timeout in milliseconds for fetchList's connection.
	 */
	final int readTimeout = 10000;
	RelativeLayout superLayout;
	
	/**
	 * Preferences file "keepalive": "download" is 1 while a download task runs and 0 otherwise,
	 * and "touch" becomes 1 on any touch of the root layout.
	 */
	SharedPreferences preferences ;
	SharedPreferences.Editor preferenceEditor;

	
	/**
	 * Needs setContentView to have run, since it looks up every view from the layout; it ends by
	 * making the front and rear buttons clickable.
	 */
	public void initViews(){
		
		listView = (ListView) findViewById(R.id.listView1);
		searchButton = (ImageButton) findViewById(R.id.searchBtn1);
		searchButton.setOnClickListener(this);
		menuButton = (ImageButton) findViewById(R.id.menuBtn1);
		registerForContextMenu(menuButton);
		menuButton.setOnClickListener(this);
		searchText = (EditText) findViewById(R.id.searchTxt1);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Re-filters on every edit: each name has its dashes removed and must contain the
				// typed text, quoted so characters like '.' or '*' match literally. For example
				// typing "0304" keeps every name whose dash-free form contains "0304"; an empty
				// box matches every name.
				String keyword = searchText.getText().toString();
				filteredRecordings = new ArrayList<FileEntry>();
				for(int i=0; i<recordings.size(); i++){
					FileEntry recording = recordings.get(i);
					String removeDash = recording.fileName.replace("-", "");
					
					if(removeDash.matches(".*"+Pattern.quote(keyword)+".*")){
						filteredRecordings.add(recording);
					}
				}
				// Replaces the adapter outright instead of notifying it, so rows, positions and
				// checkbox display follow the new filteredRecordings list.
				adapter = new RecordingAdapter(getParent(), filteredRecordings);
				listView.setAdapter(adapter);
			}
		});
		allToggle = (ToggleButton) findViewById(R.id.toggle_all1);
		allToggle.setOnClickListener(this);
		
		normalToggle = (ToggleButton) findViewById(R.id.toggle_n1);
		normalToggle.setOnClickListener(this);
		
		emergencyToggle = (ToggleButton) findViewById(R.id.toggle_e1);
		emergencyToggle.setOnClickListener(this);
		
		protectToggle = (ToggleButton) findViewById(R.id.toggle_p1);
		protectToggle.setOnClickListener(this);
		
		registerForContextMenu(listView);
		listView.setOnItemClickListener(this);
		
		frontButton = (ToggleButton) findViewById(R.id.button_front);
		frontButton.setOnClickListener(this);
        rearButton = (ToggleButton) findViewById(R.id.button_rear);
        rearButton.setOnClickListener(this);
        
        // Only restores white text and clickability; visibility and enabled state are handled by
        // ListTask and the download tasks.
        enableModeButtons();
		
	}
	
	@Override	
	public void onRearConnectionChecked() {
		// Posts message 300 instead of touching views, so enableModeButtons runs on the thread
		// that created handler, which is the activity's main thread.
		handler.sendEmptyMessage(300);
	}
	
	
	/**
	 * Requires listView to already have an adapter, set by ListTask or a search; redraws rows from
	 * the current FileEntry fields such as progress, downloading and thumbnail.
	 */
	public void refreshList(){
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Two-press exit helper: startWait opens a window during which isWaiting is true, and the
	 * delayed message 0 closes it. Calling startWait again removes the pending message first, so
	 * the window restarts rather than ending early.
	 */
	private class ExitTimer extends Handler {
		private boolean mWaiting = false;
		
		public void startWait(int ms) {
			mWaiting = true;
			removeMessages(0);
			sendEmptyMessageDelayed(0, ms);
		}
		public boolean isWaiting() {
			return mWaiting;
		}
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 0 :
				mWaiting = false;
				break;
			}
		}
	}	
	
	private ExitTimer exitTimer = new ExitTimer();

	/**
	 * Exits only on a second back press within 2000 ms, and never while a download keeps busy set.
	 * Before leaving while joined to the camera's access point, it asks the camera for its
	 * always-on flag; a value of 0, or no value at all, sends the Wi-Fi-off request through
	 * WifiOffTask, while any other number leaves the camera's Wi-Fi running.
	 */
	@Override
	public void onBackPressed() {
		
		if(!busy){
			if(exitTimer.isWaiting()){
				if(Utils.isConnectedToGardenorAp(wifiManager, context)){
					String alwaysOnFlagUrl = Utils.getDefaultBaseUrl() + "/cw_getvalue.htm?cw_wifi_ap_always_on_flag";
					String alwaysOnFlag = Utils.getValueAfterEquals(Utils.getSecondThreadHttpValueWithTimeout(alwaysOnFlagUrl, 4000));
					
					Log.d("result", "result============================="+alwaysOnFlag );
					if((alwaysOnFlag != null)&&(!alwaysOnFlag.equals(""))){
						int isAlltimeWifiOn = Integer.parseInt(alwaysOnFlag);
						if(isAlltimeWifiOn == 0){
							new WifiOffTask().execute(Utils.getDefaultBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1");
						}
						
					}else{
						new WifiOffTask().execute(Utils.getDefaultBaseUrl()+"/cw_setvalue.htm?cw_wifi_off=1");
					}
				}
			
				// Finishes right after starting WifiOffTask, so the request and the later
				// wifiManager.disconnect run on without the activity waiting for them.
				super.onBackPressed();
			}
			else{
				Toast.makeText(this, R.string.quit_msg, Toast.LENGTH_SHORT).show();
				exitTimer.startWait(2000);
			}
		}
		else{
			Toast.makeText(getApplicationContext(), R.string.downloading_no_function, Toast.LENGTH_SHORT).show();
		}
	}
	
	// 1: rear camera reachable, 0: cannot connect, 3: show front camera
	Handler modeHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			// Message 1 comes from CheckRearTask when the rear camera answers: it switches to rear
			// mode (cameraMode 2), resets the filter to all types, points Utils at the rear URL
			// and reloads. Nothing changes while downloading.
			if(msg.what == 1){
                 
                    if(!downloading) {
						frontButton.setChecked(false);
						rearButton.setChecked(true);
						
						allToggle.setChecked(true);
						normalToggle.setChecked(false);
						protectToggle.setChecked(false);
						emergencyToggle.setChecked(false);
						
						cameraMode = 2;
						filterMask = FLAG_ALL;
						
						Log.d("REAR","REAR======================" + cameraMode);
						Utils.useRearUrl();
						enableModeButtons();
						new ListTask().execute("test");
					
                    }
				
			}else if(msg.what == 0){
				// Message 0 means the rear probe failed: after the toast it falls back to front
				// mode and the default URL but, unlike 1 and 3, does not reload the list and does
				// not check the downloading flag.
				Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
				
				frontButton.setChecked(true);
				rearButton.setChecked(false);
				
				allToggle.setChecked(true);
				normalToggle.setChecked(false);
				protectToggle.setChecked(false);
				emergencyToggle.setChecked(false);
				
				cameraMode = 1;
				filterMask = FLAG_ALL;
				
				Log.d("Front","Front======================" + cameraMode);
				Utils.useDefaultUrl();
				enableModeButtons();
				
	       }	else if(msg.what == 3){
			// Message 3, posted by onResume and the front button, selects front mode with a
			// reload, skipped while downloading.
			if(!downloading){
				frontButton.setChecked(true);
				rearButton.setChecked(false);
				
				allToggle.setChecked(true);
				normalToggle.setChecked(false);
				protectToggle.setChecked(false);
				emergencyToggle.setChecked(false);
				
				cameraMode = 1;
				filterMask = FLAG_ALL;
				
				Log.d("Front","Front======================" + cameraMode);
				Utils.useDefaultUrl();
				enableModeButtons();
				new ListTask().execute("test");
			}
		}
			
			// Runs for every message, including skipped ones, so it always pairs with the
			// progressDialog.show that preceded the post; a started ListTask shows the dialog
			// again in its onPreExecute until finishLoad.
			progressDialog.dismiss();
			
			super.handleMessage(msg);
			
		}
		
	};

	// 200: connection lost, close the screen; 300: connection state changed
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 200 closes the screen through exitWithError and 300 re-enables the mode buttons;
			// other codes only reach the base handler.
			switch(msg.what){
			case 200 :
				Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
				exitWithError();
				break;
			case 300 :
				Log.d("URL", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
				enableModeButtons();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void exitWithError() {
		Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
		finish();
	}

	private void enableModeButtons() {
		frontButton.setTextColor(Color.WHITE);
		rearButton.setTextColor(Color.WHITE);
		frontButton.setClickable(true);
		rearButton.setClickable(true);
	}
	
	/**
	 * Sets a recording's thumbnail from its type marker at character 15 ("_EVT", "_MOT", anything
	 * else counts as normal) and from whether its file already exists locally. A downloaded
	 * recording with a saved PNG gets that image scaled to the icon size with a coloured type
	 * letter drawn on it; otherwise it gets the plain or downloaded icon from loadBitmaps.
	 */
	private void applyThumbnail(FileEntry recording) {
		Bitmap selectedBitmap;
		
		int bitmapWidth = normalBitmap.getWidth();
		int bitmapHeight = normalBitmap.getHeight();

		// Text origin sits a quarter of the width in from the right and an eighth of the height up
		// from the bottom: for a 160×120 icon, (160-40, 120-15) = (120, 105).
		int txtX = bitmapWidth/4;
		int txtY = bitmapHeight/8;
		
		if(((Utils.fileExists(new File(storagePath+"/Recordings/"+recording.fileName))))){
			
			if(!recording.fileName.substring(15).startsWith("_NOR")){
				
				if(recording.fileName.substring(15).startsWith("_EVT")){
					
					selectedBitmap = emergencyDownedBitmap;
					
				}else if(recording.fileName.substring(15).startsWith("_MOT")){
					
					selectedBitmap = motionDownedBitmap;
					
				}else{
					
					selectedBitmap = normalDownedBitmap;
				}
			}else{
				selectedBitmap = normalDownedBitmap;
			}
			
			recording.thumbnail = selectedBitmap;
			
			File thumbnailFile = new File(storagePath+"/Recordings/Thumbnail/"+recording.fileName+".png");
			
			if(Utils.fileExists(thumbnailFile)){
				try{
					// If decoding or scaling throws, the catch below keeps the downloaded icon
					// assigned above, so a broken PNG never leaves the entry without a thumbnail.
					Bitmap bitmap = Bitmap.createScaledBitmap(
							BitmapFactory.decodeFile(storagePath+"/Recordings/Thumbnail/"+recording.fileName+".png"), 
							bitmapWidth, 
							bitmapHeight, 
							true); 
						
					Bitmap bitmapFile = Bitmap.createBitmap(bitmapWidth,
							bitmapHeight, bitmap.getConfig());
						
					Canvas canvas = new Canvas(bitmapFile);
					canvas.drawBitmap(bitmap, 0, 0, null);
					
					Paint paint = new Paint();
					paint.setTextSize(40);
					paint.setAntiAlias(true);
					
					// Letter and colour follow the same type test as the icons; any unrecognised
					// marker is labelled "N" like a normal recording.
					if(recording.fileName.substring(15).startsWith("_NOR")){
						paint.setColor(Color.rgb(249, 119, 67));
						canvas.drawText("N", bitmapWidth-txtX, bitmapHeight-txtY, paint);
					}else if(recording.fileName.substring(15).startsWith("_EVT")){
						paint.setColor(Color.rgb(202, 123, 239));
						canvas.drawText("E", bitmapWidth-txtX, bitmapHeight-txtY, paint);
					}else if(recording.fileName.substring(15).startsWith("_MOT")){
						paint.setColor(Color.rgb(143, 215, 248));
						canvas.drawText("M", bitmapWidth-txtX, bitmapHeight-txtY, paint);
					}else{
						paint.setColor(Color.rgb(249, 119, 67));
						canvas.drawText("N", bitmapWidth-txtX, bitmapHeight-txtY, paint);
					}
									
					recording.thumbnail = bitmapFile;
						
					}catch(Exception e){
						
					}
																	
			}
			
		}else{
			// Not yet downloaded: plain icons chosen by the same marker rules.
			if(!recording.fileName.substring(15).startsWith("_NOR")){
					
				if(recording.fileName.substring(15).startsWith("_EVT")){
					selectedBitmap = emergencyBitmap;
				}else if(recording.fileName.substring(15).startsWith("_MOT")){
					selectedBitmap =motionBitmap;
				}else{
					selectedBitmap = normalBitmap;
				}
				
			}else{
				selectedBitmap = normalBitmap;
			}
			recording.thumbnail = selectedBitmap;
		}
		
	}
		
	Bitmap normalBitmap = null;
	Bitmap normalDownedBitmap = null;

	Bitmap emergencyBitmap = null;
	Bitmap emergencyDownedBitmap = null;

	Bitmap motionBitmap = null;
	Bitmap motionDownedBitmap = null;
	
	/**
	 * Decodes the six type icons once per onCreate; applyThumbnail takes its target width and
	 * height from normalBitmap alone.
	 */
	private void loadBitmaps() {
		normalBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.n_down));
		normalDownedBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.n_downed));
		
		emergencyBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_down));
		emergencyDownedBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_downed));

		motionBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.m_down));
		motionDownedBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.m_downed));
		
	}

	/**
	 * Type filter bits tested by ListTask; FLAG_ALL is 1|2|4 = 7, so OR-ing it into filterMask
	 * always yields 7 whatever was set before.
	 */
	final int FLAG_NORMAL = 1;
	final int FLAG_EMERGENCY = 2;
	final int FLAG_MOTION = 4;
	final int FLAG_ALL = 7;
	
	int filterMask = FLAG_ALL;
	
	/**
	 * Toggles arrive here after the ToggleButton has already flipped its own checked state, so
	 * isChecked reports the new state.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		// Turning "all" on clears the three type toggles; tapping it while on re-checks it, so it
		// cannot be switched off directly. The reload starts before these view changes, and while
		// downloading nothing happens.
		case R.id.toggle_all1 :			
			if(!downloading){
				filterMask = filterMask | FLAG_ALL;
				
				new ListTask().execute("test");
				
				if(allToggle.isChecked() == true){
					
					normalToggle.setChecked(false);
					protectToggle.setChecked(false);
					emergencyToggle.setChecked(false);
					
					return;
				}
				else {
					allToggle.setChecked(true);
					return;
				}
			}
			
			return;
			
		case R.id.searchBtn1 :
			// Same dash-stripped, quoted match as the text watcher, plus a toast with the count;
			// the adapter gets this activity as its context here.
			String keyword = searchText.getText().toString();
			filteredRecordings = new ArrayList<FileEntry>();
			for(int i=0; i<recordings.size(); i++){
				FileEntry recording = recordings.get(i);
				String removeDash = recording.fileName.replace("-", "");
				
				if(removeDash.matches(".*"+Pattern.quote(keyword)+".*")){
					filteredRecordings.add(recording);
				}
			}
			adapter = new RecordingAdapter(this, filteredRecordings);
			listView.setAdapter(adapter);
			
			Toast toast;
			
			if(filteredRecordings.size() == 0) {
				toast = Toast.makeText(getApplicationContext(), R.string.no_file_exist, Toast.LENGTH_SHORT);
			}
			else {
				String s = getString(R.string.existing_files, filteredRecordings.size());
				toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
			}
			toast.show();
			
			return;
		case R.id.menuBtn1 :
			// Opens the menuButton context menu, which onCreateContextMenu fills with the batch
			// download and delete items.
			registerForContextMenu(menuButton);
    		v.showContextMenu();
    		return;
    		
		// Checking a type toggle makes it the only filter; unchecking it falls back to all types
		// and re-checks "all". For example checking normal sets filterMask to 1, and a second tap
		// sets it back to 7.
		case R.id.toggle_n1 :
			if(!downloading){
				if(normalToggle.isChecked() == true){
					allToggle.setChecked(false);
					normalToggle.setChecked(true);
					protectToggle.setChecked(false);
					emergencyToggle.setChecked(false);
					
					filterMask = FLAG_NORMAL;
				}
				else {
					allToggle.setChecked(true);
					filterMask = filterMask | FLAG_ALL;
					
				}
				new ListTask().execute("test");
				return;
			}
			return;
			
		// The protect toggle selects the FLAG_MOTION bit (4), so it shows "_MOT" recordings.
		case R.id.toggle_p1:
			if(!downloading){
				if(protectToggle.isChecked()){
					allToggle.setChecked(false);
					normalToggle.setChecked(false);
					protectToggle.setChecked(true);
					emergencyToggle.setChecked(false);
					
					filterMask = FLAG_MOTION;
				}
				else{
					allToggle.setChecked(true);
					
					filterMask = filterMask | FLAG_ALL;
					
				}
				
				new ListTask().execute("test");
			}
			return;
			
		case R.id.toggle_e1 :
			if(!downloading){
				if(emergencyToggle.isChecked()){
					allToggle.setChecked(false);
					normalToggle.setChecked(false);
					protectToggle.setChecked(false);
					emergencyToggle.setChecked(true);
					
					filterMask = FLAG_EMERGENCY;
				}
				
				else {
					allToggle.setChecked(true);
					
					filterMask = filterMask | FLAG_ALL;
					
				}
				
				new ListTask().execute("test");
				
				}
			 return;
			
		case R.id.button_front :
			Log.e("dev","front click");
			// Front needs no probe: the dialog is shown and message 3 follows after 100 ms, and
			// modeHandler dismisses the dialog.
			progressDialog.show();
			modeHandler.sendEmptyMessageDelayed(3, 100L);
			
			return;
			
		case R.id.button_rear :
			// The rear camera is probed on CheckRearTask's own thread, which posts 1 or 0 back to
			// modeHandler.
			progressDialog.show();
			
			new CheckRearTask().start();
			
			return;
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For list-row menus this holds the row's position in filteredRecordings; the batch items
		// from menuButton never read it.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		
		case R.id.menu_download:
			if(!busy){
				// Passes the row position as a string; DownloadTask parses it back and reads
				// filteredRecordings at that index on its worker thread, so the entry used is
				// whatever sits at that index when the task runs.
				downloadTask = (DownloadTask) new DownloadTask(getApplicationContext()).execute(String.valueOf(info.position));
				refreshList();
			}
			else{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.now_downloading, Toast.LENGTH_SHORT);
				toast.show();
			}
			break;

		
		case R.id.menu_stream:
			if(!busy){
				// Streams straight from the camera URL under /Recordings with a video MIME type,
				// leaving the choice of player to the system.
				Intent streamintent = new Intent(Intent.ACTION_VIEW);
				streamintent.setDataAndType(Uri.parse(Utils.getBaseUrl()+"/Recordings/"+filteredRecordings.get(info.position).fileName), "video/*");
				streamintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(streamintent);
			}
			else{
				 
				Toast toast = Toast.makeText(getApplicationContext(), R.string.downloading_no_function, Toast.LENGTH_SHORT);
			 		toast.show();
			}
			break;
			
		case R.id.menu_play:
			// Plays the local copy; it is offered only from the downloaded-file menu and is not
			// blocked by busy.
			String path = storagePath+"/Recordings/"+filteredRecordings.get(info.position).fileName;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
			startActivity(intent);
			break;
		
		case R.id.menu_delete:
			// The delete runs only after OK; info is captured final so the dialog callback still
			// has the row position.
			if(!busy){
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteTask = (DeleteOneTask) new DeleteOneTask().execute(String.valueOf(info.position));
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				
				new AlertDialog.Builder(this)
				.setMessage(R.string.delete_msg)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.show();
			}
			else{
				 
				Toast toast = Toast.makeText(getApplicationContext(), R.string.downloading_no_function, Toast.LENGTH_SHORT);
			 		toast.show();
			}
			break;
		case R.id.deleteitem: 
			if(!busy){
			// Counts checked rows to choose the dialog: more than one asks with the batch message,
			// exactly one with the single message, and none only informs. Both confirmations run
			// DeleteAllTask, whose deleteFiles does not read its "1" argument.
			selectedRecordings = adapter.getSelected();
			
			if(selectedRecordings.size() > 1){
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						multiDeleteTask = (DeleteAllTask) new DeleteAllTask(getApplicationContext()).execute("1");
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				
				new AlertDialog.Builder(this)
				.setMessage(R.string.multi_delete_msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.show();
			}else if(selectedRecordings.size() == 1){
				
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						multiDeleteTask = (DeleteAllTask) new DeleteAllTask(getApplicationContext()).execute("1");
						refreshList();
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				
				new AlertDialog.Builder(this)
				.setMessage(R.string.delete_msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.show();
			}else if(selectedRecordings.size() == 0){
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(this)
				.setMessage(R.string.no_file_delete_msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
			}
			else{
				 
				Toast toast = Toast.makeText(getApplicationContext(), R.string.now_downloading, Toast.LENGTH_LONG);
			 		toast.show();
			}
			break;
			
		case R.id.menu_redown:
			
			// After confirmation, runs DownloadTask on the same row, fetching the same file into
			// the same local path.
			if(!busy){
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadTask = (DownloadTask) new DownloadTask(getApplicationContext()).execute(String.valueOf(info.position));
						refreshList();
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				
				new AlertDialog.Builder(this)
				.setMessage(R.string.redownload)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.show();
			}
			else{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.now_downloading, Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		case R.id.downlaoditem:	
				
			if(busy){
				Toast.makeText(getApplicationContext(), R.string.now_downloading, Toast.LENGTH_LONG).show();
			}
			else{
				// Any checked rows lead to one confirmation and a DownloadAllTask that downloads
				// them in list order.
				selectedRecordings = adapter.getSelected();
				
				if(selectedRecordings.size() >= 1){
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							multiDownloadTask = (DownloadAllTask) new DownloadAllTask(getApplicationContext()).execute("1");
							refreshList();
						}
					};
					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					
					new AlertDialog.Builder(this)
					.setMessage(R.string.multi_down_msg)
					
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel, cancelListener)
					.show();
				}else{
					AlertDialog.Builder builder = 
					new AlertDialog.Builder(this)
					.setMessage(R.string.no_file_download_msg)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.show();
				}
			}
			break;

		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * progressDialog and context are set first because initViews, onResume, modeHandler and the
	 * tasks use them; the layout is set before initViews looks views up, and loadBitmaps runs
	 * before any ListTask can assign thumbnails.
	 */
	@SuppressWarnings("deprecation")
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(this);
         String message = getString(R.string.loading_msg);
         progressDialog.setMessage(message);
         progressDialog.setCancelable(false);
		context = this;
		
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		setContentView(R.layout.cw_player);
		loadBitmaps();
		
		initViews();
		
		registerForContextMenu(findViewById(R.id.menuBtn1));
		
		frontButton.setChecked(true);
		rearButton.setChecked(false);
		
		preferences = getSharedPreferences("keepalive", MODE_PRIVATE);
		preferenceEditor = preferences.edit();
		
		// Starts each instance with "download" at 0; the download tasks raise it to 1 and lower it
		// when they end.
		preferenceEditor.putInt("download", 0);
		preferenceEditor.commit();
		
		superLayout = (RelativeLayout) findViewById(R.id.player_super_layout);
		superLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.e("test", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				preferenceEditor.putInt("touch",1);
				preferenceEditor.commit();
				return false;
			}
		});
		
	}
	
	/**
	 * Builds one of three row menus from the local file state: the downloaded menu when the file
	 * exists and no download is in progress, only a toast while it is downloading (no items are
	 * added), and the remote menu otherwise. menuButton gets the batch options.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.equals(menuButton)) {
			menu.setHeaderTitle(R.string.menu_string_player);
			MenuInflater inflator = getMenuInflater();
			inflator.inflate(R.menu.playermenu_opt, menu);
		}
		
		else if (v.equals(listView)) {
			int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			if((Utils.fileExists(new File(storagePath+"/Recordings/"+filteredRecordings.get(index).fileName)))&&!filteredRecordings.get(index).downloading){
				
				String fileName = filteredRecordings.get(index).fileName;
				Log.d("filename__________", "filename_"+fileName);
				menu.setHeaderTitle(fileName);
				MenuInflater inflator = getMenuInflater();
				inflator.inflate(R.menu.menu_player_downed, menu);
				
			}else if((Utils.fileExists(new File(storagePath+"/Recordings/"+filteredRecordings.get(index).fileName)))&&filteredRecordings.get(index).downloading){
				
				Toast.makeText(getApplicationContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
				
			}else{
				String fileName = filteredRecordings.get(index).fileName;
				menu.setHeaderTitle(fileName);
				MenuInflater inflator = getMenuInflater();
				inflator.inflate(R.menu.menu_player_list, menu);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		Log.d("onDestroy", "onDestroy====================");
		super.onDestroy();
	}
	
	/**
	 * A short tap opens the same context menu as a long press.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		registerForContextMenu(listView);
		v.showContextMenu();
	}
	
	/**
	 * Closes the rear checker when leaving the foreground; onStart may create a new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(rearChecker != null)	{
			rearChecker.close();
		}		
		rearChecker = null;
	}
	
	/**
	 * Every resume resets to front mode and reloads the list one second later via message 3. The
	 * device-time sync runs only when both Utils flags are false, and its return value becomes the
	 * auto-requested flag, so a true result stops later syncs.
	 */
	@Override
	protected void onResume() {
		Log.d("onResume", "onResume======================");
		frontButton.setChecked(true);
		rearButton.setChecked(false);
		
		deviceInfo = Utils.getDeviceInfo();
		if(!Utils.isInitialRequest() && !Utils.isInitialDatetimeAutoRequested()){
			Utils.useDefaultUrl();
			Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
		}
		Utils.setInitialRequest(false);
		Utils.setFrontConnected(true);
		
		progressDialog.show();
		modeHandler.sendEmptyMessageDelayed(3, 1000L);	
		
		super.onResume();
	}
	
	/**
	 * Starts a rear-connection check only when Wi-Fi is on, an SSID is reported, the model prefix
	 * is one of the two that ListTask treats as two-camera, and Utils reports front connected but
	 * rear not; the result arrives through onRearConnectionChecked.
	 */
	@Override
	protected void onStart() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		
		if(!wifiManager.isWifiEnabled()||ssid==null||ssid.equals("")){
			Log.d("onStart11", "temp================ ==============================" + wifiManager.isWifiEnabled());
			Log.d("onStart11", "temp==============================================["+ssid+"]");

		}else{
			
			deviceInfo = Utils.getDeviceInfo();
			if(deviceInfo.startsWith("GARDENOR-AW2")||deviceInfo.startsWith("GARDENOR-AQ2")){
				if(Utils.isFrontConnected()&&!Utils.isRearConnected()){
					rearChecker = new ConnectionChecker(context, this);
					rearChecker.start();
				}
			}
			
		}
		
		super.onStart();
	}
	
	/**
	 * Binds a FileEntry list to list_row views without copying it, so toggling a row's checkbox
	 * changes the same FileEntry objects held in recordings and filteredRecordings.
	 */
	public class RecordingAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<FileEntry> recordings;
		
		private LayoutInflater inflater = null;
		private ViewHolder holder = null;
			
		public RecordingAdapter(Activity act, ArrayList<FileEntry> recs) {
			activity = act;
			recordings = recs;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  

			activity.getApplicationContext();
			
		}
		
		/**
		 * Collects entries whose checked flag is set, in list order; returns an empty list when
		 * none are checked.
		 */
		public ArrayList<FileEntry> getSelected() {
			int size = this.recordings.size();
			ArrayList<FileEntry> result = new ArrayList<FileEntry>();
			
			for(int i=0;i<size;i++){
				if(recordings.get(i).checked == true){
					result.add(recordings.get(i));
				}
			}
			return result;
		}
		
		
		/**
		 * Unchecks every entry and redraws; the detach argument is not read.
		 */
		public void clearSelection(boolean detach) {
			
			int size = this.recordings.size();
			for(int i=0; i<size; i++){
				recordings.get(i).checked = false;
			}
			refreshList();
			
		}
		
		class ViewHolder {
			private CheckBox checkBox = null;
			private ImageButton cancelButton = null;
			private ProgressBar progressBar = null;
			private TextView  filenameView = null;
			
		}

		public int getCount() {
			return recordings.size();
		}

		
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return 0;
		}

		
		public View getView(final int position, View convertView, ViewGroup parent) {

	    	if(convertView == null){
	    		holder = new ViewHolder();
	    		convertView = inflater.inflate(R.layout.list_row, null);
	    		holder.filenameView = (TextView) convertView.findViewById(R.id.filename);
	    		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.prog);	
	    		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
	    		// The checkbox is not focusable so the row itself still receives list clicks;
	    		// setOnClickListener below makes it clickable again, and a tap flips the entry's
	    		// checked flag.
	    		holder.checkBox.setClickable(false);
	    		holder.checkBox.setFocusable(false);
	    		holder.checkBox.setVisibility(View.VISIBLE);
	    		
	    		holder.cancelButton = (ImageButton) convertView.findViewById(R.id.cancleBtn);  
	    		holder.cancelButton.setClickable(true);
	    		holder.cancelButton.setFocusable(false);
	    		holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel stops whichever download task is running, single or batch,
						// through ftp.b(true) and the task's onCancelled handler, then hides the
						// progress views.
						holder.cancelButton.setVisibility(View.INVISIBLE);
						holder.progressBar.setVisibility(View.INVISIBLE);
			
						 if (downloadTask != null&&downloadTask.isRunning()){
							 try {
								downloadTask.ftp.b(true);
								downloadTask.onCancelled();
								} catch (IOException e){
									e.printStackTrace();
								} catch (k e){
									e.printStackTrace();
								}
							 Log.d("download_cancel", "download_cancel========================");
						 }
						 	if (multiDownloadTask != null&&multiDownloadTask.isRunning()){					 
						 		try {
									multiDownloadTask.onCancelled();
									multiDownloadTask.ftp.b(true);
								} catch (IOException e){
									e.printStackTrace();
								} catch (k e){
									e.printStackTrace();
								}
						 		Log.d("multidownload_cancel", "multidownload_cancel========================");
						 	}
						 	
						holder.progressBar.setVisibility(View.INVISIBLE);  	
						holder.cancelButton.setVisibility(View.INVISIBLE); 		 				
					}
					
				});
	   	 		
	    		convertView.setTag(holder); 
	    	}
	    	else {
	    		holder = (ViewHolder)convertView.getTag();
	    	}	
	    	
	    	// The listener is reattached on each bind so it targets the current position, not the
	    	// one the recycled view first showed.
	    	holder.checkBox.setOnClickListener( new View.OnClickListener() {
		        public void onClick(View v) {
		        	FileEntry r = recordings.get(position);
		            r.checked = !(r.checked);
		          
		            adapter.notifyDataSetChanged();            
		               
		        }
		     
		    });
	    	
		    holder.checkBox.setChecked(recordings.get(position).checked);
			holder.progressBar.setProgress(recordings.get(position).progress);
			ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			
	    	// Rows show the recording's timestamp, parsed from its name by ListTask, not the file
	    	// name.
	    	String time = recordings.get(position).modified.toLocaleString();
	    	holder.filenameView.setText(time);
	    	
	    	if(recordings.get(position).downloading==true){
	    		holder.progressBar.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.VISIBLE);
	    	}
	    
	    	else {
	    		holder.progressBar.setVisibility(View.INVISIBLE);
	    		holder.cancelButton.setVisibility(View.INVISIBLE);
	    	}
	    	
			thumbnail.setImageBitmap(recordings.get(position).thumbnail);
														
			// Dark grey marks rows with a local file and no download running; white marks
			// remote-only or downloading rows.
			if((Utils.fileExists(new File(storagePath+"/Recordings/"+recordings.get(position).fileName)))&&!recordings.get(position).downloading)
				holder.filenameView.setTextColor(Color.DKGRAY);
			else
				holder.filenameView.setTextColor(Color.WHITE);
			
			
						
			return convertView;
		}
	}

	/**
	 * Deletes one recording and its .gsf and .gps companions on the camera, then drops it from the
	 * lists on success. Fields initialise when the task is constructed on the main thread, so
	 * deviceModel is read then.
	 */
	public class DeleteOneTask extends AsyncTask<String, Integer, Integer> {

		String name, gsfName, gpsName;
		FileEntry recording;
		b_2 ftp;
		int index;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String deviceModel = Utils.getDeviceInfo();
		
		@Override
		protected void onPreExecute() {
			
			progressDialog.show();
		}
		
		protected Integer deleteFile(String... indices) {
			

			if (!Utils.isConnectedToGardenorAp(wifiManager, context)) {
				return null;
			}
			
			// The index is a position in filteredRecordings as passed from the context menu.
			index = Integer.parseInt(indices[0]);
			Log.i("com.gardenor.aw1.Player", "XXXXXXXXXXXXXXX list_index="+index);
			recording
					= filteredRecordings.get(index);
			this.name =
					recording.fileName;
			
			deviceModel = Utils.stripQuote(deviceModel);
			// Companion names drop the last four characters of the video name: the prefix for
			// which ListTask accepts 25-character names keeps 21, the two prefixes with
			// 27-character names keep 23, then ".gsf" or ".gps" is added. For example a
			// 25-character name ending "mp4" becomes its first 21 characters plus ".gsf".
			if(deviceModel.startsWith("GARDENOR-AW1")){
				gsfName = recording.fileName.substring(0, 21)+".gsf";
				gpsName = recording.fileName.substring(0, 21)+".gps";
				
			}
			else if(deviceModel.startsWith("GARDENOR-AQ2")){
				gsfName = recording.fileName.substring(0, 23)+".gsf";
				gpsName = recording.fileName.substring(0, 23)+".gps";
			}
			else if(deviceModel.startsWith("GARDENOR-AW2")){
				gsfName = recording.fileName.substring(0, 23)+".gsf";
				gpsName = recording.fileName.substring(0, 23)+".gps";
			}
			
			Log.d("filename","filename----------------------------------------" + this.name);
			Log.d("filename","filenamegsf----------------------------------------" + this.gsfName);
			Log.d("filename","filenamegps----------------------------------------"+ this.gpsName);
			// Uses a fresh ftp object per run, configured with the host, login strings, a timeout
			// object built from 10000 and the /Recordings directory before the three d calls; any
			// exception returns null so finishDelete leaves the lists alone.
			ftp = new b_2();
			
			try { 
			
				ftp.a(Utils.getHost());
				ftp.a("<ftp_user>", "<ftp_password>");
				ftp.a(new a.a.a.a.b(10000));
				ftp.b("/Recordings");
				ftp.d(this.name);
				ftp.d(this.gsfName);
				ftp.d(this.gpsName);

				} catch (IllegalStateException e) {
					e.printStackTrace();
					return null;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (k e) {
					e.printStackTrace();
					return null;
				} catch (a.a.a.j e) {
					e.printStackTrace();
					Log.v("ftp", e.toString());
					return null;
				}
			
			// A non-null result is the only success signal finishDelete checks.
			return new Integer(1);
		}
		
		protected void updateProgress(Integer... progress) {	
		}

		protected void finishDelete(Integer result) {
			if (result != null) {
				// Removes by position from filteredRecordings and then the same object from
				// recordings; when both names refer to one list, the second remove finds nothing
				// and changes nothing.
				recordings.remove(filteredRecordings.remove(index));
			}
			refreshList();
			progressDialog.dismiss();
			
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return deleteFile(params);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishDelete(result);
		}
	}
	
	/**
	 * Downloads every checked recording and its .gsf file one after another through one ftp
	 * object, reporting progress per item in the row and in its own DownloadNotification. busy,
	 * downloading and running stay set from onPreExecute until finishDownload or onCancelled.
	 */
	public class DownloadAllTask extends AsyncTask<String, Integer, Integer> {
		private b_2 ftp;
		private int index;
		private DownloadNotification notifier;
		
		long totalBytes;
		long  bytesDone;
		
		private boolean running = false;
		int errorCode = 0;
		ArrayList<FileEntry> items;
		boolean keepGoing;
		String currentName,gsfName,gpsName;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String deviceModel = Utils.getDeviceInfo();
		/**
		 * Starts at -1 so the first progress update always redraws.
		 */
		int lastPercent = -1;
		int count = 0;
		
		public DownloadAllTask(Context context) {
			super();
			notifier = new DownloadNotification(context);
			items = new ArrayList<FileEntry>();
			keepGoing = true;
		}

		protected Integer downloadAll(String... indices) {
			
			Log.d("doinbackground","doinbackground--------------------------------");

			if (!Utils.isConnectedToGardenorAp(wifiManager, context)) {
				Log.d("doinbackground","utils--------------------------------");
				return null;
			}	
			
			bytesDone = 0;
			// Reads the selection at run time on the worker thread rather than using
			// selectedRecordings.
			items = adapter.getSelected();	
			ftp = new b_2();
			// During setup only an IOException stops the batch; other setup exceptions are logged
			// and the loop still runs.
			try {
				
				ftp.a(Utils.getHost());
				ftp.a("<ftp_user>", "<ftp_password>");
				ftp.a(new a.a.a.a.b(10000));
				ftp.b("/Recordings");
				
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (k e) {
					e.printStackTrace();
				} catch (a.a.a.j e) {
					e.printStackTrace();
					Log.v("ftp", e.toString());
				}
				// keepGoing is set true in the constructor and not changed in this class, so the
				// loop covers every item unless an item throws or storage is short, either of
				// which ends the whole batch with null.
				for(int i = 0; i < items.size() && keepGoing; i++) {
					
					this.index=i;
					try {
					Player.errorCode = 0;

					this.currentName = items.get(i).fileName;
					
					this.deviceModel = Utils.stripQuote(deviceModel);
					if(deviceModel.startsWith("GARDENOR-AW1")){
						this.gsfName = items.get(i).fileName.substring(0, 21)+".gsf";
						this.gpsName = items.get(i).fileName.substring(0, 21)+".gps";
						}
					else if(deviceModel.startsWith("GARDENOR-AQ2")){
						this.gsfName = items.get(i).fileName.substring(0, 23)+".gsf";
						this.gpsName = items.get(i).fileName.substring(0, 23)+".gps";
					}
					else if(deviceModel.startsWith("GARDENOR-AW2")){
						this.gsfName = items.get(i).fileName.substring(0, 23)+".gsf";
						this.gpsName = items.get(i).fileName.substring(0, 23)+".gps";
					}
					
					// The value ftp.c gives for the video is logged as its total size and compared
					// with free storage; when larger, errorCode 2 makes finishDownload show the
					// insufficient-storage toast.
					this.totalBytes = ftp.c(currentName);
					Log.d("total size", "total sizeALLXXXX="+this.totalBytes);
					
					if (totalBytes > Utils.getFreeStorageBytes())
					 {
						errorCode = 2;
						return null;
					} 
					

					// The callback's a(int) publishes each chunk for updateProgress; b marks the
					// item done, writes a MICRO_KIND PNG thumbnail and re-runs applyThumbnail; the
					// no-argument a and c delete the partial local file and cancel the
					// notification.
					ftp.a(currentName, 
							new File(storagePath+"/Recordings/"+currentName), 
							new a.a.a.h() {
						
						public void a() {
							FileEntry recording = items.get(index);
							recording.downloading = false;
							Log.d("doinbackground","downloaded aborted--------------------------------");
							recording.downloaded = false;
							File d = new File(storagePath+"/Recordings/"+currentName);
							d.delete();
							notifier.cancel();
							Log.d("aborted", "aborted===================");
						}
						public void b() {
							progressDialog.dismiss();
							
							bytesDone=0;
							
							FileEntry recording = items.get(index);
							Log.v("Download", String.valueOf(index));
							recording.downloading = false;
							Log.d("doinbackground","downloaded completed--------------------------------");
							recording.downloaded = true;
							
							Bitmap b_map = ThumbnailUtils.createVideoThumbnail(storagePath+"/Recordings/"+currentName, MediaStore.Video.Thumbnails.MICRO_KIND);
							
							try {

								
								FileOutputStream fo = new FileOutputStream(storagePath+"/Recordings/Thumbnail/"+currentName+".png");
								// PNG output is lossless, so the quality argument 1 has no effect
								// on the image.
								b_map.compress(Bitmap.CompressFormat.PNG, 1, fo);
								fo.flush();
								fo.close();
								applyThumbnail(recording);

							}catch(Exception e){
								// If writing the thumbnail fails and leaves an empty PNG, both the
								// PNG and the video are deleted, so the entry later shows as not
								// downloaded; a null thumbnail from createVideoThumbnail lands
								// here too.
								Log.v("FileIO", e.toString());
								
								File f2 = new File(storagePath+"/Recordings/Thumbnail/"+currentName+".png");
								
								if(f2.exists()){
									if(f2.length()==0){
										f2.delete();
										File v = new File(storagePath+"/Recordings/"+currentName);
										v.delete();
									}
								}
							}
						}
						public void c() {
							progressDialog.dismiss();
							bytesDone=0;
		
							File d = new File(storagePath+"/Recordings/"+currentName);
							d.delete();
							notifier.cancel();
							
							Log.d("failed", "failed===================");
						}
						public void d() {
						}
						public void a(int p) {
							publishProgress(p);
						}
					});
					
					// The .gsf companion follows the video; its callbacks only remove the local
					// file on abort or failure and report no progress, and no .gps file is fetched
					// in a batch.
					ftp.a(gsfName, 
							new File(storagePath+"/Recordings/"+gsfName), 	
							new a.a.a.h() {
						
						public void a() {
							
							File d = new File(storagePath+"/Recordings/"+gsfName);
							d.delete();
							
							Log.d("aborted", "aborted===================");
						}
						public void b() {
						}
						public void c() {
							
							File d = new File(storagePath+"/Recordings/"+gsfName);
							d.delete();
						}
						public void d() {
						}
						public void a(int p) {
						}
					});	
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return null;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (k e) {
						e.printStackTrace();
						return null;
					} catch (a.a.a.j e) {
						e.printStackTrace();
						return null;
					} catch (a.a.a.g e) {
						e.printStackTrace();
						return null;
					} catch (a.a.a.a_2 e) {
						e.printStackTrace();
						return null;
					}
					// Reached after both transfers return; marks the item done before moving to
					// the next.
					FileEntry recording = items.get(i);
					Log.v("Download", String.valueOf(i));
					recording.downloading = false;
					Log.d("doinbackground","downloaded end doinback--------------------------------");
					recording.downloaded = true;
			} // end of selected recordings loop
			return new Integer(1); // ok 	
		}

		/**
		 * Chunk sizes are added to bytesDone and turned into a percentage of totalBytes; for
		 * example 300,000 of 1,200,000 gives 25. The row and notification (for instance
		 * "2/5-25%name" for the second of five) update only when the percentage changes.
		 */
		protected void updateProgress(Integer... progress) {
			if (this.totalBytes > 0) {
				FileEntry recording = items.get(index);			
				this.bytesDone += progress[0];
				
				recording.progress = (int) (100 * bytesDone / totalBytes);
				recording.downloading = true;
			
				if(recording.progress - lastPercent != 0){
					refreshList();
					notifier.update(String.valueOf(index+1)+"/"+String.valueOf(items.size())+"-"+recording.progress+"%"+recording.fileName);
				}
				lastPercent = recording.progress;
			}		
		}
		
		public boolean isRunning() {
			return running;
		}
		
		/**
		 * Runs ftp.c() and ftp.b(true)/ftp.a(true) on a new thread so the main-thread caller does
		 * not wait for them; errors are only logged.
		 */
		void closeFtp() {
			if (ftp == null) return;
			
			new Thread() {
				public void run() {
					ftp.c();
					try {
						ftp.b(true);
						ftp.a(true);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (k e) {
						e.printStackTrace();
					} catch (a.a.a.j e) {
						e.printStackTrace();
					}
				}
			}.start();
			
		}
		
		/**
		 * If running is already false, onCancelled has done the cleanup and only the notification,
		 * list and Wi-Fi lock are handled. Otherwise index points at the last item processed: on
		 * failure its local file is deleted and a storage or connection toast shown; then
		 * selection, flags, controls, Wi-Fi lock and the "download" preference are all reset.
		 */
		protected void finishDownload(Integer result) {
			
			if(!running) {
				notifier.cancel();
				refreshList();
				Utils.releaseWifiLock();
				return;
			}
			
			// items is still the constructor's empty list when the connection check failed, and
			// empty when nothing was checked; then there is no current item to update.
			FileEntry recording = items.isEmpty() ? null : items.get(index);
			if (recording != null) {
				if (result != null) {
					Log.d("doinbackground","if--------------------------------");
					recording.downloading = false;
					Log.d("doinbackground","downloaded postexe1--------------------------------");
					recording.downloaded = true;
					notifier.cancel();
				}
				else {
					Log.d("doinbackground","else--------------------------------");
					File f2 = new File(storagePath+"/Recordings/"+recording.fileName);
					if(f2.exists()){
						f2.delete();
					}
					recording.downloading = false;
					Log.d("doinbackground","downloaded postexe2--------------------------------");
					recording.downloaded = false;
					notifier.cancel();
					Toast toast;
					if (errorCode == 2) {
						toast = 
								Toast.makeText(getApplicationContext(), 
										R.string.insufficient_storage, 
										Toast.LENGTH_SHORT);
					}
					else {
						Log.d("cannot_connect", "cannot_connect========================================downloadall thread");
						toast = Toast.makeText(getParent(), R.string.cannot_connect_msg, Toast.LENGTH_LONG);
					}
					
					toast.show();
				}
			} else {
				notifier.cancel();
			}
			
			closeFtp();
			adapter.clearSelection(false);
			
			busy = false;
			
			ready = true;
			 allToggle.setEnabled(true);
		     protectToggle.setEnabled(true);                       
		     normalToggle.setEnabled(true);
		     emergencyToggle.setEnabled(true);
		     frontButton.setEnabled(true);
		 	 rearButton.setEnabled(true);
		 	
		 	 downloading=false;
		 	 running = false;

			 
			 Utils.releaseWifiLock();
			 
			 preferenceEditor.putInt("download", 0);
			 preferenceEditor.commit();
			
			
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return downloadAll(params);
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishDownload(result);
		}
		
		/**
		 * Mirrors finishDownload's reset for a cancelled batch: the item at index is marked not
		 * downloaded, and totalBytes becomes -1 so later progress updates fail updateProgress's
		 * totalBytes > 0 check.
		 */
		@Override
		protected void onCancelled() {
			notifier.cancel();
			 allToggle.setEnabled(true);
		     protectToggle.setEnabled(true);                       
		     normalToggle.setEnabled(true);
		     emergencyToggle.setEnabled(true);
		     frontButton.setEnabled(true);
		 	 rearButton.setEnabled(true);
		 	 
		 	 FileEntry recording = items.get(index);
		 	 recording.downloading = false;
		 	 Log.d("doinbackground","downloaded cancel--------------------------------");
		 	 recording.downloaded = false;
		 	 
		 	 totalBytes=-1;
		 	 
		 	 adapter.clearSelection(false);
		 	 
			 downloading=false;
			 running = false;
			 
		 	 closeFtp();
		 	 
		 	 busy = false;
		 	 Utils.releaseWifiLock();
		 	 
		 	 preferenceEditor.putInt("download", 0);
		 	 preferenceEditor.commit();
			 
			
		}
		
		/**
		 * Locks the filter and mode controls, raises busy and downloading, shows the notification
		 * and takes the Wi-Fi lock; finishDownload and onCancelled each undo all of these.
		 */
		@Override
		protected void onPreExecute() {
			 allToggle.setEnabled(false);
		     protectToggle.setEnabled(false);                       
		     normalToggle.setEnabled(false);
		     emergencyToggle.setEnabled(false);
		     frontButton.setEnabled(false);
		 	 rearButton.setEnabled(false);
		 	 
		 	 downloading = true;
			 running = true;
			 this.bytesDone = 0;
			 busy = true;
			 notifier.show();
			 Utils.acquireWifiLock(context);
			 Log.e("Player", " liveview on");
			 
			 preferenceEditor.putInt("download", 1);
			 preferenceEditor.commit();
		}
	}

	/**
	 * Loads and filters the camera's recording list: onPreExecute adapts the mode buttons to the
	 * model, loadList fetches and parses on the worker thread, updateList binds the result, and
	 * finishLoad re-enables the buttons or reports failure.
	 */
	public class ListTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			
			deviceInfo = Utils.getDeviceInfo();
			
			// The first prefix hides both mode buttons and the other two show them; either way
			// they stay disabled until finishLoad succeeds.
			if(deviceInfo.startsWith("GARDENOR-AW1")){
                   frontButton.setVisibility(View.GONE);
                   rearButton.setVisibility(View.GONE);
			}else if(deviceInfo.startsWith("GARDENOR-AW2")||deviceInfo.startsWith("GARDENOR-AQ2")){
		 		frontButton.setVisibility(View.VISIBLE);
		 		rearButton.setVisibility(View.VISIBLE);
		    }
			
			frontButton.setEnabled(false);
			rearButton.setEnabled(false);
			progressDialog.show();
		}
		
		protected Integer loadList(String... urls) {	
			
			if (!Utils.isConnectedToGardenorAp(wifiManager, context)) {
				return null;
			}
			
			ArrayList<RecordEntry> entries = null;
			String recordingName = null;
			
				try {
					// fetchList returns an empty list rather than null on network errors, so
					// entries stays null only when fetchList throws an IllegalStateException; an
					// unreachable camera therefore usually ends with an empty list, not a failure
					// toast.
					entries = fetchList(Utils.getBaseUrl()+"/cw_recording_list.htm");
					Log.d("httpList", "httpList======================="+Utils.getBaseUrl());
					Log.d("com.gardenor.aw1.Player", "[SIZE="+entries.size()+"]");
					Log.d("com.gardenor.aw1.Player", "deviceInfoPlayer============================" + deviceInfo);

					String currentRecordingUrl = Utils.getBaseUrl()+"/cw_getvalue.htm?cw_current_recording";
	    			// Asks for the name of the recording in progress so that file can be left out;
	    			// when recordingName is null nothing is skipped.
	    			String nameValue = Utils.getSecondThreadHttpValueWithTimeout(currentRecordingUrl, 4000);
	    			recordingName = 	Utils.getValueAfterEquals(nameValue);
				
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			if (entries == null) {
				return null;
			}
				
				// Replaces the static list instead of clearing it, so a bound adapter keeps
				// showing the old list until updateList binds the new one.
				Player.recordings = new ArrayList<FileEntry>();
				
				for (int i = 0; i < entries.size(); i++) {
					
				RecordEntry e = entries.get(i);
				// skip the file that is being recorded right now
				if(e !=null && (recordingName==null || e.getName().compareToIgnoreCase(recordingName) !=0)){
				FileEntry f = new FileEntry();
				f.fileName = e.getName().trim();
				if(deviceInfo.startsWith("GARDENOR-AW1")){
					// Only names ending in "mp4" with exactly 25 characters are parsed for this
					// prefix; others are dropped silently.
					if(f.fileName.matches(".*mp4")&&f.fileName.length()==25){
						String year_string;
						try{
							// Characters 0-3, 4-5, 6-7, 9-10, 11-12 and 13-14 give year, month,
							// day, hour, minute and second; Date's constructor wants the year
							// minus 1900 and a zero-based month. For example "2015", "03", "04",
							// "12", "34", "56" give Date(115, 2, 4, 12, 34, 56). Only a
							// non-numeric year is caught, skipping that file.
							year_string = String.valueOf(Integer.parseInt(f.fileName.substring(0, 4))-1900);
						}
						catch(NumberFormatException ex) {
							ex.printStackTrace();
							continue;
						}
						String month_string = f.fileName.substring(4, 6);
						// Leading zeros are stripped before parsing; parseInt reads "03" as 3
						// either way.
						if(month_string.startsWith("0")){
							month_string = month_string.substring(1, 2);
						}
						String day_string = f.fileName.substring(6, 8);
						if(day_string.startsWith("0")){
							day_string = day_string.substring(1, 2);
						}
						String hour_string = f.fileName.substring(9, 11);
						if(hour_string.startsWith("0")){
							hour_string = hour_string.substring(1, 2);
						}
						String minute_string = f.fileName.substring(11, 13);
						if(minute_string.startsWith("0")){
							minute_string = minute_string.substring(1, 2);
						}
						String second_string = f.fileName.substring(13, 15);
						if(second_string.startsWith("0")){
							second_string = second_string.substring(1, 2);
						}
						
						f.hidden = e.isFlag();
						f.modified = new Date( Integer.parseInt(year_string),
								Integer.parseInt(month_string)-1,
								Integer.parseInt(day_string),
								Integer.parseInt(hour_string),
								Integer.parseInt(minute_string),
								Integer.parseInt(second_string));
						      
						// Thumbnails are assigned before filtering, so even files the filter
						// rejects get one.
						applyThumbnail(f);

						// Each type bit is tested on its own, but a name has only one marker at
						// character 15, so a file is added at most once; a name whose marker
						// matches no flag is not added.
						if((filterMask & FLAG_NORMAL) == FLAG_NORMAL)  {
							if(f.fileName.substring(15).startsWith("_NOR"))
								recordings.add(f);
						}

						if((filterMask & FLAG_EMERGENCY) == FLAG_EMERGENCY) {
							if(f.fileName.substring(15).startsWith("_EVT"))
								recordings.add(f);
						}

						if((filterMask & FLAG_MOTION) == FLAG_MOTION)  {
							if(f.fileName.substring(15).startsWith("_MOT"))
								recordings.add(f);
						}
					}
				}else if(deviceInfo.startsWith("GARDENOR-AW2")||deviceInfo.startsWith("GARDENOR-AQ2")){
					
					// Two-camera names are 27 characters and carry the camera marker at character
					// 21.
					if(f.fileName.matches(".*mp4")&&f.fileName.length()==27) {
						String year_string;
						try{
							year_string = String.valueOf(Integer.parseInt(f.fileName.substring(0, 4))-1900);
						}
						catch(NumberFormatException ex) {
							ex.printStackTrace();
							continue;
						}
						String month_string = f.fileName.substring(4, 6);
						if(month_string.startsWith("0")){
							month_string = month_string.substring(1, 2);
						}
						String day_string = f.fileName.substring(6, 8);
						if(day_string.startsWith("0")){
							day_string = day_string.substring(1, 2);
						}
						String hour_string = f.fileName.substring(9, 11);
						if(hour_string.startsWith("0")){
							hour_string = hour_string.substring(1, 2);
						}
						String minute_string = f.fileName.substring(11, 13);
						if(minute_string.startsWith("0")){
							minute_string = minute_string.substring(1, 2);
						}
						String second_string = f.fileName.substring(13, 15);
						if(second_string.startsWith("0")){
							second_string = second_string.substring(1, 2);
						}

						f.hidden = e.isFlag();
						f.modified = new Date( Integer.parseInt(year_string),
								Integer.parseInt(month_string)-1,
								Integer.parseInt(day_string),
								Integer.parseInt(hour_string),
								Integer.parseInt(minute_string),
								Integer.parseInt(second_string));
						applyThumbnail(f);
						
						// Front mode keeps names with "_F" at character 21 and rear mode names
						// with "_R"; for example with cameraMode 2 and filterMask 2, a rear "_EVT"
						// file is added while a front one is not.
						if((cameraMode & 1) == 1 &&	f.fileName.substring(21).startsWith("_F"))  {
							if((filterMask & FLAG_NORMAL) == FLAG_NORMAL)  {
								if(f.fileName.substring(15).startsWith("_NOR"))
									recordings.add(f);
							}

							if((filterMask & FLAG_EMERGENCY) == FLAG_EMERGENCY) {
								if(f.fileName.substring(15).startsWith("_EVT"))
									recordings.add(f);
							}

							if((filterMask & FLAG_MOTION) == FLAG_MOTION)  {
								if(f.fileName.substring(15).startsWith("_MOT"))
									recordings.add(f);
							}
						}else if((cameraMode & 2) == 2 &&	f.fileName.substring(21).startsWith("_R"))  {
							if((filterMask & FLAG_NORMAL) == FLAG_NORMAL)  {
								if(f.fileName.substring(15).startsWith("_NOR"))
									recordings.add(f);
							}

							if((filterMask & FLAG_EMERGENCY) == FLAG_EMERGENCY) {
								if(f.fileName.substring(15).startsWith("_EVT"))
									recordings.add(f);
							}

							if((filterMask & FLAG_MOTION) == FLAG_MOTION)  {
								if(f.fileName.substring(15).startsWith("_MOT"))
									recordings.add(f);
							}
						}	
					}
				}
			}
			}//end of for looper			
				
			// Sorts with FileEntryComparator and publishes once so updateList binds the result on
			// the main thread before onPostExecute.
			Collections.sort(recordings, new FileEntryComparator());		
			publishProgress(0);
			
			return new Integer(1); // ok
		}

		protected void updateList(Integer... progress) {
			if(progress == null){
				Log.d("cannot_connect", "cannot_connect========================================backthread_onprogress");
				Toast.makeText(getParent(), R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
				
			}else {
				try{
			// Binds recordings directly and makes filteredRecordings the same list, so row
			// positions index both.
			adapter = new RecordingAdapter(getParent(), recordings);
			filteredRecordings = recordings;
			listView.setAdapter(adapter);

			}catch(IllegalStateException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
				
		}

		}
		
		/**
		 * Null means no connection or a failed fetch: the dialog is dismissed and a toast shown,
		 * and the mode buttons stay disabled until a later load succeeds.
		 */
		protected void finishLoad(Integer result) {
			
			if(result == null){
				cancel(true);
				if(progressDialog !=null){
					progressDialog.dismiss();
				}				
				Log.d("cannot_connect", "cannot_connect========================================backthread_onpostexe");
				Toast.makeText(getParent(), R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
			
				}else {
		frontButton.setEnabled(true);
		rearButton.setEnabled(true);
		
		Log.d("blackboxlist_length", "blackboxlist_length--------------"+recordings.size());
		
		refreshList();
		
		progressDialog.dismiss();
				}
		}
		
		
		// one line per file: name;type;size[;flag]
		public RecordEntry parseRecord(String e) {
			// Returns null for empty lines and for fewer than three tokens; StringTokenizer skips
			// empty fields, so "a.mp4;;5" counts only two tokens and is dropped. A non-numeric
			// size leaves size 0; a fourth token of "1" sets flag 1, any other value 99, and no
			// fourth token leaves 0. For example "a.mp4;f;1024;1" gives size 1024 and isFlag()
			// true.
			if((e == null) || (e.length() == 0)) return null;
			RecordEntry r = new RecordEntry();
			
			StringTokenizer st = new StringTokenizer(e, ";");
			if (st.countTokens() < 3) return null;
			int count = st.countTokens();
			r.name = st.nextToken(); 
			@SuppressWarnings("unused")
			String entryType = st.nextToken(); 
			try {
				r.size = Long.parseLong(st.nextToken());
			}
			catch (NumberFormatException ex) {}
			if (count >= 4) {
				String flag = st.nextToken();
				r.flag = (flag.compareToIgnoreCase("1") == 0) ? 1 : 99 ;
			}
			return r;
		}
		
		/**
		 * Returns an empty list for a non-HTTP URL or any I/O error; otherwise parses each
		 * response line and drops lines parseRecord rejects. Connect timeout is 4000 ms and the
		 * read timeout is readTimeout.
		 */
		public ArrayList<RecordEntry> fetchList(String url) {
			StringBuffer result = new StringBuffer();
			ArrayList<RecordEntry> list = new ArrayList<RecordEntry>();
			if (!URLUtil.isNetworkUrl(url)) return list;
			
			try {
				URL u = new URL(url);
				URLConnection c = u.openConnection();
				
				c.setConnectTimeout(4000);
				c.setReadTimeout(readTimeout);
				c.connect();
				InputStream in = c.getInputStream();
				if (in != null) {
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					String s = null;
					
					try {
						while ((s = r.readLine()) != null) {
							RecordEntry e = parseRecord(s);
							if (e!= null) list.add(e);
						}
					} finally {
						// Reader and stream are closed even when reading throws.
						r.close();
						in.close();
					}
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return list;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return loadList(params);
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateList(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishLoad(result);
		}
		
		@Override
		protected void onCancelled() {
		}
		}
	
	/**
	 * One parsed list line; flag stays 0 unless a fourth token exists, and isFlag is true only for
	 * 1.
	 */
	public class RecordEntry {
		String name;
		long size;
		int flag = 0;
		
		public boolean isFlag() {
			return flag == 1;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Deletes every checked recording plus its .gsf and .gps companions on the camera, then
	 * removes the entries locally.
	 */
	public class DeleteAllTask extends AsyncTask<String, Integer, Integer> {
		private b_2 ftp;
		private int index;
		ArrayList<FileEntry> items;
		boolean  running = true;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		String deviceModel = Utils.getDeviceInfo();
		public DeleteAllTask(Context context) {
			super();
			
			// Assigns the activity's notifier field, not one of its own; DownloadTask also writes
			// that field.
			notifier = new DownloadNotification(context);
			items = new ArrayList<FileEntry>();
		}

		protected Integer deleteFiles(String... indices) {
			
			
			if (!Utils.isConnectedToGardenorAp(wifiManager, context)){ 
				return null;
			}	
			
			items = adapter.getSelected();
			
			ftp = new b_2();
			try {
				
				ftp.a(Utils.getHost());
				ftp.a("<ftp_user>", "<ftp_password>");
				ftp.a(new a.a.a.a.b(10000));
				ftp.b("/Recordings");
				
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (k e) {
					e.printStackTrace();
				} catch (a.a.a.j e) {
					e.printStackTrace();
					Log.v("ftp", e.toString());
				}
				// The first pass deletes each video and its .gsf file, the second each .gps file;
				// running starts true and is not changed here. Any exception returns null at once,
				// leaving earlier deletions done on the camera but the local lists untouched.
				for(int i = 0; i < items.size() && running; i++) {
	
					this.index=i;
					
					try {
					String name = items.get(i).fileName;
					
					Log.d("filename", "filename----------------------------------------"+name);
					String file = "";
					
					deviceModel = Utils.stripQuote(deviceModel);
					
					if(deviceModel.startsWith("GARDENOR-AW1")){
						file = items.get(i).fileName.substring(0, 21)+".gsf";
						
					}
					
					else if(deviceModel.startsWith("GARDENOR-AQ2")){
						file = items.get(i).fileName.substring(0, 23)+".gsf";
					}
					
					else if(deviceModel.startsWith("GARDENOR-AW2")){
						file = items.get(i).fileName.substring(0, 23)+".gsf";
					}
					
					ftp.d(name);
					ftp.d(file);
					
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return null;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (k e) {
						e.printStackTrace();
						return null;
					} catch (a.a.a.j e) {
						e.printStackTrace();
						return null;
					}
								
				} // end of loop

				// Companion names are cut as in the first pass, 21 or 23 characters by model
				// prefix, with ".gps" added.
				for(int k = 0; k < items.size() && running; k++) {
					this.index=k;
					try {
					String file ="";
					
					deviceModel = Utils.stripQuote(deviceModel);
					
					if(deviceModel.startsWith("GARDENOR-AW1")){
						file = items.get(k).fileName.substring(0, 21)+".gps";
					}
					
					else if(deviceModel.startsWith("GARDENOR-AW2")){
						file = items.get(k).fileName.substring(0, 23)+".gps";
					}
					
					else if(deviceModel.startsWith("GARDENOR-AQ2")){
						file = items.get(k).fileName.substring(0, 23)+".gps";
					}
					ftp.d(file);
					
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return null;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (k e) {
						e.printStackTrace();
						return null;
					} catch (a.a.a.j e) {
						e.printStackTrace();
						return null;
					}
				}

			return new Integer(1); // ok
		}

		
		
		protected void updateProgress(Integer... progress) {	
		}

		/**
		 * Re-reads the checked entries from the adapter, so the selection must not change while
		 * the task runs; removes them from both lists (the second remove does nothing when both
		 * are one list) and clears the selection even on failure.
		 */
		protected void finishDelete(Integer result) {
			items = adapter.getSelected();
			if (result != null) {
				for(int i=0;i<items.size();i++){
					FileEntry f = items.get(i);
					recordings.remove(f);
					filteredRecordings.remove(f);
				}
			}
			adapter.clearSelection(false);
			
			refreshList();
			progressDialog.dismiss();		 	
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return deleteFiles(params);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishDelete(result);
		}
		
		@Override
		protected void onPreExecute() {
			
			progressDialog.show();
		}
	}
	
	
	
	/**
	 * Downloads one recording and its .gsf file on the worker thread, then in finishDownload
	 * creates the thumbnail and fetches the .gps file on a separate thread. Shares busy,
	 * downloading, notifier and the "download" preference with the activity.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, Integer> {
		b_2 ftp;
		/**
		 * Stays -1 until downloadOne parses the position.
		 */
		int index = -1;
		
		long totalBytes;
		long  bytesDone;
		
		private boolean running=false;
		int errorCode=0;
		FileEntry recording;
		String name, gsfName, gpsName;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String deviceModel = Utils.getDeviceInfo();
		int count=0, lastPercent = -1;
		
		public DownloadTask(Context context) {
			super();
			notifier = new DownloadNotification(context);
		}

		protected Integer downloadOne(String... indices) {
			
		
			if (!Utils.isConnectedToGardenorAp(wifiManager, context)){ 
				return null;
			}	
			
			index = Integer.parseInt(indices[0]);
			Log.i("com.gardenor.aw1.Player", "XXXXXXXXXXXXXXX list_index="+index);
			recording
					= filteredRecordings.get(index);
			name =
					recording.fileName;
			Log.d("strName", "strName==================="+deviceModel);
			deviceModel = Utils.stripQuote(deviceModel);
			Log.d("strName1", "strName==================="+deviceModel);
			if(deviceModel.startsWith("GARDENOR-AW1")){
				gsfName = recording.fileName.substring(0, 21)+".gsf";
				gpsName = recording.fileName.substring(0, 21)+".gps";
				Log.d("name_gps", "name_gps==================="+gpsName);
				Log.d("name_gsf", "name_gsf==================="+gsfName);
				}
			
			else if(deviceModel.startsWith("GARDENOR-AW2")){
				gsfName =  recording.fileName.substring(0, 23)+".gsf";
				gpsName = recording.fileName.substring(0, 23)+".gps";
			}
			
			else if(deviceModel.startsWith("GARDENOR-AQ2")){
				gsfName =  recording.fileName.substring(0, 23)+".gsf";
				gpsName = recording.fileName.substring(0, 23)+".gps";
			}
			ftp = new b_2();
			try {
				
				ftp.a(Utils.getHost());
				ftp.a("<ftp_user>", "<ftp_password>");
				ftp.a(new a.a.a.a.b(10000));
				ftp.b("/Recordings");
				
				// totalBytes sums the values ftp.c gives for the video and the .gsf, but only the
				// video callback publishes progress, so for 9,000,000 plus 1,000,000 the bar ends
				// near 90.
				this.totalBytes = ftp.c(name)+ftp.c(gsfName);
				Log.d("total size", "total sizeXXXX="+this.totalBytes);
				
				// Too little free storage sets errorCode 2, which finishDownload turns into the
				// insufficient-storage toast.
				if (totalBytes > Utils.getFreeStorageBytes()) {
					errorCode = 2;
					return null;
				} 
				
				// Callbacks delete the partial file on abort or failure, mark the recording done
				// on completion and forward chunk sizes to updateProgress.
				ftp.a(name, 
						new File(storagePath+"/Recordings/"+name), 
						new a.a.a.h() {
					
					public void a() {
						File d = new File(storagePath+"/Recordings/"+name);
						d.delete();
						notifier.cancel();	
						Log.d("aborted", "aborted===================");
						
					}
					public void b() {
						recording.downloading = false;
						recording.downloaded = true;
						progressDialog.dismiss();
						Log.d("completed", "completed===================");
						
					}
					public void c() {
									
						File d = new File(storagePath+"/Recordings/"+name);
						d.delete();
						notifier.cancel();
						Log.d("failed", "failed===================");
					
					}
					public void d() {
					}
					public void a(int p) {
						publishProgress(p);
					}
				});
				ftp.a(gsfName, 
						new File(storagePath+"/Recordings/"+gsfName), 
						new a.a.a.h() {
					
					public void a() {
						File d = new File(storagePath+"/Recordings/"+gsfName);
						d.delete();
						Log.d("aborted", "aborted===================");
					}
					public void b() {
					}
					public void c() {
								
						File d = new File(storagePath+"/Recordings/"+gsfName);
						d.delete();
						Log.d("failed", "failed===================");
					}
					public void d() {
					}
					
					public void a(int p) {
					}
				});	
				
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (k e) {
				e.printStackTrace();
				return null;
			} catch (a.a.a.j e) {
				e.printStackTrace();
				Log.v("ftp", e.toString());
				return null;
			} catch (a.a.a.g e) {
				e.printStackTrace();
				return null;
			} catch (a.a.a.a_2 e) {
				e.printStackTrace();
				return null;
			}
			return new Integer(1); // ok
		}

		/**
		 * Same percentage rule as the batch task, for example 2,500,000 of 10,000,000 gives 25;
		 * the notification reads "25% name" and count tracks how many distinct percentages were
		 * shown.
		 */
		protected void updateProgress(Integer... progress) {
			if (this.totalBytes > 0) {
				
				this.bytesDone += progress[0];
				recording.progress = (int) (100 * bytesDone / totalBytes);
				recording.downloading = true;
				
				if(recording.progress - lastPercent != 0){
					refreshList();
					notifier.update(String.valueOf(recording.progress)+"% "+name);
			
					count++;
				}
				
				
				lastPercent = recording.progress;
			}
		}
		
		public boolean isRunning() {
			return running;
		}
		
		/**
		 * Runs off the calling thread; ftp becomes null only if all three calls succeed.
		 */
		void closeFtp() {
			if (ftp == null) return;
			
			new Thread() {
				public void run() {
					ftp.c();
					try {
						ftp.b(true);
						ftp.a(true);
						ftp = null;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (k e) {
						e.printStackTrace();
					} catch (a.a.a.j e) {
						e.printStackTrace();
					}
				}
			}.start();
			
		}
		
		/**
		 * When running is already false the cancel path has reset the flags, so only the row,
		 * notification and Wi-Fi lock are handled. On success it builds and saves the thumbnail on
		 * the main thread; on failure it deletes the local video, restores the plain icon and
		 * shows a storage or connection toast. Then it resets controls and flags.
		 */
		protected void finishDownload(Integer result) {
			
			if(!running){
				if (recording != null) {
					recording.downloading = false;
					notifier.cancel();
					refreshList();
				}
				Utils.releaseWifiLock();
				return;
				
			}
			
			notifier.cancel();
			Log.d("count","count================" + count);
			if (result != null) {
				if (recording != null) {
					recording.downloading = false;
					recording.downloaded = true;
					Bitmap b_map = ThumbnailUtils.createVideoThumbnail(storagePath+"/Recordings/"+name, MediaStore.Video.Thumbnails.MICRO_KIND);
					try {
						
						FileOutputStream fo = new FileOutputStream(storagePath+"/Recordings/Thumbnail/"+name+".png");
						b_map.compress(Bitmap.CompressFormat.PNG, 1, fo);
						fo.flush();
						fo.close();
						applyThumbnail(recording);
						refreshList();
	
					}catch(Exception e){
						// An empty PNG left by a failed write removes both the PNG and the video,
						// so the row falls back to not downloaded.
						Log.v("FileIO", e.toString());
						
						File f2 = new File(storagePath+"/Recordings/Thumbnail/"+name+".png");
						if(f2.exists()){
							if(f2.length()==0){
								f2.delete();
								File v = new File(storagePath+"/Recordings/"+name);
								v.delete();
							}
						}
						
					}
					
				}
			}
			else {
				if (recording != null) {
					Log.d("doinbackground","else--------------------------------");
					File f2 = new File(storagePath+"/Recordings/"+recording.fileName);
					if(f2.exists()){
						f2.delete();
					}
					recording.downloading = false;
					Log.d("doinbackground","downloaded postexe2--------------------------------");
					recording.downloaded = false;
					notifier.cancel();
					applyThumbnail(recording);
					Toast toast;
					if (errorCode == 2) {
						toast = 
								Toast.makeText(getApplicationContext(), 
										R.string.insufficient_storage, 
										Toast.LENGTH_SHORT);
					}
					else {
						Log.d("cannot_connect", "cannot_connect========================================downloadthead");
						toast = Toast.makeText(getParent(), R.string.cannot_connect_msg, Toast.LENGTH_LONG);
					}
					
					toast.show();
					refreshList();
				}
				
			}
			
			// The .gps file is fetched afterwards on its own thread by reconfiguring the same ftp
			// object, with closeFtp at the end; this happens whether the main download succeeded
			// or not.
			if (ftp != null) new Thread() {
				public void run() {
					try {
				
						ftp.a(Utils.getHost());
						ftp.a("<ftp_user>", "<ftp_password>");
						ftp.a(new a.a.a.a.b(10000));
						ftp.b("/Recordings");
				
						ftp.a(gpsName, new File(storagePath+"/Recordings/"+gpsName), new a.a.a.h() {
					
						 public void a() {
					 
							 File d = new File(storagePath+"/Recordings/"+gpsName);
							 d.delete();
							 Log.d("aborted", "aborted===================");
						 }
						public void b() {
							Log.d("completed", "completed===================");
						}
						public void c() {
							File d = new File(storagePath+"/Recordings/"+gpsName);
							d.delete();
							Log.d("failed", "failed===================");
						}
						public void d() {
						}	
						public void a(int p) {
					
						}
						});
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (k ex) {
						ex.printStackTrace();
					} catch (a.a.a.j ex) {
						ex.printStackTrace();
					} catch (a.a.a.g ex) {
						ex.printStackTrace();
					} catch (a.a.a.a_2 ex) {
						ex.printStackTrace();
					}
			
					closeFtp();
				}
			}.start();
			// These resets run at once, without waiting for the .gps thread.
			busy = false;
			 allToggle.setEnabled(true);
		     protectToggle.setEnabled(true);                       
		     normalToggle.setEnabled(true);
		     emergencyToggle.setEnabled(true);
		     frontButton.setEnabled(true);
		 	 rearButton.setEnabled(true);
		 	 downloading=false;
		 	 running=false;
			
			 
			 Utils.releaseWifiLock();
			 
			 Log.e("Player", " liveview off");
			 
			 preferenceEditor.putInt("download", 0);
			 preferenceEditor.commit();
		}
	
		@Override
		protected Integer doInBackground(String... params) {
			return downloadOne(params);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishDownload(result);
		}
		
		/**
		 * Restores controls and flags like finishDownload and releases the Wi-Fi lock; the
		 * recording is left with downloading false.
		 */
		@Override
		protected void onCancelled() {
			recording.downloading = false;
			recording.downloaded=true;
			notifier.cancel();
			 allToggle.setEnabled(true);
		     protectToggle.setEnabled(true);                       
		     normalToggle.setEnabled(true);
		     emergencyToggle.setEnabled(true);
		     frontButton.setEnabled(true);
		 	 rearButton.setEnabled(true);
		 	 
		 	 downloading=false;
		 	 running=false;
		 	 
		 	 closeFtp();
		 	 busy = false;
		 	 Utils.releaseWifiLock();
		 	 
		 	 preferenceEditor.putInt("download", 0);
		 	 preferenceEditor.commit();
				
		}
		
		/**
		 * Same locking as DownloadAllTask.onPreExecute; notifier here is the activity's field set
		 * in the constructor.
		 */
		@Override
		protected void onPreExecute() {
			 allToggle.setEnabled(false);
		     protectToggle.setEnabled(false);                       
		     normalToggle.setEnabled(false);
		     emergencyToggle.setEnabled(false);
		     frontButton.setEnabled(false);
		 	 rearButton.setEnabled(false);
		 	 this.bytesDone = 0; 
			 notifier.show();
			 busy = true;
			 downloading=true;
			 running=true;
			 Utils.acquireWifiLock(context);
			 Log.e("Player", "liveview flag on ");
			 
			 preferenceEditor.putInt("download", 1);
			 preferenceEditor.commit();
		}
	}
	
	/**
	 * Sends the Wi-Fi-off request with a 4000 ms limit and then disconnects the phone from Wi-Fi,
	 * whatever the response was.
	 */
	public class WifiOffTask extends AsyncTask<Object,Integer,Integer>{
		
		String response;
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// The response is kept only in this task's field.
			response = Utils.readHttpFirstLine(params[0].toString(), 4000L);		
			publishProgress(0);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			wifiManager.disconnect();
		}

		@Override
		protected void onCancelled() {
			
		}

	}
	
	/**
	 * Runs Utils.checkRearConnected on its own thread and posts 1 or 0 to modeHandler, whose
	 * handleMessage runs on the main thread that created it.
	 */
	private class CheckRearTask extends Thread {
		
		@Override
		public void run() {
			Log.e("dev", "CheckRearCheck  start");
			boolean result = Utils.checkRearConnected(context);
			if(result){
				Log.e("dev", "rear true");
				modeHandler.sendEmptyMessage(1);
			}else {
				Log.e("dev", "rear false");
				modeHandler.sendEmptyMessage(0);
			}
			super.run();
		}
	}
	
}
