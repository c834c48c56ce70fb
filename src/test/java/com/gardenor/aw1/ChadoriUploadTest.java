package com.gardenor.aw1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.gardenor.aw1.host.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import standin.CameraStandIn;
import standin.RoadBoardServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Road-board upload, from the Korean file menu of DownloadPlayer into ChadoriUpload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class ChadoriUploadTest {
	static final String EMAIL = "driver@example.com";
	static final String PASSWORD = "s3cret-pw";

	RoadBoardServer server;
	File recording;

	@Before
	public void setUp() throws Exception {
		// Utils.deviceInfo is static, so each test starts it empty instead of taking whatever an
		// earlier test left.
		Utils.deviceInfo = "";
		// The tests read login_pwd.txt from this directory and write device_id.txt into it, so it
		// must point at the app's files dir.
		MainActivity.versionDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		// The array pairs the account's password with its nickname; the first test expects
		// "Roadie" back as the posted userNickName.
		server = new RoadBoardServer("127.0.0.4", Collections.singletonMap(EMAIL, new String[] { PASSWORD, "Roadie" }));
		server.start();
		// writeSamples returns the files it created, and the third one (index 2) becomes the
		// recording to upload.
		List<File> files = CameraStandIn.writeSamples(new File(Environment.getExternalStorageDirectory(), "AutoCapsule/Recordings"),
				"AW1", "F", DownloadPlayerTest.T0);
		recording = files.get(2);
		// Presetting the name lets openUpload() show a selected file without going through the
		// file menu.
		DownloadPlayer.uploadFileName = recording.getName();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its login layout is ready to
	 * use.
	 */
	static ChadoriUpload openUpload(Intent intent) {
		return Robolectric.buildActivity(ChadoriUpload.class, intent).setup().get();
	}

	static ChadoriUpload openUpload() {
		return openUpload(new Intent(RuntimeEnvironment.getApplication(), ChadoriUpload.class));
	}

	/**
	 * The login click only starts the request, so callers then wait for the page change or the
	 * error dialog.
	 */
	static void login(ChadoriUpload up, String password, boolean remember) {
		((EditText) up.findViewById(R.id.ssidEdtxt)).setText(EMAIL);
		((EditText) up.findViewById(R.id.passtxt1)).setText(password);
		((CheckBox) up.findViewById(R.id.auto_check)).setChecked(remember);
		up.findViewById(R.id.login).performClick();
	}

	/**
	 * Login and upload share one activity, so the upload page is recognised by file_upload
	 * appearing in the current view tree.
	 */
	static boolean onUploadPage(ChadoriUpload up) {
		return up.findViewById(R.id.file_upload) != null;
	}

	/**
	 * Returns null until a dialog has been shown; String.valueOf turns the CharSequence message
	 * into a String that compares with equals.
	 */
	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void fill(ChadoriUpload up, int id, String text) {
		((EditText) up.findViewById(id)).setText(text);
	}

	/**
	 * Idling the main looper delivers the selection listener before the next step; for example,
	 * choosing category 1 fills the sub_category adapter that is checked right after.
	 */
	static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void koreanFileMenuStartsUploadLoginBoardAndPostStoredOnServer() throws Exception {
		// With device_id.txt present, MainActivity treats the model as AW1 and lists the AW1
		// samples without first asking for a model.
		Files.write(new File(MainActivity.versionDir, "device_id.txt").toPath(), "GARDENOR-AW1".getBytes());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DownloadPlayer dp = (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
		int position = DownloadPlayerTest.row(dp, recording);
		ListView list = (ListView) dp.findViewById(R.id.listView);
		ContextMenuBuilder menu = new ContextMenuBuilder(dp);
		// Building the row's context menu first shows that menu_upload is offered under this
		// locale.
		dp.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, 0));
		assertNotNull(menu.findItem(R.id.menu_upload));
		shadowOf(dp).clearNextStartedActivities();
		// Blanking the name proves that the assertion on sel_filename below comes from the menu
		// choice, not from setUp.
		DownloadPlayer.uploadFileName = "";
		DownloadPlayerTest.rowMenu(dp, R.id.menu_upload, position);
		Intent started = shadowOf(dp).getNextStartedActivity();
		assertEquals(ChadoriUpload.class.getName(), started.getComponent().getClassName());
		ChadoriUpload up = openUpload(started);

		// A wrong password leaves the login page in place and only shows the wrong_pass alert.
		login(up, "wrong", true);
		String wrong = up.getString(R.string.wrong_pass);
		assertTrue(Looping.until(() -> wrong.equals(latestMessage()), 5000));
		assertFalse(onUploadPage(up));

		login(up, PASSWORD, true);
		assertTrue(Looping.until(() -> onUploadPage(up), 5000));
		assertEquals(recording.getName(), ((TextView) up.findViewById(R.id.sel_filename)).getText().toString());
		// Category 1 with sub-category 1 is the choice that this test expects to be posted as
		// gubun "22".
		select((Spinner) up.findViewById(R.id.category), 1);
		Spinner sub = (Spinner) up.findViewById(R.id.sub_category);
		assertEquals("여행지", sub.getAdapter().getItem(1));
		select(sub, 1);
		fill(up, R.id.file_title, "Sunset road");
		fill(up, R.id.file_location, "Gangneung");
		fill(up, R.id.file_text, "Nice drive");
		up.findViewById(R.id.file_upload).performClick();

		// A successful post finishes the activity and shows the upload_success toast; the wait
		// allows up to 10 s for the multipart upload.
		assertTrue(Looping.until(() -> up.isFinishing(), 10000));
		assertEquals(up.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.getPosts().size());
		RoadBoardServer.Post post = server.getPosts().get(0);
		assertEquals(EMAIL, post.fields.get("id"));
		assertEquals("Roadie", post.fields.get("userNickName"));
		assertEquals("22", post.fields.get("gubun"));
		assertEquals("Sunset road", post.fields.get("title"));
		assertEquals("Gangneung", post.fields.get("place"));
		assertEquals("Nice drive", post.fields.get("content"));
		// The posted file body must match the recording byte for byte.
		assertArrayEquals(Files.readAllBytes(recording.toPath()), post.file);
	}

	@Test
	public void eachEmptyFieldShowsItsHintAndNothingIsPosted() {
		ChadoriUpload up = openUpload();
		login(up, PASSWORD, false);
		assertTrue(Looping.until(() -> onUploadPage(up), 5000));
		// With remember unticked, no password file is written.
		assertFalse(new File(MainActivity.versionDir, "login_pwd.txt").exists());

		// Each click stops at the first empty field, in the order title, location, text; the
		// spinners are never touched, yet the third click still reports text_hint.
		up.findViewById(R.id.file_upload).performClick();
		assertEquals(up.getString(R.string.title_hint), latestMessage());
		fill(up, R.id.file_title, "t");
		up.findViewById(R.id.file_upload).performClick();
		assertEquals(up.getString(R.string.location_hint), latestMessage());
		fill(up, R.id.file_location, "p");
		up.findViewById(R.id.file_upload).performClick();
		assertEquals(up.getString(R.string.text_hint), latestMessage());
		// Idling lets any queued work run before checking that nothing reached the server.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.getPosts().isEmpty());
		assertFalse(up.isFinishing());
	}

	@Test
	public void rememberedLoginSavesAesPasswordAndLogsInAutomatically() throws Exception {
		ChadoriUpload first = openUpload();
		login(first, PASSWORD, true);
		assertTrue(Looping.until(() -> onUploadPage(first), 5000));
		// The stored password is trimmed before the check, is not the plain text and decrypts with
		// AesCrypto back to the original.
		String saved = new String(Files.readAllBytes(new File(MainActivity.versionDir, "login_pwd.txt").toPath())).trim();
		assertNotEquals(PASSWORD, saved);
		assertEquals(PASSWORD, AesCrypto.decrypt(saved));

		// Counting requests first lets the test check that the very next request is the automatic
		// login POST, made without any typing.
		int logins = server.getRequests().size();
		ChadoriUpload again = openUpload();
		assertTrue(Looping.until(() -> onUploadPage(again), 5000));
		assertTrue(server.getRequests().get(logins).startsWith("POST /login/login.cnb"));

		// Backing out finishes the screen and leaves the saved encrypted password unchanged.
		again.onBackPressed();
		assertTrue(again.isFinishing());
		saved = new String(Files.readAllBytes(new File(MainActivity.versionDir, "login_pwd.txt").toPath())).trim();
		assertEquals(PASSWORD, AesCrypto.decrypt(saved));
	}

	@Test
	public void uploadThatFailsShowsFailureAndStaysOnThePage() {
		ChadoriUpload up = openUpload();
		login(up, PASSWORD, false);
		assertTrue(Looping.until(() -> onUploadPage(up), 5000));
		select((Spinner) up.findViewById(R.id.category), 1);
		select((Spinner) up.findViewById(R.id.sub_category), 1);
		fill(up, R.id.file_title, "Red light");
		fill(up, R.id.file_location, "Seoul");
		fill(up, R.id.file_text, "Ran the light");
		server.stop();	// the connection is lost before the upload
		up.findViewById(R.id.file_upload).performClick();

		String failed = up.getString(R.string.upload_failed);
		// A failed post is reported in an alert, not a toast, and the user stays on the filled-in
		// page.
		assertTrue(Looping.until(() -> failed.equals(latestMessage()), 10000));
		assertFalse(up.isFinishing());
		assertNotEquals(up.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
	}
}
