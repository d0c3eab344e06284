/*
 * Shows one picture, whose URL comes in the "url" extra, and closes when the picture or its
 * background is tapped. JPush is told when the screen resumes and pauses.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

/**
 * 查看问题图片，点击关闭
 */
public class ImageActivity extends Activity implements OnClickListener {
	private LinearLayout mImageLinearLayout;
	private ImageView mZoomImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		mImageLinearLayout = (LinearLayout) findViewById(R.id.image_linearlayout);
		mZoomImageView = (ImageView) findViewById(R.id.zoomView);
		// Both views share onClick, so a tap on either one finishes the screen.
		mImageLinearLayout.setOnClickListener(this);
		mZoomImageView.setOnClickListener(this);
		// Its own loader: the list's one caps pictures at a third of the screen.
		new BitmapUtils(this).configDefaultLoadingImage(R.drawable.answer_moren3)
				.configDefaultLoadFailedImage(R.drawable.answer_moren3)
				.display(mZoomImageView, getIntent().getStringExtra("url"), new SimpleBitmapLoadCallBack<ImageView>());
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
	public void onClick(View v) {
		// Returns to the screen that opened this one and passes nothing back.
		finish();
	}
}
