/*
 * Shows a camera's live MJPEG stream in a single front view, a single rear view or both at once,
 * and handles the buttons that switch channels and flip the image. Lifecycle callbacks, button
 * listeners and the connection checker mostly talk to messageHandler by numeric message codes, and
 * the handler does the work on its own thread. onResume shows a loading dialog and posts code 7002
 * after 200 ms, which runs checkConnection and starts the front stream. A channel tap stops the
 * stream at once, posts the switch 2 s later and posts the dialog dismissal 5 s later. Which URL
 * is in use, the two-channel flag and the flip settings are static state held in Utils, MjpegView
 * and DisplayPrefs, and they are read back by applyDisplaySettings.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MJpegPlayerActivity extends Activity implements ConnectionChecker.ConnectionListener{
	
	private MjpegView mjpegView;
	private Context context;
	private ToggleButton reverseButton;
	private ToggleButton inverseButton;
	/**
	 * Static so that the click listeners and updateChannelButtons can reach the three channel
	 * buttons; initViews assigns them, so they are null until onCreate has run.
	 */
	public static ToggleButton frontButton;
	public static ToggleButton rearButton;
	public static ToggleButton allButton;
	private ConnectionChecker connectionChecker;
	
	public static String modelName = "";
	
	/**
	 * Start gate for the resume methods, which only start reading when it is true and clear it
	 * first. startPrimaryStream and startSecondaryStream set it back to true, so after a start the
	 * next resume call is not blocked.
	 */
	private boolean playPending = true;
	
	String streamUrl = "";
	String streamUrl2 = "";
	
	public static boolean dualChannel = false;
	
	/**
	 * Starts at 0, which matches none of the three ids, so until resetToFront runs no channel
	 * button is shown as checked.
	 */
	int selectedChannel;
	public final int frontChannelId = 1000;
	public final int rearChannelId = 1001;
	public final int allChannelId = 1002;
	
	public static LinearLayout threeChannelButtons;
	SharedPreferences keepAlivePrefs;
	SharedPreferences.Editor prefsEditor;
	RelativeLayout playerLayout;
	
	ProgressDialog loadingDialog = null;
	/**
	 * Codes: 200 and 4444 show the connect error and finish the activity; 300 refreshes the
	 * channel buttons; 5555 and 6666 show and dismiss the loading dialog; 7002 runs
	 * checkConnection; 7100, 7101 and 7103 switch to front, both and rear.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch ( msg.what ) {
				case 200:
				    Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
					showConnectError();
					break;
                case 300:
                    Log.d("URL", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
                    updateChannelButtons();
                	break;
				case 1234:
					Log.e( "test", "============================ test log capture 1234 " );
					break;
				case 4444:
					Log.e( "devlog", "NETWORK_ERROR     " + Utils.getHost() + " // ================ //  " + msg.arg1 );
					showConnectError();
					break;
				case 5555:
				    // loadingDialog is null until onResume creates it, so the error is swallowed
				    // when a show arrives before then.
				    try{
				        loadingDialog.show();
				    }catch(Throwable t){
				        
				    }
				    break;
				case 6666:
					Log.e( "devlog", "LOADOFF ======================================================================== " );
					try {
						loadingDialog.dismiss();
					}
					catch ( Throwable e1 ) {
						e1.printStackTrace();
					}
					break;
				case 7002:
					checkConnection();
					break;
				case 7100:
					dualChannel = false;
					MjpegView.set2CH( false );

					// The tap listener is set again here because initViews may have installed the
					// AW1 or all-checked variant. This one toggles the channel bar together with
					// the flip buttons.
					mjpegView.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							if ( threeChannelButtons.getVisibility() == View.VISIBLE ) {
								threeChannelButtons.setVisibility( View.INVISIBLE );
								inverseButton.setVisibility( View.GONE );
								reverseButton.setVisibility( View.GONE );
							}
							else {
								threeChannelButtons.setVisibility( View.VISIBLE );
								inverseButton.setVisibility( View.VISIBLE );
								reverseButton.setVisibility( View.VISIBLE );
							}
						}
					});
					
					// Utils.useDefaultUrl has to run before applyDisplaySettings, which picks
					// front or rear flip values from isUsingDefaultUrl.
					Utils.useDefaultUrl();
					updateChannelButtons();
					applyDisplaySettings();
					Player.cameraMode = 1;
					// The stream is stopped before playPending is set and play resumes, so the
					// view never reads from two URLs at once.
					stopStream();
					 {
						playPending = true;
						resumeSinglePlay();
					}
					break;
				case 7101:
					// Both channels. resumeDualPlay builds both URLs from the default and rear
					// base URLs directly; the default URL is taken so that the reverse and
					// inverse buttons, which show the front camera's values, save them for it.
					dualChannel = true;
					MjpegView.set2CH( true );
					Utils.useDefaultUrl();
					mjpegView.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							if ( threeChannelButtons.getVisibility() == View.VISIBLE ) {
								threeChannelButtons.setVisibility( View.INVISIBLE );
								inverseButton.setVisibility( View.GONE );
								reverseButton.setVisibility( View.GONE );
							}
							else {
								threeChannelButtons.setVisibility( View.VISIBLE );
								inverseButton.setVisibility( View.VISIBLE );
								reverseButton.setVisibility( View.VISIBLE );
							}
						}
					} );
					Player.cameraMode = 1;
					applyDisplaySettings();
					stopStream();
					playPending = true;
					Log.d("MjpegActivity", "================================================================resumeAllPlay" );
					resumeDualPlay();
					break;
				case 7103:
					dualChannel = false;
					MjpegView.set2CH( false );
					
					mjpegView.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							if ( threeChannelButtons.getVisibility() == View.VISIBLE ) {
								threeChannelButtons.setVisibility( View.INVISIBLE );
								inverseButton.setVisibility( View.GONE );
								reverseButton.setVisibility( View.GONE );
							}
							else {
								threeChannelButtons.setVisibility( View.VISIBLE );
								inverseButton.setVisibility( View.VISIBLE );
								reverseButton.setVisibility( View.VISIBLE );
							}
						}
					} );
					
					// The rear URL is selected before resumeSinglePlay builds streamUrl from
					// Utils.getBaseUrl. Player.cameraMode 2 marks the rear view, where the front
					// cases set 1.
					Utils.useRearUrl();
					updateChannelButtons();
					applyDisplaySettings();
					Player.cameraMode = 2;
					stopStream();
					playPending = true;
					resumeSinglePlay();
					break;
			}
			// The superclass is called after every code, handled or not.
			super.handleMessage( msg );
		}
	};
	
	/**
	 * Pairs with the acquireWifiLock calls in the resume methods. Each switch or error path calls
	 * it before a new stream is started.
	 */
	private void stopStream() {
		mjpegView.stopPlayback();
		Utils.releaseWifiLock();
	}
	
	/**
	 * The stream URL is the current base URL followed by "/cw_streaming.htm".
	 */
	private void resumeSinglePlay() {
		dualChannel = false;
		streamUrl = Utils.getBaseUrl() + "/cw_streaming.htm";
		Log.d( "MjpegActivity", "resumePlay getConnectedHttp=" + Utils.getBaseUrl() + " mURL=" + streamUrl );
		
		// An empty base URL posts code 200, which shows the connect error and finishes the activity.
		if ( Utils.getBaseUrl() == null || Utils.getBaseUrl().length() == 0 ) {
			messageHandler.sendEmptyMessage( 200 );
			return;
		}		
		
		Utils.acquireWifiLock( context );
		if ( playPending == true ) {
			playPending = false;
			startPrimaryStream();
			// wait a short while for the stream to come up
			int timeout = 0;
			// After starting, this polls isPlaying every 100 ms. timeout runs from 0 to 30, so it
			// gives up after 31 polls, about 3.1 s, and blocks the calling thread while it waits.
			if ( mjpegView != null ) {
				while ( timeout <= 30 && mjpegView.isPlaying() == false ) {
					SystemClock.sleep( 100 );
					timeout++;
				}
			}
		}
	}
	
	/**
	 * Unlike the single case, this builds the URLs from the default and rear base URLs rather than
	 * the current one, and it does not wait for playback. If either base URL is empty, it posts
	 * 200 and starts nothing.
	 */
	private void resumeDualPlay() {
		dualChannel = true;
		streamUrl = Utils.getDefaultBaseUrl() + "/cw_streaming.htm";
		streamUrl2 = Utils.getRearBaseUrl() + "/cw_streaming.htm";
		Log.d( "MjpegActivity", "resumePlay getConnectedHttp=" + Utils.getBaseUrl() + " mURL=" + streamUrl );
		
		if ( Utils.getDefaultBaseUrl() == null || Utils.getDefaultBaseUrl().length() == 0 ) {
			messageHandler.sendEmptyMessage( 200 );
			return;
		}
		if ( Utils.getRearBaseUrl() == null || Utils.getRearBaseUrl().length() == 0 ) {
			messageHandler.sendEmptyMessage( 200 );
			return;
		}
		
		Utils.acquireWifiLock( context );
		if ( playPending == true ) {
			playPending = false;
			startPrimaryStream();
			Log.d( "MjpegActivity", "================================================================DoRead2" + streamUrl2 );
			startSecondaryStream();
		}
	}
	
	/**
	 * Resets all three buttons to white and unchecked, then checks only the one matching
	 * selectedChannel and makes all three clickable. Any other value of selectedChannel, such as
	 * the initial 0, leaves all three unchecked.
	 */
	private void updateChannelButtons() {
		frontButton.setTextColor( Color.WHITE );
		rearButton.setTextColor( Color.WHITE );
		allButton.setTextColor( Color.WHITE );
		
		frontButton.setChecked( false );
		rearButton.setChecked( false );
		allButton.setChecked( false );
		
		if ( selectedChannel == frontChannelId ) {
			frontButton.setChecked( true );
		}
		else if ( selectedChannel == rearChannelId ) {
			rearButton.setChecked( true );
		}
		else if ( selectedChannel == allChannelId ) {
			allButton.setChecked( true );
		}
		frontButton.setClickable( true );
		rearButton.setClickable( true );
		allButton.setClickable( true );
	}
	
	private void showConnectError() {
		// Dismissal errors are swallowed because the dialog may be null or not showing. The
		// activity then finishes after the stream is stopped.
		Toast.makeText( context, R.string.cannot_connect_msg, Toast.LENGTH_LONG ).show();
		try {
			loadingDialog.dismiss();
		}
		catch ( Throwable e1 ) {}
		stopStream();
		finish();
	}
	
	/**
	 * Always restarts on the front channel through resetToFront. For AW2 or AQ2 models, if the
	 * front is connected and the rear is not, it then starts a ConnectionChecker whose callback is
	 * onRearConnectionChecked.
	 */
	public void checkConnection() {
		modelName = Utils.getDeviceInfo();
		
		resetToFront();
		
		if ( modelName.startsWith( "GARDENOR-AW2" ) || modelName.startsWith( "GARDENOR-AQ2" ) ) {
			if ( Utils.isFrontConnected() == true && Utils.isRearConnected() == false ) {
				connectionChecker = new ConnectionChecker( context, this );
				connectionChecker.start();
			}
		}
		updateChannelButtons();
	}
	
	@Override
	public void onRearConnectionChecked(){
	    // The button update is posted as code 300 so that it runs on the handler's thread rather
	    // than inside the checker's callback.
	    messageHandler.sendEmptyMessage( 300 );
    }
	
	public void initViews() {
		mjpegView = (MjpegView) findViewById( R.id.mjpeg_view );
		mjpegView.setHandler( messageHandler );
		
		reverseButton = (ToggleButton) findViewById( R.id.revBtn );
		// A flip setting is saved for whichever camera the current URL belongs to, front when the
		// default URL is in use, and then it is reapplied to the view.
		reverseButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( Utils.isUsingDefaultUrl() ) {
					DisplayPrefs.setFrontReverse( context, reverseButton.isChecked() );
				}
				else {
					DisplayPrefs.setRearReverse( context, reverseButton.isChecked() );
				}
				applyDisplaySettings();
			}
		} );
		
		inverseButton = (ToggleButton) findViewById( R.id.invBtn );
		inverseButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( Utils.isUsingDefaultUrl() ) {
					DisplayPrefs.setFrontInverse( context, inverseButton.isChecked() );
				}
				else {
					DisplayPrefs.setRearInverse( context, inverseButton.isChecked() );
				}
				applyDisplaySettings();
			}
		} );
		
		applyDisplaySettings();
		
		threeChannelButtons = (LinearLayout) findViewById( R.id.three_channel_buttons );
		Log.d("mThreeChannelButtons", "mThreeChannelButtons============"+threeChannelButtons);
		
		frontButton = (ToggleButton) findViewById( R.id.button_front_mjpeg );
		frontButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				
				// A ToggleButton flips its own state before onClick runs, so the states are set
				// first. Tapping the current channel then leaves it checked and returns without
				// restarting anything.
				frontButton.setChecked( true );
				rearButton.setChecked( false );
				allButton.setChecked( false );
				
				if ( selectedChannel == frontChannelId ) {
					return;
				}
				
				selectedChannel = frontChannelId;
				
				// Example: a tap at t=0 stops the stream and shows the dialog; at 2000 ms code
				// 7100 restarts play; at 5000 ms code 6666 dismisses the dialog.
				stopStream();
				try {
					loadingDialog.show();
				}
				catch ( Throwable e ) {}
				
				selectFrontChannel();
			}
		} );
		rearButton = (ToggleButton) findViewById( R.id.button_rear_mjpeg );
		rearButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				frontButton.setChecked( false );
				rearButton.setChecked( true );
				allButton.setChecked( false );
				
				if ( selectedChannel == rearChannelId ) {
					return;
				}
				
				selectedChannel = rearChannelId;
				
				stopStream();
				try {
					loadingDialog.show();
				}
				catch ( Throwable e ) {}
				
				selectRearChannel();
			}
		} );
		allButton = (ToggleButton) findViewById( R.id.button_all_mjpeg );
		allButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				frontButton.setChecked( false );
				rearButton.setChecked( false );
				allButton.setChecked( true );
				
				if ( selectedChannel == allChannelId ) {
					return;
				}
				
				selectedChannel = allChannelId;
				
				stopStream();
				try {
					loadingDialog.show();
				}
				catch ( Throwable e ) {}
				
				selectAllChannels();
			}
		} );
		modelName = Utils.getDeviceInfo();
		// AW1 has no channel bar, so it is hidden and a tap on the video only toggles the two flip
		// buttons.
		if ( modelName.startsWith( "GARDENOR-AW1" ) ) {
			threeChannelButtons.setVisibility( View.GONE );
			
			mjpegView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					if ( inverseButton.getVisibility() == View.VISIBLE ) {
						inverseButton.setVisibility( View.GONE );
						reverseButton.setVisibility( View.GONE );
					}
					else {
						inverseButton.setVisibility( View.VISIBLE );
						reverseButton.setVisibility( View.VISIBLE );
					}
				}
			} );
		}
		else if ( modelName.startsWith( "GARDENOR-AW2" ) || modelName.startsWith( "GARDENOR-AQ2" ) ) {
			Log.d("mThreeChannelButtons", "mThreeChannelButtons============"+threeChannelButtons);
			// When "all" is already checked, the flip buttons stay hidden on every tap and only
			// the channel bar toggles. Models that match neither prefix get no tap listener here.
			if ( allButton.isChecked() == true ) {
				threeChannelButtons.setVisibility( View.VISIBLE );
				inverseButton.setVisibility( View.GONE );
				reverseButton.setVisibility( View.GONE );
				
				mjpegView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						if ( threeChannelButtons.getVisibility() == View.VISIBLE ) {
							threeChannelButtons.setVisibility( View.INVISIBLE );
							inverseButton.setVisibility( View.GONE );
							reverseButton.setVisibility( View.GONE );
						}
						else {
							threeChannelButtons.setVisibility( View.VISIBLE );
							inverseButton.setVisibility( View.GONE );
							reverseButton.setVisibility( View.GONE );
						}
					}
				} );
			}
			else {
				threeChannelButtons.setVisibility( View.VISIBLE );
				
				mjpegView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						if ( threeChannelButtons.getVisibility() == View.VISIBLE ) {
							threeChannelButtons.setVisibility( View.INVISIBLE );
							inverseButton.setVisibility( View.GONE );
							reverseButton.setVisibility( View.GONE );
						}
						else {
							threeChannelButtons.setVisibility( View.VISIBLE );
							inverseButton.setVisibility( View.VISIBLE );
							reverseButton.setVisibility( View.VISIBLE );
						}
					}
				} );
			}
		}
		updateChannelButtons();
	}
	
	/**
	 * In two-channel mode, the front values go to the first pair of setters and the rear values to
	 * setReverse2 and setInverse2. The buttons show the front values. In single mode, the stored
	 * pair for the camera whose URL is in use is loaded. In both cases the buttons are synced from
	 * MjpegView.inverse and MjpegView.reverse after the setters run.
	 */
	public void applyDisplaySettings() {
		if ( MjpegView.is2CH() == true ) {
			MjpegView.setReverse( DisplayPrefs.isFrontReverse( context ) );
			MjpegView.setInverse( DisplayPrefs.isFrontInverse( context ) );
			MjpegView.setReverse2( DisplayPrefs.isRearReverse( context ) );
			MjpegView.setInverse2( DisplayPrefs.isRearInverse( context ) );
			
			if ( MjpegView.inverse == true ) {
				inverseButton.setChecked( true );
			}
			else {
				inverseButton.setChecked( false );
			}
			if ( MjpegView.reverse == true ) {
				reverseButton.setChecked( true );
			}
			else {
				reverseButton.setChecked( false );
			}
		}
		else {
			if ( Utils.isUsingDefaultUrl() ) {
				MjpegView.setReverse( DisplayPrefs.isFrontReverse( context ) );
				MjpegView.setInverse( DisplayPrefs.isFrontInverse( context ) );
			}
			else {
				MjpegView.setReverse( DisplayPrefs.isRearReverse( context ) );
				MjpegView.setInverse( DisplayPrefs.isRearInverse( context ) );
			}
			if ( MjpegView.inverse == true ) {
				inverseButton.setChecked( true );
			}
			else {
				inverseButton.setChecked( false );
			}
			if ( MjpegView.reverse == true ) {
				reverseButton.setChecked( true );
			}
			else {
				reverseButton.setChecked( false );
			}
		}
	}
	
	/**
	 * Passes the handler along with the URL to mjpegView, so the reader can post codes back to
	 * messageHandler.
	 */
	public void startPrimaryStream() {
		mjpegView.startFrameReader( messageHandler, streamUrl );
		playPending = true;
	}
	
	public void startSecondaryStream() {
		mjpegView.startSecondFrameReader( messageHandler, streamUrl2 );
		playPending = true;
	}
	
	/**
	 * The show (5555) is queued, but play starts synchronously before it is handled, so the dialog
	 * appears after the start wait of up to 3.1 s. The dismissal is posted to run 4 s later.
	 */
	public void resetToFront() {
		selectedChannel = frontChannelId;
		messageHandler.sendEmptyMessage( 5555 );
		
		dualChannel = false;
		MjpegView.set2CH( false );
		
		Utils.useDefaultUrl();
		updateChannelButtons();
		applyDisplaySettings();
		
		Player.cameraMode = 1;
		playPending = true;
		resumeSinglePlay();
		messageHandler.sendEmptyMessageDelayed( 6666, 4000 );
	}
	
	public void selectFrontChannel() {
		// The 2 s delay lets the stream stopped by the click wind down before the switch. The 5 s
		// dismissal leaves time for the new stream to come up.
		messageHandler.sendEmptyMessageDelayed( 7100, 2000 );
		messageHandler.sendEmptyMessageDelayed( 6666, 5000 );
	}
	
	public void selectRearChannel() {
		messageHandler.sendEmptyMessageDelayed( 7103, 2000 );
		messageHandler.sendEmptyMessageDelayed( 6666, 5000 );
	}
	
	public void selectAllChannels() {
		messageHandler.sendEmptyMessageDelayed( 7101, 2000 );
		messageHandler.sendEmptyMessageDelayed( 6666, 5000 );
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d("Message","inside ORIENTATION_PORTRAIT()==========================================");

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("Message","inside ORIENTATION_LANDSCAPE()=============================================");

		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		context = this;
		
		// Allows network calls on the main thread, where the handler cases and the start wait run.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy( policy );
		
		// Keeps the screen from sleeping while the live view is open.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView( R.layout.liveview );
		initViews();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		stopStream();
		// Writes "liveview" as 0 to the "keepalive" preferences, and onResume writes 1.
		// prefsEditor is created in onResume, which Android always runs before onPause.
		prefsEditor.putInt( "liveview", 0 );
		prefsEditor.commit();
		
		if ( connectionChecker != null ) {
			connectionChecker.close();
		}
		
		connectionChecker = null;
		// A connection check or channel switch still queued would start the stream again while
		// paused; onResume posts a new check.
		messageHandler.removeMessages( 7002 );
		messageHandler.removeMessages( 7100 );
		messageHandler.removeMessages( 7101 );
		messageHandler.removeMessages( 7103 );

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A dialog still showing from before the pause is dismissed before it is replaced.
		try {
			loadingDialog.dismiss();
		}
		catch ( Throwable e ) {}
		loadingDialog = null;
		// The dialog is indeterminate and cannot be cancelled, so it stays until code 6666, an
		// error or the next onResume dismisses it.
		loadingDialog = ProgressDialog.show( this, null, getString( R.string.connecting_msg ), true, false );
		loadingDialog.show();
		// The 200 ms delay lets onResume return before checkConnection starts the stream.
		messageHandler.sendEmptyMessageDelayed( 7002, 200 );
		
		keepAlivePrefs = getSharedPreferences( "keepalive", 0 );
		prefsEditor = keepAlivePrefs.edit();
		prefsEditor.putInt( "liveview", 1 );
		prefsEditor.commit();
		playerLayout = (RelativeLayout) findViewById( R.id.player_super_layout );
		// Records a "touch" flag on any touch. Returning false leaves the event free for the views
		// below, such as the video's tap listener.
		playerLayout.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				prefsEditor.putInt( "touch", 1 );
				prefsEditor.commit();
				return false;
			}
		} );
	}
}
