package com.gardenor.aw1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ToggleButton;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

import standin.CameraStandIn;

import static com.gardenor.aw1.DrawnSurface.bar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view from tab 2, against the camera stand-in's MJPEG stream, drawn on a surface the test can read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DrawnSurface.class)
public class LiveViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CameraStandIn camera;
	/**
	 * The intent tab 2 produced; open and the connection-error test both build the activity from
	 * it.
	 */
	Intent started;
	ActivityController<MJpegPlayerActivity> live;
	MJpegPlayerActivity screen;
	MjpegView view;
	DrawnSurface.Holder surface;

	@Before
	public void reset() {
		Utils.deviceInfo = "";
		Utils.useDefaultUrl();
		Utils.setFrontConnected(false);	// as in a new process: the file list tab, built at the start, looks for no rear
		Utils.setRearConnected(false);
		Player.downloading = false;
		// The swap test expects the first frame in the large area when dual view starts.
		MjpegView.setFrontLarge(true);
	}

	@After
	public void stop() {
		if (live != null) {
			live.pause().stop().destroy();
		}
		if (camera != null) {
			camera.stop();
		}
	}

	/** Starts the camera and the app and taps tab 2: the intent of the live view it starts. */
	void tapLiveView(String model) throws Exception {
		camera = Cameras.start(model, tmp.getRoot());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabWidget().getChildAt(2).performClick();
		// The tab can start other activities before the live view, so intents are taken in turn
		// until the live view's intent appears. A null intent ends the loop and fails the
		// assertion below.
		do {
			started = shadowOf((Activity) main).getNextStartedActivity();
		} while (started != null && !started.getComponent().getClassName().equals(MJpegPlayerActivity.class.getName()));
		assertNotNull(started);
	}

	/** Opens the started live view on a surface of the size given; AW2/AQ2 wait for the rear to be found. */
	void open(int width, int height) {
		live = Robolectric.buildActivity(MJpegPlayerActivity.class, started).setup();
		screen = live.get();
		view = screen.findViewById(R.id.mjpeg_view);
		surface = (DrawnSurface.Holder) view.getHolder();
		surface.open(width, height);
		// For a model with no rear camera, getRear is null and the first drawn picture is enough.
		assertTrue(shown(s -> (camera.getRear() == null || Utils.isRearConnected())));
	}

	/** Waits for a picture drawn from a frame that meets cond. */
	boolean shown(Predicate<DrawnSurface.Shot> cond) {
		// Pictures posted while the view's frame fields were changing are never recorded, so frame
		// here is the one the screen really shows.
		return Looping.until(() -> surface.shot != null && surface.shot.frame != null && cond.test(surface.shot), 15000);
	}

	/** Taps the button; pictures drawn before it are dropped. */
	void tap(int id) {
		surface.shot = null;
		screen.findViewById(id).performClick();
	}

	/** colour of the frame's bottom half (the stand-in's bar is in the top half) */
	static int ground(Bitmap frame) {
		// Samples the middle column at five sixths of the height; for a 320x240 frame that is
		// pixel (160, 200).
		return frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 5 / 6);
	}

	static boolean near(int a, int b) {
		// Each channel must differ by less than 16, which allows for JPEG loss and scaling.
		return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 16;
	}

	static boolean near(int a, int b, int tolerance) {
		// A negative position, meaning bar found no bar, never counts as near.
		return a >= 0 && b >= 0 && Math.abs(a - b) <= tolerance;
	}

	@Test
	public void frontStreamIsReadDecodedAndDrawn() throws Exception {
		tapLiveView("AW1");
		// On a 320x480 portrait surface the 320x240 frame is drawn full width with its top at row
		// (480 - 240) / 2 = 120, so the bar on screen is searched from row 120.
		open(320, 480);

		assertTrue(shown(s -> bar(s.frame, 0, 0) >= 0 && bar(s.screen, 0, 120) == bar(s.frame, 0, 0)));
		Bitmap frame = surface.shot.frame;
		assertEquals(320, frame.getWidth());
		// (x + 4) % 8 - 4 is x's offset from the nearest multiple of 8, from -4 to 3; for x = 17
		// it gives 21 % 8 - 4 = 1, which passes.
		assertTrue(Math.abs((bar(frame, 0, 0) + 4) % 8 - 4) <= 1);
		float[] hsv = new float[3];
		Color.colorToHSV(ground(frame), hsv);
		// The ground colour must have a saturation near 0.7 and a value near 0.9, within 0.08.
		assertEquals(0.7, hsv[1], 0.08);
		assertEquals(0.9, hsv[2], 0.08);
		assertTrue(camera.getRequests().contains("/cw_streaming.htm"));
	}

	@Test
	public void rearReadsTheRearCamerasStream() throws Exception {
		tapLiveView("AW2");
		open(320, 480);
		CameraStandIn rear = camera.getRear();
		assertFalse(rear.getRequests().contains("/cw_streaming.htm"));

		tap(R.id.button_rear_mjpeg);
		assertTrue(shown(s -> !Utils.isUsingDefaultUrl() && rear.getFramesSent() > 0));
		assertTrue(rear.getRequests().contains("/cw_streaming.htm"));
		int front = camera.getFramesSent();
		// The condition never holds, so this only runs the loopers for 500 ms.
		Looping.until(() -> false, 500); // the front's stream stays closed
		assertEquals(front, camera.getFramesSent());
		assertTrue(bar(surface.shot.frame, 0, 0) >= 0);
	}

	@Test
	public void bothShowsTwoPicturesAndATapOnTheSmallOneSwapsThem() throws Exception {
		tapLiveView("AQ2");
		open(640, 360);

		tap(R.id.button_all_mjpeg);
		assertTrue(shown(s -> s.second != null));
		assertTrue(camera.getRear().getRequests().contains("/cw_streaming.htm"));
		// large picture (80,0)-(560,360), small one (370,24)-(556,164); sampled in their bottom halves
		assertTrue(shown(s -> s.second != null && !near(ground(s.frame), ground(s.second))
				&& near(s.screen.getPixel(200, 300), ground(s.frame)) && near(s.screen.getPixel(463, 140), ground(s.second))));

		// (463, 94) lies inside the small picture (370,24)-(556,164); a single ACTION_UP is enough
		// to swap the pictures.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 463, 94, 0));
		assertTrue(shown(s -> s.second != null && !near(ground(s.frame), ground(s.second))
				&& near(s.screen.getPixel(200, 300), ground(s.second)) && near(s.screen.getPixel(463, 140), ground(s.frame))));
	}

	@Test
	public void mirrorAndFlipAreSavedPerCameraAndDrawn() throws Exception {
		tapLiveView("AW2");
		open(320, 480);

		tap(R.id.revBtn);
		assertTrue(DisplayPrefs.isFrontReverse(screen));
		// A bar found at x in the frame is expected near 312 - x on the mirrored screen.
		assertTrue(shown(s -> near(bar(s.screen, 0, 120), 312 - bar(s.frame, 0, 0), 2)));

		tap(R.id.button_rear_mjpeg);
		assertTrue(shown(s -> !Utils.isUsingDefaultUrl() && bar(s.screen, 0, 120) == bar(s.frame, 0, 0)));
		// After the switch the toggle shows the rear camera's value, and the rear is not mirrored.
		assertFalse(((ToggleButton) screen.findViewById(R.id.revBtn)).isChecked());
		tap(R.id.invBtn);
		assertTrue(DisplayPrefs.isRearInverse(screen));
		assertFalse(DisplayPrefs.isFrontInverse(screen) || DisplayPrefs.isRearReverse(screen));
		// With the rear flipped, row 180 (120 + 60) of the drawn area holds no bar, and the bar
		// appears at row 300 (240 + 60), in the lower half.
		assertTrue(shown(s -> bar(s.screen, 0, 120) < 0 && near(bar(s.screen, 0, 240), bar(s.frame, 0, 0), 2)));

		tap(R.id.button_all_mjpeg);
		assertTrue(shown(s -> s.second != null));
		tap(R.id.revBtn); // the buttons show the front camera's values here, so this clears its mirror
		assertFalse(DisplayPrefs.isFrontReverse(screen) || DisplayPrefs.isRearReverse(screen));
	}

	@Test
	public void streamThatCannotBeOpenedShowsTheErrorAndCloses() throws Exception {
		tapLiveView("AW1");
		camera.stop();
		live = Robolectric.buildActivity(MJpegPlayerActivity.class, started).setup();

		assertTrue(Looping.until(() -> live.get().isFinishing(), 10000));
		assertEquals(live.get().getString(R.string.cannot_connect_msg), ShadowToast.getTextOfLatestToast());
	}

	// ---- rules ----

	@Test
	public void channelTappedJustBeforeLeavingStartsNothingAndItsDialogCloses() throws Exception {
		tapLiveView("AW2");
		open(320, 480);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the start's loading dialog goes

		tap(R.id.button_rear_mjpeg); // shows it again, switches 2 s later and dismisses it after 5 s
		Dialog loading = ShadowDialog.getLatestDialog();
		// Pausing before the 2 s switch fires must cancel it.
		live.pause();
		// Three seconds pass the switch time, yet the rear got no stream request and the view is
		// not playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(camera.getRear().getRequests().contains("/cw_streaming.htm"));
		assertFalse(view.isPlaying());

		// Resuming plays the front on the default URL again, and the loading dialog shown by the
		// tap is gone.
		live.resume();
		assertTrue(shown(s -> Utils.isUsingDefaultUrl()));
		assertFalse(loading.isShowing());
	}

	@Test
	public void frontThatCannotConnectInDualViewShowsTheErrorOnce() throws Exception {
		tapLiveView("AW2");
		open(320, 480);
		// Counts the toasts shown so far, so exactly one more can be expected.
		int toasts = ShadowToast.shownToastCount();

		tap(R.id.button_all_mjpeg); // the stream stops now and both start 2 s later
		camera.stop();
		camera.getRear().start();
		assertTrue(Looping.until(screen::isFinishing, 10000));
		// Waits one more second so that a second error toast, if any, would be counted.
		Looping.until(() -> false, 1000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void dualViewDrawsEachPictureWithItsOwnCamerasMirrorAndFlip() throws Exception {
		tapLiveView("AW2");
		// The preferences are set before open, so the view has them when it first draws.
		DisplayPrefs.setFrontReverse(RuntimeEnvironment.getApplication(), true);
		DisplayPrefs.setRearInverse(RuntimeEnvironment.getApplication(), true);
		open(320, 480);

		tap(R.id.button_all_mjpeg);
		// portrait: front on top (0,0)-(320,240) mirrored, rear below (0,240)-(320,480) flipped
		assertTrue(shown(s -> s.second != null && near(bar(s.screen, 0, 0), 312 - bar(s.frame, 0, 0), 2)
				&& bar(s.screen, 0, 240) < 0 && near(bar(s.screen, 0, 360), bar(s.second, 0, 0), 2)));
	}
}
