/*
 * Runs a password-reset screen. The user enters an 11-digit phone number and requests a
 * verification code. The user then enters the code, either typed or filled in from an incoming
 * SMS, and a new 6–16 character password, and submits. onClick checks the input and starts one of
 * two AsyncTasks, which post JSON to the server and report the result by toast; a successful reset
 * saves the encrypted password and hands the phone number back to the caller. A worker thread
 * posts a tick to a main-thread Handler every second, and that Handler runs a 60-second countdown
 * on the code button, sharing index and isRun with the thread. Text watchers and focus listeners
 * keep the small clear icons and the submit button's background in step with the three fields.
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

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.MessageItem;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.push.SMSObserver;
import com.galravo.utils.DialogTool;
import com.galravo.utils.SMSConstant;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPWActivity extends Activity implements View.OnClickListener {
	
	private EditText mTelephoneEdt;
	private LinearLayout mBackLinearLayout;
	private EditText mCodeEdt;
	private Button mGetCodeBtn;
	private EditText mPassWordEdt;
	private Button mCommitBtn;
	/**
	 * Trimmed copies of the three fields, taken in onClick just before a task starts; the
	 * AsyncTasks read them on a worker thread, so they must be set before execute is called.
	 */
	private String mTelephone;
	private String mCode;
	private String mPassWord;
	/**
	 * Dialog for the reset request. onPreExecute creates one only while this is null, and
	 * onPostExecute cancels it and sets it back to null, so the next request can show a fresh one.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Same pattern as mProgressDialog, but for the code request, so the two requests can show
	 * their dialogs independently.
	 */
	private ProgressDialog mProgressDialog2;
	private static final int MSG_RESIZE = 1;
	/**
	 * Set true when a countdown starts and set false by the handler once index has reached zero;
	 * the tick thread keeps looping only while it is true.
	 */
	private volatile boolean isRun = false;
	/**
	 * Seconds left on the code button. It is set to 60 in daojishi and decremented only on the
	 * main thread, inside handler.
	 */
	private int index = 0;
	/** The newest countdown thread; an older one still asleep stops when it wakes. */
	private volatile Thread countThread;
	/**
	 * Values of arg1 that InputHandler checks: BIGGER hides every clear icon, and any other value
	 * shows the icon of the focused, non-empty field.
	 */
	private static final int BIGGER = 1;
    private static final int SMALLER = 2;
    private static final int HEIGHT_THREADHOLD = 30;
	/**
	 * Receives MSG_RESIZE messages on the main thread and updates the clear icons as InputHandler
	 * describes.
	 */
	private InputHandler mHandler = new InputHandler();
	/**
	 * Kept so that onDestroy can unregister the same observer instance that init registered.
	 */
	private SMSObserver mObserver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpw);
		init();
		setListener();
	}
	
	@Override
	protected void onResume() {
		// Tells the push library that this screen is in the foreground; onPause reports the
		// matching background event.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
	
	
	public void init(){
		ContentResolver cr = getContentResolver();
		// The observer hands each SMS it reads to SMSHandler, which may fill in mCodeEdt. The
		// observer is registered before the views are looked up, and stays registered until
		// onDestroy.
		mObserver = new SMSObserver(cr,new SMSHandler(ForgetPWActivity.this));
		// The second argument, true, also delivers changes to URIs beneath CONTENT_URI.
		cr.registerContentObserver(SMSConstant.CONTENT_URI, true, mObserver);
		
		mTelephoneEdt = (EditText) findViewById(R.id.forgetpw_telephoneEdt);
		mBackLinearLayout = (LinearLayout) findViewById(R.id.forgetpw_backLinearLayout);
		mCodeEdt = (EditText) findViewById(R.id.forgetpw_codeEdt);
		mGetCodeBtn = (Button) findViewById(R.id.forgetpw_getCodeBtn);
		mPassWordEdt = (EditText) findViewById(R.id.forgetpw_passwordEdt);
		mCommitBtn = (Button) findViewById(R.id.forgetpw_sendBtn);
	}
	
	public void setListener(){
		mBackLinearLayout.setOnClickListener(this);
		mGetCodeBtn.setOnClickListener(this);
		mCommitBtn.setOnClickListener(this);
		// Each watcher sets the submit button's active background only when the trimmed phone has
		// exactly 11 characters, the code is non-empty and the password has 6–16 characters. For
		// example, 13800000000, 4821 and abc123 qualify, while the same values with abc12 do not.
		mTelephoneEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// Hides all three clear icons first, so that only the icon for the field being
				// edited can reappear.
				findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				if(!("").equals(s)&&s!=null){
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
					if(s.length()==11){
						if(!("").equals(mCodeEdt.getText().toString().trim())&&mCodeEdt.getText().toString().trim()!=null){
							if(!("").equals(mPassWordEdt.getText().toString().trim())&&mPassWordEdt.getText().toString().trim()!=null){
								if(mPassWordEdt.getText().toString().trim().length()>=6&&mPassWordEdt.getText().toString().trim().length()<=16){
									mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackground);
								}else{
									mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
								}
							}
						}else{
							mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
						}
					}else{
						mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
					}
				}else{
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
					mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
				}
				// This check runs last and decides the icon from the trimmed text. A field holding
				// only spaces therefore ends with its icon hidden, whatever the branches above
				// did.
				if("".equals(mTelephoneEdt.getText().toString().trim())){
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				}else{
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		// Shows the clear icon only while the field has focus and holds non-blank text; losing
		// focus always hides it.
		mTelephoneEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if(!arg1){
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				}else{
					if(!("").equals(mTelephoneEdt.getText().toString().trim())){
						findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		mCodeEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				if(!("").equals(s)&&s!=null){
					findViewById(R.id.code_chaLinearLayout).setVisibility(View.VISIBLE);
					if(s.length()>0){
						if(!("").equals(mTelephoneEdt.getText().toString().trim())&&mTelephoneEdt.getText().toString().trim()!=null){
							if(mTelephoneEdt.getText().toString().trim().length()==11){
								if(!("").equals(mPassWordEdt.getText().toString().trim())&&mPassWordEdt.getText().toString().trim()!=null){
									if(mPassWordEdt.getText().toString().trim().length()>=6&&mPassWordEdt.getText().toString().trim().length()<=16){
										mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackground);
									}else{
										mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
									}
								}
							}else{
								mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
							}
						}else{
							mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
						}
					}else{
						mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
					}
				}else{
					findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
					mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
				}
				if("".equals(mCodeEdt.getText().toString().trim())){
					findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
				}else{
					findViewById(R.id.code_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		
		mCodeEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if(!arg1){
					findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
				}else{
					if(!("").equals(mCodeEdt.getText().toString().trim())){
						findViewById(R.id.code_chaLinearLayout).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		mPassWordEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				if(!(null==s)&&!("").equals(s)){
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.VISIBLE);
					if(s.length()>0){
						// Unlike the other two watchers, this one checks the password length
						// before the phone and code. The button is active only if all three checks
						// pass; any single failure sets the inactive background.
						if(mPassWordEdt.getText().toString().trim().length()>=6&&mPassWordEdt.getText().toString().trim().length()<=16){
							if(!("").equals(mTelephoneEdt.getText().toString().trim())&&mTelephoneEdt.getText().toString().trim()!=null){
								if(mTelephoneEdt.getText().toString().trim().length()==11){
									if(!("").equals(mCodeEdt.getText().toString().trim())&&mCodeEdt.getText().toString().trim()!=null){
										mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackground);
									}else{
										mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
									}
								}else{
									mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
								}
							}else{
								mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
							}
						}else{
							mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
						}
					}else{
						mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
					}
				}else{
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
					mCommitBtn.setBackgroundResource(R.drawable.regist_sendbtnbackgroundtwo);
				}
				if("".equals(mPassWordEdt.getText().toString().trim())){
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				}else{
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		
		mPassWordEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if(!arg1){
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				}else{
					if(!("").equals(mPassWordEdt.getText().toString().trim())){
						findViewById(R.id.psw_chaLinearLayout).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// The clear icons share onClick with the buttons, where each one empties its own field.
		// That change in turn fires the field's watcher, which hides the icon again.
		findViewById(R.id.phone_chaLinearLayout).setOnClickListener(this);
		findViewById(R.id.code_chaLinearLayout).setOnClickListener(this);
		findViewById(R.id.psw_chaLinearLayout).setOnClickListener(this);
		
	}
	
	
	@Override
	protected void onDestroy() {
		if(mObserver!=null){
			// Unregisters so the content resolver stops calling into this activity after it is
			// destroyed.
			getContentResolver().unregisterContentObserver(mObserver);
		}
		super.onDestroy();
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgetpw_backLinearLayout:
			finish();
			break;
		case R.id.phone_chaLinearLayout:
			mTelephoneEdt.setText("");
			break;
		case R.id.code_chaLinearLayout:
			mCodeEdt.setText("");
			break;
		// Requests a code only for a trimmed, 11-character number. The countdown starts even when
		// the network check fails, so the button stays disabled for about a minute in either case.
		case R.id.forgetpw_getCodeBtn:
			mTelephone = mTelephoneEdt.getText().toString().trim();
			if("".equals(mTelephone)){
				Toast.makeText(this, "亲，请输入手机号码！", Toast.LENGTH_SHORT).show();
				return;
			}
			if(mTelephone.length()==11){
				String message = Utils.checknetwork(this);
				if("OK".equals(message)){
					SendTast registTast = new SendTast();
					// Each request runs on a newly created cached thread pool rather than on
					// AsyncTask's shared serial executor.
					registTast.executeOnExecutor(Executors.newCachedThreadPool());
				}else{
					showToast();
				}
				daojishi();
			}else{
				Toast.makeText(this, "亲，手机号码必须是11位！", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case R.id.psw_chaLinearLayout:
			mPassWordEdt.setText("");
			break;
		// Checks run in this order: phone present, phone exactly 11 characters, code present,
		// password present, password 6–16 characters. The first failure shows its toast and stops.
		case R.id.forgetpw_sendBtn:
			mTelephone = mTelephoneEdt.getText().toString().trim();
			mCode = mCodeEdt.getText().toString().trim();
			mPassWord = mPassWordEdt.getText().toString().trim();
			
			if("".equals(mTelephone)){
				Toast.makeText(this, "亲，请输入手机号码！", Toast.LENGTH_SHORT).show();
				return;
			}
			if(mTelephone.length()==11){
				if("".equals(mCode)){
					Toast.makeText(this, "亲，请输入验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				if("".equals(mPassWord)){
					Toast.makeText(this, "亲，请输入密码", Toast.LENGTH_SHORT).show();
					return;
				}else{
					if(mPassWord.length()>=6&&mPassWord.length()<=16){
						// Hides the keyboard before the request so that the progress dialog and
						// toasts are not covered.
						hideSoftInput();
						String message = Utils.checknetwork(this);
						if("OK".equals(message)){
							RegistTast registTast = new RegistTast();
							registTast.executeOnExecutor(Executors.newCachedThreadPool());
						}else{
							showToast();
						}
					}else{
						Toast.makeText(ForgetPWActivity.this, "请输入6-16位密码", Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(this, "亲，手机号码必须是11位！", Toast.LENGTH_SHORT).show();
				return;
			}
			break;

		default:
			break;
		}
	}
	
	//信息提示
	public void showToast() {
		Toast toast = Toast.makeText(ForgetPWActivity.this, "网络不给力！",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	
	//收起键盘
	public void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Each call passes a different field's window token; since all three fields sit in the
		// same window, any one of these calls can close the keyboard.
		imm.hideSoftInputFromWindow(mTelephoneEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mCodeEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mPassWordEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	//倒计时
	public void daojishi(){
		// isRun must be true before the thread starts, or its loop test fails at once and no ticks
		// are posted.
		isRun = true;
		mGetCodeBtn.setEnabled(false);
		mGetCodeBtn.setBackgroundResource(R.drawable.identifying_getcodebtpress);
		index = 60;
		// Replacing countThread makes any older tick thread exit the next time it checks its loop
		// condition.
		countThread = new Thread(new MyThread());
		countThread.start();
	}
	
	//用于倒数计时
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Starting from 60, the first tick shows 59 and the sixtieth shows 0. The next
				// tick finds index at 0, re-enables the button, restores its text and clears
				// isRun, so the thread stops.
				if (index > 0){
					index--;
					 mGetCodeBtn.setText(index
								+ "秒后重新获取");
				}
				else {
					isRun = false;
					mGetCodeBtn
					.setEnabled(true);
					mGetCodeBtn.setBackgroundResource(R.drawable.getcodebtn_background);
					mGetCodeBtn.setText("获取验证码");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	//用于倒数计时线程
	public class MyThread implements Runnable {
		/**
		 * Loops only while isRun is true and this is the newest countdown thread. The handler
		 * clears isRun on the main thread, so one extra tick may be posted after the button resets.
		 */
		public void run() {
			// Sends a new Message every second; the handler runs it on the main thread, which owns
			// index and the button.
			while (isRun && countThread == Thread.currentThread()) {
				try {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}
	//根据 arg1 收起或显示清除叉叉图片
	class InputHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				// A small arg1 check: BIGGER clears every icon. Any other value shows an icon only
				// if its field both has focus and holds non-blank text.
				if (msg.arg1 == BIGGER) {
					findViewById(R.id.phone_chaLinearLayout).setVisibility(View.GONE);
					findViewById(R.id.code_chaLinearLayout).setVisibility(View.GONE);
					findViewById(R.id.psw_chaLinearLayout).setVisibility(View.GONE);
				} else {
					if(mTelephoneEdt.hasFocus()){
						if(mTelephoneEdt.getText().toString().trim().length()>0){
							findViewById(R.id.phone_chaLinearLayout).setVisibility(View.VISIBLE);
						}
					}
					if(mCodeEdt.hasFocus()){
						if(mCodeEdt.getText().toString().trim().length()>0){
							findViewById(R.id.code_chaLinearLayout).setVisibility(View.VISIBLE);
						}
					}
					if(mPassWordEdt.hasFocus()){
						if(mPassWordEdt.getText().toString().trim().length()>0){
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

	private class RegistTast extends AsyncTask<Void, Void, Integer> {

		private String isSuccess = "";
		String message = "";

		@Override
		protected void onPreExecute() {
			// Shows a dialog only if none is showing, so a second tap while a reset is pending
			// does not stack another dialog.
			if (mProgressDialog == null) {
				mProgressDialog = DialogTool.createProgressDialog(
						ForgetPWActivity.this, "正在重置密码,请稍后...");
				mProgressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			// The password is encrypted by Utils.encryption before sending. The same call is
			// repeated in onPostExecute to store the value locally.
			String password = Utils.encryption(mPassWord);

			Student student = new Student();
			student.setMobilePhone(mTelephone);
			student.setNewPassword(password);
			student.setCode(mCode);
			AjaxResponse ar = null;

			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String json = mapper.toJson(student);
			// 执行http请求
			String result = HttpRequest.forgetpassword(json);
			// An empty reply leaves ar null, and that is reported as the fixed server-error text
			// below.
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			// 判断请求结果
			if (ar != null) {
				if (ar.getSuccess()) {// 成功
					// "ok" is used as a success marker. On failure, isSuccess holds the server's
					// message, so onPostExecute can toast it directly.
					isSuccess = "ok";
					message = ar.getMessage();

				} else {// 失败
					isSuccess = ar.getMessage();
				}
			} else {
				isSuccess = "服务器异常";
			}

			// The Integer result is not used; all state passes to onPostExecute through isSuccess
			// and message.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if ("ok".equals(isSuccess)) {
				Toast.makeText(ForgetPWActivity.this, message,
						Toast.LENGTH_SHORT).show();
				
				// commit writes the shared preferences synchronously on the main thread before the
				// screen closes.
				MyApplication.mSharedPreferences.edit()
						.putString("password", Utils.encryption(mPassWord))
						.commit();
				if(MyApplication.mStudent!=null){
					MyApplication.mStudent.setPassword(Utils.encryption(mPassWord));
				}
				Intent intent = new Intent();
				intent.putExtra("telephone", mTelephone);
				// Result code 2 and the telephone extra let the calling activity fill in the phone
				// number it receives.
				ForgetPWActivity.this.setResult(2, intent);
				finish();
			} else {
				Toast.makeText(ForgetPWActivity.this, isSuccess,
						Toast.LENGTH_SHORT).show();
			}
			// The dialog is cancelled after both outcomes, success and failure, and reset to null
			// so that a later reset can show a new one.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}

			super.onPostExecute(result);
		}
	}
	private class SendTast extends AsyncTask<Void, Void, Integer> {

		private String isSuccess = "";
		String message = "";

		@Override
		protected void onPreExecute() {
			if (mProgressDialog2 == null) {
				mProgressDialog2 = DialogTool.createProgressDialog(
						ForgetPWActivity.this, "正在获取验证码...");
				mProgressDialog2.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			AjaxResponse ar = null;
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			Student student = new Student();
			student.setMobilePhone(mTelephone);
			String json = mapper.toJson(student);
			// 执行http请求
			String result = HttpRequest.code(json);
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			// 判断请求结果
			if (ar != null) {
				if (ar.getSuccess()) {// 成功
					isSuccess = "ok";
					message = ar.getMessage();

				} else {// 失败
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
				Toast.makeText(ForgetPWActivity.this, message,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ForgetPWActivity.this, isSuccess,Toast.LENGTH_SHORT).show();
			}
			if (mProgressDialog2 != null) {
				mProgressDialog2.cancel();
				mProgressDialog2 = null;
			}
			super.onPostExecute(result);
		}
	}
	//处理短信观察者传来的短信，自动填入验证码
	@SuppressLint("HandlerLeak")
	public class SMSHandler extends Handler {

		/**
		 * The context argument is ignored; the handler uses the outer activity's fields directly.
		 */
		public SMSHandler(Context context) {
		}

		@Override
		public void handleMessage(Message msg) {

			// msg.obj must be a MessageItem, because the cast throws on any other type.
			MessageItem mSmsMessageItem = (MessageItem) msg.obj;

			String content = mSmsMessageItem.getBody();
			
			//验证是否有这条信息
			if(!"".equals(content)&&content.contains("【示例公司】")){
				String regEx="[0-9]+";  
				Pattern p = Pattern.compile(regEx);  
				Matcher m = p.matcher(content);
				// Takes the first run of digits in the body, so a body reading "code 4821, valid 5
				// minutes" yields 4821. A body with no digits sets the field to an empty string.
				String code = m.find() ? m.group() : "";
				mCodeEdt.setText(code);
			}

		}
	}
}
