/*
 * Shows two guide pages in a ViewFlipper, and a tap on the flipper shows the next page. The guide
 * button stores guridflag as "true" in the shared preferences, then replaces this screen with
 * LogoActivity.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ViewFlipper;

/**
 * 引导界面：首次运行时显示，完成后记下 guridflag 并进入 LogoActivity
 */
public class GuridActivity extends Activity {

	private ViewFlipper mViewPager;
	private Button mGuridBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gurid);
		init();
	}

	public void init() {
		mViewPager = (ViewFlipper) findViewById(R.id.gurid__viewpager);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Pages are inflated without a parent, so the flipper gives them its own layout params.
		mViewPager.addView(inflater.inflate(R.layout.gurid_pager1, null));
		mViewPager.addView(inflater.inflate(R.layout.gurid_pager3, null));
		// 点击页面翻到下一页
		mViewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.showNext();
			}
		});
		// Looked up only after both pages are added, because the button lives in one of their
		// layouts.
		mGuridBtn = (Button) mViewPager.findViewById(R.id.gurid_btn);
		mGuridBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before LogoActivity starts.
				MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
				Intent intent = new Intent();
				intent.setClass(GuridActivity.this, LogoActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
