/*
 * Robolectric tests cover MyActivity, MyInformationActivity and BuyBallActivity against a
 * TutorServer. On the my page, the tests check the student's details, question count, head
 * picture, teacher list and likes. The information tests take the head picture through camera and
 * gallery crop intents and save nickname, sex and grade both on the server and in preferences. The
 * buy tests check the package labels and how a purchase ends. The remaining tests cover refusals
 * when offline and when the session is lost. The static MyActivity.mHeadBitmap is shared between
 * screens and is cleared at each login so a test never sees one kept from an earlier test.
 */
package com.galravo.microtutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.database.Cursor;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.*;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.PreferentialType;
import com.galravo.entity.Student;
import com.galravo.entity.Teacher;
import com.galravo.httprequest.FixedVariable;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import tutorserver.TutorServer;

/** My page, my information, buy balls and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

	/**
	 * Used to read the student record out of the UploadHead response.
	 */
	private static final JsonMapper JM = JsonMapper.nonDefaultMapper();

	/** A fresh student logged in, with no head picture kept from before. */
	private static Student login() {
		// mHeadBitmap is static and would otherwise carry a picture from an earlier test into this
		// one.
		MyActivity.mHeadBitmap = null;
		return Screens.login();
	}

	/** The device's media store, as far as starting a camera with a file output asks it (scan_file). */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static MyActivity myPage() {
		return Robolectric.buildActivity(MyActivity.class).setup().get();
	}

	private static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.my_listview);
		// The list is filled after a request returns, so the test waits for its four teachers.
		// Measuring and laying it out at exactly 800x800 makes it create child views without a
		// window.
		Screens.until(() -> list.getAdapter().getCount() == 4);
		int exactly = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
		list.measure(exactly, exactly);
		list.layout(0, 0, 800, 800);
		return list.getChildAt(i);
	}

	private static String text(Activity a, int id) {
		// Looks up the view from the content root, so the same text helper works for activities
		// and for rows.
		return text(a.findViewById(android.R.id.content), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void myPageShowsStudentCountTeachersAndLikes() {
		Student me = login();
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		// One uploaded question makes the count read "1". The head upload returns the stored image
		// address, which is put on the student before the page opens.
		HttpRequest.UploadAnswer(FixedVariable.HTTPREQUEST_URL + "/question/save", me.getId(), photo);
		me.setHeadImage(((Student) JM.fromJson(HttpRequest.UploadHead(me.getId(), photo), AjaxResponse.class).getData())
				.getHeadImage());
		me.setName("小明");
		me.setSex("男");
		MyActivity my = myPage();

		assertEquals("小明", text(my, R.id.my_nameTxt));
		assertEquals("♂", text(my, R.id.my_sexTxt));
		Screens.until(() -> "1".equals(text(my, R.id.my_questiocountTxt)));
		ImageView head = (ImageView) my.findViewById(R.id.my_studentheadImageView);
		Screens.until(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap() == MyActivity.mHeadBitmap);

		View first = row(my, 0);
		assertEquals("有耐心", text(row(my, 3), R.id.my_listviewitem_evaluationoneTxt));
		// The teacher's like count is read from the server before the tap, so the row and the
		// server can both be checked for exactly one more.
		int likes = TutorServer.start().teacher("1").getLikeNumber();
		assertEquals("王老师|讲解清晰", text(first, R.id.my_listviewitem_nameTxt) + "|"
				+ text(first, R.id.my_listviewitem_evaluationoneTxt));
		ShadowChoreographer.setPaused(true); // no frames: the heart's animation stays on to be seen
		first.findViewById(R.id.my_listviewitemLinearLayout).performClick();
		// The row is looked up again after the tap because the list rebinds its children. The
		// heart keeps its scale animation while frames are paused.
		Screens.until(() -> text(row(my, 0), R.id.my_listviewitem_peoplecountTxt).equals((likes + 1) + "(人)"));
		assertTrue(row(my, 0).findViewById(R.id.my_listviewitem_aixinImageView).getAnimation() instanceof ScaleAnimation);
		assertEquals(likes + 1, TutorServer.start().teacher("1").getLikeNumber());
	}

	@Test
	public void myInformationSavesFieldsAndUploadsCroppedHead() {
		Student me = login();
		MyActivity my = myPage();
		my.findViewById(R.id.my_studentinformationLinearLayout).performClick();
		// The request is peeked, not taken, so the same request can be answered with result 1 at
		// the end.
		Intent toInfo = shadowOf(my).peekNextStartedActivityForResult().intent;
		MyInformationActivity info = Screens.next(MyInformationActivity.class);

		// camera: the shot in the temp file goes to the crop step
		Robolectric.setupContentProvider(Media.class, "media");
		info.findViewById(R.id.information_headlinearlayoutid).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.paizhaodialog_takephotoTxt).performClick();
		// The camera returns no data because the shot is in the temp file. The crop request then
		// targets that file, whose last path segment is "wxw".
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, null);
		Intent shotCrop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP|wxw", shotCrop.getAction() + "|" + shotCrop.getData().getLastPathSegment());
		// gallery: picked picture, cropped, compressed, uploaded, shown round
		info.findViewById(R.id.information_headlinearlayoutid).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.paizhaodialog_benditukuTxt).performClick();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked gallery uri itself is passed on to the crop intent.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF2E7D32);
		// The cropped picture is opaque green, alpha 0xFF. After the upload it is shown round, so
		// its corner pixel at (0, 0) has alpha 0.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Screens.until(() -> MyActivity.mHeadBitmap != null);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		assertNotNull(TutorServer.start().student(me.getUsername()).getHeadImage());
		assertEquals(0, MyActivity.mHeadBitmap.getPixel(0, 0) >>> 24);

		((TextView) info.findViewById(R.id.information_nicknameEdt)).setText("小红");
		info.findViewById(R.id.information_girlRB).performClick();
		View overlay = info.findViewById(R.id.information_toumingbackgroundRelativeLayout);
		info.findViewById(R.id.information_gradeTxt).performClick();
		// While the grade list is open, back only hides the overlay and leaves the activity
		// running.
		info.onBackPressed();
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(info.isFinishing());
		info.findViewById(R.id.information_gradeTxt).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		((ListView) info.findViewById(R.id.information_gradelistview)).performItemClick(null, 2, 2);
		assertEquals("初二", text(info, R.id.information_gradeTxt));
		info.findViewById(R.id.information_saveBtn).performClick();
		Screens.until(info::isFinishing);

		// Saving finishes with result code 1. The server and the preferences then hold the same
		// nickname, sex and grade.
		assertEquals(1, shadowOf(info).getResultCode());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		Student saved = TutorServer.start().student(me.getUsername());
		assertEquals("小红|女|初二", saved.getName() + "|" + saved.getSex() + "|" + saved.getGrade());
		SharedPreferences prefs = MyApplication.mSharedPreferences;
		assertEquals("小红|女|初二", prefs.getString("nickname", "") + "|" + prefs.getString("sex", "") + "|"
				+ prefs.getString("grade", ""));
		// Result 1 delivered to the my page makes it show the saved name, the female sign and the
		// new head bitmap.
		shadowOf(my).receiveResult(toInfo, 1, null);
		assertEquals("小红", text(my, R.id.my_nameTxt));
		assertEquals("♀", text(my, R.id.my_sexTxt));
		assertSame(MyActivity.mHeadBitmap,
				((BitmapDrawable) ((ImageView) my.findViewById(R.id.my_studentheadImageView)).getDrawable()).getBitmap());
	}

	@Test
	public void buyBallsOffersPackagesAndCreditsNothingItself() {
		Student me = login();
		myPage().findViewById(R.id.my_mypeasLinearLayout).performClick();
		BuyBallActivity buy = Screens.next(BuyBallActivity.class);
		// The screen publishes itself through the static instance field, where push notices can
		// reach it.
		assertSame(buy, BuyBallActivity.instance);
		int[] texts = { R.id.buyball_buyfife_textview, R.id.buyball_buyten_textview, R.id.buyball_buytwenty_textview,
				R.id.buyball_buyfifty_textview, R.id.buyball_buyhundred_textview };
		for (int i = 0; i < texts.length; i++) {
			// Each of the five package labels starts with the ball count of the PreferentialType
			// value at the same position.
			assertTrue(text(buy, texts[i]).startsWith(PreferentialType.values()[i].value() + "个微球"));
		}

		buy.findViewById(R.id.buyball_buytwentyBtn).performClick();
		// An unfinished payment shows its toast and adds no balls.
		Screens.until(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, TutorServer.start().ballsOf(me.getId()));
		// The test switch on PayTask makes the next payment succeed. The finally block turns it
		// off so later tests see unpaid again.
		PayTask.setPaidForTest(true);
		try {
			buy.findViewById(R.id.buyball_buytwentyBtn).performClick();
			Screens.until(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			PayTask.setPaidForTest(false);
		}
		// Even a successful payment adds no balls from this screen; the count on the server stays
		// 0.
		assertEquals(0, TutorServer.start().ballsOf(me.getId()));
		buy.findViewById(R.id.buyball_backLinearLayout).performClick();
		assertTrue(buy.isFinishing());
	}

	@Test
	public void noNetworkWarnsAndMyPageFetchesOnReturn() {
		login();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no network, both the my page and the save button only show the no-network toast,
		// and the information screen stays open.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
		assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
		MyInformationActivity info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
		// Resetting the toasts makes sure the second no-network toast really comes from the save.
		ShadowToast.reset();
		info.findViewById(R.id.information_saveBtn).performClick();
		assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Resuming with the network back fetches the teacher list.
		c.pause().resume();
		row(c.get(), 0);

		// the like's reply comes when its row has scrolled off: rows made later still bind their teacher
		View third = row(c.get(), 2);
		ListView list = (ListView) c.get().findViewById(R.id.my_listview);
		// A height of 1 leaves only one row showing while the like on the third teacher is
		// pending. That teacher's count reaches 4 on the adapter item.
		list.setLayoutParams(new LinearLayout.LayoutParams(800, 1)); // one row shows
		third.findViewById(R.id.my_listviewitemLinearLayout).performClick();
		Screens.until(() -> ((Teacher) list.getAdapter().getItem(2)).getLikeNumber() == 4);
		// A row built afresh for position 1 still binds its own teacher's name after the reply.
		assertEquals("李老师", text(list.getAdapter().getView(1, null, list), R.id.my_listviewitem_nameTxt));
	}

	@Test
	public void lostSessionShowsReloginDialogThatClearsAndOpensLogin() {
		login();
		Context app = RuntimeEnvironment.getApplication();
		// A row in the local question table makes it possible to see the cache emptied on relogin.
		new DBHelper(app, "model.db", null, 1).getWritableDatabase()
				.execSQL("insert into question(id, imageUrl) values('9', 'x')");
		HttpRequest.teaLogout();
		myPage();
		Screens.until(() -> ShadowDialog.getLatestDialog() != null);

		ShadowDialog.getLatestDialog().findViewById(R.id.warnrelogin_dialog_sureTxt).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		// Confirming the dialog leaves only the guide flag in preferences, stops push, and empties
		// the question cache.
		assertEquals("{guridflag=true}", MyApplication.mSharedPreferences.getAll().toString());
		assertTrue(JPushInterface.isPushStopped(app));
		assertEquals(0, Screens.cached(null));
	}
}
