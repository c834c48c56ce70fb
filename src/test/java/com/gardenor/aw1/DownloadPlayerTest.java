/*
 * Exercises DownloadPlayer, the first tab of MainActivity, over recordings written by
 * CameraStandIn.writeSamples into AutoCapsule/Recordings on external storage. setUp resets Utils
 * statics, points storageDir there and grants storage permissions. chooseModel writes
 * device_id.txt so the first-run chooser is skipped, while pickInFirstRunChooser answers it. shown
 * reads filteredRecordings after checking that the ListView adapter has the same count, and
 * assertions compare names as sorted sets, so list order never matters. The tests cover model
 * filtering, type, channel and search filters, thumbnails, play and share intents, and single and
 * checked deletes together with their .gsf and .gps files.
 */
package com.gardenor.aw1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.host.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone recordings list and its play, share and delete on DownloadPlayer, tab 1 of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPlayerTest {
	/**
	 * Base time for the samples; ChadoriUploadTest uses it as well.
	 */
	static final LocalDateTime T0 = LocalDateTime.of(2024, 5, 1, 10, 0);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainActivity main;
	CameraStandIn camera;
	File dir;

	@Before
	public void setUp() {
		Utils.deviceInfo = "";
		Utils.useDefaultUrl();
		Utils.setInitialRequest(false);
		Utils.setInitialDatetimeAutoRequested(false);
		// storageDir is set before dir, which is built from it.
		Utils.storageDir = Environment.getExternalStorageDirectory() + "/AutoCapsule";
		DownloadPlayer.deviceName = "";
		dir = new File(Utils.storageDir, "Recordings");
		// Both storage permissions are granted up front, so no permission request stands between
		// opening the tab and its list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		if (camera != null) {
			camera.stop();
		}
	}

	/** picks item which (0 AW1, 1 AW2, 2 AQ2) of the downloads tab's first-run model chooser, once it shows */
	static void pickInFirstRunChooser(int which) {
		String choose = RuntimeEnvironment.getApplication().getString(R.string.sel_device_msg);
		// Waits up to 6 s for an alert titled sel_device_msg, since another dialog may be the
		// latest one before it appears.
		assertTrue(Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& choose.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 6000));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** the model the chooser would have saved */
	static void chooseModel(String deviceId) throws Exception {
		// Each test calls this before open(), so the tab is built with the model already saved.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "device_id.txt").toPath(),
				deviceId.getBytes(StandardCharsets.UTF_8));
	}

	DownloadPlayer open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears intents started while the tabs were built, so later checks see only what the test
		// triggers.
		shadowOf((Activity) main).clearNextStartedActivities();
		return (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
	}

	static TreeSet<String> names(List<File> files) {
		TreeSet<String> names = new TreeSet<String>();
		for (File f : files) {
			names.add(f.getName());
		}
		return names;
	}

	static TreeSet<String> shown(DownloadPlayer dp) {
		ListView list = (ListView) dp.findViewById(R.id.listView);
		// The count check ensures the list view shows exactly the entries being compared.
		assertEquals(dp.filteredRecordings.size(), list.getAdapter().getCount());
		TreeSet<String> names = new TreeSet<String>();
		for (FileEntry e : dp.filteredRecordings) {
			names.add(e.fileName);
		}
		return names;
	}

	static List<File> concat(List<File> a, List<File> b) {
		List<File> all = new ArrayList<File>(a);
		all.addAll(b);
		return all;
	}

	static void click(DownloadPlayer dp, int id) {
		dp.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Positions in filteredRecordings match adapter positions, as shown() checks; an unlisted file
	 * fails the test.
	 */
	static int row(DownloadPlayer dp, File file) {
		for (int i = 0; i < dp.filteredRecordings.size(); i++) {
			if (dp.filteredRecordings.get(i).fileName.equals(file.getName())) {
				return i;
			}
		}
		throw new AssertionError(file.getName() + " not listed");
	}

	static void rowMenu(DownloadPlayer dp, int itemId, int position) {
		ListView list = (ListView) dp.findViewById(R.id.listView);
		// The overriding menu item hands back this info, so onContextItemSelected knows which row
		// was chosen; the row id is 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, 0);
		dp.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static String thumbnail(DownloadPlayer dp, int position) {
		ListView list = (ListView) dp.findViewById(R.id.listView);
		// Builds a fresh row view and returns the shadow description of its thumbnail bitmap,
		// which the tests search for a file path.
		View row = list.getAdapter().getView(position, null, list);
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
		return shadowOf(icon).getDescription();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the button's handler and any work it posts finish before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunChooserPicksModelThenTypeChannelSearchAndThumbnails() throws Exception {
		// AW1 samples, then AW2 front and rear samples made one hour later.
		List<File> aw1 = CameraStandIn.writeSamples(dir, "AW1", "F", T0);
		List<File> front = CameraStandIn.writeSamples(dir, "AW2", "F", T0.plusHours(1));
		List<File> rear = CameraStandIn.writeSamples(dir, "AW2", "R", T0.plusHours(1));
		File thumbs = new File(dir, "Thumbnail");
		thumbs.mkdirs();
		File thumb = new File(thumbs, front.get(0).getName() + ".png");
		// A 64-byte file named after the first front recording plus ".png" sits in the Thumbnail
		// folder.
		Files.write(thumb.toPath(), new byte[64]);

		DownloadPlayer dp = open();
		// Before the chooser is answered, only the AW1 recordings are listed.
		assertEquals(names(aw1), shown(dp));
		// Item 1 picks AW2, which saves GARDENOR-AW2 and refreshes the list.
		pickInFirstRunChooser(1);

		assertEquals("GARDENOR-AW2", new String(Files.readAllBytes(
				new File(main.getFilesDir(), "device_id.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals(names(concat(front, rear)), shown(dp));
		// The first front row takes its image from the Thumbnail file; the second row has no such
		// file and uses none.
		assertTrue(thumbnail(dp, row(dp, front.get(0))).contains(thumb.getPath()));
		assertFalse(thumbnail(dp, row(dp, front.get(1))).contains("Thumbnail"));

		// toggle_e narrows the list to the index-2 recording of each channel.
		click(dp, R.id.toggle_e);
		assertEquals(names(Arrays.asList(front.get(2), rear.get(2))), shown(dp));

		// The rear button shows all rear recordings, so toggle_e no longer limits the list.
		click(dp, R.id.button_rear_mjpeg);
		assertEquals(names(rear), shown(dp));

		((EditText) dp.findViewById(R.id.searchTxt)).setText(rear.get(3).getName().substring(0, 13));
		// Searching on the first 13 characters of a rear name leaves one row, and the toast
		// reports 1 file.
		click(dp, R.id.searchBtn);
		assertEquals(names(Arrays.asList(rear.get(3))), shown(dp));
		assertEquals(dp.getString(R.string.existing_files, 1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyTheChosenModelsRecordingsAreListed() throws Exception {
		chooseModel("GARDENOR-AW1");
		List<File> aw1 = CameraStandIn.writeSamples(dir, "AW1", "F", T0);
		CameraStandIn.writeSamples(dir, "AW2", "F", T0);
		// A .txt file with a recording-style name and an .mp4 file with another name pattern are
		// both left off the list.
		Files.write(new File(dir, "20240501_100000_NOR01.txt").toPath(), new byte[1]);
		Files.write(new File(dir, "notes_NOR01.mp4").toPath(), new byte[1]);

		DownloadPlayer dp = open();
		assertEquals(names(aw1), shown(dp));
	}

	@Test
	public void playAndShareActOnTheSearchedRowShareTurnsCameraWifiOff() throws Exception {
		// An AW2 camera is running so the share step can turn its Wi-Fi off.
		camera = Cameras.start("AW2", tmp.newFolder());
		chooseModel("GARDENOR-AW2");
		List<File> front = CameraStandIn.writeSamples(dir, "AW2", "F", T0);
		DownloadPlayer dp = open();
		((EditText) dp.findViewById(R.id.searchTxt)).setText(front.get(3).getName().substring(0, 13));
		click(dp, R.id.searchBtn);

		// After the search, row 0 is front.get(3).
		rowMenu(dp, R.id.menu_play, 0);
		Intent play = shadowOf(dp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		Uri uri = play.getData();
		assertEquals("com.gardenor.aw1", uri.getAuthority());
		assertTrue(uri.getPath(), uri.getPath().endsWith("/" + front.get(3).getName()));

		rowMenu(dp, R.id.menu_share, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dp.getString(R.string.share_msg), message(ask));
		ok(ask);
		Intent chooser = shadowOf(dp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Confirming the share also turns the camera's Wi-Fi off, within 5 s.
		assertTrue(Looping.until(() -> !camera.isWifiOn(), 5000));
	}

	@Test
	public void deleteOneDeleteCheckedWithSidecarsAndNoneSelected() throws Exception {
		chooseModel("GARDENOR-AW2");
		List<File> front = CameraStandIn.writeSamples(dir, "AW2", "F", T0);
		DownloadPlayer dp = open();
		RoboMenuItem deleteChecked = new RoboMenuItem(R.id.deleteitem1);

		// With no boxes checked, deleting checked rows only shows no_file_delete_msg.
		dp.onContextItemSelected(deleteChecked);
		assertEquals(dp.getString(R.string.no_file_delete_msg), message(ShadowAlertDialog.getLatestAlertDialog()));

		rowMenu(dp, R.id.menu_delete, row(dp, front.get(0)));
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dp.getString(R.string.delete_msg), message(one));
		ok(one);
		assertFalse(front.get(0).exists());
		// The four remaining front recordings stay listed.
		assertEquals(names(front.subList(1, 5)), shown(dp));

		ListView list = (ListView) dp.findViewById(R.id.listView);
		for (File f : Arrays.asList(front.get(1), front.get(2))) {
			// Each click goes to a freshly built row view, so the checked state the delete uses
			// must be kept outside the view.
			list.getAdapter().getView(row(dp, f), null, list).findViewById(R.id.checkBox1).performClick();
		}
		dp.onContextItemSelected(deleteChecked);
		AlertDialog many = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dp.getString(R.string.multi_delete_msg), message(many));
		ok(many);
		// The multi-delete finishes in the background, so the test waits for the files to go.
		assertTrue(Looping.until(() -> !front.get(2).exists(), 5000));
		for (File f : Arrays.asList(front.get(1), front.get(2))) {
			// Cutting the last 4 characters removes ".mp4", and the same base name with .gsf or
			// .gps must be gone too.
			String base = f.getPath().substring(0, f.getPath().length() - 4);
			assertFalse(f.exists() || new File(base + ".gsf").exists() || new File(base + ".gps").exists());
		}
		// The list refreshes to the two recordings left, and an untouched recording's .gsf file
		// stays.
		assertTrue(Looping.until(() -> dp.filteredRecordings.size() == 2, 5000));
		assertEquals(names(front.subList(3, 5)), shown(dp));
		assertTrue(new File(front.get(3).getPath().replace(".mp4", ".gsf")).exists());
	}
}
