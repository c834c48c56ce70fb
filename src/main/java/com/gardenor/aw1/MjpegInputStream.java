/*
 * Reads JPEG frames one at a time from an MJPEG stream and decodes each one to a Bitmap. readFrame
 * marks the buffered stream, scans for the JPEG start marker to learn the header size, and resets.
 * It then takes the frame length from the header's Content-Length, or, if that fails, by scanning
 * to the end marker. The same 400100 figure sets the buffer size, the mark limit, the scan limit
 * and the largest allowed frame.
 */
package com.gardenor.aw1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

	private final byte[] jpegStartMarker = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] jpegEndMarker = { (byte) 0xFF, (byte) 0xD9 };
	private final String contentLengthKey = "Content-Length";
	private int frameLength = -1;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 400100));
	}

	@SuppressWarnings("deprecation")
	private int findMarker(DataInputStream in, byte marker[]) throws IOException {
		int count = 0;
		for (int i = 0; i < 400100; i++) {
			byte b = (byte) in.readUnsignedByte();
			if (b != marker[count]) {
				// a byte that does not go on with the marker may still start it, as in FF FF D9
				count = b == marker[0] ? 1 : 0;
				continue;
			}
			count++;
			if (count == marker.length) {
				// Returns the number of bytes read up to and including the marker's last byte, so
				// 60 header bytes followed by FF D8 give 62; after 400100 bytes with no match it
				// returns -1, and end of stream throws EOFException.
				return (i + 1);
			}
		}

		return -1;
	}

	@SuppressWarnings("deprecation")
	private int parseContentLength(byte[] headerBytes) throws IOException {

		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);

		Properties props = new Properties();
		props.load(headerIn);
		// Properties reads "Content-Length: 1234" because ':' separates key and value; a missing
		// key passes null to parseInt, which throws the NumberFormatException that readFrame falls
		// back on.
		return Integer.parseInt(props.getProperty(contentLengthKey));
	}

	private int findMarkerStart(DataInputStream in, byte marker[]) throws IOException {
		int end = findMarker(in, marker);
		return end < 0 ? -1 : end - marker.length;
	}

	public Bitmap readFrame() throws IOException {
		mark(400100);
		int headerLength = findMarkerStart(this, jpegStartMarker);
		reset();
		if (headerLength < 0) {
			throw new IOException("JPEG start marker not found");
		}
		byte[] header = new byte[headerLength];
		readFully(header);

		try {
			frameLength = parseContentLength(header);
		} catch (NumberFormatException nfe) {
			nfe.getStackTrace();
			Log.d("MjpegInputStream", "catch NumberFormatException hit", nfe);
			// The scan starts just after the header, at FF D8, so the count through FF D9 is the
			// whole frame length.
			frameLength = findMarker(this, jpegEndMarker);
		}
		// Both branches return to the mark before the header; the header is then skipped, so
		// frameData starts at FF D8.
		reset();
		if (frameLength < 0 || frameLength > 400100) {
			throw new IOException("Invalid frame length: " + frameLength);
		}
		byte[] frameData = new byte[frameLength];
		skipBytes(headerLength);
		readFully(frameData);
		return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
	}

}
