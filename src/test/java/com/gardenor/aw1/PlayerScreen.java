/*
 * Shared setup and helpers for the Player tab (tab 0) tests. Each test calls open, which writes
 * sample recordings, starts a CameraStandIn camera over them, joins its Wi-Fi, launches
 * MainActivity on tab 0 and waits for the list to load. Tests then drive the screen through click,
 * check, item and ok, and read results through shown, local, onCamera, notifications and nextView.
 * Before each test, reset restores the static Utils and Player fields so every test starts from
 * the same values. After each test, stop shuts down the camera. Waits poll Looping.until with a
 * ten-second limit instead of sleeping a fixed time.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.host.Looping;
import com.gardenor.aw1.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Player (tab 0 of MainActivity) against the camera stand-in: start, waits and the user's actions, for PlayerTest, PlayerRulesTest and MainActivityTest. */
public abstract class PlayerScreen {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static final LocalDateTime T0 = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
	/**
	 * Indexed by the sample number passed to name. Only indices 0..3 are expected in the list, and
	 * they appear newest first.
	 */
	static final String[] TYPES = { "NOR", "NOR", "EVT", "MOT", "NOR" };	// as writeSamples writes them; the last is being recorded
	CameraStandIn camera;
	MainActivity main;
	Player player;

	@Before
	public void reset() {
		// local() builds its paths from storageDir, so storageDir has to point at the emulated
		// external storage before any download runs.
		Utils.storageDir = Environment.getExternalStorageDirectory() + "/AutoCapsule";
		Utils.deviceInfo = "";
		Utils.useDefaultUrl();
		Utils.setFrontConnected(false);
		Utils.setRearConnected(false);
		Utils.setInitialRequest(false);
		Utils.setInitialDatetimeAutoRequested(false);
		Player.downloading = false;
		// Registers the external storage with equal total, free and available block counts, so any
		// free-space query on it reports room left.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void stop() {
		// camera stays null when a test fails before open, so there is nothing to stop.
		if (camera != null) {
			camera.stop();
		}
	}

	/** sample recording i (0..4) of writeSamples from start, channel "" (AW1), "F" or "R" */
	static String name(LocalDateTime start, int i, String channel) {
		// Example: for i = 2 and channel "F" this is T0 plus two minutes in yyyyMMdd_HHmmss, then
		// "_EVT01_F.mp4". With channel "" (AW1) there is no "_" suffix before ".mp4".
		return start.plusMinutes(i).format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + "_" + TYPES[i] + "01"
				+ (channel.isEmpty() ? "" : "_" + channel) + ".mp4";
	}

	/** camera with samples (rear too for AW2/AQ2), FTP downloads limited to rate bytes/s (0: none), MainActivity, tab 0 */
	Player open(String model, int rate) throws Exception {
		File folder = tmp.getRoot();
		// AW1 samples get no channel suffix. Other models write their front files with "F" here
		// and their rear files with "R" one hour later below, so the front and rear lists never
		// share a name.
		CameraStandIn.writeSamples(new File(folder, "front/Recordings"), model, model.equals("AW1") ? "" : "F", T0);
		camera = new CameraStandIn(Cameras.frontIp(), model, new File(folder, "front/Recordings"));
		camera.setFtpDownloadRate(rate);
		if (!model.equals("AW1")) {
			CameraStandIn.writeSamples(new File(folder, "rear/Recordings"), model, "R", T0.plusHours(1));
			camera.addRear(Cameras.rearIp(), new File(folder, "rear/Recordings"));
		}
		camera.start();
		// The SSID is passed wrapped in double quotes, which is the form Android reports connected
		// SSIDs in.
		Phone.joinWifi("\"" + camera.getDeviceId() + "\"");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicking tab 0 makes Player the current child activity, which the cast on the next line
		// depends on.
		main.getTabWidget().getChildAt(0).performClick();
		player = (Player) main.getLocalActivityManager().getCurrentActivity();
		// The list counts as loaded only once the adapter exists and the progress dialog has
		// closed. Reading earlier could see an empty or partial list.
		waitFor(() -> player.adapter != null && !player.progressDialog.isShowing());
		return player;
	}

	static void waitFor(BooleanSupplier cond) {
		// Looping.until returns false on timeout, and assertTrue turns that into a test failure.
		assertTrue(Looping.until(cond, 10000));
	}

	static List<String> shown() {
		List<String> names = new ArrayList<String>();
		for (FileEntry f : Player.filteredRecordings) {
			names.add(f.fileName);
		}
		return names;
	}

	static void assertShows(String... names) {
		List<String> expected = Arrays.asList(names);
		// This result is ignored on purpose. The assertEquals after it fails with the actual list
		// if the wait timed out.
		Looping.until(() -> expected.equals(shown()), 10000);
		assertEquals(expected, shown());
	}

	static MenuItem item(int id, final int position) {
		// A plain RoboMenuItem carries no menu info. The override supplies an
		// AdapterContextMenuInfo with the row position, so onContextItemSelected acts on that row.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	void click(int id) {
		player.findViewById(id).performClick();
	}

	void check(int... positions) {
		for (int p : positions) {
			// Each click toggles the row's checkbox, so passing the same position twice leaves it
			// unchecked.
			player.adapter.getView(p, null, null).findViewById(R.id.checkBox1).performClick();
		}
	}

	static void ok() {
		// Confirms whatever dialog was shown last. It throws if no dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	File local(String name) {
		return new File(Utils.storageDir + "/Recordings/" + name);
	}

	File onCamera(String name) {
		return new File(camera.getRecordingsDir(), name);
	}

	void assertArrived(String mp4) throws Exception {
		// Drops the 4-character ".mp4" so the matching ".gsf" file can be compared as well.
		String base = mp4.substring(0, mp4.length() - 4);
		assertArrayEquals(Files.readAllBytes(onCamera(mp4).toPath()), Files.readAllBytes(local(mp4).toPath()));
		assertArrayEquals(Files.readAllBytes(onCamera(base + ".gsf").toPath()), Files.readAllBytes(local(base + ".gsf").toPath()));
	}

	/** the phone decodes a frame of the local file at path (the samples are not real videos) */
	static void decodable(File path) {
		// Robolectric's MediaMetadataRetriever returns only data registered for an exact path. The
		// absolute path must therefore match the one the app opens. The frame is registered at
		// 1,000,000 µs, which is one second into the 2000 ms duration.
		String p = path.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(p, 1000000L, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	Intent nextView() {
		// Intents that are not ACTION_VIEW are consumed and skipped. A later call starts after the
		// last intent it returned.
		for (Intent i; (i = shadowOf(player).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}
}
