/*
 * Tests MainActivity's start-up and tabs with the fields and helpers of PlayerScreen. It covers a
 * first start off the camera's network followed by joining it, a start on another Wi-Fi where the
 * camera's address answers empty or not at all, the handling of scan-result broadcasts, and the
 * creation of the storage folders once the storage permission is granted.
 */
package com.gardenor.aw1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.host.Phone;
import com.gardenor.aw1.service.TopScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PlayerScreen {

	@Test
	public void startOffCameraWifiThenJoinedListsRecordingsAndADownloadShowsInDownloads() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The host has four tabs and starts on tab 1, the downloads list.
		assertEquals(4, main.getTabWidget().getTabCount());
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DownloadPlayer);
		ShadowActivity host = shadowOf((Activity) main);
		// The first activity started is InitialAct, then TopScreenService is started.
		Intent splash = host.getNextStartedActivity();
		assertEquals(InitialAct.class.getName(), splash.getComponent().getClassName());
		Intent service = host.getNextStartedService();
		assertEquals(TopScreenService.class.getName(), service.getComponent().getClassName());
		assertTrue(new File(Utils.storageDir, "Recordings/Thumbnail").isDirectory());
		DownloadPlayerTest.pickInFirstRunChooser(1);	// AW2

		main.getTabWidget().getChildAt(0).performClick();
		// With no camera reachable, tab 0 sends the user to the system Wi-Fi picker.
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, host.getNextStartedActivity().getAction());
		CameraStandIn.writeSamples(new File(tmp.getRoot(), "front/Recordings"), "AW2", "F", T0);
		camera = Cameras.start("AW2", tmp.getRoot());
		main.getTabWidget().getChildAt(0).performClick();
		player = (Player) main.getLocalActivityManager().getCurrentActivity();
		assertShows(name(T0, 3, "F"), name(T0, 2, "F"), name(T0, 1, "F"), name(T0, 0, "F"));

		String mp4 = name(T0, 3, "F");
		decodable(local(mp4));
		player.onContextItemSelected(item(R.id.menu_download, 0));
		// The download counts as finished once its thumbnail PNG exists and Player.downloading is
		// clear.
		waitFor(() -> new File(Utils.storageDir + "/Recordings/Thumbnail/" + mp4 + ".png").exists() && !Player.downloading);
		main.getTabWidget().getChildAt(1).performClick();
		DownloadPlayer downloads = (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
		// The downloads tab then lists the fetched file first.
		assertEquals(mp4, downloads.filteredRecordings.get(0).fileName);
	}

	@Test
	public void startOnAnotherWifiGoesOnWhenTheCameraAddressAnswersEmptyOrNothing() throws Exception {
		Phone.joinWifi("\"HomeNet\"");
		AtomicBoolean silent = new AtomicBoolean(false);
		try (ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName(Utils.getDefaultIp()))) {
			Thread answering = new Thread(() -> {
				try {
					while (true) {
						Socket s = server.accept();
						if (silent.get()) {
							new Thread(() -> {	// accepts, sends nothing, lets go after 15 s
								try (Socket held = s) {
									Thread.sleep(15000);
								} catch (Exception e) {
								}
							}).start();
						} else {
							// Try-with-resources closes the socket right after the empty 200 reply
							// is written.
							try (Socket empty = s; OutputStream out = s.getOutputStream()) {
								out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());	// empty body
							}
						}
					}
				} catch (Exception closed) {
				}
			});
			// As a daemon, the thread cannot keep the JVM alive. Closing the ServerSocket at the
			// end of the try makes accept throw, which ends the loop through the catch.
			answering.setDaemon(true);
			answering.start();
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// An empty answer leaves the app on tab 1.
			assertEquals(1, main.getTabHost().getCurrentTab());

			silent.set(true);
			// In silent mode the connection is held for 15 s, so a tap that returns within 10 s
			// shows the app does not wait for the reply before opening the Wi-Fi picker.
			long start = System.currentTimeMillis();
			main.getTabWidget().getChildAt(0).performClick();
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf((Activity) main).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void eachScanResultsBroadcastListsThatScanOnce() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("GARDENOR-AW1-01", "00:11:22:33:44:55", "", -40, 2412),
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:66", "", -60, 2437)));
		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The first broadcast comes before any list view is set; after one is assigned, the second
		// broadcast fills it. A count of 2, not 4, shows that the earlier scan was not added a
		// second time.
		main.wifiReceiver.onReceive(main, scanned);
		main.wifiListView = new ListView(main);
		main.wifiReceiver.onReceive(main, scanned);
		assertEquals(2, main.wifiListView.getAdapter().getCount());
		assertEquals("HomeNet", main.wifiListView.getAdapter().getItem(1));
	}

	@Test
	public void storageFoldersAreMadeWhenThePermissionIsGrantedAfterStart() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf((Activity) main).getLastRequestedPermission();
		// At start the app asks for WRITE_EXTERNAL_STORAGE.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		// as on a phone, where mkdir fails before the grant
		for (String dir : new String[] { "Recordings/Thumbnail", "Recordings", "Config" }) {
			// The folders are deleted deepest first, because File.delete removes only empty
			// directories and Thumbnail sits inside Recordings.
			new File(Utils.storageDir, dir).delete();
		}
		assertFalse(new File(Utils.storageDir, "Recordings").exists());
		// Granting the permission must create the folders again.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(new File(Utils.storageDir, "Recordings/Thumbnail").isDirectory());
		assertTrue(new File(Utils.storageDir, "Config").isDirectory());
	}
}
