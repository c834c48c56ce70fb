/*
 * Checks the DDNS remote-view path: the downloads tab's connect_ddns item opens a login screen,
 * which opens an MJPEG player. A CameraStandIn serves the login, quality and stream pages while
 * the phone reports an active mobile network. chooseDdns starts the camera for a model and picks
 * the menu item. next drains started intents until one of the wanted class appears, and open
 * builds that activity, giving players a 320x240 DrawnSurface before they start. Each controller
 * built is kept in opened and torn down after the test, and only then is the camera stopped. AW1
 * leads to DdnsStreamingAW1, AW2 with the dialog's positive button to DdnsStreaming, and AQ2 with
 * the negative button to DdnsStreamingRear.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.gardenor.aw1.host.Cameras;
import com.gardenor.aw1.host.Looping;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.CameraStandIn;

import static com.gardenor.aw1.DrawnSurface.bar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DDNS remote view from the downloads menu, the camera stand-in being the DDNS web service; the phone is away from the car. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DrawnSurface.class)
public class DdnsTest {
	/**
	 * Gives each test's camera a fresh root directory.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CameraStandIn camera;
	MainActivity main;
	/**
	 * Lets stop() pause, stop and destroy every activity opened through open(), so no player
	 * outlives its test.
	 */
	final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void reset() {
		// Static Utils and Player state is reset so the default URL, no rear camera and no
		// download in progress hold at the start of every test.
		Utils.deviceInfo = "";
		Utils.useDefaultUrl();
		Utils.setRearConnected(false);
		Player.downloading = false;
	}

	@After
	public void stop() {
		for (ActivityController<? extends Activity> c : opened) {
			c.pause().stop().destroy();
		}
		if (camera != null) {
			camera.stop();
		}
	}

	/** Camera of the model away from the phone (on mobile data); the downloads tab's menu item connect_ddns is chosen. */
	void chooseDdns(String model) throws Exception {
		// The camera serves the DDNS pages for the chosen model from the temporary folder.
		camera = Cameras.start(model, tmp.getRoot());
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network makes the phone look away from the camera's access point.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DownloadPlayer downloads = (DownloadPlayer) main.getLocalActivityManager().getCurrentActivity();
		// Saving the device id makes the connect_ddns item open the login screen for this model.
		downloads.saveDeviceId("GARDENOR-" + model);
		downloads.onContextItemSelected(new RoboMenuItem(R.id.connect_ddns));
	}

	/** The next started activity of the class, or null when none comes within 5 s. */
	Intent next(Class<?> cls) {
		// A one-element array lets the lambda hand the matching intent back out.
		Intent[] found = new Intent[1];
		Looping.until(() -> {
			// Every pending started intent is pulled and each non-matching one is dropped, so a
			// later call cannot find it; the loop stops at the first match.
			for (Intent i = shadowOf((Activity) main).getNextStartedActivity(); i != null && found[0] == null;
					i = shadowOf((Activity) main).getNextStartedActivity()) {
				found[0] = i.getComponent().getClassName().equals(cls.getName()) ? i : null;
			}
			return found[0] != null;
		}, 5000);
		// This is null when nothing matched within 5 s.
		return found[0];
	}

	/** Opens the started activity; a player's surface is there when it starts streaming. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Intent intent) throws Exception {
		// The activity class is taken from the intent's component name.
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		opened.add(c);
		// Only players have mjpeg_view; login screens return null here and get no surface.
		MjpegView view = c.create().get().findViewById(R.id.mjpeg_view);
		if (view != null) {
			((DrawnSurface.Holder) view.getHolder()).open(320, 240);
		}
		return c.start().postCreate(null).resume().visible().get();
	}

	/** Types the address and password on the login screen (remember ticks both boxes) and taps connect. */
	static void login(Activity screen, String url, String password, boolean remember) {
		((EditText) screen.findViewById(R.id.urlEdtxt_rear)).setText(url);
		((EditText) screen.findViewById(R.id.ddns_passtxt_rear)).setText(password);
		// Clicking toggles each box, the same way a user's tap would.
		if (remember) {
			screen.findViewById(R.id.save_url_rear).performClick();
			screen.findViewById(R.id.save_pwd_rear).performClick();
		}
		screen.findViewById(R.id.ddns_connect_rear).performClick();
	}

	/** The player's view shows a frame of the stand-in's stream (320x240 with the white bar). */
	static MjpegView streaming(Activity player) {
		MjpegView view = player.findViewById(R.id.mjpeg_view);
		// Allows up to 10 s for the first decoded frame.
		assertTrue(Looping.until(() -> view.frame != null, 10000));
		assertEquals(320, view.frame.getWidth());
		assertTrue(bar(view.frame, 0, 0) >= 0);
		return view;
	}

	String url() {
		return "http://" + camera.getAddress();
	}

	@Test
	public void aw1RightPasswordStreamsLiveView() throws Exception {
		chooseDdns("AW1");
		login(open(next(DdnsStreamingAW1.class)), url(), camera.getApPassword(), false);

		streaming(open(next(DdnsMjpegPlayerAW1.class)));
		// The stream request carries the password as its pass query value.
		assertTrue(camera.getRequests().contains("/liveview.mjpg?pass=" + camera.getApPassword()));
	}

	@Test
	public void wrongPasswordShowsItsMessageAndNoPlayer() throws Exception {
		chooseDdns("AW1");
		Activity screen = open(next(DdnsStreamingAW1.class));
		login(screen, url(), "wrong", false);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.wrong_pass), shadowOf(dialog).getMessage().toString());
		// The login check sends the typed password in the pass query.
		assertTrue(camera.getRequests().contains("/login_check.html?pass=wrong"));
		// A null here means next waited the full 5 s and no player was started.
		assertNull(next(DdnsMjpegPlayerAW1.class));
	}

	@Test
	public void rememberedAddressAndPasswordComeBackNextTime() throws Exception {
		chooseDdns("AW1");
		login(open(next(DdnsStreamingAW1.class)), url(), camera.getApPassword(), true);
		next(DdnsMjpegPlayerAW1.class);

		// Reopened directly, the screen fills the address and password back in from what it saved.
		Activity again = open(new Intent(main, DdnsStreamingAW1.class));
		assertEquals(url(), ((EditText) again.findViewById(R.id.urlEdtxt_rear)).getText().toString());
		assertEquals(camera.getApPassword(), ((EditText) again.findViewById(R.id.ddns_passtxt_rear)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.save_pwd_rear)).isChecked());
	}

	@Test
	public void qualityToggleSendsSetQualityAndStreamsAgain() throws Exception {
		chooseDdns("AW2");
		// For AW2 a dialog appears; its positive button leads to DdnsStreaming.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(open(next(DdnsStreaming.class)), url(), camera.getApPassword(), false);
		Activity player = open(next(DdnsMjpegPlayer.class));
		streaming(player);

		player.findViewById(R.id.qualbtn).performClick();
		// The toggle sets the camera's DDNS quality to "1", and the player then asks for the
		// stream a second time.
		assertTrue(Looping.until(() -> "1".equals(camera.getDdnsQuality()), 5000));
		assertTrue(Looping.until(() -> camera.getRequests().stream().filter(r -> r.startsWith("/liveview.mjpg")).count() == 2, 5000));
		streaming(player);
	}

	@Test
	public void rearWebButtonOpensTheCamerasPageInTheBrowser() throws Exception {
		chooseDdns("AQ2");
		// For AQ2 the negative button leads to DdnsStreamingRear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		String rear = "http://" + camera.getRear().getAddress();
		login(open(next(DdnsStreamingRear.class)), rear, camera.getRear().getApPassword(), false);
		Activity player = open(next(DdnsMjpegPlayerRear.class));
		streaming(player);

		player.findViewById(R.id.webbtn).performClick();
		Intent browser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser is opened on the rear address plus "/?pass=" and the password.
		assertEquals(rear + "/?pass=" + camera.getRear().getApPassword(), browser.getDataString());
	}

	@Test
	public void rearPasswordWithAnAmpersandStreamsToo() throws Exception {
		chooseDdns("AQ2");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		CameraStandIn rear = camera.getRear();
		// Sets the rear password to "pa&ss" through cw_setvalue as deviceId:password, with %26
		// carrying the ampersand; streaming afterwards shows that such a password still works.
		new URL("http://" + rear.getAddress() + "/cw_setvalue.htm?cw_wifi_ap=" + rear.getDeviceId() + ":pa%26ss").openStream().close();
		login(open(next(DdnsStreamingRear.class)), "http://" + rear.getAddress(), "pa&ss", false);

		streaming(open(next(DdnsMjpegPlayerRear.class)));
	}

	// ---- rules ----

	@Test
	public void unansweredQualityRequestOpensEachPlayerAtLowQualitySoon() throws Exception {
		chooseDdns("AW1");
		// a DDNS service that lets the password in and holds the quality request 20 s before failing it
		ExecutorService threads = Executors.newCachedThreadPool();
		// Port 0 gives this server a free port on the camera's address.
		HttpServer ddns = HttpServer.create(new InetSocketAddress(camera.getAddress(), 0), 0);
		ddns.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			try {
				// Only getquality.html is held, for 20 s; other paths answer at once.
				Thread.sleep(path.equals("/getquality.html") ? 20000 : 0);
			} catch (InterruptedException e) {
			}
			// Only login_check.html gets 200, so the password is accepted while quality fails
			// after the delay; the body length 2 matches "1\n".
			ex.sendResponseHeaders(path.equals("/login_check.html") ? 200 : 404, 2);
			ex.getResponseBody().write("1\n".getBytes());
			ex.close();
		});
		// A cached pool keeps a held quality request from blocking the next screen's login.
		ddns.setExecutor(threads);
		ddns.start();
		try {
			String url = "http://" + camera.getAddress() + ":" + ddns.getAddress().getPort();
			// Each login screen and its player run in turn against the same server.
			for (Class<?>[] screens : new Class<?>[][] { { DdnsStreamingAW1.class, DdnsMjpegPlayerAW1.class },
					{ DdnsStreaming.class, DdnsMjpegPlayer.class }, { DdnsStreamingRear.class, DdnsMjpegPlayerRear.class } }) {
				long start = System.currentTimeMillis();
				login(open(new Intent(main, screens[0])), url, "any", false);
				Activity player = open(next(screens[1]));
				// Each player must open within 15 s although the quality reply takes 20 s.
				assertTrue(System.currentTimeMillis() - start < 15000);
				// An unchecked quality toggle is the low-quality state.
				assertFalse(((ToggleButton) player.findViewById(R.id.qualbtn)).isChecked());
			}
		} finally {
			// stop(0) then shutdownNow interrupts handlers still sleeping; the handler ignores the
			// InterruptedException.
			ddns.stop(0);
			threads.shutdownNow();
		}
	}

	@Test
	public void noLoginReplyCountsAsWrongPassword() throws Exception {
		chooseDdns("AW1");
		Activity screen = open(next(DdnsStreamingAW1.class));
		// Nothing answers on port 81, so the login gets no reply at all.
		login(screen, url() + ":81", camera.getApPassword(), false);

		assertEquals(screen.getString(R.string.wrong_pass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(next(DdnsMjpegPlayerAW1.class));
	}

	@Test
	public void lostStreamShowsCannotConnectAndCloses() throws Exception {
		chooseDdns("AW1");
		login(open(next(DdnsStreamingAW1.class)), url(), camera.getApPassword(), false);
		Activity player = open(next(DdnsMjpegPlayerAW1.class));
		streaming(player);

		// The stream is cut while the player is showing frames.
		camera.stop();
		assertTrue(Looping.until(player::isFinishing, 10000));
		assertEquals(player.getString(R.string.cannot_connect_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void streamThatEndsAndCannotReconnectShowsCannotConnectOnce() throws Exception {
		chooseDdns("AW1");
		// a DDNS service answering 1 to each request that stops listening when the stream is asked for
		ServerSocket ddns = new ServerSocket(0, 50, InetAddress.getByName(camera.getAddress()));
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = ddns.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// On the stream request the listening socket closes, but this connection
						// is still answered; the next accept then throws, which ends the thread,
						// so reconnects are refused.
						if (in.readLine().startsWith("GET /liveview.mjpg")) {
							ddns.close();
						}
						// Skips the request headers up to the blank line.
						while (!in.readLine().isEmpty()) {
						}
						// A bare HTTP/1.0 reply with body "1" answers both the login and quality
						// checks and ends the stream at once.
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n1\n".getBytes());
					}
				}
			} catch (IOException e) {
			}
		}).start();
		login(open(next(DdnsStreamingAW1.class)), "http://" + camera.getAddress() + ":" + ddns.getLocalPort(), "any", false);
		Activity player = open(next(DdnsMjpegPlayerAW1.class));

		assertTrue(Looping.until(player::isFinishing, 10000));
		// Waits one more second doing nothing, so a late second toast would be counted.
		Looping.until(() -> false, 1000);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
