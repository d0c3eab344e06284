/*
 * Lets the logged-in student change their password. Three text fields are watched as the user
 * types. On each edit, the save button switches between two background drawables according to the
 * same rules that onClick enforces: old password not blank, new password 6 to 16 characters, and
 * confirmation equal to it. Tapping save runs an AsyncTask. It sends the student id and the
 * Utils.encryption forms of both passwords as JSON through HttpRequest.updatePsw, and encodes the
 * outcome as "ok|msg", "error|msg" or "null" for onPostExecute. A "logout" error opens a dialog
 * that wipes local state and returns to LoginActivity.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class UpdatePWActivity extends Activity implements View.OnClickListener {

	private LinearLayout mBackLinearLayout;// 返回
	private EditText mOldPwdEdt;// 旧密码
	private EditText mNewPwdEdt;// 新密码
	private EditText mSurePwdEdt;// 确认密码
	private Button mSaveBtn;// 保存按钮
	/**
	 * Snapshots of the field text taken when save is tapped. The background task reads these
	 * rather than the EditTexts, so they must be assigned before the task starts.
	 */
	private String mOldPwd = "";
	private String mNewPwd = "";
	private String mSurePwd = "";
	/**
	 * Non-null only while a save request is in flight. onPreExecute creates it only when null, and
	 * onPostExecute cancels and nulls it on every result.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Display size in pixels, captured in onCreate and used by showDialog to size the re-login
	 * dialog.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	private Dialog mReLoginDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init, because findViewById returns null until the layout is set.
		setContentView(R.layout.updatepw);
		getScreenWidthAndHeight();
		// 获取各组件
		init();
		// 设置监听
		setListener();
	}

	@Override
	protected void onResume() {
		// JPush is told about resume and pause alongside the activity lifecycle.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	public void getScreenWidthAndHeight() {
		// 获取窗口管理器
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels; // 屏幕宽度（像素）
		mScreenHeight = metric.heightPixels; // 屏幕高度（像素）
	}

	/**
	 * 获取各组件的控件
	 */
	public void init() {
		mBackLinearLayout = (LinearLayout) findViewById(R.id.updatepw_BackLinearLayout);
		mOldPwdEdt = (EditText) findViewById(R.id.updatepw_oldPwdEdt);
		mNewPwdEdt = (EditText) findViewById(R.id.updatepw_newPwdEdt);
		mSurePwdEdt = (EditText) findViewById(R.id.updatepw_surePwdEdt);
		mSaveBtn = (Button) findViewById(R.id.updatepw_saveBtn);

	}

	/**
	 * 设置监听
	 */
	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		// Old-password watcher. Save gets updatepw_savebtnbackground only when this field has
		// text, the trimmed new password is 6 to 16 characters, and the trimmed confirmation is
		// non-blank and equal to it. Every other path sets updatepw_savebtnenable.
		mOldPwdEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence changedStr, int start, int before, int count) {
				// Hiding all three clear buttons first leaves only the clear button of the field
				// being edited visible.
				findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.GONE);
				// Whitespace-only text counts as blank, so the clear button stays hidden and save
				// shows the other drawable.
				if (StringUtils.isBlank(changedStr)) {
					mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
				} else {
					if (changedStr.length() > 0) {
						findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.VISIBLE);
						if (StringUtils.isNotBlank(mNewPwdEdt.getText().toString().trim())) {
							if (mNewPwdEdt.getText().toString().trim().length() >= 6
									&& mNewPwdEdt.getText().toString().trim().length() <= 16) {
								if (StringUtils.isNotBlank(mSurePwdEdt.getText().toString().trim())) {
									if (mSurePwdEdt.getText().toString().trim()
											.equals(mNewPwdEdt.getText().toString().trim())) {
										mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnbackground);
									} else {
										mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
									}
								} else {
									mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
								}
							} else {
								mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
							}

						} else {
							mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
						}

					} else {
						findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.GONE);
						mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		// Losing focus hides this field's clear button. Regaining focus shows it again only if the
		// trimmed text is non-empty.
		mOldPwdEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean focus) {
				if (!focus) {
					findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.GONE);
				} else {
					if (!"".equals(mOldPwdEdt.getText().toString().trim())) {
						findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.VISIBLE);
					}
				}

			}
		});
		// Same rule as the old-password watcher, but the new password's trimmed length is tested
		// first. For example, "abc12" (5 characters) keeps updatepw_savebtnenable whatever the
		// other fields hold.
		mNewPwdEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence changedStr, int start, int before, int count) {
				findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.GONE);
				if (StringUtils.isBlank(changedStr)) {
					mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
				} else {
					if (changedStr.length() > 0) {
						findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.VISIBLE);
						if (mNewPwdEdt.getText().toString().trim().length() >= 6
								&& mNewPwdEdt.getText().toString().trim().length() <= 16) {
							if (StringUtils.isNotBlank(mOldPwdEdt.getText().toString().trim())) {
								if (StringUtils.isNotBlank(mSurePwdEdt.getText().toString().trim())) {
									if (mSurePwdEdt.getText().toString().trim()
											.equals(mNewPwdEdt.getText().toString().trim())) {
										mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnbackground);
									} else {
										mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
									}
								} else {
									mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
								}
							} else {
								mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
							}

						} else {
							mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
						}
					} else {
						findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.GONE);
						mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		mNewPwdEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean focus) {
				if (!focus) {
					findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.GONE);
				} else {
					if (!"".equals(mNewPwdEdt.getText().toString().trim())) {
						findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.VISIBLE);
					}
				}

			}
		});
		// Confirmation watcher. Equality is checked on trimmed strings, so "secret1 " matches
		// "secret1" for the button look, while onClick compares the untrimmed text.
		mSurePwdEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence changedStr, int start, int before, int count) {
				findViewById(R.id.oldpsw_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.newpsw_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.GONE);
				if (StringUtils.isBlank(changedStr)) {
					mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
				} else {
					if (changedStr.length() > 0) {
						findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.VISIBLE);
						if (StringUtils.isNotBlank(mOldPwdEdt.getText().toString().trim())) {
							if (StringUtils.isNotBlank(mNewPwdEdt.getText().toString().trim())) {
								if (mNewPwdEdt.getText().toString().trim().length() >= 6
										&& mNewPwdEdt.getText().toString().trim().length() <= 16) {

									if (mSurePwdEdt.getText().toString().trim()
											.equals(mNewPwdEdt.getText().toString().trim())) {
										mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnbackground);
									} else {
										mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
									}

								} else {
									mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
								}

							} else {
								mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
							}
						} else {
							mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
						}
					} else {
						findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.GONE);
						mSaveBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		mSurePwdEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean focus) {
				if (!focus) {
					findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.GONE);
				} else {
					if (!"".equals(mSurePwdEdt.getText().toString().trim())) {
						findViewById(R.id.surenewpsw_chaLinearLayout).setVisibility(View.VISIBLE);
					}
				}

			}
		});
		// Each clear button empties its field. The setText("") triggers that field's watcher,
		// whose blank branch hides the clear buttons again and resets the save drawable.
		findViewById(R.id.oldpsw_chaLinearLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mOldPwdEdt.setText("");
			}
		});
		findViewById(R.id.newpsw_chaLinearLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mNewPwdEdt.setText("");
			}
		});
		findViewById(R.id.surenewpsw_chaLinearLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mSurePwdEdt.setText("");
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The save button's drawable only changes its look and never disables it, so the case
		// below repeats every check itself.
		switch (v.getId()) {
		case R.id.updatepw_BackLinearLayout:
			finish();
			break;
		case R.id.updatepw_saveBtn:
			// Read untrimmed, so spaces count toward the 6 to 16 length check. For example, "12345
			// " has length 6 and passes here, while the watchers trim it to 5.
			mOldPwd = mOldPwdEdt.getText().toString();
			mNewPwd = mNewPwdEdt.getText().toString();
			mSurePwd = mSurePwdEdt.getText().toString();
			if (StringUtils.isNotBlank(mOldPwd)) {
				if (mNewPwd.length() >= 6 && mNewPwd.length() <= 16) {
					if (StringUtils.isNotBlank(mSurePwd)) {
						if (mSurePwd.equals(mNewPwd)) {
							hideSoftInput();
							// The request starts only when Utils.checknetwork returns exactly
							// "OK". Any other value shows a centred long toast instead.
							String message = Utils.checknetwork(this);
							if ("OK".equals(message)) {
								UpdatePWDTast tast = new UpdatePWDTast();
								// Each accepted save runs its task on a newly created cached
								// thread pool.
								tast.executeOnExecutor(Executors.newCachedThreadPool());
							} else {
								Toast toast = Toast.makeText(this, "网络不给力！",Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						} else {
							Toast.makeText(this, "前后俩次密码输入不一致", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "请再次输入密码", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "请输入6-16λ位密码", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideSoftInput() {
		// The keyboard is dismissed via the window token of each of the three fields in turn.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mOldPwdEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mNewPwdEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mSurePwdEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The varargs parameter is not read. The returned string carries the outcome as a status, then
	 * "|", then text.
	 */
	private class UpdatePWDTast extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(UpdatePWActivity.this);
				mProgressDialog.setMessage("修改中...");
				// Non-cancelable, so the user cannot dismiss it while the request runs.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			Student stu = new Student();
			// Only the id, the old password and the new password are set on this fresh Student
			// before it is serialized.
			stu.setId(MyApplication.mStudent.getId());
			stu.setPassword(Utils.encryption(mOldPwd));
			stu.setNewPassword(Utils.encryption(mNewPwd));
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String json = mapper.toJson(stu);
			String jsonStr = HttpRequest.updatePsw(json);
			AjaxResponse ar = null;
			// A blank response leaves ar null, which is reported as the bare string "null".
			if (StringUtils.isNotBlank(jsonStr)) {
				ar = mapper.fromJson(jsonStr, AjaxResponse.class);
			}
			if (ar == null) {
				return "null";
			}
			if (ar.getSuccess()) {
				return "ok|" + ar.getMessage();
			}
			// For a logout error, the error code is returned instead of the message, so
			// onPostExecute can recognise it and show the re-login dialog.
			if ("logout".equals(ar.getError())) {
				return "error|" + ar.getError();
			}
			return "error|" + ar.getMessage();
		}

		@Override
		protected void onPostExecute(String result) {
			// StringUtils.substringBefore returns the whole string when "|" is absent. The "null"
			// result therefore matches neither "ok" nor "error" and falls through to the
			// server-error toast.
			if (StringUtils.substringBefore(result, "|").contentEquals("ok")) {
				// Keeps the saved preference and the in-memory student password in step with the
				// new password accepted by the server. The same Utils.encryption form is used as
				// in the request.
				MyApplication.mSharedPreferences.edit().putString("password", Utils.encryption(mNewPwd)).commit();
				if (MyApplication.mStudent != null) {
					MyApplication.mStudent.setPassword(Utils.encryption(mNewPwd));
				}
				Toast.makeText(UpdatePWActivity.this, StringUtils.substringAfter(result, "|"), Toast.LENGTH_SHORT)
						.show();
				// finish is called before the progress dialog is cancelled below. The dialog is
				// still cancelled and cleared afterwards.
				finish();
			} else if (StringUtils.substringBefore(result, "|").contentEquals("error")) {
				if ("logout".equals(StringUtils.substringAfter(result, "|"))) {
					showDialog();
				} else {
					Toast.makeText(UpdatePWActivity.this, StringUtils.substringAfter(result, "|"), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(UpdatePWActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
			// Runs after every branch, so the progress dialog is cleared on success, on error and
			// on an empty response.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Builds a non-cancelable re-login dialog whose only exit is the confirm text, which tears
	 * down the session.
	 */
	private void showDialog() {
		mReLoginDialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) view.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// clear wipes every preference key, so guridflag has to be written after it. Each
				// edit is committed synchronously before the next one.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
				// Open MainActivity and SetActivity instances, reached through static fields, are
				// finished so they do not stay behind the login screen.
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				if (SetActivity.instance != null) {
					SetActivity.instance.finish();
				}
				// Empties the local question table before push is stopped and LoginActivity is
				// started.
				delete();
				JPushInterface.stopPush(UpdatePWActivity.this);
				if (mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				Intent intent = new Intent();
				intent.setClass(UpdatePWActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mReLoginDialog.setContentView(view);
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		WindowManager.LayoutParams layoutParams = mReLoginDialog.getWindow().getAttributes();
		// Sized after show, at 80% of screen width and 25% of screen height. For example, a
		// 1080x1920 display gives 1080*80/100 = 864 by 1920*25/100 = 480 pixels.
		layoutParams.width = mScreenWidth * 80 / 100;
		layoutParams.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(layoutParams);

	}

	/**
	 * Opens model.db (schema version 1) through DBHelper and deletes every row of question.
	 * Exceptions from execSQL are printed, not rethrown, and the finally block closes the database
	 * even when the delete fails.
	 */
	public void delete() {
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
