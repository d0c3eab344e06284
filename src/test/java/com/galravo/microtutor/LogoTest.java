/*
 * Robolectric tests cover the start screen after the guide. They check an offered update and its
 * download, the login path chosen from stored credentials, and the no-network case. Each test
 * starts ExcessiveActivity with the guide flag set and takes the LogoActivity it opens.
 * TutorServer.start with a number sets the version the server reports, which decides whether the
 * update dialog appears. The update test offers the download three times: offline, with a dropped
 * download, and complete.
 */
package com.galravo.microtutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galravo.entity.Student;
import com.galravo.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import tutorserver.TutorServer;

/** LogoActivity: version check and update, auto-login, no network. */
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

	/** Starts the app with the guide done: ExcessiveActivity opens LogoActivity. */
	private static LogoActivity logo() {
		// With the guide flag set to "true", ExcessiveActivity goes straight to LogoActivity.
		MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
		Robolectric.setupActivity(ExcessiveActivity.class);
		return Screens.next(LogoActivity.class);
	}

	private static ConnectivityManager cm() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void newerVersionOffersUpdateDownloadsAndInstalls() throws Exception {
		// The server is started reporting version 2, which brings up the update dialog. The
		// finally block starts it again with version 1 so later tests see an equal version.
		TutorServer server = TutorServer.start(2);
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "microtutor.apk");
		try {
			logo();
			Screens.until(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.applicationupdate_sure) != null);
			Dialog update = ShadowDialog.getLatestDialog();
			NetworkInfo net = cm().getActiveNetworkInfo();
			// Offline, confirming only shows the no-network toast, and the offer stays open.
			shadowOf(cm()).setActiveNetworkInfo(null);
			update.findViewById(R.id.applicationupdate_sure).performClick();
			assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
			assertTrue(update.isShowing());
			shadowOf(cm()).setActiveNetworkInfo(net);
			// the connection drops halfway: a failure, and the offer stays for another try
			server.setDropDownload(true);
			update.findViewById(R.id.applicationupdate_sure).performClick();
			Screens.until(() -> "下载失败".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			// A failed download leaves the offer showing, so it can be tried again.
			assertTrue(update.isShowing());
			server.setDropDownload(false);
			update.findViewById(R.id.applicationupdate_sure).performClick();
			Screens.until(() -> "下载完成".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			assertFalse(update.isShowing());
			// After a complete download the offer closes, and the saved apk holds the version 2
			// payload.
			assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").contains("version 2"));

			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
					.performClick();
			// The finish dialog's positive button starts an install view on the saved file, with
			// the package-archive MIME type.
			Intent install = Screens.nextStarted();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getPath(), install.getData().getPath());
		} finally {
			TutorServer.start(1);
		}
	}

	@Test
	public void equalVersionWithoutLoginGoesToRegistAndLogin() {
		// With the default version and no stored login, the start screen opens the
		// register-or-login choice.
		TutorServer.start();
		logo();
		Screens.next(RegistAndLoginActivity.class);
	}

	@Test
	public void storedLoginLogsInAndOpensMain() {
		Student me = Screens.login();
		String phone = me.getUsername();
		((MyApplication) RuntimeEnvironment.getApplication()).initStudent();

		logo();
		Intent main = Screens.nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// After login, the push alias is the phone number followed by MyApplication.mDate, and the
		// student id is stored.
		assertEquals(phone + MyApplication.mDate, JPushInterface.getAlias());
		assertEquals(me.getId(), MyApplication.mSharedPreferences.getString("stuId", null));

		// a stored password the server refuses: back to the register-or-login choice
		MyApplication.mSharedPreferences.edit().putString("password", Utils.encryption("wrong1")).commit();
		((MyApplication) RuntimeEnvironment.getApplication()).initStudent();
		// The stored password is now refused by the server, so the start screen returns to the
		// register-or-login choice.
		logo();
		Screens.next(RegistAndLoginActivity.class);
	}

	@Test
	public void noNetworkShowsToast() {
		shadowOf(cm()).setActiveNetworkInfo(null);
		logo();
		assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
		// No network: the toast shows and no activity is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
