/*
 * Registration screen that takes an 11-character phone number, prefilled from the device's line
 * number, and checks it with the server in two steps before handing over to code entry. A valid
 * Register click runs UserNameIfExistTast, which sends the number as a username. A successful
 * reply starts SendTast, which sends it as a mobile phone number to request a verification code. A
 * successful reply from that opens IdentifyingCodeActivity for request code 1. When that activity
 * returns data, this screen passes the number back to its own caller and finishes. The number is
 * shared through mTelephone, which the click handler writes before either task reads it on a
 * background thread.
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
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DialogTool;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;

/**
 * 注册
 */
public class RegistActivity extends Activity implements OnClickListener {
	/**
	 * Set to the current instance in init so other code can reach this screen; onDestroy clears it
	 * only if it still points at the instance being destroyed, so destroying an older instance
	 * leaves a newer one in place.
	 */
	public static Activity mRegistInstance;
	private static final int HEIGHT_THREADHOLD = 30;// 临界值
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private LinearLayout mBackLinearLayout;
	private Button mRegistBtn;
	private EditText mTelephoneEdt;
	// 临时的变量，保存注册的手机号码
	private String mTelephone;
	/**
	 * Progress dialog for SendTast; it is created only while null and is nulled after cancelling,
	 * so each task run builds a fresh dialog.
	 */
	private ProgressDialog mProgressDialog;
	// 检查本次注册的手机号码时的进度框
	private ProgressDialog mProgressDialog2;

	/**
	 * Handles MSG_RESIZE messages whose arg1 is BIGGER or SMALLER by hiding or showing the clear
	 * button.
	 */
	private InputHandler mHandler = new InputHandler();
	private static final int MSG_RESIZE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		init();
		setListener();
		// The application-level registration is undone by moveActivity in onDestroy.
		if (MyApplication.instance != null) {
			MyApplication.instance.addActivity(this);
		}
	}

	/**
	 * 统计第二步 onPause()方法中调用如下代码。
	 */
	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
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
	 * 初始化
	 */
	public void init() {
		mRegistInstance = this;
		TelephonyManager tm = (TelephonyManager) mRegistInstance
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The line number may be null, empty or carry a prefix; a longer value keeps only its last
		// 11 characters, so a 14-character value with a three-character country prefix becomes the
		// bare 11-character number.
		String phoneId = tm.getLine1Number();
		if (phoneId != null && !"".equals(phoneId) && phoneId.length() > 11) {
			phoneId = phoneId
					.substring(phoneId.length() - 11, phoneId.length());
		}
		mBackLinearLayout = (LinearLayout) findViewById(R.id.regist_backLinearLayout);
		mTelephoneEdt = (EditText) findViewById(R.id.regist_usernameEdt);
		mTelephoneEdt.setText(phoneId);
		mRegistBtn = (Button) findViewById(R.id.regist_registBtn);
	}

	/**
	 * 设置监听器
	 */
	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		mRegistBtn.setOnClickListener(this);
		mTelephoneEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is visible only while the trimmed text is non-empty, so
				// whitespace alone counts as empty.
				if ("".equals(mTelephoneEdt.getText().toString().trim())) {
					findViewById(R.id.regist_chaLinearLayout).setVisibility(
							View.GONE);
				} else {
					findViewById(R.id.regist_chaLinearLayout).setVisibility(
							View.VISIBLE);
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
		findViewById(R.id.regist_chaLinearLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the text fires onTextChanged above, which then hides this same
						// button.
						mTelephoneEdt.setText("");
					}
				});

	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.regist_backLinearLayout:
			finish();
			break;
		case R.id.regist_registBtn:
			// The number is validated only for being non-empty and exactly 11 characters long;
			// digits are not checked. It is stored in the field so both tasks and onActivityResult
			// use this same value.
			mTelephone = mTelephoneEdt.getText().toString().trim();
			if (!"".equals(mTelephone)) {
				if (mTelephone.length() == 11) {
					hideSoftInput();
					// Any result other than "OK" shows the network toast without contacting the
					// server.
					String message = Utils.checknetwork(this);
					if ("OK".equals(message)) {
						UserNameIfExistTast registTast = new UserNameIfExistTast();
						// executeOnExecutor with a new cached pool per click runs the task outside
						// AsyncTask's default serial queue; this call is what the NewApi
						// suppression covers.
						registTast.executeOnExecutor(Executors
								.newCachedThreadPool());
					} else {
						showToast();
					}
				} else {
					Toast toast = Toast.makeText(this, "亲,手机号码必须是11位！",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, "亲,请输入手机号码!",
						Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		}
	}

	public void showToast() {
		Toast toast = Toast.makeText(this, "网络不给力！", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * 隐藏输入法(收起软键盘)
	 */
	public void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.mTelephoneEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);      
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the launch in SendTast. Only non-null data is required and the
		// result code is ignored; the caller then gets the number under "telephone" with result
		// code 1.
		if (requestCode == 1 && data != null) {
			Intent intent = new Intent();
			intent.putExtra("telephone", mTelephone);
			setResult(1, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 发送验证码
	private class SendTast extends AsyncTask<Void, Void, Integer> {
		/**
		 * Holds "ok" on success, the server's message on refusal, or fixed server-error text when
		 * there is no response. It is written in doInBackground and read in onPostExecute; the
		 * Integer result is always null.
		 */
		private String isSuccess = "";

		@Override
		protected void onPreExecute() {
			// While a dialog is already showing, a second run reuses it instead of stacking
			// another.
			if (mProgressDialog == null) {
				mProgressDialog = DialogTool.createProgressDialog(
						RegistActivity.this, "正在查询,请稍后...");
				mProgressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			Student student = new Student();
			student.setMobilePhone(mTelephone);
			String json = mapper.toJson(student);
			// An empty response leaves ar null, which leads to the server-error text.
			String result = HttpRequest.code(json);
			AjaxResponse ar = null;
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {// 成功
					isSuccess = "ok";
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
				Intent mIntent = new Intent(RegistActivity.this,
						IdentifyingCodeActivity.class);
				mIntent.putExtra("telephone", mTelephone);
				startActivityForResult(mIntent, 1);
			} else {
				Toast.makeText(RegistActivity.this, isSuccess,
						Toast.LENGTH_SHORT).show();
			}
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 检查用户名是否已存在
	 * 
	 */
	private class UserNameIfExistTast extends AsyncTask<Void, Void, Integer> {
		/**
		 * Same result convention as SendTast; here a successful reply is what allows registration
		 * to go on to the code request.
		 */
		private String isSuccess = "";

		@Override
		protected void onPreExecute() {
			if (mProgressDialog2 == null) {
				mProgressDialog2 = DialogTool.createProgressDialog(
						RegistActivity.this, "正在查询,请稍后...");
				mProgressDialog2.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			Student student = new Student();
			student.setUsername(mTelephone);

			String json = mapper.toJson(student);
			String result = HttpRequest.usernameifexist(json);
			AjaxResponse ar = null;
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {// 成功
					isSuccess = "ok";
				} else {// 失败
					isSuccess = ar.getMessage();
				}
			} else {
				isSuccess = "服务器异常";
			}
			return null;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(Integer result) {
			if ("ok".equals(isSuccess)) {
				// The network is checked again because conditions may have changed while the query
				// ran.
				String message = Utils.checknetwork(RegistActivity.this);
				if ("OK".equals(message)) {
					SendTast registTast = new SendTast();
					registTast.executeOnExecutor(Executors
							.newCachedThreadPool());
				} else {
					showToast();
				}

			} else {
				Toast.makeText(RegistActivity.this, isSuccess,
						Toast.LENGTH_SHORT).show();
			}
			// This dialog closes only after SendTast has been started, and SendTast uses its own
			// dialog field, so its progress dialog can appear before this one goes away.
			if (mProgressDialog2 != null) {
				mProgressDialog2.cancel();
				mProgressDialog2 = null;
			}
			super.onPostExecute(result);
		}
	}

	class InputHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				// BIGGER hides the clear button; any other arg1 shows it only when the field holds
				// text.
				if (msg.arg1 == BIGGER) {// 变大（隐藏软键盘）
					findViewById(R.id.regist_chaLinearLayout).setVisibility(
							View.GONE);
				} else {
					if (mTelephoneEdt.getText().toString().trim().length() > 0) {// 变小（显示软键盘）
						findViewById(R.id.regist_chaLinearLayout)
								.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MyApplication.instance != null) {
			MyApplication.instance.moveActivity(this);
		}
		if (mRegistInstance == this) {
			mRegistInstance = null;
		}
	}

}
