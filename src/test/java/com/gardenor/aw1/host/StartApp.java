package com.gardenor.aw1.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gardenor.aw1.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;

import standin.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example: the host's part only. It starts the camera stand-in, joins the phone
 * to its Wi-Fi, launches the launcher activity as Android would and saves a picture of the screen.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		File folder = new File("target/start/camera");
		if (!new File(folder, "front/Recordings").isDirectory()) {
			CameraStandIn.writeSamples(new File(folder, "front/Recordings"), "AW1", "F", LocalDateTime.now().minusHours(1));
		}
		CameraStandIn camera = Cameras.start("AW1", folder);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			View screen = main.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File out = new File("target/start.png").getAbsoluteFile();
			try (FileOutputStream stream = new FileOutputStream(out)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("Screen of " + main.getClass().getSimpleName() + " saved to " + out);
		} finally {
			camera.stop();
		}
	}
}
