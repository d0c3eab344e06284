/*
 * Settings screen with entries for changing the password, feedback and system messages, plus a
 * logout button. Logout runs ExitAsy, which calls the server and encodes the outcome as
 * "ok|message", "error|message" or "null". onPostExecute splits that string at the first "|".
 * Success, or confirming the re-login dialog, runs the same teardown: clear preferences except a
 * restored "guridflag", finish MainActivity, empty the question table, stop push, open
 * LoginActivity and finish. Screen size is read in onCreate before the dialog that depends on it
 * can be shown.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * 设置
 */
public class SetActivity extends Activity implements OnClickListener {
	/**
	 * Set in init and not cleared by this class.
	 */
	public static SetActivity instance;
	private LinearLayout mBackLinearLayout;
	private LinearLayout mUpdatePassWordLinearLayout;
	private Button mExitBtn;
	private Dialog mReLoginDialog = null;
	/**
	 * Captured in onCreate and used only to size the re-login dialog.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	private LinearLayout mFeedBackLinearLayout;
	private LinearLayout mSystemNotifyLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		getScreenWidthAndHeight();
		init();
		setListener();
	}

	/**
	 * 统计第一步 onResume()方法中调用如下代码，
	 */
	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	/**
	 * 统计第二步 onPause()方法中调用如下代码。
	 */
	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	public void getScreenWidthAndHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		// Pixel size of the default display, read through the deprecated getMetrics call.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
	}

	/**
	 * 初始化
	 */
	public void init() {
		instance = this;
		mBackLinearLayout = (LinearLayout) findViewById(R.id.set_BackLinearLayout);
		mUpdatePassWordLinearLayout = (LinearLayout) findViewById(R.id.set_updatepasswordLinearLayout);
		mFeedBackLinearLayout = (LinearLayout) findViewById(R.id.set_feedbackLinearLayout);
		mSystemNotifyLinearLayout = (LinearLayout) findViewById(R.id.set_systemnotifyLinearLayout);
		mExitBtn = (Button) findViewById(R.id.set_exitBtn);
	}

	/**
	 * 设置监听器
	 */
	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		mUpdatePassWordLinearLayout.setOnClickListener(this);
		mFeedBackLinearLayout.setOnClickListener(this);
		mSystemNotifyLinearLayout.setOnClickListener(this);
		mExitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_BackLinearLayout:
			finish();
			break;
		// 跳转到修改密码界面
		case R.id.set_updatepasswordLinearLayout:
			Intent intent = new Intent();
			intent.setClass(SetActivity.this, UpdatePWActivity.class);
			startActivity(intent);
			break;
		case R.id.set_feedbackLinearLayout:
			Intent intent2 = new Intent();
			intent2.setClass(SetActivity.this, FeedBackActivity.class);
			startActivity(intent2);
			break;
		case R.id.set_systemnotifyLinearLayout:
			Intent intent3 = new Intent();
			intent3.setClass(SetActivity.this, SystemMessageActivity.class);
			startActivity(intent3);
			break;
		//退出登录
		case R.id.set_exitBtn:
			String message = Utils.checknetwork(this);
			if ("OK".equals(message)) {
				ExitAsy tast = new ExitAsy();
				// Each click starts on its own cached pool; onPreExecute disables the button so a
				// second logout cannot start until this one finishes.
				tast.executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				Toast toast = Toast.makeText(this, "网络不给力！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}
	}

	private class ExitAsy extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// The button stays unclickable, with the swapped background, until onPostExecute
			// restores both.
			mExitBtn.setClickable(false);
			mExitBtn.setBackgroundResource(R.drawable.exit_btn);
		}

		@SuppressLint("SdCardPath")
		@Override
		protected String doInBackground(String... params) {
			String jsonStr = HttpRequest.teaLogout();
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			AjaxResponse ar = null;
			// A blank or null response leaves ar null, and the resulting "null" string matches
			// neither prefix in onPostExecute.
			if (StringUtils.isNotBlank(jsonStr)) {
				ar = mapper.fromJson(jsonStr, AjaxResponse.class);
			}
			String s;
			if (ar == null) {
				s = "null";
			} else {
				if (ar.getSuccess()) {
					s = "ok|" + ar.getMessage();
				} else {
					s = "error|" + ar.getMessage();
					String message = ar.getMessage();
					// When the message is "logout", the error text replaces it. So "error|logout",
					// which triggers the dialog, arises only when getError() also returns
					// "logout".
					if ("logout".equals(message)) {
						s = "error|" + ar.getError();
					}
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// substringBefore returns the whole string when there is no "|", so "null" reaches the
			// final server-error branch. "ok|Bye" yields "ok", and the toast later shows "Bye".
			if (StringUtils.substringBefore(result, "|").contentEquals("ok")) {
				// The wipe is committed before the flag is written in a separate edit; in the
				// reverse order the clear would erase the flag.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit()
						.putString("guridflag", "true").commit();
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				// 清除数据库中的数据
				delete();
				/**
				 * 停止推送服务
				 */
				JPushInterface.stopPush(SetActivity.this);
				Intent intent = new Intent();
				intent.setClass(SetActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				Toast.makeText(
						SetActivity.this,
						StringUtils.substringAfter(result, "|"),
						Toast.LENGTH_SHORT).show();
			} else if (StringUtils.substringBefore(result, "|").contentEquals(
					"error")) {
				if ("logout".equals(StringUtils.substringAfter(result, "|"))) {
					showDialog();
				} else {
					Toast.makeText(SetActivity.this,
							StringUtils.substringAfter(result, "|"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SetActivity.this, "服务器异常", Toast.LENGTH_SHORT)
						.show();
			}
			// The button is restored on every path, including after finish() on success.
			mExitBtn.setClickable(true);
			mExitBtn.setBackgroundResource(R.drawable.exit_btnpress);
		}
	}

	// 弹出对话框
	private void showDialog() {
		// A non-cancelable dialog whose only exit is the confirm text, which repeats the
		// successful-logout teardown before opening LoginActivity.
		mReLoginDialog = new Dialog(SetActivity.this, R.style.dialog);
		View contentView = LayoutInflater.from(SetActivity.this).inflate(
				R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) contentView
				.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.mSharedPreferences.edit().clear().commit();// 清除缓存
				MyApplication.mSharedPreferences.edit()
						.putString("guridflag", "true").commit();
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				// 清除数据库中的数据
				delete();
				// 停止推送服务
				JPushInterface.stopPush(SetActivity.this);
				if (mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				Intent intent = new Intent();
				intent.setClass(SetActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mReLoginDialog.setContentView(contentView);
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		WindowManager.LayoutParams params = mReLoginDialog.getWindow()
				.getAttributes();
		// Sized as a share of the screen after show(); a 1080x1920 screen gives 864x480.
		params.width = mScreenWidth * 80 / 100;
		params.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(params);
	}

	/**
	 * 清除question表中的数据
	 */
	public void delete() {
		// Opens model.db at version 1 and removes every row of the question table. A failure is
		// only printed, and the database is closed in finally either way.
		DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);
		SQLiteDatabase dbDatabase = dbHelper.getWritableDatabase();
		String sql = "delete from question";
		try {
			dbDatabase.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dbDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
