/*
 * Start-up screen that resets the connection flags in Utils and, when the phone is on the device's
 * access point, selects the default URL and syncs the device time, then closes itself. Its finish
 * is timed so the screen stays up at least 2 seconds, counting the time those checks took.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Window;

import com.gardenor.aw1.service.DebugLog;

public class InitialAct extends Activity
{
    Handler sceneHandler;

    /**
     * When true, each step is written through DebugLog under tag.
     */
    boolean debug = false;
    String tag ="InitialAct";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.initlayout);
        if ( debug ) DebugLog.log( tag+ "   setContent");

        Utils.setInitialDatetimeAutoRequested(false);
        if ( debug ) DebugLog.log( tag+ "   Utils  setInitialDatetimeAutoRequested");
        Utils.setInitialRequest(true);
        if ( debug ) DebugLog.log( tag+ "   Utils setInitialRequest");
        Utils.setFrontConnected(false);
        if ( debug ) DebugLog.log( tag+ "   Utils setFrontConnected");
        Utils.setRearConnected(false);
        if ( debug ) DebugLog.log( tag+ "   Utils setRearConnected");

        // Messages chain with 500 ms gaps, 3 to 0 to 1 to 2, and 2 finishes the activity; onCreate
        // sends 2 directly.
        sceneHandler = new Handler()
        {
            @Override
            public void handleMessage( Message msg )
            {
                switch ( msg.what)
                {
                    case 0 :
                        if ( debug ) DebugLog.log( tag+ "   H SCENE_0");
                        sceneHandler.sendEmptyMessageDelayed( 1, 500 );
                        break;
                    case 1 :
                        if ( debug ) DebugLog.log( tag+ "   H SCENE_1");
                        sceneHandler.sendEmptyMessageDelayed( 2, 500 );
                        break;
                    case 2 :
                        if ( debug ) DebugLog.log( tag+ "   H SCENE_F");
                        InitialAct.this.finish();
                        break;
                    case 3 :
                        if ( debug ) DebugLog.log( tag+ "   H SCENE_3");
                        sceneHandler.sendEmptyMessageDelayed( 0, 500 );
                        break;
                }
            }
        };

        // uptimeMillis is used because it isn't affected by changes to the wall clock.
        long beforeTime = SystemClock.uptimeMillis();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        boolean connected = Utils.isConnectedToGardenorAp( wifiManager, this );
        if ( debug ) DebugLog.log( tag+ "   Connected "+connected);
        if ( connected )
        {
            Utils.useDefaultUrl();
            if ( debug ) DebugLog.log( tag+ "   set Mode Front ");
            Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
        }

        long afterTime = SystemClock.uptimeMillis();
        long initializeTime = afterTime - beforeTime;
        // Example: checks taking 700 ms schedule message 2 after 1300 ms; at 2000 ms or more it is
        // sent at once, so the screen lasts about max(2000, elapsed) ms.
        if (initializeTime >= 2000)
            sceneHandler.sendEmptyMessage( 2 );
        else
            sceneHandler.sendEmptyMessageDelayed( 2, 2000 - initializeTime );
    }
}
