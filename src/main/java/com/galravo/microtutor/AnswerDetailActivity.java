/*
 * Shows an answer page from the "resultUrl" extra in a WebView and handles its links. A link
 * containing "gap:" starts PlayTast, which sends the question id and the current student id
 * through HttpRequest.bucklefee. If the server accepts, the page's playvideo() script runs. If the
 * server reports "logout", a re-login dialog clears local state and opens LoginActivity. Any other
 * refusal opens BuyBallActivity. Other links load in the WebView and set PlayYoukuFlag, so the
 * back button returns to the answer page instead of closing the screen.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Question;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;

/*
 * 答案详情
 */
public class AnswerDetailActivity extends Activity {

	/**
	 * mWarnLinearLayout is the tip banner, which init shows only on the first entry to this
	 * screen.
	 */
	private  LinearLayout mBackLinearLayout,mWarnLinearLayout ;// 返回按钮
	protected int mScreenWidth,mScreenHeight;// 获取屏幕的宽&高
	/**
	 * Both are filled from intent extras; mResultUrl is also reloaded when back is pressed after
	 * following a link.
	 */
	private String mQuestionId = "",mResultUrl = "";
	private Dialog mReLoginDialog = null;// 重新登录提示框

	private WebView mWebView;
	/**
	 * PlayYoukuFlag is true while the WebView shows a page other than mResultUrl.
	 */
	private boolean PlayYoukuFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.answer_detail);

		// The counter lives on MyApplication, so it counts entries across the whole process, not
		// just this instance.
		MyApplication.intoanswerdetailcount = MyApplication.intoanswerdetailcount + 1;
		// The order matters: the screen size must be known before showDialog sizes itself, and the
		// extras must be read before init loads mResultUrl.
		getScreenWidthAndHeight();
		getIntentData();
		init();
		setListener();
	}

	// 获取屏幕的宽&高
	public void getScreenWidthAndHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels; // 屏幕高度（像素）
	}

	// 获取数据
	public void getIntentData() {

		Intent intent = getIntent();
		mResultUrl = intent.getStringExtra("resultUrl");
		mQuestionId = intent.getStringExtra("questionId");
	}

	// 初始化数据
	public void init() {
		mWarnLinearLayout = (LinearLayout)findViewById(R.id.answer_detail_warnlinearlayout);
		// For example, the first entry gives a count of 1 and shows the banner, and the second
		// gives 2 and hides it.
		if (MyApplication.intoanswerdetailcount == 1) {
			mWarnLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mWarnLinearLayout.setVisibility(View.GONE);
		}

		mBackLinearLayout = (LinearLayout) findViewById(R.id.answer_detail_backLinearLayout);

		mWebView = (WebView) findViewById(R.id.answer_detail_webView);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setAllowFileAccess(true);// 设置允许访问文件数据
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置编码格式
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(mResultUrl);
	}
	
	// 控件监听事件
	public void setListener() {
		
		mBackLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// After following a link, back clears the flag and reloads the answer page;
				// otherwise it closes the screen.
				if (PlayYoukuFlag) {
					PlayYoukuFlag = false;
					mWebView.loadUrl(mResultUrl);
				} else {
					finish();
				}
				
			}
		});
		
		mWarnLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mWarnLinearLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 重新登录的提示框
	 */
	private void showDialog() {
		mReLoginDialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) view.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All preferences are wiped, then guridflag is written back so the next launch
				// goes through ExcessiveActivity to LogoActivity rather than the guide.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				delete();// 删除上次用户的本地消息
				JPushInterface.stopPush(AnswerDetailActivity.this); // 停止推送
				if (mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				Intent intent = new Intent();
				intent.setClass(AnswerDetailActivity.this, LoginActivity.class);
				AnswerDetailActivity.this.startActivity(intent);
				finish();
			}
		});
		mReLoginDialog.setContentView(view);
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		WindowManager.LayoutParams p = mReLoginDialog.getWindow().getAttributes();
		// The dialog takes 80% of the width and 25% of the height, so a 1080x1920 screen gives
		// 864x480 px. The size is applied after show().
		p.width = mScreenWidth * 80 / 100;
		p.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(p);
	}
	
	/**
	 * 删除上次用户的本地推送消息
	 */
	public void delete() {
		// Deletes every row of the question table in model.db. Errors are printed rather than
		// thrown, and the database is closed in every case.
		DBHelper dbHelper = new DBHelper(AnswerDetailActivity.this, "model.db", null, 1);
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

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL, so "gap:" links are handled
			// only by the app.
			boolean flag = true;
			if (url.contains("gap:")) {
				PlayYoukuFlag = false ;
				String message = Utils.checknetwork(AnswerDetailActivity.this);
				if ("OK".equals(message)) {
					PlayTast playTast = new PlayTast();
					// A new cached thread pool is created for each tap, so taps do not queue
					// behind one another.
					playTast.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast toast = Toast.makeText(AnswerDetailActivity.this, "网络不给力！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				PlayYoukuFlag = true ;
				// Returning false lets the WebView load the link itself.
				flag = false;
			}
			return flag;
		}
	}

	private class PlayTast extends AsyncTask<Void, Void, Integer> {
		private String isSuccess = "";
		String message = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Student s = new Student();
			// This relies on MyApplication.mStudent being set by the login flow before this screen
			// opens.
			s.setId(MyApplication.mStudent.getId());
			Question question = new Question();
			question.setId(mQuestionId);
			question.setStudent(s);

			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String json = mapper.toJson(question);
			String result = HttpRequest.bucklefee(json);
			AjaxResponse ar = null;

			// An empty response leaves ar null, which falls through to the server-error case
			// below.
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			// Three outcomes are recorded for onPostExecute: "ok", "error" (with message replaced
			// by "logout" when the server asks for re-login), or the server-error text.
			if (ar != null) {
				if (ar.getSuccess()) {
					isSuccess = "ok";
					message = ar.getMessage();
				} else {
					isSuccess = "error";
					message = ar.getMessage();
					if ("logout".equals(ar.getError())) {
						message = ar.getError();
					}
				}
			} else {
				isSuccess = "服务器异常";
			}

			// The return value is unused; onPostExecute reads isSuccess and message instead.
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Integer result) {
			// The user has left: no dialog or screen over it, and its WebView is destroyed.
			if (isFinishing()) {
				return;
			}
			if ("ok".equals(isSuccess)) {
				// Calls the playvideo function defined by the loaded page.
				mWebView.loadUrl("javascript:playvideo()");
			} else if ("error".equals(isSuccess)) {
				if ("logout".equals(message)) {
					showDialog();
				} else {
					// Any refusal other than logout is sent to BuyBallActivity, tagged with the
					// screen it came from.
					Intent intent = new Intent();
					intent.setClass(AnswerDetailActivity.this, BuyBallActivity.class);
					intent.putExtra("fromactivity", "answerdetailactivity");
					startActivity(intent);
				}
			} else {
				Toast.makeText(AnswerDetailActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			// The WebView is destroyed before super.onDestroy so its resources are released with
			// the activity.
			mWebView.destroy(); 
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		JPushInterface.onResume(AnswerDetailActivity.this);
		// JPush and the WebView are resumed together with the activity and paused together in
		// onPause.
		mWebView.onResume() ;
		super.onResume();
	}

	@Override
		protected void onPause() {
			JPushInterface.onPause(AnswerDetailActivity.this);
			mWebView.onPause() ;
			super.onPause();
		}
	

}
