package com.galravo.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tutorserver.TutorServer;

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

	/** Runs the main looper until the latest toast says text. */
	public static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Rows of model.db's question table, all or with this status. */
	public static int cached(String status) {
		try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "model.db", null, 1).getReadableDatabase();
				Cursor cur = db.rawQuery("select count(*) from question" + (status == null ? "" : " where status=?"),
						status == null ? null : new String[] { status })) {
			cur.moveToFirst();
			return cur.getInt(0);
		}
	}

	/** A phone number not registered yet. */
	public static String freshPhone() {
		return "13" + (100000000 + new Random().nextInt(900000000));
	}

	/** Registers a fresh phone with this password through the server, as the register screens do; returns the phone. */
	public static String register(String password) {
		TutorServer server = TutorServer.start();
		String phone = freshPhone();
		HttpRequest.code("{\"mobilePhone\":\"" + phone + "\"}");
		String reg = HttpRequest.Reg("{\"username\":\"" + phone + "\",\"password\":\"" + Utils.encryption(password)
				+ "\",\"code\":\"" + server.codeFor(phone) + "\"}");
		assertTrue(JsonMapper.nonDefaultMapper().fromJson(reg, AjaxResponse.class).getSuccess());
		return phone;
	}

	/** Logs a fresh student in with password "secret1" and leaves the app as LoginActivity does. */
	public static Student login() {
		String phone = register("secret1");
		String pw = Utils.encryption("secret1");
		MyApplication.mDate = "1";
		Student s = MyApplication.mStudent = (Student) JsonMapper.nonDefaultMapper()
				.fromJson(HttpRequest.stuLogin(phone, pw, phone + MyApplication.mDate), AjaxResponse.class).getData();
		MyApplication.mSharedPreferences.edit().putString("guridflag", "true").putBoolean("isLogin", true)
				.putString("stuId", s.getId()).putString("username", phone).putString("password", pw).commit();
		return s;
	}
}
