package com.gardenor.aw1.host;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the app's threads work, until a condition holds or time runs out. */
public final class Looping {
	private Looping() {
	}

	/** Idles the main looper in 50 ms steps until cond holds; false when maxMs passed first. */
	public static boolean until(BooleanSupplier cond, long maxMs) {
		long end = System.currentTimeMillis() + maxMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
