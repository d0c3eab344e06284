/*
 * Question entry screen with a buy-ball entry and a take-picture entry. A marker image is shown
 * only while the shared MyApplication.firstregist flag is 0; tapping the buy entry sets the flag
 * to 1 and hides the marker. When a picture result comes back with result code 2 and data, an
 * empty Message is sent to the hosting MainActivity's searchHandler.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

public class QuestionActivity extends Activity {

	private RelativeLayout mBuyBallRelativeLayout;
	private ImageView mTakePicktureImageView;
	
	//点击学生数 
	private ImageView mRoundImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question);
		init();
		setListener();
	}
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
	
	public void init(){
		mBuyBallRelativeLayout = (RelativeLayout) findViewById(R.id.question_buyballRelativeLayout);
		mTakePicktureImageView = (ImageView) findViewById(R.id.question_takepicktureImageView);
		mRoundImageView = (ImageView) findViewById(R.id.question_roundImageView);
		// A value of 0 shows the marker and any other value hides it; the value is read once,
		// here, on creation.
		if(MyApplication.firstregist == 0){
			// 暂时学生数可见
			mRoundImageView.setVisibility(View.VISIBLE);
		} else {
			// 暂时学生数不可见
			mRoundImageView.setVisibility(View.GONE);
		}
		
	}
	
	public void setListener(){
		// 购买微球
		mBuyBallRelativeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The shared flag is set before navigating, so later creations of this screen also
				// keep the marker hidden.
				MyApplication.firstregist = 1;
				// 暂时学生数不可见
				mRoundImageView.setVisibility(View.GONE);
				
				Intent intent = new Intent();
				intent.setClass(QuestionActivity.this, BuyBallActivity.class);
				// This extra tells BuyBallActivity which screen opened it.
				intent.putExtra("fromactivity", "questionactivity");
				QuestionActivity.this.startActivity(intent);
				
			}
		});
		
		//拍照提问
		mTakePicktureImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(QuestionActivity.this, TakePictureActivity.class);
				startActivityForResult(intent, 1);
			}
			
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 2) { //拍照或者图库回调值
			if (data != null) {
				// getParent must be the hosting MainActivity, otherwise the cast throws; the
				// message sent carries no what code or payload.
				MainActivity mainActivity = (MainActivity) getParent();
				
				Message message = new Message();
				
				mainActivity.searchHandler.sendMessage(message);

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
