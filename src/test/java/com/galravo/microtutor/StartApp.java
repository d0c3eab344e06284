package com.galravo.microtutor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tutorserver.TutorServer;

/**
 * Starts the app as a user does (README): the server replacement, then the launcher activity,
 * printing each screen the app reaches. The first run goes through the guide and taps its button;
 * the second run starts again with the guide done.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		TutorServer.start();
		for (String run : new String[] { "first run", "second run" }) {
			java.lang.System.out.println("== " + run);
			Activity screen = Robolectric.buildActivity(ExcessiveActivity.class).setup().get();
			while (screen != null) {
				java.lang.System.out.println("screen: " + screen.getClass().getSimpleName());
				if (screen instanceof GuridActivity) {
					screen.findViewById(R.id.gurid_btn).performClick();
				}
				Intent intent = Screens.nextStarted();
				screen = intent == null ? null : Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
			}
		}
	}
}
