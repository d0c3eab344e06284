package com.galravo.microtutor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tutorserver.TutorServer;

/** Jobs 1 (launch) and 2 (guide). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsGuideThenLogo() {
		TutorServer.start();
		Robolectric.setupActivity(ExcessiveActivity.class);
		GuridActivity guide = Screens.next(GuridActivity.class);

		guide.findViewById(R.id.gurid_btn).performClick();

		assertEquals("true", MyApplication.mSharedPreferences.getString("guridflag", null));
		Screens.next(LogoActivity.class);
	}

	@Test
	public void storedGuideFlagGoesStraightToLogo() {
		TutorServer.start();
		MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
		Robolectric.setupActivity(ExcessiveActivity.class);
		Screens.next(LogoActivity.class);
	}
}
