/*
 * Shows one or two MJPEG HTTP streams on a SurfaceView. Each reader thread opens its URL and keeps
 * decoding frames into its own field. The first reader, once connected, starts the draw thread and
 * sets best-fit scaling. The draw thread repeatedly copies both frame fields, lays them out,
 * mirrors them and posts the canvas. In portrait the two frames are stacked; in landscape one
 * fills the surface and the other is drawn as a small inset, and tapping the inset swaps them. All
 * three loops share the volatile running flag, so stopPlayback, also run when the surface is
 * destroyed, ends them together and closes the streams.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;

import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Draw loop. It reads the surface size and the frame fields of the enclosing view, and it
	 * sends message 1234 to its handler when a pass throws.
	 */
	public class DrawThread extends Thread {
		private SurfaceHolder holder;
		private Handler handler;
		private Context context;

		private int counter = 0;
		private long startTime;

		public DrawThread(SurfaceHolder holder, Context context) {

			this.holder = holder;
			this.context = context;
		}

		// display modes: 1 standard, 4 best fit, 8 fit to top, 16 fit to bottom, 32 fill
		private Rect computeRect(int offsetX, int offsetY, int w, int h, int boxWidth,
				int boxHeight, int displayMode) {
			Rect temp;
			// Mode 1 centres the frame at its own size: a 320x240 frame in a 640x480 box gets left
			// 160 and top 120, so the rect is (160,120,480,360).
			if (displayMode == 1) {

				int left = boxWidth / 2 - w / 2;
				int top = boxHeight / 2 - h / 2;
				temp = new Rect(offsetX + left, offsetY + top, w + left + offsetX, h
						+ top + offsetY);
				return temp;
			} else if (displayMode == 4) {

				// Best fit keeps the aspect ratio. For a 640x480 frame (ratio 1.333) in an 800x480
				// box, matching the width gives height 600, which is over 480, so the height
				// becomes 480 and the width 640, centred with left 80.
				float bmasp = (float) w / (float) h;
				w = boxWidth;
				h = (int) (boxWidth / bmasp);
				if (h > boxHeight) {
					w = (int) (boxHeight * bmasp);
					h = boxHeight;
				}
				int left = boxWidth / 2 - w / 2;
				int top = boxHeight / 2 - h / 2;
				temp = new Rect(offsetX + left, offsetY + top, left + w + offsetX,
						top + h + offsetY);
				return temp;
			} else if (displayMode == 8) {

				float bmasp = (float) w / (float) h;
				w = boxWidth;
				h = (int) (boxWidth / bmasp);
				if (h > boxHeight) {
					w = (int) (boxHeight * bmasp);
					h = boxHeight;
				}
				int left = boxWidth / 2 - w / 2;
				// Same scaling as mode 4, but the image is pinned to the box top; portrait dual
				// view uses this for the lower half.
				int top = 0;
				temp = new Rect(offsetX + left, offsetY + top, left + w + offsetX,
						top + h + offsetY);
				return temp;
			} else if (displayMode == 16) {

				float bmasp = (float) w / (float) h;
				w = boxWidth;
				h = (int) (boxWidth / bmasp);
				if (h > boxHeight) {
					w = (int) (boxHeight * bmasp);
					h = boxHeight;
				}
				int left = boxWidth / 2 - w / 2;
				// Pinned to the box bottom; portrait dual view uses this for the upper half, so
				// the two images meet in the middle.
				int top = boxHeight - h;
				temp = new Rect(offsetX + left, offsetY + top, left + w + offsetX,
						top + h + offsetY);
				return temp;
			} else if (displayMode == 32) {
				// Fill stretches to the box and ignores both the offsets and the aspect ratio.
				temp = new Rect(0, 0, boxWidth, boxHeight);
				return temp;
			}
			// Any other mode gives null, and drawBitmap with a null rect then throws into run's
			// catch.
			return null;
		}

		/**
		 * Returns a mirrored copy pivoted on the bitmap centre, or null for a null source.
		 */
		public Bitmap flip(Bitmap src, boolean leftRight, boolean upDown) {
			if (src == null) {
				return src;
			}

			Matrix matrix = new Matrix();
			if (leftRight) {
				matrix.setScale(-1, 1, src.getWidth() / 2, src.getHeight() / 2);
			}
			if (upDown) {
				matrix.setScale(1, -1, src.getWidth() / 2, src.getHeight() / 2);
			}

			// Each setScale replaces the matrix, not composes it, so the both-flags case must set
			// (-1,-1) after the single-axis calls.
			if (leftRight && upDown) {
				matrix.setScale(-1, -1, src.getWidth() / 2, src.getHeight() / 2);
			}

			if (!leftRight && !upDown) {
				matrix.setScale(1, 1, src.getWidth() / 2, src.getHeight() / 2);
			}

			// A new bitmap is created on every call, even with no flip, so each drawn frame
			// allocates one.
			return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
		}

		/**
		 * Clearing running stops the reader loops too, since the flag belongs to the view. The
		 * call then interrupts this thread and waits for it to end.
		 */
		public void stopDrawing() {
			running = false;
			try {
				interrupt();
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Locks the holder, the same lock the draw pass holds while it reads these sizes, so one
		 * pass never mixes an old width with a new height.
		 */
		public void setSurfaceSize(int width, int height) {

			synchronized (holder) {
				mSurfaceWidth = width;
				mSurfaceHeight = height;
			}
		}

		public void run() {
			Log.e("XXX", this.getId() + "  is  printthread ");
			startTime = System.currentTimeMillis();
			Rect firstRect, secondRect;
			Paint p = new Paint();
			Canvas c = null;
			// The loop only leaves when running is cleared; while the surface is not ready it does
			// no drawing.
			while (running) {
				if (surfaceReady) {
					boolean dualView = false;
					try {
						// Outside the synchronized block, so setSurfaceSize is not held up while a
						// canvas is acquired.
						c = holder.lockCanvas();
						synchronized (holder) {
							// The readers clear their frames when they end, so each is read once here.
							Bitmap frame = MjpegView.this.frame;
							Bitmap secondFrame = MjpegView.this.secondFrame;

							boolean isLandscape = (mSurfaceWidth > mSurfaceHeight);
							// Dual layout depends on the second stream being open, not on a second
							// frame having arrived.
							dualView = (secondStream != null);
							c.drawColor(Color.BLACK);

							if (frame != null) {
								if (dualView) {
									// Portrait: the first frame takes the upper half,
									// bottom-aligned.
									if (!isLandscape) {
										firstRect = computeRect(
												0,
												0,
												frame.getWidth(),
												frame.getHeight(),
												mSurfaceWidth,
												mSurfaceHeight / 2,
												16);
									} else {
										if (mIsFrontLarge) {
											firstRect = computeRect(
													0,
													0,
													frame.getWidth(),
													frame.getHeight(),
													mSurfaceWidth,
													mSurfaceHeight,
													mDisplayMode);
										} else {
											// Landscape inset box: for a 1280x720 surface the left
											// edge is 1280-602=678, the top 48, and the box
											// 497x280; a 640x480 frame fitted by mode 4 becomes
											// 373x280 at (740,48).
											firstRect = computeRect(
													mSurfaceWidth
															- (mSurfaceWidth
																	* 8 / 17),
													mSurfaceHeight / 15,
													frame.getWidth(),
													frame.getHeight(),
													(mSurfaceWidth * 280 / 720),
													(mSurfaceHeight * 280 / 720),
													mDisplayMode);
											// The inset rect is kept for onTouchEvent's hit test.
											mOverlayRect.set(firstRect);
										}
									}
								} else {
									firstRect = computeRect(0, 0, frame.getWidth(),
											frame.getHeight(), mSurfaceWidth,
											mSurfaceHeight, mDisplayMode);
								}

								// In landscape with the second frame large, the first frame is
								// held back and drawn later as the inset, so it lands on top.
								if (!(dualView && isLandscape && (!mIsFrontLarge))) {
									c.drawBitmap(
											flip(frame, MjpegView.reverse,
													MjpegView.inverse), null,
											firstRect, p);
								}
							}

							if (secondFrame != null) {
								if (dualView) {
									if (!isLandscape) {
										// Portrait: the second frame takes the lower half,
										// top-aligned.
										secondRect = computeRect(
												0,
												mSurfaceHeight / 2,
												secondFrame.getWidth(),
												secondFrame.getHeight(),
												mSurfaceWidth,
												mSurfaceHeight / 2, 8);
									} else {
										if (mIsFrontLarge) {
											secondRect = computeRect(
													mSurfaceWidth
															- (mSurfaceWidth
																	* 8 / 17),
													mSurfaceHeight / 15,
													secondFrame.getWidth(),
													secondFrame.getHeight(),
													(mSurfaceWidth * 280 / 720),
													(mSurfaceHeight * 280 / 720),
													mDisplayMode);
											// The second frame is the inset here, drawn after the
											// full-size first frame.
											mOverlayRect.set(secondRect);
										} else {
											secondRect = computeRect(0, 0,
													secondFrame.getWidth(),
													secondFrame.getHeight(),
													mSurfaceWidth,
													mSurfaceHeight,
													mDisplayMode);
										}
									}
								} else {
									secondRect = computeRect(0, 0,
											secondFrame.getWidth(),
											secondFrame.getHeight(),
											mSurfaceWidth, mSurfaceHeight,
											mDisplayMode);
								}
								c.drawBitmap(
										flip(secondFrame, MjpegView.reverse2,
												MjpegView.inverse2), null, secondRect,
										p);
							}
							// Drawn last, after the full-size second frame, so the small first
							// frame stays visible over it.
							if (!mIsFrontLarge && frame != null && dualView && isLandscape) {

								firstRect = computeRect(mSurfaceWidth
										- (mSurfaceWidth * 8 / 17),
										mSurfaceHeight / 15, frame.getWidth(),
										frame.getHeight(),
										(mSurfaceWidth * 280 / 720),
										(mSurfaceHeight * 280 / 720),
										mDisplayMode);
								mOverlayRect.set(firstRect);

								c.drawBitmap(
										flip(frame, MjpegView.reverse,
												MjpegView.inverse), null, firstRect,
										p);

							}
						}
					} catch (Throwable e) {
						// Any failure in a pass, including a null canvas, is reported as 1234 and
						// the loop continues.
						handler.sendEmptyMessage(1234);
						e.printStackTrace();
					} finally {
						if (c != null) {
							// Posts the frame and releases the canvas lock; it runs even after a
							// failed draw.
							holder.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the first stream into frame. Its failures reach the handler as 4444 with arg1 0.
	 */
	public class FrameReaderThread extends Thread {
		Handler handler;
		String url;

		public FrameReaderThread(Handler handler, String url) {
			this.handler = handler;
			this.url = url;
		}

		@Override
		public void run() {
			Log.d("ReadMjpegThread", "run start");
			Log.e("XXX", this.getId() + "  is  ReadMjpegThread ");
			boolean bSuccess = false;
			try {
				Log.e("XXX", "check  !!!   " + url);
				URL streamUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) streamUrl
						.openConnection();
				// Short two-second limits apply to the first connect only; reconnects use twenty
				// seconds.
				conn.setReadTimeout(2000);
				conn.setConnectTimeout(2000);
				stream = new MjpegInputStream(conn.getInputStream());
				// Drawing only begins once this stream is open; startPlayback does nothing while
				// stream is null.
				startPlayback(handler);
				// Overrides the default mode 1 with best fit.
				MjpegView.this.setDisplayMode(4);
				bSuccess = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("ReadMjpegThread", "Request failed-ClientProtocolException",
						e);
				Log.e("smkim", "MjpegView 722  ReadMjpegThread ClientprotocolException");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("ReadMjpegThread", "Request failed-IOException", e);
				Log.e("smkim", "MjpegView 733  ReadMjpegThread IOException");
			} catch (RuntimeException e) {
				e.printStackTrace();
				Log.d("ReadMjpegThread", "Request failed-IOException", e);
				Log.e("smkim", "MjpegView 746  ReadMjpegThread RuntimeException");
			} catch (Throwable th) {
				Log.e("ReadMjpegThread",
						"DOREAD MjpegPlayerActivity  throwable th ---------------------------- ");
				Log.e("smkim", "MjpegView 757  ReadMjpegThread RuntimeException");
				th.printStackTrace();
			}

			Message msg;
			// Connect failure is reported once. If running is still false the loop below is
			// skipped; if the second reader set it, the null stream ends the loop through the
			// NullPointerException catch.
			if (bSuccess == false) {
				msg = android.os.Message.obtain();
				msg.what = 4444;
				msg.arg1 = 0;
				handler.sendMessage(msg);

			}
			while (running) {
				try {
					try {
						// Each decoded frame replaces the previous one; the draw thread shows
						// whatever is here when its pass starts.
						frame = stream.readFrame();
					} catch (EOFException e) {
						// the stream ended: close it and reconnect to the same URL
						try {
							stream.close();
							URL streamUrl = new URL(url);
							HttpURLConnection conn = (HttpURLConnection) streamUrl
									.openConnection();
							// The EOFException catch comes before the IOException catch, so end of
							// stream reconnects instead of ending the thread.
							conn.setReadTimeout(20000);
							conn.setConnectTimeout(20000);
							stream = new MjpegInputStream(conn.getInputStream());
						} catch (Throwable e2) {
							e2.printStackTrace();
							msg = android.os.Message.obtain();
							msg.what = 4444;
							msg.arg1 = 0;
							handler.sendMessage(msg);
							break;
						}
					} catch (IOException e) {
						// A read that fails after stopPlayback cleared running is not reported,
						// only ended.
						if (running) {
							Log.d("ReadMjpegThread", "catch IOException hit in run",
									e);
							e.printStackTrace();
							msg = android.os.Message.obtain();
							msg.what = 4444;
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}
						break;
					} catch (NullPointerException e) {
						// no stream: its connect failed, which was reported, or playback stopped
						break;
					} catch (Throwable e) {
						// Other errors while still running are reported and the loop keeps
						// reading, so a repeating error sends a message on every pass.
						if (!running) {
							frame = null;
							break;
						}
						Log.e("smkim", "MjpegView REadMjpegThread thread error",
								e);
						msg = android.os.Message.obtain();
						msg.what = 4444;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					}
				} catch (Throwable e) {
					throw e;
				}
			}
			// Clearing the frame stops the draw thread from showing a stale picture.
			frame = null;

		}
	}

	/**
	 * Reads the second stream into secondFrame and reports failures as 4444 with arg1 1. It does
	 * not start the draw thread and does not reconnect.
	 */
	public class SecondFrameReaderThread extends Thread {
		Handler handler;
		String url;

		public SecondFrameReaderThread(Handler handler, String url2) {
			this.handler = handler;
			url = url2;
		}

		@Override
		public void run() {
			Log.d("ReadMjpeg2Thread", "run start");
			Log.e("XXX", this.getId() + "  is  ReadMjpegThread2 ");

			boolean bSuccess = false;
			try {
				URL streamUrl = new URL(url);
				Log.e("smkim", "READMjpe2Thread    run url  " + url);
				HttpURLConnection conn = (HttpURLConnection) streamUrl
						.openConnection();
				// Twenty-second limits here, unlike the first reader's two-second connect.
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(20000);
				// Once set, the draw thread switches to the dual layout.
				secondStream = new MjpegInputStream(conn.getInputStream());
				bSuccess = true;
				MjpegView.this.setDisplayMode(4);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("ReadMjpeg2Thread", "Request failed-ClientProtocolException",
						e);
				Log.e("smkim",
						"MjpegView 853  ReadMjpegThread ClientprotocolException");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("ReadMjpeg2Thread", "Request failed-IOException", e);
				Log.e("smkim", "MjpegView 866  ReadMjpegThread IOException");
			} catch (RuntimeException e) {
				e.printStackTrace();
				Log.d("ReadMjpeg2Thread", "Request failed-IOException", e);
				Log.e("smkim",
						"MjpegView 879  ReadMjpegThread RuntimeException");
			} catch (Throwable th) {
				Log.e("ReadMjpeg2Thread",
						"DOREAD MjpegPlayerActivity  throwable th ---------------------------- ");
				Log.e("smkim",
						"MjpegView 890  ReadMjpegThread RuntimeException");
				th.printStackTrace();
			}

			Message msg;
			if (bSuccess == false) {
				msg = android.os.Message.obtain();
				msg.what = 4444;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}

			// An end of stream is an IOException here, so it ends this reader.
			while (running) {
				try {
					secondFrame = secondStream.readFrame();
				} catch (IOException e) {
					if (running) {
						Log.d("ReadMjpeg2Thread", "catch IOException hit in run",
								e);
						e.printStackTrace();
						msg = android.os.Message.obtain();
						msg.what = 4444;
						msg.arg1 = 1;
						handler.sendMessage(msg);

					}
					break;
				} catch (NullPointerException e) {
					// no stream: its connect failed, which was reported, or playback stopped
					break;
				} catch (Throwable e) {
					if (!running) {
						secondFrame = null;
						break;
					}
					Log.e("ReadMjpeg2Thread",
							"MjpegView ReadMjpeg2Thread thread error", e);
					msg = android.os.Message.obtain();
					msg.what = 4444;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}

			// With secondFrame null the draw thread stops drawing the second image, though
			// dualView stays on while secondStream is set.
			secondFrame = null;

		}
	}

	/**
	 * These flags are static, so they apply to every MjpegView. reverse and inverse mirror the
	 * first stream, reverse2 and inverse2 the second.
	 */
	public static boolean reverse = false;
	public static boolean inverse = false;
	public static boolean reverse2 = false;
	public static boolean inverse2 = false;

	/**
	 * Static, so the two-channel setting is shared by every view.
	 */
	public static boolean is2CH() {
		return twoChannel;
	}

	public static void set2CH(boolean twoChannel) {
		MjpegView.twoChannel = twoChannel;

	}

	/**
	 * Static like the mirror flags, so choosing the large stream affects every view.
	 */
	public static void setFrontLarge(boolean largeFront) {
		mIsFrontLarge = largeFront;
	}

	public static void setInverse(boolean inverse1) {
		MjpegView.inverse = inverse1;
	}

	public static void setInverse2(boolean inverse2) {
		MjpegView.inverse2 = inverse2;
	}

	public static void setReverse(boolean reverse1) {
		MjpegView.reverse = reverse1;
	}

	public static void setReverse2(boolean reverse2) {
		MjpegView.reverse2 = reverse2;
	}

	private static boolean mIsFrontLarge = true;
	private static boolean twoChannel = true;
	private DrawThread drawThread;
	private FrameReaderThread frameThread;
	private SecondFrameReaderThread secondFrameThread;
	/**
	 * Written by the first reader on connect and reconnect, and nulled by stopPlayback.
	 */
	private MjpegInputStream stream = null;
	private MjpegInputStream secondStream = null;
	private Paint overlayPaint;
	private int overlayTextColor;
	private int overlayBackgroundColor;
	private int overlayPosition;

	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mDisplayMode;
	/**
	 * Volatile because four threads read it: the UI thread, the draw thread and both readers.
	 */
	private volatile boolean running = false;
	/**
	 * Set only by the surface callbacks; the draw loop skips drawing while it is false.
	 */
	private boolean surfaceReady = false;
	private boolean playing = false;
	private ImageButton controlButton = null;
	/**
	 * Written by the first reader and read by the draw thread.
	 */
	Bitmap frame = null;
	Bitmap secondFrame = null;

	/**
	 * Starts empty, so no touch matches until a landscape inset has been drawn.
	 */
	Rect mOverlayRect = new Rect();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		// This thread is never started here; startPlayback replaces it, and until then
		// surfaceChanged stores sizes through it.
		drawThread = new DrawThread(holder, context);
		setFocusable(true);

		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(12);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
		overlayBackgroundColor = Color.BLACK;
		overlayPosition = 6;
		mDisplayMode = 1;

		// Before layout these are usually zero; surfaceChanged supplies the real size.
		this.mSurfaceWidth = getWidth();
		this.mSurfaceHeight = getHeight();
	}

	/**
	 * Called from the first reader thread once its stream is open.
	 */
	public void startPlayback(Handler handler) {

		if (stream != null) {
			running = true;

			try {
				if (drawThread != null) {
					// Joining a thread that was never started returns at once, as with the one
					// from initView.
					drawThread.interrupt();
					drawThread.join();
				}
			} catch (InterruptedException e) {
				e.getStackTrace();

				Log.d("MjpegView", "catch IOException hit in stopPlayback", e);
			}

			drawThread = null;
			if (drawThread == null) {
				drawThread = new DrawThread(getHolder(), this.getContext());
				// The handler is set before start so error reports have a target from the first
				// pass.
				this.setHandler(handler);
				drawThread.start();
			}
		}

		// Set even when no stream is open and nothing was started.
		playing = true;
	}

	/**
	 * Entry point: the reader opens the URL and starts the drawing itself.
	 */
	public void startFrameReader(Handler handler, String u) {
		frameThread = new FrameReaderThread(handler, u);
		frameThread.start();
	}

	/**
	 * Each step swallows its errors, so this works with no draw thread, unopened streams or a
	 * second call.
	 */
	public void stopPlayback() {
		running = false;
		Log.e("test", " stopPlayback ======================== ");
		try {
			// Clears running and waits for the draw thread before the streams are closed.
			drawThread.stopDrawing();
		} catch (Throwable e) {
		}
		try {
			// A reader whose read then fails sees running false and exits without a report.
			stream.close();
		} catch (Throwable e) {
		}
		stream=null;
		Log.e("test", " stopPlayback ======================== 4 ");
		
		try {
			secondStream.close();
		} catch (Throwable e) {
		}
		secondStream=null;
		Log.e("test", " stopPlayback ======================== 5 "); 
		drawThread = null;
		frameThread = null;
		secondFrameThread = null;
		running = false;
		Log.e("test", " stopPlayback ========================  6");
		playing = false;
	}

	/**
	 * Call this together with startFrameReader; it sets running itself.
	 */
	public void startSecondFrameReader(Handler handler, String u) {
		// The second reader may connect before the first one sets running in startPlayback.
		running = true;
		secondFrameThread = new SecondFrameReaderThread(handler, u);
		secondFrameThread.start();
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean onTouchEvent(MotionEvent me) {

		Log.d("CJH", "XXXXXXXXXX 2 onTouchEvent X=" + me.getX() + ", Y=" + me.getY());

		// Only a finished tap inside the inset counts; other touches go to the default handling.
		if (mOverlayRect.contains((int) me.getX(), (int) me.getY())
				&& me.getAction() == MotionEvent.ACTION_UP) {
			boolean isLandscape = mSurfaceWidth > mSurfaceHeight;
			boolean dualView = secondStream != null;
			// The swap only applies to the landscape dual layout; in other layouts the tap is
			// consumed without effect.
			if (isLandscape && dualView) {
				if (mIsFrontLarge) {
					mIsFrontLarge = false;
				} else {
					mIsFrontLarge = true;
				}

				Log.d("CJH", "XXXXXXXXXX 2 mIsFrontLarge=" + mIsFrontLarge);
			}
			// The tap is consumed whenever it lands in the rect, whether or not a swap happened.
			return true;
		}

		return super.onTouchEvent(me);

	}

	/**
	 * Modes are those computeRect handles: 1, 4, 8, 16 and 32. Portrait dual view ignores this and
	 * uses 16 and 8.
	 */
	public void setDisplayMode(int mode) {
		this.mDisplayMode = mode;
	}

	/**
	 * Reaches only the current draw thread; a thread created later needs its own call, as
	 * startPlayback makes.
	 */
	public void setHandler(Handler h) {
		if (drawThread != null)
			drawThread.handler = h;
	}

	public void setOverlayBackgroundColor(int background_color) {
		overlayBackgroundColor = background_color;
	}

	public void setOverlayPaint(Paint p) {
		overlayPaint = p;
	}

	public void setOverlayPosition(int p) {
		overlayPosition = p;
	}

	public void setOverlayTextColor(int textColor) {
		overlayTextColor = textColor;
	}

	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		if (drawThread != null) {
			// The sizes are view fields, so they survive when startPlayback replaces the draw
			// thread.
			drawThread.setSurfaceSize(w, h);
			Log.d("changed", "stop__________________");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Lets the draw loop start drawing; playback still waits for a reader to connect.
		surfaceReady = true;
		Log.d("create", "stop__________________");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// Losing the surface ends playback and closes both streams; showing again needs the
		// readers started anew.
		stopPlayback();
		Log.d("destroy", "stop__________________");
	}

}
