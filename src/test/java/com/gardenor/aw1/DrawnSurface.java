package com.gardenor.aw1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's screen under MjpegView: Robolectric's surface gives no canvas, so this one does; each
 * picture MjpegView's drawing thread posts is kept with the frames it was drawn from.
 */
@Implements(SurfaceView.class)
public class DrawnSurface extends ShadowSurfaceView {
	final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** One posted picture and the view's first and second frames it shows. */
	static class Shot {
		final Bitmap screen, frame, second;

		Shot(Bitmap screen, Bitmap frame, Bitmap second) {
			this.screen = screen;
			this.frame = frame;
			this.second = second;
		}
	}

	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		private Bitmap surface;
		private Bitmap frame, second;
		volatile Shot shot;

		/** The surface appears with this size, as Android reports it to the view. */
		void open(int width, int height) {
			surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback c : getCallbacks()) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		private MjpegView view() {
			return (MjpegView) getCallbacks().iterator().next();
		}

		@Override
		public Canvas lockCanvas() {
			frame = view().frame;
			second = view().secondFrame;
			return surface == null ? null : new Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			if (view().frame == frame && view().secondFrame == second) {
				shot = new Shot(surface.copy(Bitmap.Config.ARGB_8888, false), frame, second);
			}
		}
	}

	/** x of the stand-in's white bar in the picture's 320x240 area at left/top (row 60: the bar is in the top half), or -1 */
	static int bar(Bitmap b, int left, int top) {
		for (int x = left; x < left + 320; x++) {
			int p = b.getPixel(x, top + 60);
			if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) {
				return x - left;
			}
		}
		return -1;
	}
}
