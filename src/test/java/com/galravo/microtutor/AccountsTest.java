/*
 * Drives the account screens under Robolectric against a TutorServer, typing and clicking through
 * Screens helpers. It checks toasts, started intents and what a successful login stores.
 * Screens.register returns a phone already registered with the given password, and freshPhone
 * returns an unused one. SmsStore stands in for the system SMS provider, so inserting a message
 * notifies the observers of the open code screens.
 */
package com.galravo.microtutor;

import static com.galravo.microtutor.Screens.click;
import static com.galravo.microtutor.Screens.toast;
import static com.galravo.microtutor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.utils.SMSConstant;
import com.galravo.utils.Utils;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tutorserver.TutorServer;

/** Register-or-log-in choice, log in, register with a code, SMS code fill, reset password. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Test
	public void choiceOpensRegisterAndLogin() {
		RegistAndLoginActivity a = Robolectric.setupActivity(RegistAndLoginActivity.class);
		click(a, R.id.registandlogin_registBtn);
		// getNextStartedActivity removes the intent it returns, so the second check sees only the
		// login click.
		assertEquals(RegistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.registandlogin_loginBtn);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInStoresLoginSetsAliasAndOpensMain() {
		String phone = Screens.register("secret1");
		// The choice screen is created first so its static instance is set, and a successful login
		// must finish it too.
		RegistAndLoginActivity choice = Robolectric.setupActivity(RegistAndLoginActivity.class);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_usernameEdt, phone);
		type(login, R.id.login_passwordEdt, "secret1");
		click(login, R.id.login_loginBtn);

		assertMainOpened();
		assertLoggedIn(phone, "secret1");
		assertTrue(login.isFinishing() && choice.isFinishing());
	}

	@Test
	public void logInRefusesEmptyFieldsAndWrongPassword() {
		String phone = Screens.register("secret1");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.login_loginBtn);
		toast("亲,用户名和密码不能为空！");
		type(login, R.id.login_usernameEdt, phone);
		type(login, R.id.login_passwordEdt, "wrong12");
		click(login, R.id.login_loginBtn);
		toast("用户名或密码错误");
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerWithCodeLogsStraightIn() {
		TutorServer server = TutorServer.start();
		String phone = Screens.freshPhone();
		click(Robolectric.setupActivity(RegistAndLoginActivity.class), R.id.registandlogin_registBtn);
		RegistActivity regist = Screens.next(RegistActivity.class);
		type(regist, R.id.regist_usernameEdt, phone);
		// The phone number alone leads to the code screen, where the code and password are
		// entered.
		click(regist, R.id.regist_registBtn);
		IdentifyingCodeActivity code = Screens.next(IdentifyingCodeActivity.class);
		// The correct code is taken from the test server for this phone.
		type(code, R.id.identifyingcode_codeEdt, server.codeFor(phone));
		type(code, R.id.identifyingcode_passwordEdt, "secret1");
		click(code, R.id.identifyingcode_sendBtn);

		assertMainOpened();
		assertLoggedIn(phone, "secret1");
		// Success finishes both the register screen and the code screen.
		assertTrue(regist.isFinishing() && code.isFinishing());
	}

	@Test
	public void registerRefusesBadPhoneTakenNumberShortPasswordAndWrongCode() {
		String taken = Screens.register("secret1");
		RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
		click(regist, R.id.regist_registBtn);
		toast("亲,请输入手机号码!");
		// Ten digits, one short of the required eleven.
		type(regist, R.id.regist_usernameEdt, "1380000000");
		click(regist, R.id.regist_registBtn);
		toast("亲,手机号码必须是11位！");
		type(regist, R.id.regist_usernameEdt, taken);
		click(regist, R.id.regist_registBtn);
		toast("该手机号已注册");

		// The code screen reads the phone number from the telephone extra.
		IdentifyingCodeActivity code = Robolectric.buildActivity(IdentifyingCodeActivity.class,
				new Intent().putExtra("telephone", Screens.freshPhone())).setup().get();
		click(code, R.id.identifyingcode_sendBtn);
		toast("亲,请输入验证码");
		type(code, R.id.identifyingcode_codeEdt, "000000");
		// Five characters is below the six to sixteen allowed. The code is already filled, so this
		// check is the one reached.
		type(code, R.id.identifyingcode_passwordEdt, "12345");
		click(code, R.id.identifyingcode_sendBtn);
		toast("请输入6-16位密码");
		type(code, R.id.identifyingcode_passwordEdt, "secret1");
		click(code, R.id.identifyingcode_sendBtn);
		// Only now, with both fields valid, is the wrong code reported.
		toast("验证码错误");
	}

	@Test
	public void smsWithSenderTagFillsCodeAndGetCodeCountsDown() {
		TutorServer.start();
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		IdentifyingCodeActivity code = Robolectric.buildActivity(IdentifyingCodeActivity.class,
				new Intent().putExtra("telephone", Screens.freshPhone())).setup().get();
		ForgetPWActivity forget = Robolectric.setupActivity(ForgetPWActivity.class);
		// Each screen fills only messages carrying its own bracketed sender tag. The code screen
		// takes the first message and the reset screen the second, and neither overwrites the
		// other's field.
		sms("【示例平台】您的验证码是123456，5分钟内有效");
		assertEquals("123456", text(code, R.id.identifyingcode_codeEdt));
		assertEquals("", text(forget, R.id.forgetpw_codeEdt));
		sms("【示例公司】您的验证码是654321，5分钟内有效");
		assertEquals("654321", text(forget, R.id.forgetpw_codeEdt));
		assertEquals("123456", text(code, R.id.identifyingcode_codeEdt));

		Button get = (Button) forget.findViewById(R.id.forgetpw_getCodeBtn);
		type(forget, R.id.forgetpw_telephoneEdt, Screens.freshPhone());
		click(forget, R.id.forgetpw_getCodeBtn);
		toast("验证码已发送");
		// Right after the request the button counts down from 59 seconds and stays disabled with
		// the pressed background.
		Screens.until(() -> "59秒后重新获取".equals(get.getText().toString()));
		assertFalse(get.isEnabled());
		assertEquals(R.drawable.identifying_getcodebtpress, shadowOf(get.getBackground()).getCreatedFromResId());
		// The countdown thread sleeps a second between ticks; waking it makes each tick come at once.
		Screens.until(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().endsWith("ForgetPWActivity$MyThread")) {
						t.interrupt();
					}
				}
			}
			// The loop repeats until the countdown ends and the button is enabled again.
			return get.isEnabled();
		});
		assertEquals("获取验证码", get.getText().toString());
		// At the end the label and the normal background return.
		assertEquals(R.drawable.getcodebtn_background, shadowOf(get.getBackground()).getCreatedFromResId());
	}

	@Test
	public void resetPasswordReturnsPhoneToLoginAndNewPasswordLogsIn() {
		TutorServer server = TutorServer.start();
		String phone = Screens.register("secret1");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.login_forgetPWTxt);
		// This is the intent LoginActivity started for the reset screen, which is then built from
		// it.
		Intent asked = Screens.nextStarted();
		ForgetPWActivity forget = Robolectric.buildActivity(ForgetPWActivity.class, asked).setup().get();
		type(forget, R.id.forgetpw_telephoneEdt, phone);
		click(forget, R.id.forgetpw_getCodeBtn);
		toast("验证码已发送");
		type(forget, R.id.forgetpw_codeEdt, server.codeFor(phone));
		type(forget, R.id.forgetpw_passwordEdt, "newpass1");
		click(forget, R.id.forgetpw_sendBtn);
		toast("密码重置成功");
		assertTrue(forget.isFinishing());
		// Result code 2 is how the reset screen reports success to the login screen.
		assertEquals(2, shadowOf(forget).getResultCode());

		// The result is delivered by hand, and the login screen fills the username from it.
		shadowOf(login).receiveResult(asked, 2, shadowOf(forget).getResultIntent());
		assertEquals(phone, text(login, R.id.login_usernameEdt));
		type(login, R.id.login_passwordEdt, "newpass1");
		click(login, R.id.login_loginBtn);
		assertMainOpened();
		assertLoggedIn(phone, "newpass1");
	}

	@Test
	public void resetRefusesBadPhoneAndWrongCode() {
		String phone = Screens.register("secret1");
		ForgetPWActivity forget = Robolectric.setupActivity(ForgetPWActivity.class);
		type(forget, R.id.forgetpw_telephoneEdt, "138");
		click(forget, R.id.forgetpw_getCodeBtn);
		toast("亲，手机号码必须是11位！");
		type(forget, R.id.forgetpw_telephoneEdt, phone);
		type(forget, R.id.forgetpw_codeEdt, "000000");
		type(forget, R.id.forgetpw_passwordEdt, "newpass1");
		click(forget, R.id.forgetpw_sendBtn);
		toast("验证码错误");
		assertFalse(forget.isFinishing());
	}

	/** Stands in for the phone's SMS store: holds the newest message body. */
	public static class SmsStore extends ContentProvider {
		/**
		 * Static, so the provider instance and the test code share the newest body.
		 */
		static String body;

		public boolean onCreate() {
			return true;
		}

		/**
		 * The URI, projection, filter and sort are ignored: there is always one row holding the
		 * latest body, which is all SMSObserver reads.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { SMSConstant.BODY });
			c.addRow(new Object[] { body });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			body = values.getAsString(SMSConstant.BODY);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	private static void sms(String body) {
		ContentValues v = new ContentValues();
		v.put(SMSConstant.BODY, body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(SMSConstant.CONTENT_URI, v);
		Screens.until(() -> true);
	}

	private static void assertMainOpened() {
		assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}

	private static void assertLoggedIn(String phone, String password) {
		// A login stores the flag, the phone as username, the MD5 of the password and the student
		// id. It also sets the JPush alias to the phone followed by MyApplication.mDate.
		assertTrue(MyApplication.mSharedPreferences.getBoolean("isLogin", false));
		assertEquals(phone, MyApplication.mSharedPreferences.getString("username", null));
		assertEquals(Utils.encryption(password), MyApplication.mSharedPreferences.getString("password", null));
		assertEquals(MyApplication.mStudent.getId(), MyApplication.mSharedPreferences.getString("stuId", null));
		assertEquals(phone + MyApplication.mDate, JPushInterface.getAlias());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
