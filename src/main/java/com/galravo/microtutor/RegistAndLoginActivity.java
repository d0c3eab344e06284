/*
 * Shows the choice between registering and logging in. Each button starts RegistActivity or
 * LoginActivity, and this screen stays beneath it. The instance is kept in a static field so that
 * a later screen can finish it once login or registration succeeds. JPush is told of every resume
 * and pause.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

/**
 * 注册或登录选择
 */
public class RegistAndLoginActivity extends Activity implements OnClickListener {

	/** 登录或注册成功后由其他界面关闭 */
	public static Activity mRegistAndLoginInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registandlogin);
		mRegistAndLoginInstance = this;
		findViewById(R.id.registandlogin_registBtn).setOnClickListener(this);
		findViewById(R.id.registandlogin_loginBtn).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only while it still points here, so a newer instance created before
		// this one is destroyed stays reachable.
		if (mRegistAndLoginInstance == this) {
			mRegistAndLoginInstance = null;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.registandlogin_registBtn:// 注册
			intent.setClass(RegistAndLoginActivity.this, RegistActivity.class);
			break;
		case R.id.registandlogin_loginBtn:// 登录
			intent.setClass(RegistAndLoginActivity.this, LoginActivity.class);
			break;
		default:
			return;
		}
		startActivity(intent);
	}
}
