/*
 * Shows a feedback form with a suggestion field and an optional contact field, and sends both to
 * the server on a background task. onClick reads and trims the two fields into shared fields,
 * which FeedBackTast then serializes to JSON and uploads. The task encodes the server's reply as a
 * "status|text" string, and onPostExecute branches on that string. If the reply reports "logout",
 * a modal dialog clears saved preferences and the local question table, finishes other screens and
 * opens the login screen.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.FeedBack;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("HandlerLeak")
public class FeedBackActivity extends Activity implements OnClickListener{
	/**
	 * Tapping this layout clears the contact field; the contact watcher shows it only while that
	 * field holds non-blank text.
	 */
	private LinearLayout mChaLinearLayout;
	private LinearLayout mBackLinearLayout;
	private EditText mSuggestionEdt;
	private EditText mTelephoneorqqEdt;
	private Button mCommitBtn;
	private ProgressDialog mProgressDialog;
	/**
	 * The screen size is filled in onCreate and used only to size the re-login dialog.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	/**
	 * Written on the UI thread in onClick before the task starts, then read by doInBackground on a
	 * worker thread.
	 */
	private String mSuggestion = "";
	private String mTelephoneOrQQ = "";
	/**
	 * Set to null after dismissal so a later showDialog builds a fresh dialog.
	 */
	private Dialog mReLoginDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		// The screen size must be read before any dialog is sized, and views must be bound in init
		// before setListener attaches listeners to them.
		getScreenWidthAndHeight();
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
	public void getScreenWidthAndHeight(){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;     // 屏幕宽度（像素）
		mScreenHeight = metric.heightPixels;   // 屏幕高度（像素）
	}
	public void init(){
		mChaLinearLayout = (LinearLayout)findViewById(R.id.feedback_chaLinearLayout);
		mBackLinearLayout = (LinearLayout)findViewById(R.id.feedback_BackLinearLayout);
		mSuggestionEdt = (EditText)findViewById(R.id.feedback_suggestionEdt);
		mTelephoneorqqEdt = (EditText)findViewById(R.id.feedback_telephoneorqqEdt);
		mCommitBtn = (Button)findViewById(R.id.feedback_commitBtn);
	}
	public void hidecha(){
		mChaLinearLayout.setVisibility(View.GONE);
	}
	private void showDialog() {
		mReLoginDialog = new Dialog(FeedBackActivity.this, R.style.dialog);
		View view = LayoutInflater.from(FeedBackActivity.this).inflate(
				R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) view.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Preferences are cleared first and the "guridflag" flag is written afterwards,
				// because clear() would also remove the flag if the order were reversed.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
		    	 // Other screens are closed through their static instance fields, so the login
		    	 // screen opens on a clean back stack as far as those screens go.
		    	 if(MainActivity.instance != null){
		    		 MainActivity.instance.finish();
		    	 }
		    	 if(SetActivity.instance != null){
		    		 SetActivity.instance.finish();
		    	 }
		    	 // Deletes every row of the local question table so the next user does not see the
		    	 // old cached data.
		    	 delete();
		    	 JPushInterface.stopPush(FeedBackActivity.this);
				 if (mReLoginDialog != null) {
						mReLoginDialog.dismiss();
						mReLoginDialog = null;
				 }
				 Intent intent = new Intent();
	        	 intent.setClass(FeedBackActivity.this, LoginActivity.class);
				 startActivity(intent);
				 finish();
			}
		});
		// 设置自定义对话框
		mReLoginDialog.setContentView(view);
		// The dialog cannot be cancelled, so confirming is the only way out, and confirming always
		// logs the user out.
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();

		WindowManager.LayoutParams layoutParams = mReLoginDialog.getWindow()
				.getAttributes();
		// The dialog is sized after show() to 80% of the screen width and 25% of the height; for
		// example, a 1080x1920 screen gives 864x480 pixels.
		layoutParams.width = mScreenWidth * 80 / 100;
		layoutParams.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(layoutParams);
		}
	/**
	 * Errors from the delete and the close are only printed, and the finally block runs the close
	 * even when the delete fails.
	 */
	public void delete(){
	    DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);
	    SQLiteDatabase dbDatabase = dbHelper.getWritableDatabase();
	    String sql  = "delete from question";
	    try {
				dbDatabase.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				dbDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void setListener(){
		mBackLinearLayout.setOnClickListener(this);
		mCommitBtn.setOnClickListener(this);
		mSuggestionEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!"".equals(s) && s != null){
					// The commit button's background switches between two drawables depending on
					// whether the suggestion field holds any text.
					if(s.length()>0){
						mCommitBtn.setBackgroundResource(R.drawable.updatepw_savebtnbackground);	
					}else{
						mCommitBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);	
					}				
				}else{
					mCommitBtn.setBackgroundResource(R.drawable.updatepw_savebtnenable);	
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
		mTelephoneorqqEdt.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is trimmed first, so a contact field holding only spaces keeps the
				// clear button hidden.
				if("".equals(mTelephoneorqqEdt.getText().toString().trim())){
					mChaLinearLayout.setVisibility(View.GONE);
				}else{
					mChaLinearLayout.setVisibility(View.VISIBLE);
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
		mChaLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				// Setting the text to empty fires the watcher above, which then hides this button.
				mTelephoneorqqEdt.setText("");
			}});
	}
	public void hideSoftInput(){
		InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		// Uses the contact field's window token; it belongs to the same window as the suggestion
		// field, so the keyboard is hidden for either field.
		imm.hideSoftInputFromWindow(mTelephoneorqqEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
	    hideSoftInput();			
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_BackLinearLayout:
			FeedBackActivity.this.finish();
			break;
		case R.id.feedback_commitBtn:
			mSuggestion = mSuggestionEdt.getText().toString().trim();
			mTelephoneOrQQ = mTelephoneorqqEdt.getText().toString().trim();
			if(StringUtils.isBlank(mTelephoneOrQQ)){
				// A blank contact is sent as the literal "ccm" instead of an empty value.
				mTelephoneOrQQ = "ccm";
			}
			// An empty suggestion blocks submission, while an empty contact does not.
			if (!"".equals(mSuggestion)) {
				hideSoftInput();
				String checkStatus = Utils.checknetwork(FeedBackActivity.this);		       
		        // 检查网络状态
		    	if("OK".equals(checkStatus)){
					FeedBackTast tast = new FeedBackTast();
					// Each submit creates a new cached thread pool to run the task.
					tast.executeOnExecutor(Executors.newCachedThreadPool());
		        }else{		
					 Toast toast =  Toast.makeText(FeedBackActivity.this, "网络不给力！",Toast.LENGTH_LONG);
					 toast.setGravity(Gravity.CENTER, 0, 0);
					 toast.show();
				}
			} else {
				Toast.makeText(FeedBackActivity.this, "请输入您的意见", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Runs the upload off the UI thread. It shows a progress dialog before the upload starts and
	 * reports the outcome afterwards.
	 */
	private class FeedBackTast extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			// The dialog is only created when none is showing; onPostExecute sets the field back
			// to null so the next submit can show a new one.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(FeedBackActivity.this);
				mProgressDialog.setMessage("提交中...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}
		@Override
		protected String doInBackground(String... params) {
			Student stu = new Student();
			// Only the current student's id is copied into the new Student that is sent with the
			// feedback.
			stu.setId(MyApplication.mStudent.getId());
			FeedBack fb = new FeedBack();
			fb.setStudent(stu);
			fb.setContent(mSuggestion);// 意见内容
			fb.setContact(mTelephoneOrQQ);// 联系方式
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			// json化
			String str = mapper.toJson(fb);
			// The server response is turned into a small string: "null" when the response is blank
			// or does not parse, "ok|message" on success, and "error|message" or "error|logout" on
			// failure.
			String elitestudyJson = HttpRequest.uploadFeedback(str);
			AjaxResponse ar = null;
			String s = null;
			if (StringUtils.isNotBlank(elitestudyJson)) {
				ar = mapper.fromJson(elitestudyJson, AjaxResponse.class);
			}
			if (ar == null) {
				s = "null";
			} else if (ar.getSuccess()) {
				s = "ok|" + ar.getMessage();
			} else {
				s = "error|" + ar.getMessage();
				// A "logout" error replaces the message, so onPostExecute can recognise it. For
				// example, a failure with error "logout" returns "error|logout".
				if ("logout".equals(ar.getError())) {
					s = "error|" + ar.getError();
				}
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			// 执行完毕，将进度条隐藏掉
			if (StringUtils.substringBefore(result, "|").contentEquals("ok")) {
				Toast.makeText(FeedBackActivity.this,
						StringUtils.substringAfter(result, "|"),
						Toast.LENGTH_SHORT).show();
				// The screen closes only after a successful submission; on an error the form stays
				// open so the user can retry.
				FeedBackActivity.this.finish();
			} else if (StringUtils.substringBefore(result, "|").contentEquals("error")) {
				if("logout".equals(StringUtils.substringAfter(result, "|"))){
					showDialog();		
				}else{
					Toast.makeText(FeedBackActivity.this,
							StringUtils.substringAfter(result, "|"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(FeedBackActivity.this, "服务器异常", Toast.LENGTH_SHORT)
						.show();
			}
			// The progress dialog is dismissed in every branch, including the one that opens the
			// logout dialog.
			if(mProgressDialog != null ){
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}
		
	}
	
}
