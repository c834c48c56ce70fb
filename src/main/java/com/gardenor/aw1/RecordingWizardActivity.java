/*
 * Lets the user pick the front or rear camera on the recording settings screen and keeps the
 * choice in the "keepalive" preferences under "settingcamera", where 0 is front and 1 is rear.
 * Choosing front, or resuming with 0 stored, does several things right away: it switches Utils to
 * the default URL, shows the sync filename preference and starts LoadIniTask. Choosing rear, or
 * resuming with 1 stored, starts CheckConnectionThread, whose result reaches connectCheckHandler
 * on the main thread. Rear is kept only on a successful check; otherwise everything falls back to
 * front. The device SSID prefix decides whether the toggles and the sync filename preference
 * appear at all.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

public class RecordingWizardActivity extends RecordingSettingActivity implements ConnectionChecker.ConnectionListener {

    /**
     * This screen's camera toggles, found by initViews.
     */
    ToggleButton frontButton;
    ToggleButton rearButton;
    /**
     * Static, so every instance shares it. It is refreshed from Utils.getDeviceInfo in initViews
     * and onResume, and its prefix picks the model branch there.
     */
    public static String ssid = "";
    /**
     * Opened in onCreate, or earlier by refreshCameraToggles, because initViews runs before
     * onCreate assigns it.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Assigned in onCreate after initViews. Clicks and the check thread only run after onCreate
     * returns, so they see it set.
     */
    private Context context;

    /**
     * Shows the cannot-connect toast and closes the screen; it is reached only through message 200
     * on connectionHandler.
     */
    private void finishWithToast() {
        Toast.makeText(context, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Resets both toggles to white and clickable, then sets their checked state from the stored
     * choice. Only 0 shows front, so any other stored value, not just 1, shows rear.
     */
    private void refreshCameraToggles() {
        frontButton.setTextColor(Color.WHITE);
        rearButton.setTextColor(Color.WHITE);
        frontButton.setClickable(true);
        rearButton.setClickable(true);

        // The lazy open covers the call from initViews, which happens before onCreate opens the
        // preferences.
        if(preferences == null) {
            preferences = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
        }
        if(preferences.getInt("settingcamera", 0) == 0) {
            frontButton.setChecked(true);
            rearButton.setChecked(false);
        } else {
            frontButton.setChecked(false);
            rearButton.setChecked(true);
        }
    }

    /**
     * Code 200 ends the screen with a toast and 300 refreshes the toggles; any other code only
     * reaches super. It is built with the no-argument constructor on the main thread, so
     * handleMessage runs there and may touch views.
     */
    private Handler connectionHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    Log.d("URL", "POPUP_FINISH~~~~~~~~~~~~~~~~~~~~~~");
                    finishWithToast();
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
        // Posting 300 rather than refreshing directly lets this callback arrive on any thread
        // while the views are still updated on the main thread.
        connectionHandler.sendEmptyMessage(300);
    }

    public void initViews() {
        frontButton = (ToggleButton)findViewById(R.id.button_front);
        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is switched before LoadIniTask starts, so the task runs against the
                // front URL.
                Utils.useDefaultUrl();
                syncFilenameCategory.addPreference(syncFilenamePref);
                recordingsScreen.addPreference(syncFilenameCategory);
                loadPending = 1;
                new LoadIniTask().execute();
                Player.cameraMode = 1;
                // The value is stored before refreshCameraToggles reads it back; in the opposite
                // order the toggles would show the previous choice.
                preferencesEditor.putInt("settingcamera", 0);
                preferencesEditor.commit();
                refreshCameraToggles();
            }
        });

        rearButton = (ToggleButton)findViewById(R.id.button_rear);
        rearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rear click changes nothing itself. The thread checks reachability, and
                // connectCheckHandler then applies rear or falls back to front.
                CheckConnectionThread thread = new CheckConnectionThread();
                thread.start();
            }
        });
        ssid = Utils.getDeviceInfo();

        // An AW1 prefix hides the toggles and the sync filename preference, while AW2 or AQ2 shows
        // both. Any other SSID, including an empty one, leaves them as they are.
        if (ssid.startsWith("GARDENOR-AW1")) {
            syncFilenameCategory.removePreference(syncFilenamePref);
            recordingsScreen.removePreference(syncFilenameCategory);
            frontButton.setVisibility(View.GONE);
            rearButton.setVisibility(View.GONE);
        } else if (ssid.startsWith("GARDENOR-AW2") || ssid.startsWith("GARDENOR-AQ2")) {
            syncFilenameCategory.addPreference(syncFilenamePref);
            recordingsScreen.addPreference(syncFilenameCategory);
            frontButton.setVisibility(View.VISIBLE);
            rearButton.setVisibility(View.VISIBLE);
        }

        refreshCameraToggles();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_wrapper);

        initViews();
        context = this;

        preferences = getSharedPreferences("keepalive", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    protected void onDestroy() {
        Log.d("onDestroySetting", "onDestroySetting======================");
        super.onDestroy();
    }

    protected void onPause() {
        Log.d("onPauseSetting", "onPauseSetting======================");
        super.onPause();
    }

    /**
     * Checks whether the rear camera is reachable and reports the result to connectCheckHandler.
     */
    private class CheckConnectionThread extends Thread {

        /**
         * Utils.checkRearConnected may block, so it runs off the main thread. Any Throwable is
         * reported as 0, so a failed check still reaches the handler.
         */
        @Override
        public void run() {
            try {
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
     * On 1 it switches to the rear URL, hides the sync filename preference, reloads the ini and
     * stores 1. On anything else it shows a toast and repeats the front click's steps, storing 0.
     */
    Handler connectCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Utils.useRearUrl();

                syncFilenameCategory.removePreference(syncFilenamePref);
                recordingsScreen.removePreference(syncFilenameCategory);

                loadPending = 1;
                new LoadIniTask().execute();
                Player.cameraMode = 2;
                frontButton.setChecked(false);
                rearButton.setChecked(true);
                preferencesEditor.putInt("settingcamera", 1);
            } else {
                Toast.makeText(RecordingWizardActivity.this, R.string.cannot_connect_msg, Toast.LENGTH_LONG).show();
                Utils.useDefaultUrl();
                syncFilenameCategory.addPreference(syncFilenamePref);
                recordingsScreen.addPreference(syncFilenameCategory);
                new LoadIniTask().execute();
                Player.cameraMode = 1;
                frontButton.setChecked(true);
                rearButton.setChecked(false);
                preferencesEditor.putInt("settingcamera", 0);
            }

            // The commit and the refresh run for both outcomes, so the toggles always end up
            // matching the value just stored.
            preferencesEditor.commit();
            refreshCameraToggles();
            super.handleMessage(msg);
        }
    };

    protected void onResume() {
        Log.d("onResumeSetting", "onResumeSetting======================");


        ssid = Utils.getDeviceInfo();

        // Device time is synced through the default URL only when neither flag is set. Its result
        // becomes the flag, so unless that result marks the request done, the next resume tries
        // again.
        if (!Utils.isInitialRequest() && !Utils.isInitialDatetimeAutoRequested()) {
            Utils.useDefaultUrl();
            Utils.setInitialDatetimeAutoRequested(Utils.syncDeviceTime());
        }

        Utils.setInitialRequest(false);
        Utils.setFrontConnected(true);

        refreshCameraToggles();

        if (ssid.startsWith("GARDENOR-AW1")) {
            Log.d("INIT_WIFI_AW1", "INIT_WIFI_AW111111111111========================================");
            syncFilenameCategory.removePreference(syncFilenamePref);
            recordingsScreen.removePreference(syncFilenameCategory);
        } else if (ssid.startsWith("GARDENOR-AW2") || ssid.startsWith("GARDENOR-AQ2")) {
            Log.d("add", "add2========================================");
            syncFilenameCategory.addPreference(syncFilenamePref);
            recordingsScreen.addPreference(syncFilenameCategory);
        }

        // A stored 0 resets to front directly. A stored rear choice is not trusted until the check
        // thread confirms the rear camera; on failure the handler restores front.
        if (preferences.getInt("settingcamera", 0) == 0) {
            Utils.useDefaultUrl();

            refreshCameraToggles();
            if (!ssid.startsWith("GARDENOR-AW1")) {
                syncFilenameCategory.addPreference(syncFilenamePref);
                recordingsScreen.addPreference(syncFilenameCategory);
            }
            new LoadIniTask().execute();
            Player.cameraMode = 1;
            frontButton.setChecked(true);
            rearButton.setChecked(false);
            preferencesEditor.putInt("settingcamera", 0);
            preferencesEditor.commit();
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
