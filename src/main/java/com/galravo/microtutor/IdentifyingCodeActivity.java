/*
 * Handles the step of sign-up where the user enters an SMS verification code and a password for
 * the phone number passed in the launching intent. A content observer on SMS fills in the code
 * when a tagged message arrives, and a 60-second countdown keeps the get-code button disabled
 * between requests. On commit, RegistTast registers the account and then starts LoginTast.
 * LoginTast logs in, sets a push alias, saves the profile to shared preferences, and opens
 * MainActivity after closing the earlier login and registration screens. The background tasks read
 * mTelephone, mCode and mPassWord from the activity, so these must be set before a task runs.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.MessageItem;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.push.SMSObserver;
import com.galravo.utils.DialogTool;
import com.galravo.utils.SMSConstant;
import com.galravo.utils.Utils;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One onClick dispatches by view id for the back area, the get-code button, the two clear controls
 * and commit. onCreate calls getIntentData, init and setListener in that order, because
 * setListener uses the views that init looks up.
 */
@SuppressLint("NewApi")
public class IdentifyingCodeActivity extends Activity implements
		View.OnClickListener {
	private LinearLayout mBackLinearLayout;
	private EditText mCodeEdt;
	private Button mGetCodeBtn;
	private EditText mPassWordEdt;
	private Button mCommitBtn;
	/**
	 * mProgressDialog belongs to RegistTast only. mProgressDialog2 is shared by SendTast and
	 * LoginTast, and each creates it only when it is null, so a dialog already on screen is reused
	 * and is canceled by whichever of those tasks finishes first.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog mProgressDialog2;
	/**
	 * Read from the intent's "telephone" extra. It is sent as the username for registration and
	 * login, as mobilePhone when requesting a code, and saved as username after login.
	 */
	private String mTelephone;
	/**
	 * mCode and mPassWord are captured, trimmed, only when commit passes validation; RegistTast
	 * and LoginTast then read them on background threads.
	 */
	private String mCode;
	private String mPassWord;
	private SMSObserver mObserver;
	/**
	 * Set in init and cleared in onDestroy only while it still points at this instance, so an
	 * older instance being destroyed never clears a newer one's handle.
	 */
	public static Activity mIdentifyingCodeInstance;
	private static final int HEIGHT_THREADHOLD = 30;
	private static final int SMALLER = 2; // 小
	private static final int BIGGER = 1; // 大
	private static final int MSG_RESIZE = 1;
	private InputHandler mHandler = new InputHandler();

	/**
	 * Views may only be changed on the main thread, and MyThread runs on its own thread, so every
	 * button update for the countdown happens here; clearing isRun here is what ends MyThread's
	 * loop.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (index > 0) {
					index--;
					mGetCodeBtn.setText((index) + "秒后重新获取");
				} else {
					isRun = false;
					mGetCodeBtn.setEnabled(true);
					mGetCodeBtn
							.setBackgroundResource(R.drawable.getcodebtn_background);
					mGetCodeBtn.setText("获取验证码");
				}

				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identifyingcode);
		getIntentData();
		init();
		setListener();
		// Starting the countdown at once keeps the get-code button disabled for the first 60
		// seconds after the screen opens.
		daojishi();
		// The activity is added here and passed to moveActivity in onDestroy; both calls are
		// skipped while MyApplication.instance is null.
		if (null != MyApplication.instance) {
			MyApplication.instance.addActivity(this);
		}
	}

	protected void onResume() {
		// JPush's per-activity calls are paired, with onResume here and onPause in onPause;
		// resumePush also restarts delivery if push was stopped.
		JPushInterface.onResume(this);
		JPushInterface.resumePush(getApplicationContext());
		super.onResume();
	}

	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	public void getIntentData() {
		mTelephone = this.getIntent().getStringExtra("telephone");
	}

	public void init() {
		mIdentifyingCodeInstance = this;
		// With notifyForDescendants true, changes under SMSConstant.CONTENT_URI and its child URIs
		// are reported. The SMSHandler given to the observer reads a MessageItem from each message
		// and fills the code field, and onDestroy unregisters the observer.
		ContentResolver resolver = this.getContentResolver();
		mObserver = new SMSObserver(resolver, new SMSHandler(this));
		resolver.registerContentObserver(SMSConstant.CONTENT_URI, true,
				mObserver);
		mBackLinearLayout = (LinearLayout) findViewById(R.id.identifyingcode_backLinearLayout);
		mCodeEdt = (EditText) findViewById(R.id.identifyingcode_codeEdt);
		mGetCodeBtn = (Button) findViewById(R.id.identifyingcode_getCodeBtn);
		mPassWordEdt = (EditText) findViewById(R.id.identifyingcode_passwordEdt);
		mCommitBtn = (Button) findViewById(R.id.identifyingcode_sendBtn);

	}

	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		mGetCodeBtn.setOnClickListener(this);
		mCommitBtn.setOnClickListener(this);
		// Every edit first hides both clear controls, so typing in the code field also hides the
		// password's control. The final trimmed-text check sets what stays visible: "  " leaves
		// the code control hidden, while "12" shows it.
		mCodeEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				findViewById(R.id.identifycode_chaLinearLayout).setVisibility(
						View.GONE);

				findViewById(R.id.identifyingcode_chaLinearLayout)
						.setVisibility(View.GONE);

				if (!"".equals(s) && null != s) {
					findViewById(R.id.identifycode_chaLinearLayout)
							.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.identifycode_chaLinearLayout)
							.setVisibility(View.GONE);
				}
				if ("".equals(mCodeEdt.getText().toString().trim())) {
					findViewById(R.id.identifycode_chaLinearLayout)
							.setVisibility(View.GONE);

				} else {
					findViewById(R.id.identifycode_chaLinearLayout)
							.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Only the focused field can show its clear control: losing focus hides it, and gaining
		// focus shows it only when the field already holds non-blank text.
		mCodeEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					findViewById(R.id.identifycode_chaLinearLayout)
							.setVisibility(View.GONE);

				} else {
					if (!"".equals(mCodeEdt.getText().toString().trim())) {
						findViewById(R.id.identifycode_chaLinearLayout)
								.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Works like the code field's watcher but for the password: any edit hides both controls,
		// and then the password control comes back only if the trimmed password is non-empty.
		mPassWordEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				findViewById(R.id.identifycode_chaLinearLayout).setVisibility(
						View.GONE);

				findViewById(R.id.identifyingcode_chaLinearLayout)
						.setVisibility(View.GONE);

				if (null != s && !"".equals(s)) {
					findViewById(R.id.identifyingcode_chaLinearLayout)
							.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.identifyingcode_chaLinearLayout)
							.setVisibility(View.GONE);
				}
				if ("".equals(mPassWordEdt.getText().toString().trim())) {
					findViewById(R.id.identifyingcode_chaLinearLayout)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.identifyingcode_chaLinearLayout)
							.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mPassWordEdt
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							findViewById(
									R.id.identifyingcode_chaLinearLayout)
									.setVisibility(View.GONE);
						} else {
							if (!"".equals(mPassWordEdt.getText()
									.toString().trim())) {
								findViewById(
										R.id.identifyingcode_chaLinearLayout)
										.setVisibility(View.VISIBLE);
							}
						}
					}
				});
		// Both clear controls go to onClick, which empties the matching field; that edit fires the
		// watcher, which hides the control again.
		findViewById(R.id.identifycode_chaLinearLayout).setOnClickListener(
				this);
		findViewById(R.id.identifyingcode_chaLinearLayout).setOnClickListener(
				this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.identifyingcode_backLinearLayout:

			finish();
			break;

		// The countdown restarts on every tap, even when the network check fails and no request is
		// sent.
		case R.id.identifyingcode_getCodeBtn:
			String string = Utils.checknetwork(this);
			if ("OK".equals(string)) {
				SendTast registTast = new SendTast();
				// Each task runs on its own new cached thread pool instead of AsyncTask's shared
				// serial executor, so it does not wait behind other tasks.
				registTast.executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				showToast();
			}
			daojishi();

			break;

		case R.id.identifycode_chaLinearLayout:
			mCodeEdt.setText("");
			break;


		case R.id.identifyingcode_chaLinearLayout:
			this.mPassWordEdt.setText("");

			break;

		// Checks run in order and stop at the first failure: empty code, then empty password, then
		// a trimmed length outside 6 to 16. For example, "abc12" (5 characters) fails and "abcdef"
		// (6) passes.
		case R.id.identifyingcode_sendBtn:
			mCode = mCodeEdt.getText().toString().trim();
			mPassWord = mPassWordEdt.getText().toString().trim();
			if ("".equals(mCode)) {
				Toast.makeText(this, "亲,请输入验证码", Toast.LENGTH_SHORT).show();
			} else if ("".equals(mPassWord)) {
				Toast.makeText(this, "亲,请输入密码", Toast.LENGTH_SHORT).show();
			} else if (mPassWord.length() < 6 || mPassWord.length() > 16) {
				Toast.makeText(this, "请输入6-16位密码", Toast.LENGTH_SHORT).show();
			} else {
				// The keyboard is hidden before the progress dialog appears.
				hideSoftInput();

				String result = Utils.checknetwork(this);
				if ("OK".equals(result)) {
					RegistTast regist = new RegistTast();
					regist.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					showToast();
				}
			}
			break;
		}

	}

	public void showToast() {
		Toast toast = Toast.makeText(this, "网络不给力！", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void hideSoftInput() {
		// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCodeEdt.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mPassWordEdt.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

	}

	/**
	 * isRun is volatile because MyThread reads it while the main-thread handler clears it; index
	 * is read and written only on the main thread, in daojishi and the handler.
	 */
	private volatile boolean isRun = false;
	private int index = 0;
	/** The newest countdown thread; an older one still asleep stops when it wakes. */
	private volatile Thread countThread;

	/**
	 * Calling this during a countdown restarts it from 60 instead of adding a second ticker,
	 * because the new thread replaces countThread. isRun is set before the thread starts, so its
	 * loop is entered.
	 */
	public void daojishi() {
		isRun = true;
		mGetCodeBtn.setEnabled(false);
		index = 60;
		Thread th = new Thread(new MyThread());
		countThread = th;
		th.start();
	}

	/**
	 * Posts message 1 at once, then every 1000 ms while isRun holds and it is the newest
	 * countdown thread. Starting from index 60, the first post shows 59, the post at about 59 s
	 * shows 0, and the post at about 60 s re-enables the button.
	 */
	public class MyThread implements Runnable {

		public void run() {
			while (isRun && countThread == Thread.currentThread()) {
				try {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					// Any exception, including an interrupt during sleep, is ignored, and the loop
					// tests its condition again.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * MSG_RESIZE with arg1 BIGGER hides both clear controls. Any other arg1 re-shows the
	 * control of the focused field if it holds non-blank text.
	 */
	class InputHandler extends Handler {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					findViewById(R.id.identifycode_chaLinearLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.identifyingcode_chaLinearLayout)
							.setVisibility(View.GONE);
				} else {
					if (mCodeEdt.hasFocus()
							&& mCodeEdt.getText().toString().trim().length() > 0) {
						findViewById(R.id.identifycode_chaLinearLayout)
								.setVisibility(View.VISIBLE);
					}
					if (mPassWordEdt.hasFocus()
							&& mPassWordEdt.getText().toString().trim()
									.length() > 0) {
						findViewById(R.id.identifyingcode_chaLinearLayout)
								.setVisibility(View.VISIBLE);
					}
				}

				break;
			}
			super.handleMessage(msg);
		}

	}

	@SuppressLint("HandlerLeak")
	public class SMSHandler extends Handler {

		/**
		 * The context argument is not kept.
		 */
		public SMSHandler(Context context) {
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a MessageItem; any other type throws ClassCastException.
			MessageItem item = (MessageItem) msg.obj;
			String body = item.getBody();
			// only messages carrying the sender tag are taken as verification SMS
			if (!"".equals(body) && body.contains("【示例平台】")) {
				// The first run of digits is the code: "code 4821, valid 5 min" fills in "4821".
				String regEx = "[0-9]+";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(body);
				String code = m.find() ? m.group() : "";
				// With no digits in the body the field is set to empty text. Otherwise the new
				// text fires the code watcher, which shows the clear control whether or not the
				// field has focus.
				mCodeEdt.setText(code);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops later SMS changes from reaching SMSHandler, which writes into
		// this activity's views.
		if (mObserver != null) {
			this.getContentResolver().unregisterContentObserver(mObserver);
		}
		super.onDestroy();
		if (null != MyApplication.instance) {
			MyApplication.instance.moveActivity(this);
		}
		if (mIdentifyingCodeInstance == this) {
			mIdentifyingCodeInstance = null;
		}
	}

	/**
	 * Registers the phone number with the code and the Utils.encryption form of the password. The
	 * Integer result is always null; the outcome goes through isSuccess, which doInBackground sets
	 * and onPostExecute reads on the main thread.
	 */
	private class RegistTast extends AsyncTask<Void, Void, Integer> {
		private String isSuccess = "";

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = DialogTool
						.createProgressDialog(IdentifyingCodeActivity.this,
								"正在注册,请稍后...");
				mProgressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {

			String password = Utils.encryption(mPassWord);
			Student s = new Student();
			s.setCode(mCode);
			s.setUsername(mTelephone);
			s.setPassword(password);
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String json = mapper.toJson(s);
			String result = HttpRequest.Reg(json);
			AjaxResponse ar = null;
			// An empty response, or a parse that yields null, leads to the fixed server-error
			// text; a response without success gives the server's message.
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					isSuccess = "ok";
				} else {
					isSuccess = ar.getMessage();
				}
			} else {
				isSuccess = "服务器异常";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only the exact value "ok", set on success, starts login; any other value is shown as
			// a toast.
			if ("ok".equals(isSuccess)) {
				String string = Utils.checknetwork(IdentifyingCodeActivity.this);
				if ("OK".equals(string)) {
					LoginTast loginTast = new LoginTast();
					loginTast.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					showToast();
				}
			} else {
				Toast.makeText(IdentifyingCodeActivity.this, isSuccess,
						Toast.LENGTH_SHORT).show();

			}
			// Setting the field to null lets the next RegistTast's onPreExecute create and show a
			// new dialog.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Logs in with the same phone number and encrypted password. It returns "ok" only when the
	 * response succeeds and carries a Student; otherwise it returns the server's error or the
	 * fixed server-error text.
	 */
	private class LoginTast extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			if (mProgressDialog2 == null) {
				mProgressDialog2 = new ProgressDialog(
						IdentifyingCodeActivity.this);
				mProgressDialog2.setMessage("请稍后...");
				mProgressDialog2.setCancelable(false);
				mProgressDialog2.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			String password = Utils.encryption(mPassWord);
			// The timestamp is stored in MyApplication.mDate here, on the background thread, and
			// onPostExecute reads it again to build the alias from the username followed by mDate,
			// so both the login call and the alias use the same value.
			MyApplication.mDate = System.currentTimeMillis() + "";
			String json = HttpRequest.stuLogin(mTelephone, password, mTelephone
					+ MyApplication.mDate);
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			AjaxResponse ar = null;
			if (!"".equals(json)) {
				ar = mapper.fromJson(json, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					// getData must return a Student or the cast throws; a success that carries no
					// data counts as a server error.
					MyApplication.mStudent = (Student) ar.getData();
					if (MyApplication.mStudent != null) {
						result = "ok";
					} else {
						result = "服务器异常";
					}
				} else {
					// A failed login reports getError, while RegistTast and SendTast report
					// getMessage.
					result = ar.getError();
				}
			} else {
				result = "服务器异常";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog2 != null) {
				mProgressDialog2.cancel();
				mProgressDialog2 = null;
			}
			// There are three outcomes. "ok" with a student id sets the push alias and leaves all
			// saving and navigation to its callback; "ok" without an id, or any failure, closes
			// the registration and login screens and opens LoginActivity again.
			if ("ok".equals(result)) {
				if (MyApplication.mStudent != null
						&& null != MyApplication.mStudent.getId()) {
					JPushInterface.init(getApplicationContext());

					// The callback does not check the result code arg0, so the login is saved and
					// MainActivity opens whatever the alias call reports.
					JPushInterface.setAlias(IdentifyingCodeActivity.this,
							MyApplication.mStudent.getUsername()
									+ MyApplication.mDate, new TagAliasCallback() {

								@Override
								public void gotResult(int arg0, String arg1,
										Set<String> arg2) {
									// Each profile value falls back to empty text when it is null
									// or empty, so every key written below gets a non-null string.
									String birthday = "";
									String nickname = "";
									String school = "";
									String sex = "";
									String headImage = "";
									String grade="";
									String mobilePhone="";
									if (MyApplication.mStudent.getBirthday() != null
											&& !"".equals(MyApplication.mStudent
													.getBirthday())) {
										birthday = MyApplication.mStudent
												.getBirthday();
									}
									if (MyApplication.mStudent.getName() != null
											&& !"".equals(MyApplication.mStudent
													.getName())) {
										nickname = MyApplication.mStudent
												.getName();
									}
									if (MyApplication.mStudent.getSchool() != null
											&& !"".equals(MyApplication.mStudent
													.getSchool())) {
										school = MyApplication.mStudent
												.getSchool();
									}
									if (MyApplication.mStudent.getSex() != null
											&& !"".equals(MyApplication.mStudent
													.getSex())) {
										sex = MyApplication.mStudent.getSex();
									}
									if (MyApplication.mStudent.getHeadImage() != null
											&& !"".equals(MyApplication.mStudent
													.getHeadImage())) {
										headImage = MyApplication.mStudent
												.getHeadImage();
									}
									if (MyApplication.mStudent.getGrade() != null&&!"".equals(MyApplication.mStudent
													.getGrade())) {
										grade = MyApplication.mStudent
												.getGrade();
									}
									if (MyApplication.mStudent.getMobilePhone()!= null&&!"".equals(MyApplication.mStudent
										.getMobilePhone())) {
										mobilePhone = MyApplication.mStudent.getMobilePhone();
									}
									// commit writes synchronously, so these values are saved
									// before MainActivity starts; the stored password is the same
									// Utils.encryption output that was sent to the server.
									MyApplication.mSharedPreferences
											.edit()
											.putBoolean("isLogin", true)
											.putString("stuId",
													MyApplication.mStudent
															.getId())
											.putString("nickname", nickname)
											.putString("username", mTelephone)
											.putString(
													"password",
													Utils.encryption(mPassWord))
											.putString("headImage", headImage)
											.putString("sex", sex)
											.putString("birthday", birthday)
											.putString("school", school)
											.putString("grade", grade)
											.putString("mobilePhone", mobilePhone)
											.commit();
									MyApplication.firstregist = 0;
									Intent i = new Intent();
									i.setClass(IdentifyingCodeActivity.this,
											MainActivity.class);
									startActivity(i);
									// Finishing the earlier login and registration screens and
									// clearing their static handles, then this one, removes the
									// whole sign-up flow from the back stack under MainActivity.
									if (LoginActivity.mLoginInstance != null) {
										LoginActivity.mLoginInstance.finish();
										LoginActivity.mLoginInstance = null;
									}
									if (RegistActivity.mRegistInstance != null) {
										RegistActivity.mRegistInstance.finish();
										RegistActivity.mRegistInstance = null;
									}
									if (RegistAndLoginActivity.mRegistAndLoginInstance != null) {
										RegistAndLoginActivity.mRegistAndLoginInstance
												.finish();
										RegistAndLoginActivity.mRegistAndLoginInstance = null;
									}
									IdentifyingCodeActivity.this.finish();
								}
							});

				} else {
					// The account exists but no student id came back, so the user is sent to a
					// fresh LoginActivity instead.
					if (RegistActivity.mRegistInstance != null) {
						RegistActivity.mRegistInstance.finish();
						RegistActivity.mRegistInstance = null;
					}
					if (LoginActivity.mLoginInstance != null) {
						LoginActivity.mLoginInstance.finish();
						LoginActivity.mLoginInstance = null;
					}
					Intent intent = new Intent();
					intent.setClass(IdentifyingCodeActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				if (RegistActivity.mRegistInstance != null) {
					RegistActivity.mRegistInstance.finish();
					RegistActivity.mRegistInstance = null;
				}
				if (LoginActivity.mLoginInstance != null) {
					LoginActivity.mLoginInstance.finish();
					LoginActivity.mLoginInstance = null;
				}
				Intent intent = new Intent();
				intent.setClass(IdentifyingCodeActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();

			}
			super.onPostExecute(result);
		}

	}
	/**
	 * Asks the server to send a code to mTelephone. On success the toast shows the server's
	 * message; otherwise it shows the failure message or the fixed server-error text.
	 */
	private class SendTast extends AsyncTask<Void, Void, Integer> {
		private String isSuccess = "";
		String message = "";

		@Override
		protected void onPreExecute() {
			if (mProgressDialog2 == null) {
				mProgressDialog2 = DialogTool
						.createProgressDialog(IdentifyingCodeActivity.this,
								"正在卖力获取...");
				mProgressDialog2.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {

			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			Student student = new Student();
			student.setMobilePhone(mTelephone);
			String json = mapper.toJson(student);
			String result = HttpRequest.code(json);
			AjaxResponse ar = null;
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					isSuccess = "ok";
					message = ar.getMessage();
				} else {
					isSuccess = ar.getMessage();
				}
			} else {
				isSuccess = "服务器异常";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if ("ok".equals(isSuccess)) {
				Toast.makeText(IdentifyingCodeActivity.this, message,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(IdentifyingCodeActivity.this, isSuccess,
						Toast.LENGTH_SHORT).show();

			}
			// Cancelling and nulling the shared dialog here also closes one that LoginTast may
			// have opened, since both tasks use mProgressDialog2.
			if (mProgressDialog2 != null) {
				mProgressDialog2.cancel();
				mProgressDialog2 = null;
			}
			super.onPostExecute(result);
		}
	}

}
