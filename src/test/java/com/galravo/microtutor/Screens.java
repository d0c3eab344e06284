package com.galravo.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the app's AsyncTasks run on real threads and post back to the main looper, so a
 * test runs that looper until what it waits for has happened.
 */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper until cond holds; fails after 15 s. */
	public static void until(BooleanSupplier cond) {
		long end = java.lang.System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (java.lang.System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen the app started, or null once it has started no other for 15 s. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		try {
			until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		} catch (AssertionError e) {
			return null;
		}
		return next[0];
	}

	/** Waits for the app to start cls and creates that screen from the app's intent. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent intent = nextStarted();
		assertNotNull("no screen started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
