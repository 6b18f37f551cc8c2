package com.velrelin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The host's part of the waiting: lets the app's threads run and its main looper take what they post. */
public class Host {

	/**
	 * Polls 200 times, 50 ms apart, about 10 s in all. False means the condition never held.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
