/*
 * Builds MJPEG multipart streams in memory and checks that MjpegInputStream.readFrame cuts them
 * into the right pictures. Each part is a 64x48 solid-colour JPEG after a "--frame" header block
 * and before a CRLF. Content-Length is optional, and a 0xFF fill byte can come before the end
 * marker. Colours are compared at the centre pixel within 8 per channel, since JPEG is lossy.
 */
package com.gardenor.aw1;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The MJPEG parts live view reads: frames are cut by Content-Length, or by the JPEG end marker when it is missing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

	/** a multipart stream of one solid-colour JPEG per colour, each with or without its Content-Length header */
	static MjpegInputStream stream(boolean withLength, int... colours) throws IOException {
		return stream(withLength, false, colours);
	}

	/** the same, each JPEG's end marker after a 0xFF fill byte when fill is set */
	static MjpegInputStream stream(boolean withLength, boolean fill, int... colours) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int colour : colours) {
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			picture.eraseColor(colour);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			if (fill) {
				byte[] b = jpeg.toByteArray();
				jpeg.reset();
				// Drops the last two bytes, the FF D9 end-of-image marker, and writes them back
				// after one extra 0xFF.
				jpeg.write(b, 0, b.length - 2);
				jpeg.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xD9 });
			}
			// Content-Length is taken after any filling, so it counts the fill byte.
			out.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (withLength ? "Content-Length: " + jpeg.size() + "\r\n" : "")
					+ "\r\n").getBytes(StandardCharsets.US_ASCII));
			jpeg.writeTo(out);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		return new MjpegInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	static void assertColour(int expected, Bitmap frame) {
		assertEquals(64, frame.getWidth());
		int p = frame.getPixel(32, 24);
		assertEquals(Color.red(expected), Color.red(p), 8);
		assertEquals(Color.green(expected), Color.green(p), 8);
		assertEquals(Color.blue(expected), Color.blue(p), 8);
	}

	@Test
	public void framesWithContentLengthAreReadInTurnThenTheEndIsEof() throws IOException {
		MjpegInputStream in = stream(true, Color.RED, Color.BLUE);

		assertColour(Color.RED, in.readFrame());
		assertColour(Color.BLUE, in.readFrame());
		// Once the last part is read, readFrame throws EOFException instead of returning null.
		assertThrows(EOFException.class, in::readFrame);
	}

	@Test
	public void framesWithoutContentLengthEndAtTheJpegEndMarker() throws IOException {
		MjpegInputStream in = stream(false, Color.GREEN, Color.YELLOW);

		assertColour(Color.GREEN, in.readFrame());
		assertColour(Color.YELLOW, in.readFrame());
	}

	@Test
	public void anEndMarkerAfterAFillByteEndsItsFrame() throws IOException {
		MjpegInputStream in = stream(false, true, Color.GREEN, Color.YELLOW);

		assertColour(Color.GREEN, in.readFrame());
		assertColour(Color.YELLOW, in.readFrame());
	}
}
