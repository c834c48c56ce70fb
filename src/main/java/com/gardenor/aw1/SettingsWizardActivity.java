/*
 * Lets the user pick the front or rear camera on the device settings screen, storing the choice
 * under "settingcamera" in the "keepalive" preferences and reloading device info through
 * LoadDeviceInfoTask. onCreate writes 0 there, syncs the device time once and starts a first
 * device info load, so the first onResume takes the front branch. Rear is applied only after
 * CheckConnectionThread reports success to connectCheckHandler on the main thread; a failure
 * restores front. A touch on the top layout stores "touch" as 1 and calls
 * Utils.isConnectedToGardenorAp.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SettingsWizardActivity extends SettingsActivity implements ConnectionChecker.ConnectionListener {

    /**
     * This screen's camera toggles, found by initViews.
     */
    ToggleButton frontButton;
    ToggleButton rearButton;
    /**
     * Static and shared by every instance. initViews and onCreate refresh it, and an AW1 prefix
     * hides the camera toggles.
     */
    public static String ssid = "";
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Top layout whose touch listener is set in onCreate.
     */
    RelativeLayout settingSuperLayer;
    private Context context;

    /**
     * Shows the cannot-connect toast and closes the screen; it is reached only through message 200
     * on connectionHandler.
     */
    private void showConnectFailure() {
        Toast.makeText(this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Resets only text color and clickability; callers set the checked state themselves.
     */
    private void refreshCameraToggles() {
        frontButton.setTextColor(Color.WHITE);
        rearButton.setTextColor(Color.WHITE);
        frontButton.setClickable(true);
        rearButton.setClickable(true);
    }

    /**
     * Code 200 ends the screen and 300 refreshes the toggles; other codes only reach super. Built
     * on the main thread, so it may touch views.
     */
    private Handler connectionHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
                    showConnectFailure();
                    break;

                case 300:
                    Log.d("URL", "CONNECT_CHANGED~~~~~~~~~~~~~~~~~~~~~~");
                    refreshCameraToggles();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles a connection change by refreshing the camera toggles.
     */
    @Override
    public void onRearConnectionChecked() {
        // Posting 300 lets this callback arrive on any thread while the toggles are still updated
        // on the main thread.
        connectionHandler.sendEmptyMessage(300);
    }

    public void initViews() {
        frontButton = (ToggleButton) findViewById(R.id.button_front);
        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the URL, camera mode, toggles and stored 0 in one step, with no
                // reachability check, because front needs none.
                Utils.useDefaultUrl();
                refreshCameraToggles();
                new LoadDeviceInfoTask().execute();
                Player.cameraMode = 1;
                frontButton.setChecked(true);
                rearButton.setChecked(false);
                wizardFlag = 0;
                preferencesEditor.putInt("settingcamera", 0);
                preferencesEditor.commit();
            }
        });

        rearButton = (ToggleButton) findViewById(R.id.button_rear);
        rearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only starts the check; connectCheckHandler applies the result.
                CheckConnectionThread thread = new CheckConnectionThread();
                thread.start();
            }
        });
        ssid = Utils.getDeviceInfo();

        // Any SSID that does not start with AW1, including an empty one, shows both toggles.
        if (ssid.startsWith("GARDENOR-AW1")) {
            frontButton.setVisibility(View.GONE);
            rearButton.setVisibility(View.GONE);
        } else {
            frontButton.setVisibility(View.VISIBLE);
            rearButton.setVisibility(View.VISIBLE);
        }
        refreshCameraToggles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreateSEtting", "onCreateSEtting======================");

        setContentView(R.layout.setting_wrapper);
        initViews();

        // Set after initViews. The check thread reads it, but that thread starts only
        // from a click or onResume, both of which come after onCreate.
        context = this;

        preferences = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Stores 0 under "liveview" each time the screen is created.
        preferencesEditor.putInt("liveview", 0);
        preferencesEditor.commit();

        settingSuperLayer = (RelativeLayout) findViewById(R.id.setting_super_layer);
        settingSuperLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("test", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Each touch stores 1 and commits at once.
                preferencesEditor.putInt("touch", 1);
                preferencesEditor.commit();

                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                Utils.isConnectedToGardenorAp(wifi, context);

                // Returning false leaves the event unconsumed, so the layout still handles it
                // normally.
                return false;
            }
        });

        ssid = Utils.getDeviceInfo();
        // Same one-time device time sync as on the recording screen; the result becomes the flag
        // that stops later attempts.
        if (!Utils.isInitialRequest() && !Utils.isInitialDatetimeAutoRequested()) {
            Utils.useDefaultUrl();
            Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
        }

        // Writing 0 here overrides whatever choice was stored before, so a newly created screen
        // starts on front.
        preferences = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        preferencesEditor.putInt("settingcamera", 0);
        preferencesEditor.commit();
        // Loads device info once at creation; later loads come from the camera clicks and the rear
        // check.
        new LoadDeviceInfoTask().execute();
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroySetting", "onDestroySetting======================");

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("onPauseSetting", "onPauseSetting======================");
        super.onPause();
    }

    /**
     * Checks whether the rear camera is reachable and reports the result to connectCheckHandler.
     */
    private class CheckConnectionThread extends Thread {

        @Override
        public void run() {
            // The check may block, so it runs off the main thread. Any Throwable is sent as 0 and
            // handled like an unreachable rear camera.
            try {
                Log.e("devuser", "CheckRearCheck  start");
                if (Utils.checkRearConnected(context)) {
                    connectCheckHandler.sendEmptyMessage(1);
                } else {
                    connectCheckHandler.sendEmptyMessage(0);
                }

            } catch (Throwable e) {
                connectCheckHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * On 1 this switches to the rear URL and reloads device info. Otherwise it shows a toast and
     * puts the URL, camera mode, toggles and stored choice back to front.
     */
    Handler connectCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("test", msg.what + "  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            if (msg.what == 1) {
                Utils.useRearUrl();
                refreshCameraToggles();
                new LoadDeviceInfoTask().execute();
                Player.cameraMode = 2;
                frontButton.setChecked(false);
                rearButton.setChecked(true);
                preferencesEditor.putInt("settingcamera", 1);
            } else {
                Toast.makeText(SettingsWizardActivity.this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
                Utils.useDefaultUrl();
                Player.cameraMode = 1;
                frontButton.setChecked(true);
                rearButton.setChecked(false);
                preferencesEditor.putInt("settingcamera", 0);
            }

            // Both outcomes are committed, so the next onResume takes the branch matching the
            // result.
            preferencesEditor.commit();
            super.handleMessage(msg);
        }
    };

    protected void onResume() {
        Log.d("onResumeSetting", "onResumeSetting======================");


        // Unlike the recording screen, no device time sync happens here; onCreate already did it.
        Utils.setInitialRequest(false);
        Utils.setFrontConnected(true);

        refreshCameraToggles();

        // The front branch needs no commit because the stored value is already 0. A stored 1 is
        // checked again before rear is used.
        if (preferences.getInt("settingcamera", 0) == 0) {
            Utils.useDefaultUrl();

            refreshCameraToggles();
            Player.cameraMode = 1;
            frontButton.setChecked(true);
            rearButton.setChecked(false);
            wizardFlag = 0;
        } else {
            CheckConnectionThread thread = new CheckConnectionThread();
            thread.start();
        }

        super.onResume();
    }

    protected void onStart() {
        Log.d("onStartSetting", "onStartSetting======================");

        super.onStart();
    }

    protected void onStop() {
        Log.d("onSTopSetting", "onSTopSetting======================");

        super.onStop();
    }
}
