package com.galravo.microtutor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tutorserver.TutorServer;

/** Launch and guide. */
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

	@Test
	public void launchWithoutPhoneStatePermissionStillOpensPreferences() {
		TutorServer.start();
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		MyApplication.mSharedPreferences = null;
		app.onCreate();
		Robolectric.setupActivity(ExcessiveActivity.class);
		Screens.next(GuridActivity.class);
	}
}
