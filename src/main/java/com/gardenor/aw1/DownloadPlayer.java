/*
 * Lists the recordings stored under captureDir/Recordings and lets the user filter, search, play,
 * share, upload and delete them. A context menu also offers model selection, remote streaming and
 * an update download. loadRecordings is the hub: it rescans the folder, reads date, type and
 * channel from each file name using the rules of the model stored by saveDeviceId, applies the
 * typeFilter and channelFilter bitmasks, sorts the result and installs a RecordingAdapter on
 * listView. Most click, menu and lifecycle callbacks change those filters, the stored model or
 * files on disk and then call loadRecordings again. Three AsyncTask subclasses handle slow work:
 * DeleteTask removes checked files, DownloadTask fetches update.bin, and WifiOffTask asks the
 * device to drop Wi-Fi before the phone disconnects.
 */
package com.gardenor.aw1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gardenor.aw1.service.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for the buttons and toggles wired in initViews and as the list's
 * item listener, so onClick dispatches on view id while onItemClick works by row.
 */
public class DownloadPlayer extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Set to this in onCreate only after initViews and the first loadRecordings; the access-point
	 * check, FileProvider and several dialogs use it, so it is null before that point of onCreate.
	 */
	private Context context;
	WebView webView = null;
	WifiManager wifiManager;
	private  ImageButton searchButton;
	private  EditText searchText;
	String lastUrl = null;
	private ListView listView;
	private ImageButton menuButton;
	/**
	 * Static so the name picked by the upload menu item can be read without an instance of this
	 * activity; deviceName likewise holds the model string most recently returned by readDeviceId.
	 */
	public static String uploadFileName = "";
	public static String deviceName = "";
	public static String lastAction = "";
	final int timeoutMillis = 30000;
	String majorVersion = null;
	String webVersionToken = null;
	String majorVersion2 = null;
	String webVersionToken2;
	/**
	 * Captured once when the activity object is built; the version-info URLs and the per-file menu
	 * choice use this cached value, while the menu-button branch of onCreateContextMenu reads the
	 * locale again.
	 */
	String language = Locale.getDefault().getLanguage();	
    /**
     * Root of every file this screen touches: recordings in its Recordings folder, thumbnails in
     * Recordings/Thumbnail, and the downloaded update.bin directly inside it.
     */
    private String captureDir = Environment.getExternalStorageDirectory() + "/AutoCapsule";
    private boolean scanPending = false;
    /**
     * Written by DeleteTask.onPreExecute and dismissed in DeleteTask.finishDelete; DownloadTask
     * declares its own field of the same name, which hides this one inside that task.
     */
    ProgressDialog progressDialog;

	/**
	 * recordings holds the filtered, sorted result of the last folder scan; filteredRecordings is
	 * the list behind the adapter now on listView, and position-based menu actions index into it;
	 * selectedRecordings receives the checked entries when the delete menu item opens its dialog.
	 */
	ArrayList<FileEntry> recordings = new ArrayList<FileEntry>();
	ArrayList<FileEntry> filteredRecordings = new ArrayList<FileEntry>();
	ArrayList<FileEntry> selectedRecordings = new ArrayList<FileEntry>();
	RecordingAdapter recordingAdapter;
	private DeleteTask deleteTask;
	
	/**
	 * Decoded again on each RecordingAdapter.getView call; the size of normalIcon also sets the
	 * size of every generated thumbnail, whatever the type.
	 */
	Bitmap normalIcon = null;
	Bitmap eventIcon = null;
	Bitmap motionIcon = null;
    
	private ConnectionChecker connectionChecker;
	
	private LinearLayout channelButtons;
	
	private ToggleButton allToggle, normalToggle, eventToggle, motionToggle;
	private ToggleButton allMjpegToggle, frontToggle, rearToggle;
	
	RelativeLayout superLayer;
	
	private com.google.android.gms.common.api.c apiClient;
	
	SharedPreferences keepAlivePrefs;
	SharedPreferences.Editor prefsEditor;
	
	boolean debugEnabled = false;
	/**
	 * Both model-picker dialogs match the tapped index to these strings by position in their
	 * switch statements, so reordering the array means changing those cases as well.
	 */
	private final CharSequence[] deviceNames =
		{"GARDENOR-AW1", "GARDENOR-AW2", "GARDENOR-AQ2"} ;

	// Recording type bits
	final int filterNormal = 1;
	final int filterEvent = 2;
	final int filterMotion = 4;
	// Camera channel bits
	final int channelFront = 1;
	final int channelRear = 2;
	final int channelAll = 3;
	/**
	 * filterAll equals filterNormal | filterEvent | filterMotion (1 | 2 | 4 = 7), and channelAll
	 * equals channelFront | channelRear (1 | 2 = 3), so the "all" values pass every bit test in
	 * loadRecordings.
	 */
	final int filterAll = 7;
	/**
	 * Start with every channel and every type, matching allMjpegToggle being set checked in
	 * initViews.
	 */
	int channelFilter = channelAll;
	int typeFilter = filterAll;
	
	// Asks for storage permission and, if no device has been chosen yet, for the device model
    private Handler startHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
			// Message 300 is posted by onCreate with a 3000 ms delay, so these checks run once per
			// activity creation, shortly after the screen appears.
			if(msg.what == 300){
				
				Log.d("com.gardenor.aw1.Downloadplayer", "startHandler======================initial");
				// Whether device_id.txt exists in MainActivity.versionDir decides whether the
				// model picker is shown below.
				File dFileExist = new File(MainActivity.versionDir+"/device_id.txt") ;
				Log.d("com.gardenor.aw1.Downloadplayer", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~"+dFileExist.exists());
				
        		// A request is made only while the permission is missing and the platform reports
        		// no rationale should be shown; after a plain denial that flag becomes true and
        		// this code makes no new request.
        		if(ContextCompat.checkSelfPermission(DownloadPlayer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= 
						PackageManager.PERMISSION_GRANTED
						&& !ActivityCompat.shouldShowRequestPermissionRationale(DownloadPlayer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        			ActivityCompat.requestPermissions(DownloadPlayer.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        					1001);
        		}
        		if (!dFileExist.exists() ) {
					
					Log.d("com.gardenor.aw1.Downloadplayer", "startHandler======================popup");
		        	AlertDialog.Builder deviceAlert = new AlertDialog.Builder(DownloadPlayer.this);
		        	deviceAlert.setTitle(R.string.sel_device_msg);
		        	// The -1 preselects no entry. A tap stores the chosen model, hides the
		        	// front/rear buttons for the first model and shows them for the other two,
		        	// then reloads so the new model's file-name rules apply at once.
		        	deviceAlert.setSingleChoiceItems(deviceNames, -1, new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				Toast.makeText(getApplicationContext(), deviceNames[which], Toast.LENGTH_SHORT).show();
		    		        switch (which){
		    		        case 0:
		    		        	saveDeviceId("GARDENOR-AW1");
		    		            channelButtons.setVisibility(View.GONE);
		    		        	break;
		    		        case 1:
		    		        	saveDeviceId("GARDENOR-AW2");
		    		            channelButtons.setVisibility(View.VISIBLE);
		    		        	break;
		    		        case 2:
		    		        	saveDeviceId("GARDENOR-AQ2");
		    		            channelButtons.setVisibility(View.VISIBLE);
		    		        	break;
		    		        }
		    		        loadRecordings(typeFilter);
		    				dialog.cancel();
		    			}
		    		});
		    		AlertDialog deviceAlertDialog = deviceAlert.create();
			        deviceAlertDialog.show();
				}
				Log.d("com.gardenor.aw1.Downloadplayer", "startHandler======================popupnoshow");
					
			}
           super.handleMessage(msg);
    	}
    };
    
	/**
	 * Must run after setContentView, since every widget is found by id; it also reads the stored
	 * model so channelButtons can be shown or hidden before the first list load.
	 */
	public void initViews() {
    	if (debugEnabled) {
    		DebugLog.log("com.gardenor.aw1.Downloadplayer   setting Layer ");
    	}

	  	deviceName = readDeviceId();
	   	if (debugEnabled) {
    		DebugLog.log("com.gardenor.aw1.Downloadplayer  device    " + deviceName);
    	}
	   	Log.d("mDevice", "mDevice1"+deviceName);
	   	
    	listView = (ListView) findViewById(R.id.listView);
    	searchButton = (ImageButton) findViewById (R.id.searchBtn);
    	searchButton.setOnClickListener(this);	
    	menuButton = (ImageButton) findViewById(R.id.menuBtn);
		registerForContextMenu(menuButton);
		menuButton.setOnClickListener(this);
		searchText = (EditText) findViewById(R.id.searchTxt); 
		// Filters as the user types: each file name has its hyphens removed and is kept when it
		// contains the typed text literally, because Pattern.quote stops characters such as '.' or
		// '*' acting as regex syntax. Example: a name containing 2019-03-12 becomes 20190312 and
		// matches 0312. An empty field keeps every entry.
		searchText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s){
				String mSearch = searchText.getText().toString();
				filteredRecordings = new ArrayList<FileEntry>();
				for (int i=0; i<recordings.size(); i++){
					FileEntry mFiltered = recordings.get(i);
					String strName = mFiltered.fileName.replace("-", "");
					if(strName.matches(".*"+Pattern.quote(mSearch)+".*")){
						filteredRecordings.add(mFiltered);
					}
				}
				// The filtered list becomes the adapter's data, so play, share, delete and upload,
				// which index filteredRecordings, act on the rows the user sees; the parent
				// activity is passed as the adapter's host.
				recordingAdapter = new RecordingAdapter(getParent(), filteredRecordings);
				listView.setAdapter(recordingAdapter);				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){			
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){			
			}			
		});		
				allToggle = (ToggleButton) findViewById(R.id.toggle_all);
				allToggle.setOnClickListener(this);
				normalToggle = (ToggleButton) findViewById(R.id.toggle_n);
				normalToggle.setOnClickListener(this);
				eventToggle = (ToggleButton) findViewById(R.id.toggle_e);
				eventToggle.setOnClickListener(this);
				motionToggle=(ToggleButton) findViewById(R.id.toggle_p);
				motionToggle.setOnClickListener(this);
				
				// Registering the list lets a row open the per-file menu built in
				// onCreateContextMenu, which onItemClick also triggers on a plain tap.
				registerForContextMenu(listView);
			    listView.setOnItemClickListener(this);
			    
			    allMjpegToggle  = (ToggleButton) findViewById(R.id.button_all_mjpeg);
		        allMjpegToggle.setChecked(true);
		        allMjpegToggle.setOnClickListener(this);
		        
		        frontToggle  = (ToggleButton) findViewById(R.id.button_front_mjpeg);
		        frontToggle.setOnClickListener(this);

		        rearToggle  = (ToggleButton) findViewById(R.id.button_rear_mjpeg);
		        rearToggle.setOnClickListener(this);
		        
		        channelButtons = (LinearLayout) findViewById(R.id.three_channel_buttons);
		        
		        if (debugEnabled) {
		    		DebugLog.log("com.gardenor.aw1.Downloadplayer  setting done   ");
		    	}
		        
		        // For an empty or unrecognised stored model neither branch runs, and
		        // channelButtons keeps whatever visibility the layout gives it.
		        if (deviceName.equals("GARDENOR-AW1")){
		            channelButtons.setVisibility(View.GONE);
		        } else if (deviceName.equals("GARDENOR-AW2") || deviceName.equals("GARDENOR-AQ2")){
		            channelButtons.setVisibility(View.VISIBLE);
		        }
	}
	
	// The argument is not used; filtering follows typeFilter and channelFilter
	public void loadRecordings(int typeFilter2)
	{
		// A new list of new FileEntry objects is built on each call, so any check marks from the
		// previous list are lost.
		recordings = new ArrayList<FileEntry>();

		File folder = new File(captureDir + "/Recordings");
		// An empty model string, whether from no saved file or a read error, falls back to the
		// first model's naming rules.
		deviceName = readDeviceId();
		if (deviceName == null || deviceName.length()==0)
			deviceName = "GARDENOR-AW1";

		// listFiles returns null when the folder is missing or cannot be read; the guard below
		// then leaves the list empty and the empty adapter is still installed.
		File[] recordingFiles = folder.listFiles();

		if (recordingFiles != null && recordingFiles.length > 0) {
			for (int i = 0; i < recordingFiles.length; i++) {
				if (recordingFiles[i].isHidden() || !recordingFiles[i].isFile())
					continue; // Ignore directories and hidden files

				FileEntry fe = new FileEntry();
				fe.fileName = recordingFiles[i].getName();
				
				// Names for the first model are exactly 25 characters ending in mp4: positions 0-3
				// year, 4-5 month, 6-7 day, 9-10 hour, 11-12 minute, 13-14 second and 15-18 a type
				// tag; any other file in the folder is skipped.
				if (deviceName.equals("GARDENOR-AW1")) {
					if (!fe.fileName.matches(".*mp4") || fe.fileName.length() != 25) { // If the file is not an AW1 .mp4 recording
						continue;
					}
					String year; 
					// Only the year parse is guarded: a file whose first four characters are not
					// digits is skipped and the scan continues with the next file.
					try {
						year = String.valueOf(Integer.parseInt(fe.fileName.substring(0, 4)) - 1900); // Year
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}

					String month = fe.fileName.substring(4, 6); // Month
					if (month.startsWith("0"))
						month = month.substring(1, 2);
					String day = fe.fileName.substring(6, 8); // Day
					if (day.startsWith("0"))
						day = day.substring(1, 2);
					String hour = fe.fileName.substring(9, 11); // Hour
					if (hour.startsWith("0"))
						hour = hour.substring(1, 2);
					String min = fe.fileName.substring(11, 13); // Min
					if (min.startsWith("0"))
						min = min.substring(1, 2);
					String sec = fe.fileName.substring(13, 15); // Sec
					if (sec.startsWith("0"))
						sec = sec.substring(1, 2);

					// Date's deprecated constructor takes years since 1900 and a zero-based month,
					// hence the -1900 above and the -1 here. Example: a month field of 03 is
					// trimmed to 3 and passed as 2, the index of the third month.
					fe.modified = new Date(Integer.parseInt(year),
							Integer.parseInt(month)-1, Integer.parseInt(day),
							Integer.parseInt(hour), Integer.parseInt(min),
							Integer.parseInt(sec));

					// The tag at 15-18 is compared with _NOR, _EVT and _MOT, and the file is added
					// only when the matching bit is set in typeFilter; a name carries one tag, so
					// it is added at most once. Example: typeFilter 2 keeps only _EVT files.
					if ((typeFilter & filterNormal) == filterNormal && "_NOR".equals(fe.fileName.substring(15).substring(0, 4))) {// normal
						recordings.add(fe);

					}
					if ((typeFilter & filterEvent) == filterEvent && "_EVT".equals(fe.fileName.substring(15).substring(0, 4))) {// event
						recordings.add(fe);
					}
					if ((typeFilter & filterMotion) == filterMotion && "_MOT".equals(fe.fileName.substring(15).substring(0, 4))) { // motion

						recordings.add(fe);
					}

				}
				else if (deviceName.equals("GARDENOR-AW2") || deviceName.equals("GARDENOR-AQ2")){
					if (!fe.fileName.matches(".*mp4") || fe.fileName.length() != 27) { // If the file is not an AW2/AQ2 .mp4 recording
						continue;
					}
					// Names for the two-channel models are 27 characters: the same date, time and
					// tag fields as above, plus a channel marker _F or _R at positions 21-22.
					String year;
					try {
						year = String.valueOf(Integer.parseInt(fe.fileName.substring(0, 4)) - 1900); // Year
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}

					String month = fe.fileName.substring(4, 6); // Month
					if (month.startsWith("0"))
						month = month.substring(1, 2);
					String day = fe.fileName.substring(6, 8); // Day
					if (day.startsWith("0"))
						day = day.substring(1, 2);
					String hour = fe.fileName.substring(9, 11); // Hour
					if (hour.startsWith("0"))
						hour = hour.substring(1, 2);
					String min = fe.fileName.substring(11, 13); // Min
					if (min.startsWith("0"))
						min = min.substring(1, 2);
					String sec = fe.fileName.substring(13, 15); // Sec
					if (sec.startsWith("0"))
						sec = sec.substring(1, 2);

					fe.modified = new Date(Integer.parseInt(year),
							Integer.parseInt(month)-1, Integer.parseInt(day),
							Integer.parseInt(hour), Integer.parseInt(min),
							Integer.parseInt(sec));
					// A file passes when its channel bit is set in channelFilter and its type bit
					// in typeFilter. With channelFilter 1 only _F names pass, with 3 either marker
					// passes, and a name carrying neither marker is dropped.
					if ((channelFilter & channelFront) == channelFront && "_F".equals(fe.fileName.substring(21).substring(0, 2))) { // front
						if ((typeFilter & filterNormal) == filterNormal && "_NOR".equals(fe.fileName.substring(15).substring(0, 4))) {// normal
							recordings.add(fe);

						}
						if ((typeFilter & filterEvent) == filterEvent && "_EVT".equals(fe.fileName.substring(15).substring(0, 4))) {// event
							recordings.add(fe);
						}
						if ((typeFilter & filterMotion) == filterMotion && "_MOT".equals(fe.fileName.substring(15).substring(0, 4))) { // motion

							recordings.add(fe);
						}
					} else if ((channelFilter & channelRear) == channelRear && "_R".equals(fe.fileName.substring(21).substring(0, 2))) { // rear
						if ((typeFilter & filterNormal) == filterNormal && "_NOR".equals(fe.fileName.substring(15).substring(0, 4))) {// normal
							recordings.add(fe);

						}
						if ((typeFilter & filterEvent) == filterEvent && "_EVT".equals(fe.fileName.substring(15).substring(0, 4))) {// event
							recordings.add(fe);
						}
						if ((typeFilter & filterMotion) == filterMotion && "_MOT".equals(fe.fileName.substring(15).substring(0, 4))) { // motion

							recordings.add(fe);
						}
					} 
				}
			}
	
		}
	
		// Order comes from FileEntryComparator. The adapter and filteredRecordings are then set to
		// this same list object, so a later search replaces filteredRecordings instead of editing
		// recordings.
		Collections.sort(recordings, new FileEntryComparator());
		recordingAdapter = new RecordingAdapter(this, recordings);
		filteredRecordings = recordings;
		listView.setAdapter(recordingAdapter);

	}
	
	/**
	 * When the phone is on the device's access point a WifiOffTask is started first; it runs
	 * asynchronously, so the toast and the share chooser appear without waiting for the request or
	 * the disconnect.
	 */
	protected void shareRecording (String recordingToShare) {
		
		MainActivity mainParent = (MainActivity) getParent();						
		
		deviceName = readDeviceId();
		if (Utils.isConnectedToGardenorAp(wifiManager, context)){
			
			new WifiOffTask().execute(Utils.getDefaultBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1");
			Toast.makeText(getApplicationContext(), this.getString(R.string.wifi_disconnect_msg, deviceName), Toast.LENGTH_LONG).show();
		}
		
		String recordingFile =  (captureDir + "/Recordings/" + recordingToShare);
		File mediaFile = new File (recordingFile);
	    // The file is exposed through FileProvider, and FLAG_GRANT_READ_URI_PERMISSION lets the
	    // app chosen in the chooser read that one file.
	    Uri mediaUri =	FileProvider.getUriForFile(context, "com.gardenor.aw1", mediaFile);
	    
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("video/*");			
		shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Upload"));		 
    }
    
	/**
	 * The object built here is handed to apiClient calls in onStart and onStop; a new one is built
	 * for each of those calls.
	 */
	public com.google.android.gms.a.a_2 buildAppIndexAction() {
        com.google.android.gms.a.d local = new com.google.android.gms.a.d.a_2()
            .c("DownloadPlayer Page")
            .b(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
            .b();

        return new com.google.android.gms.a.a_2.a_3("http://schema.org/ViewAction")
            .a(local)
            .b("http://schema.org/CompletedActionStatus")
            .a();
    }

    /**
     * Overwrites device_id.txt in MainActivity.versionDir with the model string in UTF-8, with no
     * line break; an IOException is printed and otherwise ignored, so callers get no signal of
     * failure.
     */
    public void saveDeviceId(String deviceId) {	
    	File path = new File(MainActivity.versionDir+"/device_id.txt");

    	FileOutputStream out;
		try {
			out = new FileOutputStream(path);
			OutputStreamWriter out2 = new OutputStreamWriter(out,"UTF8");
			BufferedWriter bw = new BufferedWriter(out2);
			bw.write(deviceId);
			bw.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

    }
    /**
     * Notifies whichever adapter is on listView at the moment, which after a search is the adapter
     * over the filtered list rather than the full one.
     */
    public void refreshList() {
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Deletes the rows checked in the current adapter away from the UI thread. onPreExecute shows
     * a non-cancellable dialog, doInBackground removes the files, and onPostExecute updates the
     * list and dismisses that dialog, in that order.
     */
    public class DeleteTask extends AsyncTask<String, Integer, Integer> {

		ArrayList<FileEntry> targets = new ArrayList<FileEntry>();
		private int currentIndex;
		/**
		 * Both delete loops stop early once this is false.
		 */
		boolean running = true;

		public DeleteTask(Context context) {
			
		}

		/**
		 * The varargs are not read; the targets are whatever entries of recordingAdapter are
		 * checked at the moment the task starts running.
		 */
		protected Integer deleteFiles(String... locations) {
			
			targets = recordingAdapter.getCheckedItems();

			// Delete the recordings and their .gsf files
			for (int i = 0; i < targets.size() && running; i++) {
				currentIndex = i;

				String file1 = targets.get(i).fileName;
				// Sibling names replace the last four characters: x.mp4 gives x.gsf here and x.gps
				// in the second loop. File.delete returns false for a missing file, so absent
				// siblings are passed over without error.
				String file2 = targets.get(i).fileName.substring(0, targets.get(i).fileName.length() - 4) + ".gsf";

				File mydir = new File(captureDir + "/Recordings/" + file1);
				mydir.delete();
				mydir = new File(captureDir + "/Recordings/" + file2);
				mydir.delete();
			}

			// Delete the .gps files
			for (int i = 0; i < targets.size() && running; i++) {
				currentIndex = i;

				String file3 = targets.get(i).fileName.substring(0, targets.get(i).fileName.length() - 4) + ".gps";

				File mydir = new File(captureDir + "/Recordings/" + file3);
				mydir.delete();
			}			
			
			return new Integer(1);
		}

		 /**
		  * Runs on the UI thread. The checked set is read again before setAllChecked clears the
		  * marks, so these steps must stay in this order; loadRecordings then rescans the folder,
		  * so the list finally reflects what is left on disk.
		  */
		 protected void finishDelete(Integer result) {
			targets = recordingAdapter.getCheckedItems();
				
			for (int i = 0; i < targets.size(); i++) {
				FileEntry target = targets.get(i);
				recordings.remove(target);
				
			}

	        recordingAdapter.setAllChecked(false);
			loadRecordings(typeFilter);
	        refreshList();
			progressDialog.dismiss();
			 
		}

		protected void onDeleteProgress(Integer... progress) {
		}

		@Override
		protected Integer doInBackground(String... params) {
			return deleteFiles(params);
		}

		@Override
		protected void onPostExecute(Integer result) {

			finishDelete(result);
		}

		@Override
		protected void onPreExecute() {
	    				
			// Assigned to the activity-level field so finishDelete can dismiss the same dialog
			// later.
			progressDialog = new ProgressDialog(DownloadPlayer.this);
			String message = getString(R.string.connecting_msg);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		

		@Override
		protected void onProgressUpdate(Integer... values) {

			onDeleteProgress(values);
		}

	}
    /**
     * Downloads the update file for the stored model to captureDir/update.bin behind a horizontal
     * progress dialog with a Cancel button. resultCode is written by the Cancel handler on the UI
     * thread and by the download on the worker thread, and onDownloadFinished picks its outcome
     * from it.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
		int resultCode = 0; // 1: cancelled, 2: not enough storage, 3: download failed
		/**
		 * Starts at -1 so the first progress value, even 0, is pushed to the dialog.
		 */
		int lastProgress = -1;

		@Override
		protected String doInBackground(String... params) {
			return downloadFirmware(params);
		}

		protected String downloadFirmware(String... locations) {
			
			String downURL = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				
				// Only the second and third models use altIniUrl; the first model and any
				// unrecognised name use iniUrl. Both are filled by the download_fw menu item
				// through populateIniFields or populateAltIniFields before this task is started.
				if (deviceName.equals("GARDENOR-AW1") || (!deviceName.equals("GARDENOR-AW2") && !deviceName.equals("GARDENOR-AQ2"))){
					downURL = Utils.iniUrl;
				}else{
					downURL = Utils.altIniUrl;
				}
				
				URL url = new URL(downURL);
				System.out.println("downURL----------------------------------------------------=" + downURL);
				long startTime = System.currentTimeMillis();
				
				// download the file
				URLConnection connection = url.openConnection();
				connection.connect();
				// getContentLength gives -1 when the server does not send a length, which triggers
				// the fallback below.
				int fileLength = connection.getContentLength();
				System.out.println("fileLength=" + fileLength);
				System.out.println("getAvailableExternal=" + Utils.getFreeStorageBytes());
				
				// Fall back to the size published in the version info
				if (fileLength == -1) {
					if (deviceName.equals("GARDENOR-AW1")) {
						// The published size strings are parsed as decimal ints; a non-numeric
						// value throws and is caught below as a failed download with code 3.
						fileLength = Integer.parseInt(Utils.iniSize);
					} else if (deviceName.equals("GARDENOR-AW2") || deviceName.equals("GARDENOR-AQ2")){
                        fileLength = Integer.parseInt(Utils.altIniSize);
					}
				}
				
				// The download is refused when the expected size exceeds free storage; this
				// returns before any output file is opened, so nothing is left to clean up.
				if ( fileLength > Utils.getFreeStorageBytes()) {
					resultCode = 2;
					return null;
				}

				// The data is read through a fresh url.openStream, separate from the connection
				// used above only for the length.
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(captureDir + "/update.bin");

				byte data[] = new byte[1024 * 10];
				long total = 0;
				int count;

				// Each pass reads up to 10240 bytes. A resultCode of 1 from the Cancel button ends
				// the loop after the current read, leaving a partial file that onDownloadFinished
				// deletes.
				while ((count = input.read(data)) != -1 && resultCode != 1) {

					total += count;
					// publishing the progress....
					publishProgress(new Integer((int) (total * 100 / fileLength)));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				

			} catch (Exception e) {
				// Any exception, whether a bad URL, a network error or a write failure, is
				// reported to the user as a failed download.
				resultCode = 3; // download fail
			} finally {
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(DownloadPlayer.this);
			String message = getString(R.string.downloading);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			// Cancel only sets the flag and closes the dialog; the worker sees the flag at its
			// next loop test.
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("XXXXXXXXXXXXXXX ERROR_CANCEL");
							resultCode = 1;
							dialog.dismiss();
						}
					});
			progressDialog.show();
		}

		protected void onDownloadProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			int progressValue = progress[0];
			// Only a changed percentage is pushed to the dialog, so repeated values from small
			// reads cause no redraw.
			if (progressValue != lastProgress) {
				progressDialog.setProgress(progress[0]);
			}
			lastProgress = progressValue;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onDownloadProgress(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloadFinished(result);
		}

		/**
		 * Code 1 (cancelled) deletes the partial file silently, 2 shows an insufficient-storage
		 * toast, 3 deletes any partial file and shows a failure alert, and 0 (no error) shows a
		 * completion alert naming the stored model.
		 */
		protected void onDownloadFinished(String result) {
			progressDialog.dismiss();
			
			if (resultCode == 1) {
				File update = new File(captureDir + "/update.bin");
				if(update.exists()){
					update.delete();
				}
			} else if (resultCode == 2) {
				Toast.makeText(getApplicationContext(), R.string.insufficient_storage, Toast.LENGTH_SHORT).show();
			} else if (resultCode == 3) {
				File update = new File(captureDir + "/update.bin");
				if(update.exists()){
					update.delete();
				}
				String msg = getString(R.string.down_failed);
				AlertDialog.Builder alert = new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
				alert.show();
			} else {
				String msg = getString(R.string.down_complete)+" "+getString(R.string.connect_aw1, deviceName);
				AlertDialog.Builder alert = new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
				alert.show();
			}
		}

	}
    
    /**
     * Sends the request URL passed as the first execute argument with a 4000 ms limit, keeps the
     * first response line in response, and once the request has returned disconnects the phone
     * from its current Wi-Fi network.
     */
    public class WifiOffTask extends AsyncTask<Object, Integer, Integer> {

		String response;

		@Override
		protected Integer doInBackground(Object... params) {
			return sendRequest(params);
		}

		protected Integer sendRequest(Object... locations) {

			response = Utils.readHttpFirstLine(locations[0].toString(), 4000L);
			publishProgress(new Integer(0));

			return null;
		}

		protected void onRequestProgress(Integer... progress) {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onRequestProgress(progress);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Integer result) {
			onRequestDone(result);
		}

		protected void onRequestDone(Integer result) {
			// Runs on the UI thread after sendRequest has returned, so the request goes out while
			// the phone is still on the device's network.
			wifiManager.disconnect();
		}

		@Override
		protected void onPreExecute() {
		}
	}


    /**
     * Writes the version info for the stored model as key=value lines: the first model from
     * Utils.iniValues into its own version file, the second and third from Utils.altIniValues into
     * theirs. Before writing, one other file is removed: the second model's file for the first
     * model, and the first model's file for the other two. For an unrecognised model nothing is
     * written and path stays null.
     */
    public void writeVersionFile() {
    	File path = null;
    	Log.d("mDevice", "MainActivity.version_dir======================["+deviceName+"]");
		if (deviceName.equals("GARDENOR-AW1")) {
			path = new File(MainActivity.versionDir+"/version_aw1.txt") ;
			File second_ver = new File(MainActivity.versionDir + "/version_aw2.txt");
			if (second_ver.exists()){
				Log.d("makeTextFile", "second_version_file======================");
				second_ver.delete();
			}
			
			FileOutputStream out;
			try {
				out = new FileOutputStream(path);
				OutputStreamWriter out2 = new OutputStreamWriter(out,"UTF8");
				BufferedWriter bw = new BufferedWriter(out2);
				// Line order follows the key iteration order of Utils.iniValues; each entry ends
				// in a newline.
				for (String key : Utils.iniValues.keySet()) {
					bw.write(key + "=" + Utils.iniValues.get(key) + "\n");
				}
	
				bw.close();
				out.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}			
	    	
		} else if (deviceName.equals("GARDENOR-AW2")) {
			path = new File(MainActivity.versionDir+"/version_aw2.txt") ;
			File second_ver2 = new File(MainActivity.versionDir + "/version_aw1.txt");
			if (second_ver2.exists()){
				Log.d("makeTextFile", "second_version_file2======================[");
				second_ver2.delete();
			}
			
			FileOutputStream out;
			try {
				out = new FileOutputStream(path);
				OutputStreamWriter out2 = new OutputStreamWriter(out,"UTF8");
				BufferedWriter bw = new BufferedWriter(out2);
				for (String key : Utils.altIniValues.keySet()) {
					bw.write(key + "=" + Utils.altIniValues.get(key) + "\n");
				}
	
				bw.close();
				out.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}			
	    	
		}
		else if (deviceName.equals("GARDENOR-AQ2")) {
			path = new File(MainActivity.versionDir+"/version_aq2.txt") ;
			File second_ver2 = new File(MainActivity.versionDir + "/version_aw1.txt");
			if (second_ver2.exists()){
				Log.d("makeTextFile", "second_version_file2======================[");
				second_ver2.delete();
			}
			
			FileOutputStream out;
			try {
				out = new FileOutputStream(path);
				OutputStreamWriter out2 = new OutputStreamWriter(out,"UTF8");
				BufferedWriter bw = new BufferedWriter(out2);
				for (String key : Utils.altIniValues.keySet()) {
					bw.write(key + "=" + Utils.altIniValues.get(key) + "\n");
				}
	
				bw.close();
				out.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}			
	    	
		}

		Log.d("makeTextFile", "MainActivity.version_dir======================["+MainActivity.versionDir+"]");
		Log.d("makeTextFile", "MainActivity.version_dir isFileExist======================["+Utils.fileExists(path)+"]");    
    
	}
    
    /**
     * Reads device_id.txt from the app's private files through openFileInput and joins all lines
     * without separators. Any exception, including a missing file, returns the empty string, which
     * loadRecordings maps to the first model and which matches none of the model checks elsewhere.
     */
    public String readDeviceId() {
        String ret = "";

        try {
            InputStream inputStream = openFileInput("device_id.txt");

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
            e.printStackTrace();
        } 

        return ret;
    }
    
	/**
	 * Two presses within 2000 ms quit: the first shows quit_msg and arms quitHandler, the second
	 * finds exitPending still true and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
        if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   BackPress   ");
		
		if (quitHandler.isExitPending()){
			String bResult = null;
			
			// Before leaving while on the device's access point, the always-on flag is read with a
			// 4000 ms limit; the device is told to switch Wi-Fi off when the extracted value is
			// null, empty or 0, and left as it is for any other number.
			if (Utils.isConnectedToGardenorAp(wifiManager, context)){
				bResult = Utils.getValueAfterEquals(Utils.getSecondThreadHttpValueWithTimeout(Utils.getDefaultBaseUrl() + "/cw_getvalue.htm?cw_wifi_ap_always_on_flag",4000));

				Log.d("result", "result============================="+bResult);
					 
				// Turn the device's Wi-Fi off unless it is set to stay on
				if (bResult == null || bResult.isEmpty()) {
	            
				new WifiOffTask().execute(Utils.getDefaultBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1");
				} else if (Integer.parseInt(bResult) == 0){
				
				new WifiOffTask().execute(Utils.getDefaultBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1");
				}
			}
			super.onBackPressed();
		} else {
			Toast.makeText(this, R.string.quit_msg, Toast.LENGTH_SHORT).show();
			quitHandler.scheduleExit(2000);
		}
	}

	/**
	 * Cases ending in break reach the setAdapter call at the bottom, which installs the adapter
	 * built in that case; cases ending in return either set the adapter themselves or leave the
	 * list as it is.
	 */
	@Override
	public void onClick(View v) {
        if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   CLICK   "+v.getId());
		
		switch (v.getId()) {
			
		// Each channel button becomes the only checked channel toggle, resets the type toggles to
		// All and sets typeFilter back to filterAll, so choosing a channel shows every type on it.
		case R.id.button_all_mjpeg:
            frontToggle.setChecked(false);
            rearToggle.setChecked(false);
            allMjpegToggle.setChecked(true);
            allToggle.setChecked(true);
            normalToggle.setChecked(false);
            motionToggle.setChecked(false);
            eventToggle.setChecked(false);
            channelFilter = channelAll;
        	typeFilter = filterAll;
        	// The fields set just above, not the value passed here, decide what this reload keeps.
        	loadRecordings(channelFilter);
    		recordingAdapter = new RecordingAdapter(this, recordings);
    		break;

		case R.id.button_front_mjpeg:
            rearToggle.setChecked(false);
            allMjpegToggle.setChecked(false);
            frontToggle.setChecked(true);
            allToggle.setChecked(true);
            normalToggle.setChecked(false);
            motionToggle.setChecked(false);
            eventToggle.setChecked(false);
            channelFilter = channelFront;
        	typeFilter = filterAll;
        	loadRecordings(channelFilter);
    		recordingAdapter = new RecordingAdapter(this, recordings);
    		break;
		case R.id.button_rear_mjpeg:
            frontToggle.setChecked(false);
            allMjpegToggle.setChecked(false);
            rearToggle.setChecked(true);
            allToggle.setChecked(true);
            normalToggle.setChecked(false);
            motionToggle.setChecked(false);
            eventToggle.setChecked(false);
            channelFilter = channelRear;
        	typeFilter = filterAll;
        	loadRecordings(channelFilter);
    		recordingAdapter = new RecordingAdapter(this, recordings);
    		break;            
		    
		// Unlike the live filter in initViews, this reloads from disk first and then reports the
		// number of matches, or that none exist, in a toast.
		case R.id.searchBtn:
			loadRecordings(typeFilter);
			String mSearch = searchText.getText().toString();
			filteredRecordings = new ArrayList<FileEntry>();
			for (int i=0; i<recordings.size(); i++){
				FileEntry mFiltered = recordings.get(i);
				String strName = mFiltered.fileName.replace("-", "");
				if(strName.matches(".*"+Pattern.quote(mSearch)+".*")){
					filteredRecordings.add(mFiltered);
				}
			}
			recordingAdapter = new RecordingAdapter(this, filteredRecordings);
			listView.setAdapter(recordingAdapter);
			if (filteredRecordings.size() == 0){
				Toast.makeText(getApplicationContext(),R.string.no_file_exist, Toast.LENGTH_SHORT).show();
			}else{
				String filteredmsg = getString(R.string.existing_files,filteredRecordings.size());
				Toast.makeText(getApplicationContext(), filteredmsg, Toast.LENGTH_SHORT).show();
			}
			return;
			
		case R.id.menuBtn:
			registerForContextMenu(menuButton);
			v.showContextMenu();
			return;
	        
		// OR-ing with 7 yields 7 whatever typeFilter held. If the user unchecks All it is checked
		// again, so All cannot be switched off directly; checking it clears the single-type
		// toggles.
		case R.id.toggle_all:
			typeFilter |= filterAll;	
			loadRecordings(typeFilter);
			recordingAdapter = new RecordingAdapter(this, recordings);
			listView.setAdapter(recordingAdapter);
			if (allToggle.isChecked()){						
				normalToggle.setChecked(false);
				motionToggle.setChecked(false);
				eventToggle.setChecked(false);
			} else {
				allToggle.setChecked(true);
			}
			return;
	        
		// Checking a type toggle selects that type alone and unchecking it returns to All.
		// Example: with Event selected (typeFilter 2), tapping Normal sets typeFilter to 1, not 3.
		case R.id.toggle_n:
			if (normalToggle.isChecked()) {
				allToggle.setChecked(false);
				normalToggle.setChecked(true);
				motionToggle.setChecked(false);
				eventToggle.setChecked(false);
				typeFilter = filterNormal;
	        }else{
	        	allToggle.setChecked(true);
	        	typeFilter |= filterAll;
	        }
			loadRecordings(typeFilter);
			recordingAdapter = new RecordingAdapter(this, recordings);
				
			break;
	        
		case R.id.toggle_e:
			// Same rule as Normal, with typeFilter 2 for event recordings.
			if (eventToggle.isChecked()) {
				allToggle.setChecked(false);
				normalToggle.setChecked(false);
				motionToggle.setChecked(false);
				eventToggle.setChecked(true);
				typeFilter = filterEvent;
			}else{
	        	allToggle.setChecked(true);
	        	typeFilter |= filterAll;
	        }
			loadRecordings(typeFilter);
			recordingAdapter = new RecordingAdapter(this, recordings);
	        break;

		case R.id.toggle_p:
	        // Same rule as Normal, with typeFilter 4 for motion recordings.
	        if (motionToggle.isChecked()) {
        		allToggle.setChecked(false);
	    		normalToggle.setChecked(false);
	    		motionToggle.setChecked(true);
				eventToggle.setChecked(false);
	        	typeFilter = filterMotion;
	        	
			}else{
	        	allToggle.setChecked(true);
	        	typeFilter |= filterAll;
	        }
			loadRecordings(typeFilter);
			recordingAdapter = new RecordingAdapter(this, recordings);
	        break;

		default:
			return;
		}
		
		listView.setAdapter(recordingAdapter);

	}

	/**
	 * info carries the row position for menus opened on listView; the branches that read
	 * info.position use it to index filteredRecordings, the list behind the current adapter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) { // Detect Touched Menu Item
		case R.id.connect_ddns: {
			if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer   DDNS  in    ");
			deviceName = readDeviceId();
			// The first model has one stream. When on the device's access point the user must
			// confirm, and the device is told to turn Wi-Fi off before the single-stream DDNS
			// activity starts.
			if (deviceName.equals("GARDENOR-AW1")) {
				if (!Utils.isConnectedToGardenorAp(wifiManager, this)) {
					startActivity(new Intent(getApplicationContext(), DdnsStreamingAW1.class));
				} else {
					new AlertDialog.Builder(this).setMessage(R.string.share_msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new WifiOffTask().execute(Utils.getDefaultBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1");
							startActivity(new Intent(getApplicationContext(), DdnsStreamingAW1.class));
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			} else if (deviceName.equals("GARDENOR-AW2") || deviceName.equals("GARDENOR-AQ2")) {
				// The two-channel models first ask for front or rear; each choice repeats the same
				// access-point confirmation before starting its own streaming activity.
				final DownloadPlayer activity = this;
				new AlertDialog.Builder(this).setMessage(R.string.ddns_dialog_title)
				.setPositiveButton(R.string.front, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Utils.isConnectedToGardenorAp(wifiManager, activity)) {
							new AlertDialog.Builder(activity).setMessage(R.string.share_msg)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new WifiOffTask().execute(Utils.getDefaultBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1");
									startActivity(new Intent(getApplicationContext(), DdnsStreaming.class));
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							startActivity(new Intent(getApplicationContext(), DdnsStreaming.class));
						}
					}
				}).setNegativeButton(R.string.rear, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Utils.isConnectedToGardenorAp(wifiManager, activity)) {
							new AlertDialog.Builder(activity).setMessage(R.string.share_msg)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new WifiOffTask().execute(Utils.getDefaultBaseUrl() + "/cw_setvalue.htm?cw_wifi_off=1");
									startActivity(new Intent(getApplicationContext(), DdnsStreamingRear.class));
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							startActivity(new Intent(getApplicationContext(), DdnsStreamingRear.class));
						}
					}
				}).show();
			}
			if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer   DDNS  out    ");
		}
		break;

		case R.id.menu_play: {
			if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer  462  MP  into   "); 
			File dir = new File(captureDir, "Recordings");
			// The file is opened through the FileProvider URI with a read grant, so the chosen
			// player can read it.
			File path = new File (dir,filteredRecordings.get(info.position).fileName);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			
			intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.gardenor.aw1", path), "video/*");
			startActivity(intent);
			if (debugEnabled) {
                DebugLog.log("com.gardenor.aw1.Downloadplayer   MP  out   ");
            }
        }		
        break;
			
		case R.id.menu_share: {
			if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer  489  MS  into   ");
			new AlertDialog.Builder(this).setMessage(R.string.share_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// info is captured as final, so this callback still knows which row was chosen
				// when the confirmation arrives later.
				shareRecording(filteredRecordings.get(info.position).fileName);
	            }
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	            	}
			}).show();

			if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer   MS  out   ");
		}
		break;

		 case R.id.menu_delete: {
			 if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer  470  DD  into   ");
			new AlertDialog.Builder(this).setMessage(R.string.delete_msg)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	                		// Removes only the recording itself, whereas DeleteTask also removes
	                		// the .gsf and .gps files with the same base name; the list is then
	                		// rescanned.
	                		new File(captureDir + "/Recordings/" + filteredRecordings.get(info.position).fileName).delete();
	                		loadRecordings(typeFilter);
	                	}
	            })
	        	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            	}
	            })
	            .show();
			if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer   DD  out   ");
		} 
	    break;
		case R.id.menu_upload:
			// The chosen name is stored in the static uploadFileName before the upload activity is
			// started.
			uploadFileName = filteredRecordings.get(info.position).fileName;
			startActivity(new Intent(getApplicationContext(), ChadoriUpload.class));
			break;
		 
		case R.id.deleteitem1: {
	        if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer  539   DI  in   ");
	            
            // The confirmation text depends on how many rows are checked: several, exactly one, or
            // none, in which case only a notice is shown and nothing is deleted.
            selectedRecordings = recordingAdapter.getCheckedItems();
            if (selectedRecordings.size() > 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.multi_delete_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The task reads the check marks itself when it starts, so no file
                                // list is passed; the string argument is not read by deleteFiles.
                                deleteTask = (DeleteTask) new DeleteTask(getApplicationContext()).execute("1");
                                
                            }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                        });
                alert.show();
            } else if (selectedRecordings.size() == 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteTask = (DeleteTask) new DeleteTask(getApplicationContext()).execute("1");
                            }
                    })
                    .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
                alert.show();
            } else if (selectedRecordings.size() == 0) {   
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.no_file_delete_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                    });
                alert.show();
            }      
	        
	        if (debugEnabled) { 
	            DebugLog.log("com.gardenor.aw1.Downloadplayer   DI  out    ");
	        }
        }     		
        break;
     
		 case R.id.download_fw: {
			 if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer 598   DF  in    ");
			 // While the phone is on the device's access point this item only shows a toast;
			 // otherwise it looks up update info over the network.
			 deviceName = readDeviceId();
			 if (Utils.isConnectedToGardenorAp(wifiManager, context)) {
				 Toast.makeText(getApplicationContext(),R.string.connected_aw1, Toast.LENGTH_LONG).show();
			 } else {
					boolean updateFileExist = false;
					String versionMsg = "";
					// Loads the version info for the stored model with a 5000 ms limit and fills
					// the Utils fields that DownloadTask later reads; an unrecognised model is
					// handled like the first one.
					if (deviceName.equals("GARDENOR-AW1")){
						updateFileExist = Utils.loadIni(Utils.getAw1VersionInfoUrl(language),5000L);	
						Utils.populateIniFields();
						versionMsg = getString(R.string.update_new_ver, Utils.iniVersionTag);
					}else if (deviceName.equals("GARDENOR-AW2")){
						updateFileExist = Utils.loadAltIni(Utils.getAw2VersionInfoUrl(language),5000L);
						Utils.populateAltIniFields();				
						versionMsg = getString(R.string.update_new_ver, Utils.altIniVersionTag);
					}else if (deviceName.equals("GARDENOR-AQ2")){
							updateFileExist = Utils.loadAltIni(Utils.getAq2VersionInfoUrl(language),5000L);
							Utils.populateAltIniFields();				
							versionMsg = getString(R.string.update_new_ver, Utils.altIniVersionTag);
					}else{
						updateFileExist = Utils.loadIni(Utils.getAw1VersionInfoUrl(language),5000L);	
						Utils.populateIniFields();
						versionMsg = getString(R.string.update_new_ver, Utils.iniVersionTag);
					}
						
					if (!updateFileExist) {
						String noFile = getString(R.string.no_update_file_msg);		
						AlertDialog.Builder alert = new AlertDialog.Builder(context)
	        				.setMessage(noFile)
	        				.setCancelable(false)
	        				.setPositiveButton(android.R.string.ok,
	        					new DialogInterface.OnClickListener() {
	                				@Override
	                				public void onClick(DialogInterface dialog, int which)  {
	                					dialog.dismiss();									                					
	                				}
	          					});
		        		alert.show();
		        		// break leaves the switch, so this path also ends in
		        		// super.onContextItemSelected like the other items.
		        		break;
					} else {
	
						new AlertDialog.Builder(context)
		        		.setTitle(deviceName)
		        		.setMessage(versionMsg)
		        		.setCancelable(false)
		        		.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog, int which) {
		            			Log.d("downURL", "downURL==============================4"+Utils.iniUrl);
		            			// writeVersionFile runs before the download starts, so the version
		            			// file reflects the info just loaded even if the download then
		            			// fails or is cancelled.
		            			writeVersionFile();
		            			new DownloadTask().execute();
		            			dialog.dismiss();							            			
		            		}
		        		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog, int which) {
		            			dialog.dismiss();
		        		}
		        		}).show();
					}
			 }  
			 if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   DF  out    ");
	        }
		 break;
			 
		 case R.id.quick_guide: {
             if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer  786  QG  in    ");
             deviceName = readDeviceId();
             
             startActivity(new Intent(getApplicationContext(), Quick_guide.class));
             
             if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   QG  out    ");
        }
	    break;
			 
		case R.id.sel_device: {
 
			if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   SD  in    ");
			
			// The current model and any downloaded update.bin are removed before the picker is
			// shown, so an update file fetched for the previous model does not remain.
			File dFileExist = new File(MainActivity.versionDir+"/device_id.txt") ;
			if(dFileExist.exists()){
				dFileExist.delete();
			}

			File fileExist = new File(captureDir+"/update.bin") ;
			if(fileExist.exists()){
				fileExist.delete();
			}
			
			AlertDialog.Builder deviceAlert = new AlertDialog.Builder(DownloadPlayer.this);
			deviceAlert.setTitle(R.string.sel_device_msg);
			deviceAlert.setSingleChoiceItems(deviceNames, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(getApplicationContext(), deviceNames[which], Toast.LENGTH_SHORT).show();
			        switch (which){
			        case 0:
			        	saveDeviceId("GARDENOR-AW1");
			        	channelButtons.setVisibility(View.GONE);
			        	break;
			        case 1:
			        	saveDeviceId("GARDENOR-AW2");
			        	channelButtons.setVisibility(View.VISIBLE);
			        	break;
			        case 2:
			        	saveDeviceId("GARDENOR-AQ2");
			        	channelButtons.setVisibility(View.VISIBLE);
			        	break;
			        }
			        loadRecordings(typeFilter);
					dialog.cancel();
				}
			});
				
			AlertDialog deviceAlertDialog = deviceAlert.create();
		    deviceAlertDialog.show();
			break;
		 }
	}
		 return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken from the application context; WifiOffTask and every access-point check use this
		// instance.
		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);			

		setContentView(R.layout.download_player);
		if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   Contents ");		

		// setContentView must come first because initViews finds widgets by id, and loadRecordings
		// needs the listView that initViews assigns.
		initViews();
        Log.d("com.gardenor.aw1.Downloadplayer", "onCreateDownload======================setlayout");
		
		 context = this;
		loadRecordings(typeFilter);
		if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   Scan Flag "+typeFilter);
		
		// When not on the device's access point, version info is fetched for the first model and
		// for the alternate model, using the third model's URL if that model is stored and the
		// second's otherwise, each with a 3000 ms limit.
		if (Utils.isConnectedToGardenorAp(wifiManager, context)==false) {
			if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   AutoCapsule check ");
			Log.d("com.gardenor.aw1.Downloadplayer", "temp==============================================IsAutoCapsuleSimpleConnected");
			Utils.setFrontConnected(false);
			if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   FrontConnected check ");

			Utils.loadIni(Utils.getAw1VersionInfoUrl(language),3000L);
			
			Log.d("updateurl","updateurl======================["+Utils.getAw1VersionInfoUrl(language)+"]");
			Utils.populateIniFields();
			if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   parseVerinfoAW1 check ");
			
			// For a version string containing '_' after its first character, the part after the
			// first '_' becomes webVersionToken and the first six characters majorVersion.
			// Example: abcdef_7 gives 7 and abcdef.
			if (Utils.iniVersion!=null) {
				if (Utils.iniVersion.indexOf('_')>0){
				webVersionToken=(Utils.iniVersion).substring(Utils.iniVersion.indexOf('_')+1);
				majorVersion=Utils.iniVersion.substring(0,6);
				Log.d("web_vermin", "web_ver_token======================["+webVersionToken+"]");
				if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   web_ver_token======================["+webVersionToken+"]");
				Log.d("web_vermaj", "web_ver_token======================["+majorVersion+"]");
				if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   web_ver_token======================["+majorVersion+"]");
				}
			}
	    		
			// deviceName here is the value set by loadRecordings above, so an empty stored model
			// has already become the first model and leads to the second model's URL.
			if(deviceName.equals("GARDENOR-AQ2")){
	    		
	    		Utils.loadAltIni(Utils.getAq2VersionInfoUrl(language),3000L);
	    				
				Log.d("updateurl2","updateurl2======================["+Utils.getAq2VersionInfoUrl(language)+"]");
	    			
			}else{
	    		
				Utils.loadAltIni(Utils.getAw2VersionInfoUrl(language),3000L);
	    		
				Log.d("updateurl2","updateurl2======================["+Utils.getAw2VersionInfoUrl(language)+"]");
			}
			
			if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   ParseVerRequestShort2   ");
			
			Utils.populateAltIniFields();
			// Same split as above, applied to the alternate version string.
			if (Utils.altIniVersion!=null) {
				if (Utils.altIniVersion.indexOf('_')>0){
				webVersionToken2=(Utils.altIniVersion).substring(Utils.altIniVersion.indexOf('_')+1);
				majorVersion2=Utils.altIniVersion.substring(0,6);
				Log.d("web_vermin2", "web_ver_token2======================["+webVersionToken2+"]");
				if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   web_ver_token2======================["+webVersionToken2+"]");
				Log.d("web_vermaj2", "web_ver_token2======================["+majorVersion2+"]");
				if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   web_ver_token2======================["+majorVersion2+"]");
				}
			}
		} else {
            Log.d("com.gardenor.aw1.Downloadplayer", "temp==============================================else");
            Utils.setFrontConnected(true);
        }
			
        // Triggers startHandler's permission and model checks 3000 ms after creation.
        startHandler.sendEmptyMessageDelayed(300, 3000);// init scan
        Log.d("startHandler", "startHandler======================[");

		// The same editor is used by the touch listener set up in onResume to record activity.
		this.keepAlivePrefs = getSharedPreferences("keepalive", MODE_PRIVATE);
		if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   Preference      onCreate  END ");
		prefsEditor = keepAlivePrefs.edit();
		apiClient = new com.google.android.gms.common.api.c.a_2(this)
	        .a(com.google.android.gms.a.b.a)
	        .b();
	}
		
    /**
     * The menu button gets a menu chosen by model and language: the second model uses
     * download_player for a Korean locale and download_player_aw2 otherwise, the third always uses
     * download_player_aw2, and any other value download_player. List rows get menu_file_ko or
     * menu_file_other from the cached language.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	MenuInflater menuInflater;
    	
    	if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer  418  C_M  into   ");
    	if (v.equals(menuButton)) {
    		deviceName = readDeviceId();
    		if (deviceName.equals("GARDENOR-AW2")){
    			
    			if (Locale.getDefault().getLanguage().equals("ko")){
    				getMenuInflater().inflate(R.menu.download_player, menu);
    			}else{
	    			menuInflater = getMenuInflater();
			    	menuInflater.inflate(R.menu.download_player_aw2, menu);
    			}
    		}else if (deviceName.equals("GARDENOR-AQ2")){
    			menuInflater = getMenuInflater();
		    	menuInflater.inflate(R.menu.download_player_aw2, menu);
    		}else {
    			menuInflater = getMenuInflater(); 
    			menuInflater.inflate(R.menu.download_player, menu); 
    		}
    	
		} else if (v.equals(listView)) {
                // position indexes filteredRecordings, the list the current adapter shows.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;
               
                File dir = new File(captureDir + "/Recordings");
                FileEntry aFile = new FileEntry();
                aFile.fileName = filteredRecordings.get(position).fileName;
                if (language.equals("ko")) {
                	menuInflater = getMenuInflater(); 
                	menuInflater.inflate(R.menu.menu_file_ko, menu);
                }else{
                	menuInflater = getMenuInflater(); 
    			    menuInflater.inflate(R.menu.menu_file_other, menu);
                }
        }
		
        if(debugEnabled) DebugLog.log("com.gardenor.aw1.Downloadplayer  453  C_M  out   ");
        
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{	
		if (debugEnabled) {
            DebugLog.log("com.gardenor.aw1.Downloadplayer   S C M   ");
        }
		// A plain tap opens the same per-file context menu that the registered list gives on a
		// long press.
		view.showContextMenu();

	}
	

	@Override
	protected void onPause() {
		
        // The checker is closed and dropped on every pause.
        if (connectionChecker!= null) {
            connectionChecker.close(); 
        }
        
        connectionChecker = null;
        
    	if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   onPause ");
    	super.onPause();
	      
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Disables the second options item each time the menu is shown; the menu must have at
		// least two items.
		menu.getItem(1).setEnabled(false);

		return true;
	}

	@Override
	protected void onResume() {	
		super.onResume();
		Log.d("com.gardenor.aw1.Downloadplayer", "onResume======================localfilescanbefore");
		// The list is rescanned on every resume so files added or removed while away show up; the
		// current typeFilter and channelFilter still decide what is kept.
		loadRecordings(filterAll);
		
		if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   localFileScan ");
		Log.d("com.gardenor.aw1.Downloadplayer", "onResume======================localfilescanafter");
		boolean bConnected = Utils.isConnectedToGardenorAp(this.wifiManager, context);
		if( debugEnabled ) DebugLog.log("com.gardenor.aw1.DownloadplayeronResume    bConnected "+bConnected);
		// The device clock sync runs only when this is not the initial request, the phone is on
		// the device's access point and no sync has yet been recorded; the result of
		// syncDeviceTime is stored so a successful sync is not repeated.
		if (Utils.isInitialRequest() == false){
			Log.d("com.gardenor.aw1.Downloadplayer", "onResume======================isInitialRequest");
			
			if (bConnected && (Utils.isInitialDatetimeAutoRequested() == false)) {
				Log.d("com.gardenor.aw1.Downloadplayer", "onResume======================isInitialDatetimeAutoRequested");
				Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
			}
		}
		Log.d("com.gardenor.aw1.Downloadplayer", "onResume======================setInitialRequest(false)");
		// Cleared after the check above, so the first resume with the initial flag set skips the
		// sync and later resumes may perform it.
		Utils.setInitialRequest(false);
		if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   setInitialRequest false ");

		superLayer = (RelativeLayout)findViewById(R.id.liveview_super_layer);
		// Each touch on the layer writes touch=1 to the keepalive preferences with a synchronous
		// commit; returning false leaves the event to the views underneath as usual.
		superLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Keep alive
				Log.e("test", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				prefsEditor.putInt("touch", 1);
				if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   Keep Alive ");
				prefsEditor.commit();
				return false;
			};
		});
	}

	
	@Override
	public void onStart() {
	    super.onStart();
	     apiClient.c();
	     com.google.android.gms.a.b.c.a(apiClient, buildAppIndexAction());
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	    com.google.android.gms.a.b.c.b(apiClient, buildAppIndexAction());
	    apiClient.d();
	}
	
	// Requires a second back press within the delay to quit
    private class QuitHandler extends Handler {
        public static final int MSG_QUIT = 0;

        /**
         * True only between scheduleExit and the delayed MSG_QUIT that clears it.
         */
        private boolean exitPending = false;

        @Override
        public void handleMessage(Message msg) {
        	if( debugEnabled ) DebugLog.log("com.gardenor.aw1.Downloadplayer   QuitHandler  Message   "+msg.what);
            
            switch(msg.what) {
                case MSG_QUIT:
                    exitPending = false;
                    break;
            }
            
        }

        /**
         * Any pending MSG_QUIT is removed first, so each call restarts the full delay instead of
         * letting an earlier message end the window early.
         */
        public void scheduleExit(int delay) {
            exitPending = true;

            removeMessages(MSG_QUIT);
            this.sendEmptyMessageDelayed(MSG_QUIT, delay);
        }

        public boolean isExitPending() {
            return exitPending;
        }
        
    }

    /**
     * Created while the activity is constructed on the UI thread, so its messages are handled
     * there.
     */
    private QuitHandler quitHandler = new QuitHandler();

	/**
	 * Shows one row per FileEntry of the list it is given, keeping that list rather than a copy,
	 * and stores selection in each entry's checked flag instead of in the views, because row views
	 * are recycled.
	 */
	public class RecordingAdapter extends BaseAdapter {
	    private Activity activity;
	    private ArrayList<FileEntry> items;
	    private LayoutInflater inflater = null;
	    private ViewHolder holder = null;
	    TextView nameView, locationView, sizeView, spaceView;

	    
	    /**
	     * Returns a new list of the checked entries in display order; the entries are the same
	     * objects held by the adapter, which DeleteTask uses when removing them from recordings.
	     */
	    public ArrayList<FileEntry> getCheckedItems()
	    {
	    	int size = items.size();
	    	ArrayList<FileEntry> list = new ArrayList<FileEntry>();
	    	
	    	for (int i=0; i<size; i++) {
	    		if (items.get(i).checked) {
	    			list.add(items.get(i));
	    		}
	    	}
	    	
	    	return list;	    	
	    }
	    
	    // Clears every check mark; the argument is not used
	    public void setAllChecked(boolean checked)
	    {
	    	// Every entry's flag is set to false whatever value is passed.
	    	int size = items.size();

	    	for (int i=0; i<size; i++) {
	    		items.get(i).checked = false;
	    	}
	    	
	    	// refreshList redraws the adapter currently set on listView, which is normally this
	    	// one.
	    	refreshList();
	    }
	    
	    class ViewHolder {
	    	private CheckBox checkBox = null;	    	
	    }
	    
	    public RecordingAdapter(Activity activity, ArrayList<FileEntry> recordings) {
	        this.activity = activity;
	        this.items = recordings;
	        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	        return items.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    } 

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        View vi = convertView;
	        
	        // A row is inflated only when no recycled view is offered; the holder is stored as the
	        // view's tag so recycled rows reuse their checkbox reference.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	        	vi = inflater.inflate(R.layout.list_row_storage, null);
	        	holder.checkBox = (CheckBox) vi.findViewById(R.id.checkBox1);
	        	// The checkbox is made non-focusable so the list can still report row clicks.
	        	holder.checkBox.setClickable(false);
	        	holder.checkBox.setFocusable(false);
	        	holder.checkBox.setVisibility(View.VISIBLE);
	        	vi.setTag(holder);
	        } else {
	        	holder = (ViewHolder) convertView.getTag();
	        }

	        nameView = (TextView) vi.findViewById(R.id.filename);

	        locationView = (TextView) vi.findViewById(R.id.file_location);
	        sizeView = (TextView) vi.findViewById(R.id.file_size);
	        spaceView = (TextView) vi.findViewById(R.id.horizontal_space);
	        ImageView iconView = (ImageView) vi.findViewById(R.id.thumbnail);

	        // The listener is set on every bind with the current position, so a recycled checkbox
	        // toggles the entry it now shows; the notify call then redraws it from the model.
	        holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	items.get(position).checked = !items.get(position).checked;
                	recordingAdapter.notifyDataSetChanged();
                }
            });
            
            holder.checkBox.setChecked(items.get(position).checked);

	        iconView.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setDataAndType(Uri.fromFile(new File(captureDir + "/Recordings/" + items.get(position).fileName)), "video/*");
	                activity.startActivity(intent);

	            }
	        });

	        // The row title is the date parsed from the file name, formatted in the default
	        // locale.
	        String modTime = items.get(position).modified.toLocaleString();
	        
	        nameView.setText(modTime);

	        String filePath = captureDir + "/Recordings/" + items.get(position).fileName;
	        // Example: 5767168 bytes is 5.5 MB and shows as 5.5MB; the # pattern drops a trailing
	        // zero, so a file of exactly 15 MB shows as 15MB.
	        double fileMB = new File(filePath).length()/1024.0/1024.0;
	        
	        DecimalFormat sizeFormat = new DecimalFormat("##.#");
	        sizeView.setText(sizeFormat.format(fileMB)+"MB");
	        
	        Log.d("startwith", "startwith======================="+items.get(position).fileName.substring(22));
	        // Position 22 holds F or R in the 27-character names, just after the '_' at 21. In
	        // 25-character names it falls inside the .mp4 suffix, so neither matches and the
	        // location label and spacer are hidden.
	        if(items.get(position).fileName.substring(22).startsWith("F")){
	        	locationView.setText(R.string.front);
	        }else if(items.get(position).fileName.substring(22).startsWith("R")){
	        	locationView.setText(R.string.rear);
	        }else{
	        	spaceView.setVisibility(View.GONE);
	        	locationView.setVisibility(View.INVISIBLE);
	        }
	        normalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.n_play);
	        eventIcon = BitmapFactory.decodeResource(getResources(), R.drawable.e_play);
	        motionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.m_play);
	        Bitmap mutableBitmap;
	        // Every thumbnail is scaled to normalIcon's width and height, whatever the row's type.
	        int width = normalIcon.getWidth();
	        int height = normalIcon.getHeight();
	        
	        // The badge letter's baseline sits a quarter of the width in from the right edge and
	        // an eighth of the height above the bottom; for a 120-pixel square icon that is x 90,
	        // y 105.
	        int letterInsetX = (width)/4;
	        int letterInsetY = (height)/8;
	        
	        // Position 16 is the first letter after the '_' of the type tag, N, E or M; a row
	        // matching none of them gets no new image.
	        if (items.get(position).fileName.substring(16).startsWith("N")) {
	    		// A thumbnail named after the recording plus .png is used when its length is
	    		// non-zero; any failure while scaling or drawing falls back to the plain normal
	    		// icon.
	    		if (Utils.getFileLength(new File(captureDir + "/Recordings/Thumbnail/" + items.get(position).fileName+".png")) != 0) {
	    			Bitmap thumb = BitmapFactory.decodeFile(captureDir + "/Recordings/Thumbnail/" + items.get(position).fileName+".png");
                    try {
						//Create image and change size
                        Bitmap img = Bitmap.createScaledBitmap(thumb, width, height, true);

                        //Adding thumbnailicon on the transparency imagefile
                        mutableBitmap = Bitmap.createBitmap(width, height, img.getConfig());

                        Canvas canvas = new Canvas(mutableBitmap);
    	    			canvas.drawBitmap(img,0,0, null);
    	    			
                        //Adding one letter
                        Paint paint = new Paint();
                        paint.setTextSize(40);
                        // Each type draws its letter in its own color: orange for N here, violet
                        // for E and light blue for M below.
                        paint.setColor(Color.rgb(249, 119, 67));
                        paint.setAntiAlias(true);
                        canvas.drawText("N", width-letterInsetX, height-letterInsetY, paint);

                        iconView.setImageBitmap(mutableBitmap);
					} catch (Exception e) {
						BitmapFactory.decodeResource(getResources(), R.drawable.e_play);
						iconView.setImageBitmap(normalIcon);
					}
	    			
	    		}else{
					iconView.setImageBitmap(normalIcon);
	    		}
	        } else if (items.get(position).fileName.substring(16).startsWith("E")) {
	    		// Same thumbnail rule as for N, falling back to eventIcon.
	    		if (Utils.getFileLength(new File(captureDir + "/Recordings/Thumbnail/" + items.get(position).fileName+".png")) != 0) {
	    			Bitmap thumb = BitmapFactory.decodeFile(captureDir + "/Recordings/Thumbnail/" + items.get(position).fileName+".png");
                    try {
                        //Create image and change size 
                        Bitmap img = Bitmap.createScaledBitmap(thumb, width, height, true);

                        //Adding thumbnailicon on the transparency imagefile 
                        mutableBitmap = Bitmap.createBitmap(width, height, img.getConfig());
    	    			Canvas canvas = new Canvas(mutableBitmap);
    	    			canvas.drawBitmap(img,0,0, null);

                        //Adding one letter
                        Paint paint = new Paint();
                        paint.setTextSize(40);
                        paint.setColor(Color.rgb(202, 123, 239));
                        paint.setAntiAlias(true);
                        canvas.drawText("E", width-letterInsetX, height-letterInsetY, paint);

                        iconView.setImageBitmap(mutableBitmap);
					} catch (Exception e) {
						iconView.setImageBitmap(eventIcon);
					}
	    		}else{
	    			iconView.setImageBitmap(eventIcon);
	    		}
	    		
	        }else if (items.get(position).fileName.substring(16).startsWith("M")){
	    		// Same thumbnail rule as for N, falling back to motionIcon.
	    		if (Utils.getFileLength(new File(captureDir + "/Recordings/Thumbnail/" + items.get(position).fileName+".png")) != 0) {
	    			Bitmap thumb = BitmapFactory.decodeFile(captureDir + "/Recordings/Thumbnail/" + items.get(position).fileName+".png");
	    			try {
						//Create image and change size
	    				Bitmap img = Bitmap.createScaledBitmap(thumb, width, height, true);

                        //Adding thumbnailicon on the transparency imagefile 
                        mutableBitmap = Bitmap.createBitmap(width, height, img.getConfig());
    	    			Canvas canvas = new Canvas(mutableBitmap);
    	    			canvas.drawBitmap(img,0,0, null);

                        //Adding one letter
                        Paint paint = new Paint();
                        paint.setTextSize(40);
                        paint.setColor(Color.rgb(143, 215, 248));
                        paint.setAntiAlias(true);
                        canvas.drawText("M", width-letterInsetX, height-letterInsetY, paint);

                        iconView.setImageBitmap(mutableBitmap);
					} catch (Exception e) {
						BitmapFactory.decodeResource(getResources(), R.drawable.m_play);
						iconView.setImageBitmap(motionIcon);
					}
	    		}else{
	    			iconView.setImageBitmap(motionIcon);
	    		}
	    		
	        }

	        return vi;
	    }
	}
}
