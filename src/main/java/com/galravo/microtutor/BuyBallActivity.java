/*
 * Lists five ball packages and starts a payment for the one tapped. Labels, prices and buttons are
 * matched by index across PreferentialType.values(), PRICES, BUTTON_IDS and TEXT_IDS, so all four
 * must keep the same length and order. A tap checks the network, builds an order string for
 * MyApplication.mStudent and runs PayTask off the main thread; the toast only reports what the
 * payment screen returned. The credited balance comes later through updateDisplay, which is why
 * the activity publishes itself in the static instance while it lives.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.galravo.entity.PreferentialType;
import com.galravo.httprequest.FixedVariable;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;

/**
 * 购买微球
 */
public class BuyBallActivity extends Activity implements OnClickListener {
	/**
	 * Set in init and cleared in onDestroy only if it still points here, so destroying an older
	 * instance does not wipe a newer one.
	 */
	public static BuyBallActivity instance;
	// Package prices in yuan, in the order of PreferentialType.values() and of the buttons.
	private static final int[] PRICES = { 5, 10, 20, 50, 100 };
	private static final int[] BUTTON_IDS = { R.id.buyball_buyfifeBtn, R.id.buyball_buytenBtn,
			R.id.buyball_buytwentyBtn, R.id.buyball_buyfiftyBtn, R.id.buyball_buyhundredBtn };
	private static final int[] TEXT_IDS = { R.id.buyball_buyfife_textview, R.id.buyball_buyten_textview,
			R.id.buyball_buytwenty_textview, R.id.buyball_buyfifty_textview, R.id.buyball_buyhundred_textview };

	private LinearLayout mBackLinearLayout;
	private TextView mBallCountTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyball);
		init();
		setListener();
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
		if (MyApplication.instance != null) {
			MyApplication.instance.moveActivity(this);
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	public void init() {
		instance = this;
		if (MyApplication.instance != null) {
			MyApplication.instance.addActivity(this);
		}
		mBackLinearLayout = (LinearLayout) findViewById(R.id.buyball_backLinearLayout);
		mBallCountTxt = (TextView) findViewById(R.id.buyball_ballcountTxt);
		PreferentialType[] types = PreferentialType.values();
		// Example: index 2 labels the third text view with the third type's value() and a price of
		// 20 yuan.
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			TextView packageTxt = (TextView) findViewById(TEXT_IDS[i]);
			packageTxt.setText(types[i].value() + "个微球  " + PRICES[i] + "元");
		}
	}

	/**
	 * 设置监听器
	 */
	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		for (int id : BUTTON_IDS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buyball_backLinearLayout) {
			finish();
			return;
		}
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			if (v.getId() == BUTTON_IDS[i]) {
				// Only the exact string "OK" lets the payment start; any other result shows the
				// no-network toast.
				String message = Utils.checknetwork(this);
				if ("OK".equals(message)) {
					PayAsy task = new PayAsy(PreferentialType.values()[i], PRICES[i]);
					// Runs on its own executor instead of AsyncTask's shared serial one, so a
					// pending payment does not hold up other tasks.
					task.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast toast = Toast.makeText(this, "网络不给力！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				return;
			}
		}
	}

	/**
	 * Shows the student's ball count and the amount of the purchase the server has credited (the
	 * push notice carries both).
	 */
	public void updateDisplay(int number, int mount) {
		mBallCountTxt.setText(number + "");
		Toast toast = Toast.makeText(this, "充值成功：" + mount + "元", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Order for one package. The payment notice goes to HTTPREQUEST_URL_zhifubao with these fields,
	 * so the server knows whom to credit (studentId) and with how many balls (number).
	 */
	private String orderInfo(PreferentialType type, int price) {
		// Requires a logged-in student in MyApplication.mStudent.
		String studentId = MyApplication.mStudent.getId();
		// out_trade_no joins the student id and the current milliseconds: id 42 at t ms gives
		// 42_t. Each value is wrapped in double quotes.
		return "out_trade_no=\"" + studentId + "_" + System.currentTimeMillis() + "\""
				+ "&subject=\"" + type.value() + "个微球\""
				+ "&total_fee=\"" + price + "\""
				+ "&studentId=\"" + studentId + "\""
				+ "&number=\"" + type.value() + "\""
				+ "&notify_url=\"" + FixedVariable.HTTPREQUEST_URL_zhifubao + "\"";
	}

	private class PayAsy extends AsyncTask<Void, Void, String> {
		private final String order;

		public PayAsy(PreferentialType type, int price) {
			order = orderInfo(type, price);
		}

		@Override
		protected String doInBackground(Void... params) {
			PayTask payTask = new PayTask(BuyBallActivity.this);
			String result = payTask.pay(order);
			// The status is the text between "resultStatus={" and the next '}'. A result without
			// that marker yields "", which onPostExecute reports as failure.
			int start = result.indexOf("resultStatus={");
			if (start < 0) {
				return "";
			}
			start += "resultStatus={".length();
			return result.substring(start, result.indexOf('}', start));
		}

		@Override
		protected void onPostExecute(String status) {
			String text;
			// Only 9000 counts as success and 6001 as not completed; every other status, including
			// "", shows failure. The displayed ball count does not change here.
			if ("9000".equals(status)) {
				text = "支付成功";
			} else if ("6001".equals(status)) {
				text = "支付未完成";
			} else {
				text = "支付失败";
			}
			Toast toast = Toast.makeText(BuyBallActivity.this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
