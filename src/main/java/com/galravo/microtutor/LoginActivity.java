/*
 * Runs the student login screen: it restores the saved username, shows a clear button for each
 * input field while it has focus and text, and opens the registration or forgot-password screens,
 * which send back a phone number for the username field. On login it checks the inputs and the
 * network, then runs LoginTast. The task sends the request off the UI thread, parses the
 * AjaxResponse and stores the Student in MyApplication. It then sets a JPush alias; the alias
 * callback saves the profile to shared preferences, opens MainActivity and closes the sign-up
 * screens. userName, passWord and MyApplication.mDate are shared between the click handler, the
 * task and that callback.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.Utils;

import java.util.Set;
import java.util.concurrent.Executors;

/**
 * 登录主界面
 */
@SuppressLint("NewApi")
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText mUserNameEdt;
	private EditText mPassWordEdt;
	private Button mRegistBtn;
	private Button mLoginBtn;
	private LinearLayout mBackLinearLayout;
	/**
	 * Set from the input fields in onClick just before LoginTast starts, then read by
	 * doInBackground and by the alias callback. Also overwritten by RememberUserName and
	 * onActivityResult.
	 */
	private String userName;
	private String passWord;
	/** 登录进度款 */
	private ProgressDialog progressDialog;
	private TextView mForgetPWTxt;
	/** 输入框大小的阈值 */
	private static final int HEIGHT_THREADHOLD = 30;
	/** 输入框变大 */
	private static final int BIGGER = 1;
	/** 输入框变小 */
	private static final int SMALLER = 2;
	/** 输入框大小变化的消息号 */
	private static final int MSG_RESIZE = 1;
	/** 输入法状态变化的处理Handler */
	private InputHandler handler = new InputHandler();
	/**
	 * Static handle that lets other screens reach this one. It is set in init and cleared in
	 * onDestroy.
	 */
	public static Activity mLoginInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();// 初始化UI控件
		setListener();// 对UI控件设置监听器
		// Must run after init, because it writes into mUserNameEdt.
		RememberUserName();// 将用户名记住
		if (MyApplication.instance != null)// 单例模式添加该Activity
			MyApplication.instance.addActivity(this);
	}

	/**
	 * 页面继续，启动或者重启防止页面没有推送功能（jpush）
	 */
	@Override
	protected void onResume() {
		// Both calls run on every resume, so JPush push delivery is active again whenever this
		// screen returns to the foreground.
		JPushInterface.onResume(this);
		JPushInterface.resumePush(getApplicationContext());
		super.onResume();
	}

	/**
	 * 滞留（jpush）
	 */
	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	/**
	 * 记住用户名
	 */
	public void RememberUserName() {
		// Falls back to "" when no username has been saved, so on a first launch the field stays
		// empty.
		userName = MyApplication.mSharedPreferences.getString("username", "");
		mUserNameEdt.setText(userName);
	}

	/**
	 * 初始化
	 */
	public void init() {
		mLoginInstance = this;
		mUserNameEdt = (EditText) findViewById(R.id.login_usernameEdt);
		mPassWordEdt = (EditText) findViewById(R.id.login_passwordEdt);
		mLoginBtn = (Button) findViewById(R.id.login_loginBtn);
		mBackLinearLayout = (LinearLayout) findViewById(R.id.login_backLinearLayout);
		mRegistBtn = (Button) findViewById(R.id.login_registBtn);
		mForgetPWTxt = (TextView) findViewById(R.id.login_forgetPWTxt);

	}

	/**
	 * 析构
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MyApplication.instance != null)
			MyApplication.instance.moveActivity(this);// 单例模式移除该Activity
		// Clears the static only if it still points to this object, so destroying an older
		// instance cannot wipe a newer one's reference.
		if (mLoginInstance == this)
			mLoginInstance = null;
	}

	public void hideSoftInput() {
		// 关闭软键盘开关
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Each field is hidden through its own window token. HIDE_NOT_ALWAYS leaves the keyboard
		// open if it was shown with SHOW_FORCED.
		imm.hideSoftInputFromWindow(mUserNameEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mPassWordEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 设置监听器
	 */
	public void setListener() {
		mLoginBtn.setOnClickListener(this);// 登录按钮监听
		mBackLinearLayout.setOnClickListener(this);// 退出登录监听
		mRegistBtn.setOnClickListener(this);// 注册监听
		mForgetPWTxt.setOnClickListener(this);// 忘记密码监听
		findViewById(R.id.phone_chaLinearLayout).setOnClickListener(this);// 用户名控件中"x"监听
		findViewById(R.id.psw_chaLinearLayout).setOnClickListener(this);// 密码控件中"x"监听

		mUserNameEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both clear buttons are hidden first, so typing here also hides the password
				// button. Then only this field's button is shown, and only if the trimmed text is
				// not empty: "  " keeps it hidden, " a" shows it.
				findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				if ("".equals(mUserNameEdt.getText().toString().trim())) {
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		mUserNameEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus always hides the button. Gaining focus shows it again only when the
				// trimmed text is not empty.
				if (!hasFocus)
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				else if (!"".equals(mUserNameEdt.getText().toString().trim())) {
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}
		});
		mPassWordEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Mirrors the username watcher: typing a password hides the username clear button
				// and shows the password one only for non-blank text.
				findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				if ("".equals(mPassWordEdt.getText().toString().trim())) {
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		mPassWordEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				else if (!"".equals(mPassWordEdt.getText().toString().trim())) {
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * TOAST网络不给力！
	 */
	public void showToast() {
		Toast toast = Toast.makeText(LoginActivity.this, "网络不给力！", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onClick(View view) {
		// The two clear buttons, the back area, register, login and forgot-password are registered
		// in setListener. The two field ids listed below are not registered there.
		switch (view.getId()) {
		case R.id.phone_chaLinearLayout:
			mUserNameEdt.setText("");
			break;
		case R.id.psw_chaLinearLayout:
			mPassWordEdt.setText("");
			break;
		case R.id.login_backLinearLayout:// 退出登录页面
			LoginActivity.this.finish();
			break;
		case R.id.login_registBtn:// 注册页面
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RegistActivity.class);
			// Request codes 1 (register) and 2 (forgot password) are what onActivityResult matches
			// on.
			startActivityForResult(intent, 1);
			break;
		case R.id.login_usernameEdt:
			mPassWordEdt.setText("");
			break;
		case R.id.login_passwordEdt:
			mPassWordEdt.setText("");
			break;
		case R.id.login_loginBtn:// 登录
			userName = mUserNameEdt.getText().toString().trim();
			passWord = mPassWordEdt.getText().toString().trim();
			// Both values are trimmed, so input made only of spaces counts as empty and the task
			// is never started.
			if ("".equals(userName) || "".equals(passWord)) {
				Toast.makeText(this, "亲,用户名和密码不能为空！", Toast.LENGTH_SHORT).show();
			} else {
				hideSoftInput();// 关闭软键盘
				String checknetwork = Utils.checknetwork(this);// 检查网络
				// Only the exact string "OK" counts as connected; any other value shows the
				// network toast.
				if ("OK".equals(checknetwork)) {
					LoginTast registTast = new LoginTast();// 登录
					// Runs on a newly created cached thread pool instead of AsyncTask's default
					// serial executor.
					registTast.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					showToast();
				}
			}
			break;
		case R.id.login_forgetPWTxt:
			Intent intent2 = new Intent();
			intent2.setClass(LoginActivity.this, ForgetPWActivity.class);
			startActivityForResult(intent2, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * 回调将数据保存到mUserNameEdt中
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes do the same thing: the "telephone" extra replaces the username field.
		// resultCode is ignored, and a null Intent leaves the field unchanged.
		if (requestCode == 1) {
			if (data != null) {
				userName = data.getStringExtra("telephone");
				mUserNameEdt.setText(userName);
			}
		} else if (requestCode == 2) {
			if (data != null) {
				userName = data.getStringExtra("telephone");
				mUserNameEdt.setText(userName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On MSG_RESIZE, arg1 == BIGGER hides both clear buttons. Any other arg1 shows the button of
	 * whichever field has focus and non-blank text.
	 */
	class InputHandler extends Handler {
		/**
		 * 根据输入框大小变化显示或隐藏清除按钮
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				} else {
					if (mUserNameEdt.hasFocus()) {
						if (mUserNameEdt.getText().toString().trim().length() > 0) {
							findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
						}
					}
					if (mPassWordEdt.hasFocus()) {
						if (mPassWordEdt.getText().toString().trim().length() > 0) {
							findViewById(R.id.psw_chaLinearLayout).setVisibility(View.VISIBLE);
						}
					}
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 登录Task
	 */
	private class LoginTast extends AsyncTask<Void, Void, String> {
		/**
		 * 开启进度条
		 */
		@Override
		protected void onPreExecute() {
			// A dialog is built only when none exists. Because it cannot be cancelled, the user
			// stays on the spinner until onPostExecute clears it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setMessage("登录中,请稍后..");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			// The password goes through Utils.encryption before the request. The same call is
			// repeated when it is saved to preferences.
			String password = Utils.encryption(passWord);// 密码加密
			// The millisecond timestamp is stored globally. It is appended to the username in the
			// request here and to the returned student's username for the JPush alias, e.g.
			// "alice" + "12345" gives "alice12345".
			MyApplication.mDate=System.currentTimeMillis()+"";// 获得当前日期（毫秒级）
			String stuLogin = HttpRequest.stuLogin(userName, password,userName+MyApplication.mDate);
			// 登录
			JsonMapper json = JsonMapper.nonDefaultMapper();
			AjaxResponse ar = null;
			// An empty response skips parsing, so ar stays null and the result becomes the
			// server-error message.
			if(!"".equals(stuLogin)){
				ar = json.fromJson(stuLogin, AjaxResponse.class);
			}
			String result = null;
			if (ar != null) {
				// Results: "ok" when success is true and the data holds a Student; the server's
				// error text when success is false; the server-error message otherwise.
				if (ar.getSuccess()) {
					// Relies on getData already holding a Student object.
					MyApplication.mStudent = (Student) ar.getData();
					if (MyApplication.mStudent != null) {
						result = "ok";
					} else {
						result = "服务器异常";
					}
				} else {
					result = ar.getError();// 返回失败信息
				}
			}else{
				result= "服务器异常";
			}

			return result;

		}

		/**
		 * 关闭进度条
		 */
		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.cancel();
				// Nulling the field lets the next onPreExecute create and show a fresh dialog.
				progressDialog = null;
			}
			if ("ok".equals(result)) {

				// A Student with a null id is treated like a server error, even though
				// doInBackground returned "ok".
				if (MyApplication.mStudent != null && MyApplication.mStudent.getId() != null) {
					JPushInterface.init(getApplicationContext());// 初始化jpush
					// Saving the profile, opening MainActivity and closing the screens all happen
					// only inside this callback. Its result code arg0 is not checked, so they run
					// whatever result JPush reports.
					JPushInterface.setAlias(LoginActivity.this,MyApplication.mStudent.getUsername()+MyApplication.mDate, new TagAliasCallback() {
						public void gotResult(int arg0, String arg1, Set<String> arg2) {
							// Each profile field defaults to "" and takes the Student's value only
							// when that value is neither null nor empty, so no null is passed to
							// putString.
							String birthday = "";
							String nickName = "";
							String school = "";
							String sex = "";
							String headImage = "";
							String grade = "";
							String mobilePhone = "";

							if (MyApplication.mStudent.getBirthday() != null
									&& !"".equals(MyApplication.mStudent.getBirthday())) {
								birthday = MyApplication.mStudent.getBirthday();
							}
							if (MyApplication.mStudent.getName() != null && !"".equals(MyApplication.mStudent.getName())) {
								nickName = MyApplication.mStudent.getName();
							}
							if (MyApplication.mStudent.getSchool() != null
									&& !"".equals(MyApplication.mStudent.getSchool())) {
								school = MyApplication.mStudent.getSchool();
							}
							if (MyApplication.mStudent.getSex() != null && !"".equals(MyApplication.mStudent.getSex())) {
								sex = MyApplication.mStudent.getSex();
							}
							if (MyApplication.mStudent.getHeadImage() != null
									&& !"".equals(MyApplication.mStudent.getHeadImage())) {
								headImage = MyApplication.mStudent.getHeadImage();
							}
							if (MyApplication.mStudent.getGrade() != null && !"".equals(MyApplication.mStudent.getGrade())) {
								grade = MyApplication.mStudent.getGrade();
							}
							if (MyApplication.mStudent.getMobilePhone() != null
									&& !"".equals(MyApplication.mStudent.getMobilePhone())) {
								mobilePhone = MyApplication.mStudent.getMobilePhone();
							}

							// commit writes synchronously. The stored "username" is the typed
							// value that RememberUserName reads back next time, while "stuId"
							// comes from the server.
							MyApplication.mSharedPreferences.edit().putBoolean("isLogin", true).putString("stuId", MyApplication.mStudent.getId())
									.putString("nickname", nickName).putString("username", userName)
									.putString("password", Utils.encryption(passWord)).putString("headImage", headImage)
									.putString("sex", sex).putString("birthday", birthday).putString("school", school)
									.putString("grade", grade).putString("mobilePhone", mobilePhone).commit();
							
							Intent i = new Intent();
							i.setClass(LoginActivity.this, MainActivity.class);
							startActivity(i);
							
							// Each sign-up screen that is still open is finished and its static
							// reference cleared, so Back from MainActivity cannot return to them.
							if(IdentifyingCodeActivity.mIdentifyingCodeInstance!=null){
								IdentifyingCodeActivity.mIdentifyingCodeInstance.finish();
								IdentifyingCodeActivity.mIdentifyingCodeInstance = null;
							}
							if (RegistActivity.mRegistInstance != null) {
								RegistActivity.mRegistInstance.finish();
								RegistActivity.mRegistInstance = null;
							}
							if (RegistAndLoginActivity.mRegistAndLoginInstance != null) {
								RegistAndLoginActivity.mRegistAndLoginInstance.finish();
								RegistAndLoginActivity.mRegistAndLoginInstance = null;
							}
							// Login finishes itself last, after MainActivity has been started.
							LoginActivity.this.finish();
						}
					});
				} else {
					 Toast.makeText(LoginActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				}
			}else{
				// Any result other than "ok" is shown to the user as a short toast: the server's
				// error text or the server-error message.
				Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}
}
