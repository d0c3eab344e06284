/*
 * Shows the logged-in student's system messages from the server and lets the user delete them all.
 * onCreate checks the network, then starts GetSystemMessageAsy, which fills systemmessage_list on
 * a worker thread. The delete button opens a confirm dialog whose OK starts
 * DeleteSystemMessageAsy. Each background task returns a small status string, "ok|message",
 * "error|message", "error|logout" or "null", which its onPostExecute splits at the first "|" to
 * choose between the message list, the empty layout, a toast or a forced re-login. Both tasks
 * share mProgressDialog, and SystemAdapter renders the list with a day header above each new day's
 * messages.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.entity.System;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开系统消息界面
 */
public class SystemMessageActivity extends Activity implements OnClickListener{
	
	/** 返回 */
	private LinearLayout mBackLinearLayout;
	
	/** 删除 */
	private LinearLayout mDeleteLinearLayout;
	
	/** ProgressDialog */
	private ProgressDialog mProgressDialog;
	
	/** 屏幕宽度 */
	private int mScreenWidth;
	
	/** 屏幕高度 */
	private int mScreenHeight;
	
	/** 系统消息li展示的adapter */
	private SystemAdapter systemmessage_Adapter;
	
	/** 系统消息列表的listview */
	private ListView systemmessage_listview;
	
	/** 没系统消息 */
	private LinearLayout systemnomessage_layout;
	
	/*** 系统消息对象集合 */
	private List<System> systemmessage_list = new ArrayList<System>();
	
	/**
	 * Holds the "yyyy-MM-dd" date of the row before the one SystemAdapter.getView binds.
	 */
	private String dateStrTemp = "";
	
	/**
	 * 删除提示框
	 * */
	private Dialog mExitDialog = null;
	
	/**
	 * 重新登录提示框
	 * */
	private Dialog mReLoginDialog = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemmessage);
		
		// The screen size is stored once here because both dialogs size themselves as percentages
		// of it.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric); 
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
		
		init();
		setListener();  
		//首先判断网络是否可用
        String message = Utils.checknetwork(SystemMessageActivity.this);
        // Utils.checknetwork reports an available network as "OK"; any other text means no request
        // is sent and only the toast appears.
        if("OK".equals(message)){
        	GetSystemMessageAsy tast = new GetSystemMessageAsy(); 
        	// Each launch builds a fresh cached thread pool, so the task runs on its own pool
        	// rather than AsyncTask's default serial executor.
        	tast.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{});
        }else {
			Toast toast = Toast.makeText(SystemMessageActivity.this, "网络不给力！", Toast.LENGTH_LONG); 
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
       }
	}
	
	/**
	 * onPause & onResume 函数中调用 JPush 统计
	 * */
	protected void onPause() {
		JPushInterface.onPause(SystemMessageActivity.this);
		super.onPause();
	}
	
	protected void onResume() {
		JPushInterface.onResume(SystemMessageActivity.this);
		super.onResume();
	}
	
	public void init() {
		mBackLinearLayout = (LinearLayout)findViewById(R.id.systemmessage_BackLinearLayout);
		mDeleteLinearLayout = (LinearLayout)findViewById(R.id.systemmessage_deleteLinearLayout);
		systemmessage_listview = (ListView)findViewById(R.id.systemmessage_listview);
		systemnomessage_layout = (LinearLayout)findViewById(R.id.systemnomessage_layout);
	}
	
	/**
	 * 为该对象指定一个监听器
	 * */
	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		mDeleteLinearLayout.setOnClickListener(this);
	}
	
	
    public void onClick(View v) {
    	switch(v.getId()) {
    		case R.id.systemmessage_BackLinearLayout :
    			finish();
    			break;
    		case R.id.systemmessage_deleteLinearLayout :
    			showDialog();
    			break;
    	}
    }
   
    /**
	 * 展示提示信息的dialog
	 * */
	private void showDialog() {
		// A new dialog is built on every tap, and the field is reset to null on dismissal, so a
		// later tap never reuses a dismissed instance.
		mExitDialog = new Dialog(SystemMessageActivity.this, R.style.dialog);
		View view = LayoutInflater.from(SystemMessageActivity.this).inflate(
				R.layout.systemmessage_exit_dialog, null);
		TextView sure = (TextView) view.findViewById(R.id.sure_textview);
		TextView cancle = (TextView) view.findViewById(R.id.cancel_textview);
		
		sure.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				 // The dialog is closed before the network check, so it disappears even when the
				 // delete request is not sent.
				 if (mExitDialog != null) {
						mExitDialog.dismiss();
						mExitDialog = null;
				}
				//首先判断网络是否可用
	            String message = Utils.checknetwork(SystemMessageActivity.this);
	            if("OK".equals(message)){
	            	DeleteSystemMessageAsy tast = new DeleteSystemMessageAsy(); 
	            	tast.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{});
	            }else {
	    			Toast toast = Toast.makeText(SystemMessageActivity.this, "网络不给力！", Toast.LENGTH_LONG); 
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	           }
			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mExitDialog != null) {
					mExitDialog.dismiss();
					mExitDialog = null;
				}
			}
		});
		
		mExitDialog.setContentView(view);
		mExitDialog.show();
		WindowManager.LayoutParams layoutParams = mExitDialog.getWindow().getAttributes();
		// Integer arithmetic multiplies before dividing, so on a 1080x1920 screen the dialog is
		// 1080*80/100 = 864 wide and 1920*32/100 = 614 high.
		layoutParams.width = mScreenWidth * 80 / 100;
		layoutParams.height = mScreenHeight * 32 / 100;
		mExitDialog.getWindow().setAttributes(layoutParams);
	
	}
	
	/**
	 * 展示提示信息的dialog
	 * */
	private void showReLoginDialog() {
		mReLoginDialog = new Dialog(SystemMessageActivity.this, R.style.dialog);
		View view = LayoutInflater.from(SystemMessageActivity.this).inflate(
				R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) view.findViewById(R.id.warnrelogin_dialog_sureTxt);
		
		// Confirming logs the user out locally: preferences are wiped, other open screens are
		// closed, stored questions are deleted, push is stopped and the login screen is opened.
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The clear must be committed before "guridflag" is written, or the clear would
				// erase the flag as well.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
				// These static instances are null when those screens are not open, so each is
				// finished only if present.
				if(MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				if(SetActivity.instance != null) {
					SetActivity.instance.finish();
				}
				delete();
				JPushInterface.stopPush(SystemMessageActivity.this);
				if(mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				Intent intent = new Intent();
				intent.setClass(SystemMessageActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mReLoginDialog.setContentView(view);
		// Not cancelable, so the back key cannot dismiss it and the only way out is the confirm
		// button.
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		WindowManager.LayoutParams layoutParams = mReLoginDialog.getWindow().getAttributes();
		layoutParams.width = mScreenWidth * 80 / 100;
		// Same sizing as the delete dialog but 25% of the height, e.g. 480 px on a 1920 px screen.
		layoutParams.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(layoutParams);
	}
	
	/**
	 * 删除数据库question表中的信息
	 * */
	public void delete() {
		// Opens model.db at version 1 through DBHelper and removes every row of the question
		// table; a failed statement is only printed, and the database is closed either way.
		DBHelper dbHelper = new DBHelper(SystemMessageActivity.this, "model.db", null, 1);
		SQLiteDatabase dbDatabase = dbHelper.getWritableDatabase();
		String sql = "delete from " + "question";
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
	
	/**
	 * 获取系统信息
	 * */
	private class GetSystemMessageAsy extends AsyncTask<String, Integer, String>{
		
		@Override
		protected void onPreExecute() {
			// The dialog is created only if none is showing; onPostExecute cancels it and resets
			// the field so the next task can show its own.
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(SystemMessageActivity.this);
				mProgressDialog.setMessage("加载中,请稍后..");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
            }
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The request body is a System entity carrying only the current student's id,
			// serialized with the non-default mapper.
			com.galravo.entity.System sm = new com.galravo.entity.System();
			Student stu = new Student();
			stu.setId(MyApplication.mStudent.getId());
			sm.setStudent(stu);
			/**将对象转化为json格式字符串*/
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String str = mapper.toJson(sm);
	    	String jsonStr = HttpRequest.getsystemInfo(str);
	    	AjaxResponse ar = null;
			// A blank or missing response leaves ar null, which becomes the "null" status below.
			if(StringUtils.isNotBlank(jsonStr) ){
				/**将json格式的数据转化为实体类对象*/
				ar = mapper.fromJson(jsonStr , AjaxResponse.class);
			}
			
			String s;
			// "null" has no "|", so substringBefore returns the whole string, neither "ok" nor
			// "error" matches, and onPostExecute shows the server-error toast.
			if(ar == null) {
				/**请求服务失败*/
				s = "null";
			}else if(ar.getSuccess()){
				// A successful reply without a list is treated like a failed request, while an
				// empty list counts as success and later shows the empty layout.
				if(ar.getList() != null) {
					// The field is replaced from the worker thread and read only after
					// onPostExecute runs on the UI thread.
					systemmessage_list = (List<System>) ar.getList();
					s = "ok|" + ar.getMessage();
				} else {
					s = "null";
				}
				
			} else {
				s = "error|" + ar.getMessage();
				// The error code "logout" replaces the message so onPostExecute can recognise it
				// and ask for a new login instead of showing the text.
				if("logout".equals(ar.getError())) {
					s = "error|" +  ar.getError();
				}
			}
			/** 返回信息 */
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			if(mProgressDialog != null){
				mProgressDialog.cancel();
				mProgressDialog = null;
		 	}
			// Only the part before the first "|" selects the branch; the rest is the server
			// message or the "logout" code.
			if(StringUtils.substringBefore(result ,"|").contentEquals("ok")){
				systemmessage_listview.setVisibility(View.VISIBLE);
				systemnomessage_layout.setVisibility(View.GONE);
				// An "ok" reply with no messages switches back to the empty layout, so the list
				// view is visible only when there are rows.
				if(systemmessage_list.size() > 0) {
					systemmessage_Adapter = new SystemAdapter(systemmessage_list);
					systemmessage_listview.setAdapter(systemmessage_Adapter);	
					systemmessage_listview.setDivider(null);
					systemmessage_listview.setCacheColorHint(Color.TRANSPARENT) ;//设置没有拖动时的背景色
					systemmessage_listview.setSelector(android.R.color.transparent);
				}else {
					systemmessage_listview.setVisibility(View.GONE);
					systemnomessage_layout.setVisibility(View.VISIBLE);
				}
			}else if(StringUtils.substringBefore(result ,"|").contentEquals("error")) {
				// Any other error text is shown to the user along with the empty layout.
				if("logout".equals(StringUtils.substringAfter(result, "|"))) {
					showReLoginDialog();
				}else {
					systemmessage_listview.setVisibility(View.GONE);
					systemnomessage_layout.setVisibility(View.VISIBLE);
					Toast.makeText(SystemMessageActivity.this, StringUtils.substringAfter(result ,"|"), Toast.LENGTH_SHORT).show() ;
				}
			}else {
				 Toast.makeText(SystemMessageActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 删除系统信息
	 * */
	private class DeleteSystemMessageAsy extends AsyncTask<String, Integer, String>{
		
		@Override
		protected void onPreExecute() {
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(SystemMessageActivity.this);
				mProgressDialog.setMessage("删除中,请稍后..");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
            }
		}
		
		/**
		 * Builds the same student-only request as the fetch task but calls the delete endpoint,
		 * and its reply carries no list.
		 */
		@Override
		protected String doInBackground(String... params) {
			/***************************开始删除**********************************/
			com.galravo.entity.System sm = new com.galravo.entity.System();
			Student stu = new Student();
			stu.setId(MyApplication.mStudent.getId());
			sm.setStudent(stu);
			/**将对象转化为json格式字符串*/
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String str = mapper.toJson(sm);
	    	String jsonStr = HttpRequest.deletesystemInfo(str);
	    	AjaxResponse ar = null;
			if(StringUtils.isNotBlank(jsonStr) ){
				/**将json格式的数据转化为实体类对象*/
				ar = mapper.fromJson(jsonStr , AjaxResponse.class);
			}
			
			String s;
			if(ar == null) {
				/**请求服务失败*/
				s = "null";
			}else if(ar.getSuccess()){
				// On success the server message itself becomes the toast text shown after
				// deletion.
				s = "ok|" + ar.getMessage();
			}else {
				s = "error|" + ar.getMessage();
				if("logout".equals(ar.getError())) {
					s = "error|" +  ar.getError();
				}
			}
			/** 返回信息 */
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			if(mProgressDialog != null){
				mProgressDialog.cancel();
				mProgressDialog = null;
		 	}
			if(StringUtils.substringBefore(result ,"|").contentEquals("ok")){
				// The local list is emptied and the empty layout shown without fetching again from
				// the server.
				systemmessage_list.clear();
				systemmessage_listview.setVisibility(View.GONE);
				systemnomessage_layout.setVisibility(View.VISIBLE);
				Toast.makeText(SystemMessageActivity.this, StringUtils.substringAfter(result ,"|"), Toast.LENGTH_SHORT).show() ;
			}else if(StringUtils.substringBefore(result ,"|").contentEquals("error")) {
				if("logout".equals(StringUtils.substringAfter(result, "|"))) {
					showReLoginDialog();
				}else {
					// Unlike the fetch task, a failed delete leaves the current list on screen and
					// only shows the message.
					Toast.makeText(SystemMessageActivity.this, StringUtils.substringAfter(result ,"|"), Toast.LENGTH_SHORT).show() ;
				}
			}else {
				 Toast.makeText(SystemMessageActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/***
	 * 系统消息列表展示Adapter
	 * */
	public class SystemAdapter extends BaseAdapter {
		
		/**
		 * Holds the list passed in, not a copy, so changes made elsewhere to that list affect what
		 * the adapter reports.
		 */
		List<System> list = new ArrayList<System>();
		
		public SystemAdapter(List<System> list) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are the positions themselves.
			return arg0;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(final int position, View contentView, ViewGroup arg2) {
			ViewHolder viewHolder;
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (contentView == null) {
				viewHolder = new ViewHolder();
				contentView = LayoutInflater.from(MainActivity.instance).inflate(R.layout.systemmessage_listview_style, null);
				viewHolder.date = (TextView) contentView.findViewById(R.id.date);
				viewHolder.title = (TextView) contentView.findViewById(R.id.title);
				viewHolder.content = (TextView) contentView.findViewById(R.id.content);
				// A freshly inflated row starts with its day header hidden.
				viewHolder.date.setVisibility(View.GONE);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}

			try {
				if(list.get(position).getCreateTime() != null) {
					
					// Dates are compared at day level, so two messages on the same day but at
					// different times share one header.
					SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd"); 
					String dateStr = sdformat.format(list.get(position).getCreateTime());
					
					// The date header appears only when this row's day differs from the previous
					// row's; row 0 always shows its day.
					dateStrTemp = position > 0 && list.get(position - 1).getCreateTime() != null
							? sdformat.format(list.get(position - 1).getCreateTime()) : "";
					// If rows 3 and 4 format to the same day, row 4 hides its header; if row 3 has
					// no creation time, dateStrTemp is "" and row 4 shows its day.
					if(dateStr.contentEquals(dateStrTemp)) {
						viewHolder.date.setVisibility(View.GONE);
					}else {
						viewHolder.date.setText(dateStr);
						viewHolder.date.setVisibility(View.VISIBLE);
					}
				} else {
					// A message without a creation time never shows a header.
					viewHolder.date.setVisibility(View.GONE);
				}
				
				viewHolder.title.setText(list.get(position).getTitle());
				viewHolder.content.setText(list.get(position).getContent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return contentView;
		}
	}
	
	/**
	 * Caches the three text views of one list row so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView date;
		TextView title;
		TextView content;
	}
}
