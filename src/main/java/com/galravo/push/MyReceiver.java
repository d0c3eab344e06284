/*
 * Handles JPush broadcasts for the tutoring app, switching on the intent action. For a received
 * notification, it parses the JSON extra and picks a branch by substring: "teacher" marks a
 * question as answered, "resultUrl" marks it finished, and anything else is read as a purchase
 * payload with number and mount. The question branches write the new state to the local SQLite
 * question table through update, mirror it into the shared MyApplication.totalquestionLists, then
 * check the running processes and the top task to refresh AnswerActivity or set
 * MyApplication.instance.isFlag. A tapped notification is reported to JPush and, for purchase
 * payloads, opens BuyBallActivity unless it is already on top.
 */
package com.galravo.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.QuestionStatus;
import com.galravo.entity.Teacher;
import com.galravo.microtutor.AnswerActivity;
import com.galravo.microtutor.BuyBallActivity;
import com.galravo.microtutor.MainActivity;
import com.galravo.microtutor.MyApplication;
import com.galravo.utils.DBHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
@SuppressLint("SimpleDateFormat")
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Assigned at the start of every onReceive; update opens the database with it, so update only
	 * works after onReceive has stored a context.
	 */
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Bundle bundle = intent.getExtras();
		// printBundle reads the notification id as an int and every other key as a string, so the
		// log shows each extra.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// The order of the tests matters: an extra containing both "teacher" and "resultUrl"
			// is handled as an answer, because "teacher" is checked first.
			if (extra.contains("teacher")) {
				try {
					JSONObject object = new JSONObject(extra);
					String questionId = object.getString("id");
					String description = object.getString("description");
					JSONObject temobject = object.getJSONObject("teacher");
					String headurl = temobject.getString("headImage");
					// A missing id key throws JSONException, which the catch below prints; this
					// test only stops an empty id, returning before any database or list change.
					if (questionId == null || "".equals(questionId)) {
						return;
					} else {
						// The database row is written first, and the in-memory list is then
						// brought to the same status, description and head image.
						update(questionId, description, headurl, "answer");
						// Linear search that stops at the first question with a matching id; if
						// none matches, only the database row changes.
						for (int i = 0; i < MyApplication.totalquestionLists.size(); i++) {
							if (questionId.equals(MyApplication.totalquestionLists.get(i).getId())) {
								MyApplication.totalquestionLists.get(i).setDescription(description);
								MyApplication.totalquestionLists.get(i).setStatus(QuestionStatus.answer);
								// A new Teacher holding only the head image URL replaces whatever
								// teacher object the question had before.
								Teacher teacher = new Teacher();
								teacher.setHeadImage(headurl);
								MyApplication.totalquestionLists.get(i).setTeacher(teacher);
								break;
							}

						}
						ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						// 判断栈顶Activity是否是指定MainActivity
						List<ActivityManager.RunningTaskInfo> tasksInfo = manager.getRunningTasks(1);
						// 判断当前应用被杀掉了
						boolean Flag = false;
						// Flag turns true only if a process named com.galravo.microtutor is
						// listed; a SecurityException leaves it false.
						try {
							List<ActivityManager.RunningAppProcessInfo> run = manager.getRunningAppProcesses();
							for (ActivityManager.RunningAppProcessInfo pro : run) {
								if (pro.processName.equals("com.galravo.microtutor")) {
									Flag = true;
									break;
								}
							}
						} catch (SecurityException e) {
							e.printStackTrace();
						}
						// No UI work unless the process is listed and a top task was returned. If
						// MainActivity is on top, AnswerActivity refreshes only when mTabFlag is
						// "ANSWER_ACTIVITY"; if another activity is on top, isFlag is set instead.
						if (Flag && tasksInfo.size() > 0) {
							if ("com.galravo.microtutor.MainActivity".equals(tasksInfo.get(0).topActivity.getClassName())) {
								if (MainActivity.mTabFlag.equals("ANSWER_ACTIVITY")) {
									AnswerActivity.instance.updateDisplay();
								}
								return;
							} else {
								MyApplication.instance.isFlag = true;
							}
						}
						// Both paths of the foreground check end here, so only a JSONException
						// reaches the code after the try.
						return;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (extra.contains("resultUrl")) {
				try {
					JSONObject object = new JSONObject(extra);
					String questionId = object.getString("id");
					String description = object.getString("description");
					String resulturl = object.getString("resultUrl");
					if (questionId == null || "".equals(questionId)) {
						return;
					} else {
						// The result URL goes in through update's third parameter, which in
						// "finish" mode is written to result_url rather than teacherheadurl.
						update(questionId, description, resulturl, "finish");

						for (int i = 0; i < MyApplication.totalquestionLists.size(); i++) {
							if (questionId.equals(MyApplication.totalquestionLists.get(i).getId())) {
								MyApplication.totalquestionLists.get(i).setDescription(description);
								MyApplication.totalquestionLists.get(i).setStatus(QuestionStatus.finish);
								MyApplication.totalquestionLists.get(i).setResultUrl(resulturl);
								break;
							}
						}
						ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						// 判断栈顶Activity是否是指定MainActivity
						List<ActivityManager.RunningTaskInfo> tasksInfo = manager.getRunningTasks(1);
						// 判断当前应用被杀掉了
						boolean Flag = false;
						// Same process and top-task check as the answer branch, with the same
						// refresh-or-flag outcome.
						try {
							List<ActivityManager.RunningAppProcessInfo> run = manager.getRunningAppProcesses();
							for (ActivityManager.RunningAppProcessInfo pro : run) {
								if (pro.processName.equals("com.galravo.microtutor")) {
									Flag = true;
									break;
								}
							}
						} catch (SecurityException e) {
							e.printStackTrace();
						}
						if (Flag && tasksInfo.size() > 0) {
							if ("com.galravo.microtutor.MainActivity".equals(tasksInfo.get(0).topActivity.getClassName())) {
								if (MainActivity.mTabFlag.equals("ANSWER_ACTIVITY")) {
									AnswerActivity.instance.updateDisplay();
								}
								return;
							} else {
								MyApplication.instance.isFlag = true;
							}
						}

						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject temp = new JSONObject(extra);
					// Both number and mount are required; if either is missing or not an int,
					// getInt throws and nothing is forwarded.
					int number = temp.getInt("number");
					int mount = temp.getInt("mount");
					ActivityManager manager1 = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> tasksInfo1 = manager1.getRunningTasks(1);
					boolean Flag1 = false;
					try {
						List<ActivityManager.RunningAppProcessInfo> run = manager1.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo pro : run) {
							if (pro.processName.equals("com.galravo.microtutor")) {
								Flag1 = true;
								break;
							}
						}
					} catch (SecurityException e1) {
						e1.printStackTrace();
					}
					if (Flag1 && tasksInfo1.size() > 0) {
						// The values reach BuyBallActivity only when it is the top activity;
						// otherwise this payload is dropped and nothing is stored.
						if ("com.galravo.microtutor.BuyBallActivity".equals(tasksInfo1.get(0).topActivity.getClassName())) {
							BuyBallActivity.instance.updateDisplay(number, mount);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// 统计推送打开率
			JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));

			// 打开自定义的Activity
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// 获取当前运行的task
			List<ActivityManager.RunningTaskInfo> tasksInfo = manager.getRunningTasks(1);
			// 根据task的数量判断程序是否在运行
			if (!extra.contains("teacher") && !extra.contains("resultUrl")) {
				if (tasksInfo.size() > 0) {
					if (!"com.galravo.microtutor.BuyBallActivity".equals(tasksInfo.get(0).topActivity.getClassName())) {
						Intent i = new Intent();
						i.setClass(context, BuyBallActivity.class);
						// The start comes from a receiver context, not an activity, so Android
						// requires FLAG_ACTIVITY_NEW_TASK here.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Tells BuyBallActivity that it was opened from a notification.
						i.putExtra("fromactivity", "notifycation");
						context.startActivity(i);
					}
				}
			} else {
				if (tasksInfo.size() > 0) {
					if ("com.galravo.microtutor.MainActivity".equals(tasksInfo.get(0).topActivity.getClassName())) {
						if (MainActivity.mTabFlag.equals("ANSWER_ACTIVITY")) {

						}
					}
				}

			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Opens "model.db" with schema version 1 on each call. It sets status to the flag text itself,
	 * plus the description, on the row whose id matches. In "answer" mode the third argument goes
	 * to teacherheadurl, and in "finish" mode it goes to result_url.
	 */
	public void update(String questionId, String description, String resulturl, String flag) {
		DBHelper helper = new DBHelper(context, "model.db", null, 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "";
		Object[] args = new Object[0];
		if ("answer".equals(flag)) {
			sql = "update question set status=?,description=?,teacherheadurl=? where id=?";
			args = new Object[] { flag, description, resulturl, questionId };
		} else if ("finish".equals(flag)) {
			sql = "update question set status=?,description=?,result_url=? where id=?";
			args = new Object[] { flag, description, resulturl, questionId };
		}
		try {
			// Errors are printed, not rethrown, so onReceive goes on to update the in-memory list
			// even when the row was not written.
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed in finally, so it is released whether execSQL succeeds or
			// throws.
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// Each key becomes its own line with the key and its value.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
