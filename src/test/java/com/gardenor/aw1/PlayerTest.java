/*
 * Tests of the Player list against a CameraStandIn camera. They cover newest-first order, type
 * filters and search, front/rear switching, single and checked downloads with progress
 * notification, redownload and cancel, deletions, streaming and local play, the double back press,
 * and the keep-alive service. Each test starts with open from PlayerScreen and drives the activity
 * through context-menu items and view clicks. Before asserting on files on both sides, a test
 * waits on Player's static downloading flag or on the shown list.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.service.TopScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera file list (tab 0, Player) and the keep-alive service, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends PlayerScreen {

	@Test
	public void listsNewestFirstWithoutCurrentRecordingFiltersAndSearches() throws Exception {
		open("AW1", 0);
		// Sample 4 is the one being recorded and never appears. The other four are listed newest
		// first.
		assertShows(name(T0, 3, ""), name(T0, 2, ""), name(T0, 1, ""), name(T0, 0, ""));
		// Each toggle replaces the previous filter rather than adding to it: e1 shows only EVT
		// (sample 2), p1 only MOT (sample 3), n1 only NOR (samples 0 and 1), and all1 restores all
		// four.
		click(R.id.toggle_e1);
		assertShows(name(T0, 2, ""));
		click(R.id.toggle_p1);
		assertShows(name(T0, 3, ""));
		click(R.id.toggle_n1);
		assertShows(name(T0, 1, ""), name(T0, 0, ""));
		click(R.id.toggle_all1);
		assertShows(name(T0, 3, ""), name(T0, 2, ""), name(T0, 1, ""), name(T0, 0, ""));

		((EditText) player.findViewById(R.id.searchTxt1)).setText("_NOR");
		click(R.id.searchBtn1);
		assertShows(name(T0, 1, ""), name(T0, 0, ""));
		assertEquals("2 files found.", ShadowToast.getTextOfLatestToast());
		// The adapter count equals the count reported in the toast.
		assertEquals(2, player.adapter.getCount());
	}

	@Test
	public void rearSwitchListsRearCameraFiles() throws Exception {
		open("AW2", 0);
		assertShows(name(T0, 3, "F"), name(T0, 2, "F"), name(T0, 1, "F"), name(T0, 0, "F"));
		click(R.id.button_rear);
		// Rear samples were written one hour after T0, so their names differ from the front ones
		// in the timestamp as well as the "R".
		LocalDateTime r = T0.plusHours(1);
		assertShows(name(r, 3, "R"), name(r, 2, "R"), name(r, 1, "R"), name(r, 0, "R"));
		click(R.id.button_front);
		assertShows(name(T0, 3, "F"), name(T0, 2, "F"), name(T0, 1, "F"), name(T0, 0, "F"));
	}

	@Test
	public void downloadOneWithProgressNotificationThumbnailRedownloadAndCancel() throws Exception {
		// Limiting the download to 16 KiB/s keeps it running long enough for the progress and the
		// notification to be observed.
		open("AW1", 16 * 1024);
		String mp4 = name(T0, 3, "");
		// The local path is registered before the download starts, so the thumbnail built after it
		// can decode a frame.
		decodable(local(mp4));
		player.onContextItemSelected(item(R.id.menu_download, 0));
		FileEntry row = Player.filteredRecordings.get(0);
		waitFor(() -> row.downloading && row.progress > 0);
		CharSequence text = notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
		// The notification text has the form of a whole percentage, a space, then the file name.
		assertTrue(String.valueOf(text), text.toString().matches("\\d+% " + mp4));
		waitFor(() -> !Player.downloading);
		assertArrived(mp4);
		assertTrue(new File(Utils.storageDir + "/Recordings/Thumbnail/" + mp4 + ".png").length() > 0);
		// Once a frame decodes, the row's thumbnail is no longer the motionDownedBitmap object.
		assertNotSame(player.motionDownedBitmap, row.thumbnail);
		assertTrue(notifications().isEmpty());
		ContextMenuBuilder menu = new ContextMenuBuilder(player);
		// Once the file is local, the context menu for that row offers both redownload and play.
		player.onCreateContextMenu(menu, player.findViewById(R.id.listView1), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertTrue(menu.findItem(R.id.menu_redown) != null && menu.findItem(R.id.menu_play) != null);

		// Shrinking the local copy to one byte means a length above 1 proves the redownload
		// rewrote it.
		Files.write(local(mp4).toPath(), new byte[] { 1 });
		player.onContextItemSelected(item(R.id.menu_redown, 0));
		// Redownload asks for confirmation before it starts.
		ok();
		waitFor(() -> !Player.downloading && local(mp4).length() > 1);
		assertArrived(mp4);

		player.onContextItemSelected(item(R.id.menu_download, 1));
		FileEntry other = Player.filteredRecordings.get(1);
		waitFor(() -> other.downloading && other.progress > 0);
		// Row 1 is still downloading at the limited rate when its cancel button is pressed. The
		// partial local file must disappear while the camera's copy stays.
		player.adapter.getView(1, null, null).findViewById(R.id.cancleBtn).performClick();
		waitFor(() -> !Player.downloading && !other.downloading && !local(other.fileName).exists());
		assertTrue(onCamera(other.fileName).exists());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void downloadAllChecked() throws Exception {
		open("AW1", 0);
		decodable(local(name(T0, 2, "")));
		decodable(local(name(T0, 1, "")));
		check(1, 2);
		// Downloading the checked rows asks for confirmation, which ok() accepts.
		player.onContextItemSelected(new RoboMenuItem(R.id.downlaoditem));
		ok();
		// Positions 1 and 2 are samples 2 and 1. The wait requires sample 1's file to exist and no
		// download to be running.
		waitFor(() -> local(name(T0, 1, "")).exists() && !Player.downloading);
		assertArrived(name(T0, 2, ""));
		assertArrived(name(T0, 1, ""));
		// Row 0 (sample 3) was not checked, so it must not be fetched.
		assertFalse(local(name(T0, 3, "")).exists());
		// The keepalive "download" counter is back to 0 once the batch ends. It stays 0 rather
		// than the -1 default, so the key has been written.
		assertEquals(0, player.getSharedPreferences("keepalive", 0).getInt("download", -1));
	}

	/**
	 * Disables Wi-Fi on Robolectric's WifiManager, so the app sees Wi-Fi as off.
	 */
	void wifiOff() {
		((WifiManager) player.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	@Test
	public void downloadsWithWifiOffEndWithoutDownloading() throws Exception {
		open("AW1", 0);
		wifiOff();
		player.onContextItemSelected(item(R.id.menu_download, 0));
		waitFor(() -> !Player.downloading);
		check(1, 2);
		player.onContextItemSelected(new RoboMenuItem(R.id.downlaoditem));
		ok();
		// Runs the main-looper work queued by the confirmation before waiting for the downloads to
		// end.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !Player.downloading);
		// Neither the single download (sample 3) nor the checked ones left a local file behind.
		assertFalse(local(name(T0, 3, "")).exists() || local(name(T0, 2, "")).exists());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void deleteOneThenNoneSelectedThenAllChecked() throws Exception {
		open("AW1", 0);
		String gone = name(T0, 2, "");
		// Position 1 in the full list is sample 2.
		player.onContextItemSelected(item(R.id.menu_delete, 1));
		ok();
		assertShows(name(T0, 3, ""), name(T0, 1, ""), name(T0, 0, ""));
		// Deleting a recording removes its .mp4, .gsf and .gps files from the camera.
		for (String ext : new String[] { ".mp4", ".gsf", ".gps" }) {
			assertFalse(onCamera(gone.replace(".mp4", ext)).exists());
		}
		assertTrue(onCamera(name(T0, 1, "")).exists());

		// With nothing checked, the delete item shows no_file_delete_msg instead of a
		// confirmation.
		player.onContextItemSelected(new RoboMenuItem(R.id.deleteitem));
		assertEquals(player.getString(R.string.no_file_delete_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// In the three-row list, positions 0 and 2 are samples 3 and 0.
		check(0, 2);
		player.onContextItemSelected(new RoboMenuItem(R.id.deleteitem));
		ok();
		assertShows(name(T0, 1, ""));
		for (String mp4 : new String[] { name(T0, 3, ""), name(T0, 0, "") }) {
			for (String ext : new String[] { ".mp4", ".gsf", ".gps" }) {
				assertFalse(onCamera(mp4.replace(".mp4", ext)).exists());
			}
		}
		// The unchecked sample 1 keeps its .gps as well as its .mp4.
		assertTrue(onCamera(name(T0, 1, "").replace(".mp4", ".gps")).exists());
	}

	@Test
	public void deletesWithWifiOffKeepTheList() throws Exception {
		open("AW1", 0);
		wifiOff();
		// With Wi-Fi off, neither the single delete nor the checked delete changes the list. Each
		// step idles the looper and waits for the progress dialog to close.
		player.onContextItemSelected(item(R.id.menu_delete, 1));
		ok();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !player.progressDialog.isShowing());
		check(0, 2);
		player.onContextItemSelected(new RoboMenuItem(R.id.deleteitem));
		ok();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !player.progressDialog.isShowing());
		assertShows(name(T0, 3, ""), name(T0, 2, ""), name(T0, 1, ""), name(T0, 0, ""));
	}

	@Test
	public void streamFromCameraAndPlayDownloaded() throws Exception {
		open("AW1", 0);
		String mp4 = name(T0, 2, "");
		player.onContextItemSelected(item(R.id.menu_stream, 1));
		Intent stream = nextView();
		assertEquals("video/*", stream.getType());
		assertEquals("http://" + Cameras.frontIp() + "/Recordings/" + mp4, stream.getData().toString());
		// Fetching that URL proves the camera serves exactly the bytes stored under that name.
		try (InputStream in = new URL(stream.getData().toString()).openStream()) {
			assertArrayEquals(Files.readAllBytes(onCamera(mp4).toPath()), in.readAllBytes());
		}

		// Play needs a local copy, and it opens that copy by a file Uri.
		Files.copy(onCamera(mp4).toPath(), local(mp4).toPath());
		player.onContextItemSelected(item(R.id.menu_play, 1));
		assertEquals(Uri.fromFile(local(mp4)), nextView().getData());
	}

	@Test
	public void backTwiceWithinTwoSecondsTurnsCameraWifiOff() throws Exception {
		open("AW1", 0);
		// With cw_wifi_ap_always_on_flag at "0", the first back press only shows quit_msg and
		// leaves the camera's Wi-Fi on. The second press finishes the activity and turns the Wi-Fi
		// off.
		camera.putSetting("cw_wifi_ap_always_on_flag", "0");
		player.onBackPressed();
		assertEquals(player.getString(R.string.quit_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isWifiOn());
		player.onBackPressed();
		waitFor(() -> !camera.isWifiOn());
		assertTrue(player.isFinishing());
	}

	@Test
	public void keepAliveAsksCameraOnlyWhileTouchedOrDownloading() throws Exception {
		open("AW1", 0);
		Intent started = null;
		// Drains every started service and keeps the last, which must be TopScreenService.
		for (Intent i; (i = shadowOf((Activity) main).getNextStartedService()) != null; ) {
			started = i;
		}
		assertEquals(TopScreenService.class.getName(), started.getComponent().getClassName());
		// Robolectric records the start request without running the service, so it is created here
		// by hand.
		Robolectric.buildService(TopScreenService.class, started).create();
		SharedPreferences keepAlive = main.getSharedPreferences("keepalive", 0);
		assertEquals(1, keepAlive.getInt("touch", 0));
		int before = camera.getRequests().size();
		// Advancing the main looper ten seconds lets the service's timer run. It then clears
		// "touch" and, while touched, asks the camera for /cw_getinfo.htm.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> keepAlive.getInt("touch", 1) == 0);
		assertTrue(camera.getRequests().subList(before, camera.getRequests().size()).contains("/cw_getinfo.htm"));

		// With "touch" at 0 and no download, ten more seconds bring no request. The sleep gives
		// the camera's threads time to record any request that was sent.
		int idle = camera.getRequests().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Thread.sleep(300);
		assertFalse(camera.getRequests().subList(idle, camera.getRequests().size()).contains("/cw_getinfo.htm"));
		// Setting "download" to 1 makes the service resume /cw_getinfo.htm requests.
		keepAlive.edit().putInt("download", 1).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> camera.getRequests().subList(idle, camera.getRequests().size()).contains("/cw_getinfo.htm"));
	}
}
