/*
 * Robolectric tests drive the answers list, the question picture, the answer page and push notices
 * against a TutorServer. Each test logs in a new student, uploads questions with
 * HttpRequest.UploadAnswer, and opens AnswerActivity through an ActivityController. Rows are read
 * from the inner ListView of the PullToRefreshListView, and results are checked through toasts,
 * started screens and Screens.cached counts. Push notices are sent as broadcasts carrying JSON in
 * JPushInterface.EXTRA_EXTRA, and the screen on top is faked through the shadow ActivityManager.
 * The MyApplication statics totalquestionLists, intoanswerdetailcount and mTabFlag are read and
 * set directly.
 */
package com.galravo.microtutor;

import static com.galravo.microtutor.Screens.cached;
import static com.galravo.microtutor.Screens.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.Question;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.microtutor.lib.PullToRefreshListView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tutorserver.TutorServer;

/** Answers list, answer detail, question image and push notices. */
@RunWith(RobolectricTestRunner.class)
public class AnswersTest {

	/**
	 * JUnit builds a new instance for each test, so every test method calls TutorServer.start()
	 * here and then reads and changes question state through it.
	 */
	private final TutorServer server = TutorServer.start();
	/**
	 * Used both for system services (connectivity, activity manager) and to send the push
	 * broadcasts in notice().
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void listCachesPageZeroPagesOlderAndRefreshesStatuses() {
		// Eleven questions here plus the ask below make twelve: page zero shows 10, which leaves 2
		// for the older-page pull.
		Student s = login(11);
		server.answer(server.questionsOf(s.getId()).get(0).getId(), "3"); // taken before the last ask: the cache keeps it
		ask(s);
		ActivityController<AnswerActivity> c = open();
		// The list fills after setup returns, so the test waits for the first page of 10 rows
		// instead of reading the count once.
		until(() -> rows(c) == 10);
		assertEquals(10, cached(null));
		TextView date = row(c, 0).findViewById(R.id.answer_listview_style_dateTxt);
		// The date label must read as year-month-day digits, for example 2024-01-31, with no time
		// part.
		assertTrue(date.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals("4", text(row(c, 0), R.id.answer_listview_style_sendtoteachernumberTxt));

		// A negative dy drags up from the last row, which loads the older page: 10 + 2 = 12 rows,
		// and all 12 are also in the cache.
		pull(c, -300);
		assertEquals(12, rows(c));
		assertEquals(12, cached(null));
		List<Question> l = MyApplication.totalquestionLists;
		// Appended rows run from newer to older, so row 11 was created before row 10.
		assertTrue(l.get(11).getCreateTime().before(l.get(10).getCreateTime()));
		// A third pull finds nothing older, so the toast for no more data appears instead of new
		// rows.
		pull(c, -300);
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		close(c);

		// Nothing changed on the server: the cache (12, more than one page) is shown as it is.
		ActivityController<AnswerActivity> c2 = open();
		until(() -> rows(c2) == 12);
		// Row 1 is the question answered before the last ask; it sits one place below the newest.
		assertTrue(row(c2, 1).findViewById(R.id.answer_listview_style_teacheransweringTxt).isShown());
		String newest = MyApplication.totalquestionLists.get(0).getId();
		server.answer(newest, "1");
		// A positive dy pulls down from the top, which refreshes statuses. The newest question is
		// now being answered too, so the cache holds 2 rows with status "answer".
		pull(c2, 300);
		assertTrue(row(c2, 0).findViewById(R.id.answer_listview_style_teacheransweringTxt).isShown());
		assertEquals(2, cached("answer"));
		close(c2);

		// A change since the newest cached question: page 0 is fetched again and replaces the cache.
		server.finish(newest);
		ActivityController<AnswerActivity> c3 = open();
		// Page 0 replaces the cache, so a list of 12 drops back to 10 rows.
		until(() -> rows(c3) == 10);
		assertEquals("finish", MyApplication.totalquestionLists.get(0).getStatus().name());
		assertEquals(10, cached(null));
		assertEquals(1, cached("finish"));
	}

	@Test
	public void emptyListAndNoNetworkShowTheirImages() {
		// With no questions, the test waits for the loading dialog to close before it checks which
		// warning image is set.
		login(0);
		ActivityController<AnswerActivity> c = open();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.answer_noquestionwarnlinearlayout, warn(c));
		assertFalse(list(c).isShown());
		close(c);

		login(1);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// A null active network makes the device look offline. The warning below is set during
		// setup, with no wait, because no request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<AnswerActivity> c2 = open();
		assertEquals(R.drawable.answer_nointernetwarnlinearlayout, warn(c2));
		assertFalse(list(c2).isShown());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The network is restored. Pausing and resuming the activity lets it load again, so the
		// single question row appears and the warning gives way to the list.
		c2.pause().resume();
		until(() -> rows(c2) == 1 && list(c2).isShown());
	}

	@Test
	public void rowsOpenDetailOrToastAndImage() {
		Student s = login(3);
		List<Question> qs = server.questionsOf(s.getId());
		// This gives three statuses: question 0 is answered and then finished, question 1 is being
		// answered, and question 2 is untouched. Rows 0 to 2 show them in that order.
		server.answer(qs.get(0).getId(), "2");
		server.finish(qs.get(0).getId());
		server.answer(qs.get(1).getId(), "1");
		ActivityController<AnswerActivity> c = open();
		// The test waits for laid-out children, not only the adapter count, because row() reads
		// child views.
		until(() -> list(c).getChildCount() == 3);
		assertEquals("已解答", text(row(c, 0), R.id.answer_listview_style_teacheranswercommitTxt));
		assertEquals("王老师解答中", text(row(c, 1), R.id.answer_listview_style_teacheransweringTxt));
		// An untouched row and a row still being answered each give a toast instead of opening a
		// page.
		row(c, 2).findViewById(R.id.listmain_layout).performClick();
		assertEquals("表急,该题已经推送给老师", ShadowToast.getTextOfLatestToast());
		row(c, 1).findViewById(R.id.listmain_layout).performClick();
		assertEquals("老师正在挥汗解答中", ShadowToast.getTextOfLatestToast());

		// The picture opens ImageActivity, which loads it within the 320 px screen, not the
		// list's third of it.
		row(c, 2).findViewById(R.id.answer_listview_style_questionimageImageView).performClick();
		ImageActivity image = Screens.next(ImageActivity.class);
		ImageView zoom = image.findViewById(R.id.zoomView);
		// The 400 px wide upload comes back 200 px wide, half its width, which fits the 320 px
		// screen.
		until(() -> zoom.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth() == 200);
		// Tapping the zoomed picture closes ImageActivity.
		zoom.performClick();
		assertTrue(image.isFinishing());

		// The finished row opens its answer page; gap: charges a ball or sends to buy some.
		MyApplication.intoanswerdetailcount = 0;
		row(c, 0).findViewById(R.id.listmain_layout).performClick();
		AnswerDetailActivity d = Screens.next(AnswerDetailActivity.class);
		WebView web = d.findViewById(R.id.answer_detail_webView);
		String result = server.questionsOf(s.getId()).get(0).getResultUrl();
		// The WebView loads the resultUrl that the server holds for the finished question.
		assertEquals(result, shadowOf(web).getLastLoadedUrl());
		assertTrue(d.findViewById(R.id.answer_detail_warnlinearlayout).isShown());
		String gap = "gap:play?questionId=" + qs.get(0).getId();
		// The WebView client intercepts the gap: URL and returns true. With no balls, the student
		// is sent to BuyBallActivity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gap));
		Screens.next(BuyBallActivity.class);
		// With 2 balls the same URL spends one, so the count goes from 2 to 1, and the page runs
		// javascript:playvideo().
		server.addBalls(s.getId(), 2);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gap);
		until(() -> "javascript:playvideo()".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(1, server.ballsOf(s.getId()));

		// The page is rebuilt from the same intent to check that the panel does not show on a
		// later visit.
		AnswerDetailActivity again = Robolectric.buildActivity(AnswerDetailActivity.class, d.getIntent()).setup().get();
		assertFalse(again.findViewById(R.id.answer_detail_warnlinearlayout).isShown());

		// the reply comes after the user has left the page: no relogin dialog over it
		HttpRequest.teaLogout();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gap);
		d.finish();
		// The test lets one second of wall time pass so the reply arrives after finish().
		long later = java.lang.System.currentTimeMillis() + 1000;
		until(() -> java.lang.System.currentTimeMillis() > later);
		Dialog last = ShadowDialog.getLatestDialog();
		// Either no dialog was ever shown, or the latest one is not the relogin dialog.
		assertTrue(last == null || last.findViewById(R.id.warnrelogin_dialog_sureTxt) == null);
	}

	@Test
	public void pushNoticesUpdateCacheListAndBuyScreen() {
		login(1);
		ActivityController<AnswerActivity> c = open();
		until(() -> rows(c) == 1);
		// The id of the only question, used in both status notices.
		String id = MyApplication.totalquestionLists.get(0).getId();
		ActivityManager am = app.getSystemService(ActivityManager.class);
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = "com.galravo.microtutor";
		// A process named after the package, together with the task that top() sets, lets the
		// receiver see the app as running and know which screen is in front.
		shadowOf(am).setProcesses(Collections.singletonList(p));

		// Answers tab showing: the row is redrawn at once.
		top(am, MainActivity.class);
		// The answers tab must be both the top activity's tab and the selected flag for the row to
		// redraw at once.
		MainActivity.mTabFlag = MainActivity.TAB_ANSWER;
		notice(JPushInterface.ACTION_NOTIFICATION_RECEIVED,
				"{\"id\":\"" + id + "\",\"description\":\"王老师解答中\",\"teacher\":{\"headImage\":\"\"}}");
		until(() -> "王老师解答中".equals(text(row(c, 0), R.id.answer_listview_style_teacheransweringTxt)));
		assertEquals(1, cached("answer"));

		// Another screen on top: stored now, the list redraws when the answers come back.
		top(am, BuyBallActivity.class);
		notice(JPushInterface.ACTION_NOTIFICATION_RECEIVED,
				"{\"id\":\"" + id + "\",\"description\":\"已解答\",\"resultUrl\":\"http://tutor-api.example/r.html\"}");
		// The cache is updated as soon as the broadcast is handled, even though the list is not
		// drawn yet. The resume below redraws it.
		assertEquals(1, cached("finish"));
		c.pause().resume();
		until(() -> "已解答".equals(text(row(c, 0), R.id.answer_listview_style_teacheranswercommitTxt)));

		BuyBallActivity buy = Robolectric.setupActivity(BuyBallActivity.class);
		// "number" is the new ball count and "mount" the amount paid: the open buy screen shows 7,
		// and the toast names 5.
		notice(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"number\":7,\"mount\":5}");
		assertEquals("7", ((TextView) buy.findViewById(R.id.buyball_ballcountTxt)).getText().toString());
		assertEquals("充值成功：5元", ShadowToast.getTextOfLatestToast());

		top(am, MainActivity.class);
		// Opening the notification, rather than just receiving it, starts BuyBallActivity and tags
		// the start with the fromactivity extra.
		notice(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"number\":7,\"mount\":5}");
		Intent opened = Screens.nextStarted();
		assertEquals(BuyBallActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("notifycation", opened.getStringExtra("fromactivity"));
	}

	/** A new student with n questions, logged in as LoginActivity leaves it. */
	private Student login(int n) {
		// Each question is uploaded through the same HTTP call the app uses, so the server and the
		// list see real records.
		Student s = Screens.login();
		for (int i = 0; i < n; i++) {
			ask(s);
		}
		return s;
	}

	private static void ask(Student s) {
		// Every question is a blank 400x300 bitmap. The image tests depend on that 400 px width.
		HttpRequest.UploadAnswer("http://api.example:8088/spring-tutor/question/save", s.getId(),
				Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
	}

	private static ActivityController<AnswerActivity> open() {
		// setup() runs create, start and resume, so the first load begins before this returns.
		return Robolectric.buildActivity(AnswerActivity.class).setup();
	}

	private static void close(ActivityController<AnswerActivity> c) {
		// The activity goes through its full lifecycle so the next open() starts from a fresh
		// instance.
		c.pause().stop().destroy();
	}

	private static ListView list(ActivityController<AnswerActivity> c) {
		return ((PullToRefreshListView) c.get().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	private static int rows(ActivityController<AnswerActivity> c) {
		// The adapter count covers every loaded item, including rows scrolled off screen.
		return list(c).getAdapter().getCount();
	}

	private static View row(ActivityController<AnswerActivity> c, int i) {
		// Idling the main looper first lets pending adapter updates lay out. The child index is
		// shifted by the first visible position, so this returns null for a row that is off
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return list(c).getChildAt(i - list(c).getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		// Returns null for a missing row, so until() conditions can poll before the row exists
		// without throwing.
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int warn(ActivityController<AnswerActivity> c) {
		ImageView v = c.get().findViewById(R.id.answer_warnImageView);
		// Returns 0 when no image is set, otherwise the drawable resource the image was created
		// from.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Scrolls to the top (dy > 0) or the end, drags by dy and lets go; waits for the refresh. */
	private static void pull(ActivityController<AnswerActivity> c, int dy) {
		// The list is first moved to the edge the refresh listens on: the top for a pull down, the
		// last row for a pull up.
		list(c).setSelection(dy > 0 ? 0 : rows(c) - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View v = c.get().findViewById(R.id.pull_refresh_grid);
		long t = SystemClock.uptimeMillis();
		// The touch starts near the edge the drag leaves from. For example, dy = -300 moves the
		// touch from y 340 to y 40.
		float y = dy > 0 ? 20 : 340;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, y + dy, 0));
		// A nonzero scroll shows the drag was taken as a pull. The scroll returns to 0 once the
		// refresh completes.
		assertNotEquals(0, v.getScrollY());
		until(() -> v.getScrollY() == 0);
	}

	private void top(ActivityManager am, Class<?> cls) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		// A single task whose top activity is cls stands in for the foreground screen.
		t.topActivity = new ComponentName(app, cls);
		shadowOf(am).setTasks(Collections.singletonList(t));
	}

	/** What the push service delivers: a broadcast to the app's receiver. */
	private void notice(String action, String extra) {
		app.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra));
		// Idling delivers the broadcast to the receiver before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
