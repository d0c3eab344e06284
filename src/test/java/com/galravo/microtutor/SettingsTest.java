package com.galravo.microtutor;

import static com.galravo.microtutor.Screens.toast;
import static com.galravo.microtutor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.FeedBack;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tutorserver.TutorServer;

/** Settings and log out, password, feedback, system messages, session lost. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final JsonMapper JSON = JsonMapper.nonDefaultMapper();

	/** A fresh student logged in with password "secret1", the main screen behind. */
	private static Student login() {
		Student me = Screens.login();
		// The main screen stays open behind the settings screens.
		MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
		return me;
	}

	private static void started(Class<?> cls) {
		Intent i = Screens.nextStarted();
		assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
	}

	private static Dialog reLoginDialog() {
		Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.warnrelogin_dialog_sureTxt) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static void assertLoggedOut() {
		started(LoginActivity.class);
		assertFalse(MyApplication.mSharedPreferences.getBoolean("isLogin", false));
		assertEquals("true", MyApplication.mSharedPreferences.getString("guridflag", null));
		assertEquals(0, Screens.cached(null));
		assertTrue(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
		assertTrue(MainActivity.instance.isFinishing());
	}

	private static void fillModelDb() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "model.db", null, 1).getWritableDatabase();
		db.execSQL("insert into question(id, status) values(?, ?)", new Object[] { "q1", "sent" });
		db.close();
		JPushInterface.resumePush(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsOpenScreensAndLogOut() {
		login();
		fillModelDb();
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		set.findViewById(R.id.set_updatepasswordLinearLayout).performClick();
		started(UpdatePWActivity.class);
		set.findViewById(R.id.set_feedbackLinearLayout).performClick();
		started(FeedBackActivity.class);
		set.findViewById(R.id.set_systemnotifyLinearLayout).performClick();
		started(SystemMessageActivity.class);

		set.findViewById(R.id.set_exitBtn).performClick();

		assertLoggedOut();
		assertTrue(set.isFinishing());
		assertEquals("logout", JSON.fromJson(HttpRequest.teaLogout(), AjaxResponse.class).getError());
	}

	@Test
	public void changePassword() {
		Student me = login();
		UpdatePWActivity up = Robolectric.setupActivity(UpdatePWActivity.class);
		View save = up.findViewById(R.id.updatepw_saveBtn);
		type(up, R.id.updatepw_oldPwdEdt, "secret1");
		type(up, R.id.updatepw_newPwdEdt, "newpass1");
		assertEquals(R.drawable.updatepw_savebtnenable, shadowOf(save.getBackground()).getCreatedFromResId());
		type(up, R.id.updatepw_surePwdEdt, "newpass1");
		assertEquals(R.drawable.updatepw_savebtnbackground, shadowOf(save.getBackground()).getCreatedFromResId());

		save.performClick();

		toast("密码修改成功");
		assertTrue(up.isFinishing());
		String stored = Utils.encryption("newpass1");
		assertEquals(stored, MyApplication.mSharedPreferences.getString("password", null));
		assertEquals(stored, TutorServer.start().student(me.getUsername()).getPassword());
	}

	@Test
	public void changePasswordRefusals() {
		login();
		UpdatePWActivity up = Robolectric.setupActivity(UpdatePWActivity.class);
		View save = up.findViewById(R.id.updatepw_saveBtn);
		type(up, R.id.updatepw_oldPwdEdt, "secret1");
		type(up, R.id.updatepw_newPwdEdt, "12345");
		type(up, R.id.updatepw_surePwdEdt, "12345");
		save.performClick();
		assertEquals("请输入6-16λ位密码", ShadowToast.getTextOfLatestToast());

		type(up, R.id.updatepw_newPwdEdt, "newpass1");
		type(up, R.id.updatepw_surePwdEdt, "newpass2");
		save.performClick();
		assertEquals("前后俩次密码输入不一致", ShadowToast.getTextOfLatestToast());

		type(up, R.id.updatepw_oldPwdEdt, "wrongpw");
		type(up, R.id.updatepw_surePwdEdt, "newpass1");
		save.performClick();
		toast("原密码错误");
		assertFalse(up.isFinishing());
		assertEquals(Utils.encryption("secret1"), MyApplication.mSharedPreferences.getString("password", null));
	}

	@Test
	public void feedbackIsStoredAndEmptyTextRefused() {
		Student me = login();
		FeedBackActivity fb = Robolectric.setupActivity(FeedBackActivity.class);
		int before = TutorServer.start().feedbacks().size();
		fb.findViewById(R.id.feedback_commitBtn).performClick();
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());

		type(fb, R.id.feedback_suggestionEdt, "题目加载太慢");
		type(fb, R.id.feedback_telephoneorqqEdt, "12345678");
		fb.findViewById(R.id.feedback_commitBtn).performClick();

		toast("提交成功,感谢您的反馈");
		assertTrue(fb.isFinishing());
		java.util.List<FeedBack> all = TutorServer.start().feedbacks();
		assertEquals(before + 1, all.size());
		FeedBack last = all.get(before);
		assertEquals("题目加载太慢", last.getContent());
		assertEquals("12345678", last.getContact());
		assertEquals(me.getId(), last.getStudent().getId());
	}

	@Test
	public void systemMessagesListedByDayAndDeleted() {
		Student me = login();
		TutorServer server = TutorServer.start();
		server.postSystemMessage(me.getId(), "欢迎", "欢迎使用");
		server.postSystemMessage(me.getId(), "活动", "本周赠送微球");
		server.postSystemMessage("0", "别人的", "不该看到");
		SystemMessageActivity sm = Robolectric.setupActivity(SystemMessageActivity.class);
		ListView list = (ListView) sm.findViewById(R.id.systemmessage_listview);
		Screens.until(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		Screens.until(() -> list.getChildCount() == 2);
		TextView date = (TextView) list.getChildAt(0).findViewById(R.id.date);
		assertEquals(View.VISIBLE, date.getVisibility());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date.getText().toString());
		assertEquals("活动", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.date).getVisibility());
		list.getAdapter().getView(0, list.getChildAt(0), list); // bound again, as when scrolled back up
		assertEquals(View.VISIBLE, date.getVisibility());

		sm.findViewById(R.id.systemmessage_deleteLinearLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_textview).performClick();

		toast("删除成功");
		assertEquals(View.VISIBLE, sm.findViewById(R.id.systemnomessage_layout).getVisibility());
		SystemMessageActivity again = Robolectric.setupActivity(SystemMessageActivity.class);
		toast("暂无系统消息");
		assertEquals(View.VISIBLE, again.findViewById(R.id.systemnomessage_layout).getVisibility());
	}

	@Test
	public void lostSessionAsksToLogInAgain() {
		login();
		HttpRequest.teaLogout();
		FeedBackActivity fb = Robolectric.setupActivity(FeedBackActivity.class);
		type(fb, R.id.feedback_suggestionEdt, "x");
		fb.findViewById(R.id.feedback_commitBtn).performClick();
		reLoginDialog().dismiss();
		UpdatePWActivity up = Robolectric.setupActivity(UpdatePWActivity.class);
		type(up, R.id.updatepw_oldPwdEdt, "secret1");
		type(up, R.id.updatepw_newPwdEdt, "newpass1");
		type(up, R.id.updatepw_surePwdEdt, "newpass1");
		up.findViewById(R.id.updatepw_saveBtn).performClick();
		reLoginDialog().dismiss();
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		set.findViewById(R.id.set_exitBtn).performClick();
		reLoginDialog().dismiss();
		fillModelDb();
		SystemMessageActivity sm = Robolectric.setupActivity(SystemMessageActivity.class);

		reLoginDialog().findViewById(R.id.warnrelogin_dialog_sureTxt).performClick();

		assertLoggedOut();
		assertTrue(sm.isFinishing());
		assertTrue(set.isFinishing());
	}
}
