/*
 * Shows the student's questions as a pull-to-refresh list, held in
 * MyApplication.totalquestionLists and mirrored in the question table of model.db. On create,
 * GetQuestionListAsy loads the table, sorts it newest first, then asks the server whether anything
 * changed and, if so, replaces both table and list with the server's first page. A pull-down runs
 * GetQuestionListAsy2 to refresh the status of unfinished questions, and a pull-up runs
 * GetDataTask to append older pages. The tasks do HTTP and database work in doInBackground and
 * touch views only in onPreExecute or onPostExecute, which switch on a result string. MyAdapter
 * draws each row by question status, and onResume prepends a question just taken by photo and
 * re-checks the network.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Question;
import com.galravo.entity.QuestionStatus;
import com.galravo.entity.Student;
import com.galravo.entity.Teacher;
import com.galravo.httprequest.HttpRequest;
import com.galravo.microtutor.lib.PullToRefreshBase;
import com.galravo.microtutor.lib.PullToRefreshListView;
import com.galravo.utils.BitmapHelp;
import com.galravo.utils.DBHelper;
import com.galravo.utils.DialogTool;
import com.galravo.utils.Utils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The suppressions cover the locale-free SimpleDateFormat in getView, the executeOnExecutor calls
 * (API 11 and later) that start every task here, and the anonymous Handler built in initview.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi", "HandlerLeak" })
public class AnswerActivity extends Activity {
	private LinearLayout mWarnLinearLayout;
	private ListView mListView;
	private PullToRefreshListView mPullToRefreshListView;
	private ImageView mWarnImageView;
	private MyAdapter myAdapter;
	private ProgressDialog mProgressDialog;
	private Dialog mDialog;
	private Handler mHandler;
	// Set by GetQuestionListAsy.onPreExecute when the cached table had rows, in which case the
	// list comes up from the cache without the progress dialog.
	private boolean huancunFlag=false;
	// Set when onCreate finds no network; onResume clears it and retries the first load, setting
	// it again if the network is still missing.
	private boolean isNoInterNet=false;
	// Loader for question thumbnails; headUtils below loads teacher heads, and getView switches
	// its default images to the teacher placeholder before each head load.
	public BitmapUtils bitmapUtils;
	public BitmapUtils headUtils;
	// Non-null only while the re-login dialog is up; its sure button dismisses it and clears the
	// field.
	private Dialog mReLoginDialog = null;
	// Resolved once when the class loads, from the external storage root at that moment.
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString()
			+ "/DCIM/Camera";
	// Assigned in init to the instance being created.
	public static AnswerActivity instance=null;
	// Filled by getScreenWidthAndHeight before initview, so the row height in getView and the
	// re-login dialog size can be computed from them.
	protected int mScreenWidth;
	protected int mScreenHeight;
	// First layer of every fade-in TransitionDrawable; being static and never drawn with alpha
	// changes, one instance serves every row.
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws when the
		// content is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer);
		// init must run before setListener and any task, since it creates the views, the adapter
		// and the Handler they use.
		init();
		setListener();
		// Only the exact text "OK" from Utils.checknetwork starts the load; any other result shows
		// the no-network panel and leaves isNoInterNet set for onResume to retry.
		String message=Utils.checknetwork(this);
		if("OK".equals(message)){
			GetQuestionListAsy tast=new GetQuestionListAsy();
			// Each task here gets a fresh cached thread pool instead of the default serial
			// executor, so a load does not queue behind another AsyncTask.
			tast.executeOnExecutor(Executors.newCachedThreadPool());
			// This load brings a question just asked, so onResume must not add it again.
			MyApplication.isTakePhoto=false;
		}else{
			isNoInterNet=true;
			mWarnImageView.setImageResource(R.drawable.answer_nointernetwarnlinearlayout);
			mWarnLinearLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		JPushInterface.init(getApplicationContext()); 
		// The push alias is the student's username joined with MyApplication.mDate, so
		// MyApplication.mStudent must already be set when this activity is created.
		JPushInterface.setAlias(this, MyApplication.mStudent.getUsername()+MyApplication.mDate, new TagAliasCallback() {
			@Override
			public void gotResult(int arg0, String arg1, Set<String> arg2) {
			}
		});
		// Registered with the application here and handed back through moveActivity in onDestroy.
		if (MyApplication.instance != null) {
			MyApplication.instance.addActivity(this); 
		}
	}
	public void updateDisplay(){
		// Sends what 0 to mHandler so the adapter rebinds on the main thread; any thread may call
		// this once initview has created the handler.
		Message msg=new Message();
		msg.what=0;
		mHandler.sendMessage(msg);
	}
	public void showToast(){
		Toast toast=Toast.makeText(this, "网络不给力！", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	public void init() {
		instance=this;
		// 初始化BitmapUtils
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		// Both loaders decode as RGB_565, two bytes per pixel instead of four for ARGB_8888, and
		// cap decoded size at a third of the screen: on 1080x1920, scaleDown(3) gives 360x640.
		bitmapUtils.configDefaultLoadingImage(R.drawable.answer_moren3);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.answer_moren3);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(this).scaleDown(3));
		headUtils = BitmapHelp.getBitmapUtils(this);
		headUtils.configDefaultLoadingImage(R.drawable.answer_moren3);
		headUtils.configDefaultLoadFailedImage(R.drawable.answer_moren3);
		headUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		headUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(this).scaleDown(3));
		// Screen size must be known before initview and before any getView call, which sizes rows
		// from mScreenHeight.
		this.getScreenWidthAndHeight();
		initview();
	}
	public void getScreenWidthAndHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels; // 屏幕宽度（像素）
		mScreenHeight = metric.heightPixels; // 屏幕高度（像素）
	}
	@SuppressLint("ResourceAsColor") private void initview() {
		mWarnLinearLayout = (LinearLayout) this.findViewById(R.id.answer_warnLinearLayout);
		mWarnImageView=(ImageView) this.findViewById(R.id.answer_warnImageView);
		mPullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.pull_refresh_grid);
		// The ListView sits inside the pull-to-refresh wrapper; divider, selector and adapter go
		// on the inner view from getRefreshableView.
		mListView=mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mListView.setCacheColorHint(Color.WHITE);
		mListView.setSelector(android.R.color.transparent);
		// The adapter holds a reference to the shared list, not a copy; because query() and the
		// tasks assign new list objects to MyApplication.totalquestionLists, every refresh
		// re-points myAdapter.list before notifyDataSetChanged.
		myAdapter= new MyAdapter(MyApplication.totalquestionLists);
		mListView.setAdapter(myAdapter);
		// Built on the main thread, so handleMessage runs on the UI thread whichever thread sent
		// the message.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					myAdapter.list=MyApplication.totalquestionLists;
					myAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	}
	// Confirm dialog for deleting the question at pos; the Question is looked up only when sure is
	// pressed, so pos must still index the same item at that moment.
	private void openDialog(final int pos){
		   final View view=View.inflate(this, R.layout.answer_delete, null);
           final AlertDialog dialog=new AlertDialog.Builder(this).create();
           dialog.setView(view);
           Button sure=(Button) view.findViewById(R.id.sure);
		   Button cancel=(Button) view.findViewById(R.id.cancel);
           sure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DeleteAsy deletetask=new DeleteAsy(MyApplication.totalquestionLists.get(pos));
					deletetask.executeOnExecutor(Executors.newCachedThreadPool());
					dialog.dismiss();
				}
			});
           cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
           dialog.show();
	}
	public void showDialog(String flag,String message) {
		// Dispatches on flag: "networkcheck" shows a DialogTool warning, "loading" creates a new
		// non-cancelable spinner in mProgressDialog, and any other flag does nothing.
		if ("networkcheck".equals(flag)) {
			DialogTool.createNetWorkWarningDialog(this, message).show();
		} else if ("loading".equals(flag)) {
			// Assigns mProgressDialog without looking at an earlier one; showProgressDialog checks
			// for null before coming here.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}
	public void showNomalDialog(){
		if(mDialog!=null){
			mDialog.show();
		}
	}
	public void dismissNomalDialog(){
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog=null;
		}
	}
	public void showProgressDialog(){
		// Keeps at most one spinner: a second task starting while one is up reuses it, and the
		// first dismissProgressDialog closes it for both.
		if(mProgressDialog==null){
			showDialog("loading","正在查询,请稍后...");	
		}
	}
	public void dismissProgressDialog(){
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	@SuppressLint("ResourceAsColor") private void setListener() {
		// The wrapper reports the gesture as a string, "refresh" for pull-down and "addmore" for
		// pull-up; any other string is ignored.
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh(String str) {
						//下拉刷新
						if(str.contentEquals("refresh")){
							String message=Utils.checknetwork(AnswerActivity.this);
							if("OK".equals(message)){
							  // Pull-down only refreshes the status of questions already listed;
							  // it does not fetch questions created since.
							  GetQuestionListAsy2 tast=new GetQuestionListAsy2();
							  tast.executeOnExecutor(Executors.newCachedThreadPool());
							}else{
								mWarnImageView.setImageResource(R.drawable.answer_nointernetwarnlinearlayout);
								mWarnLinearLayout.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.INVISIBLE);
								// Every exit of a refresh, offline ones included, calls
								// onRefreshComplete to end the gesture's refreshing state.
								mPullToRefreshListView.onRefreshComplete();
							}
						}else if(str.contentEquals("addmore")){
							//上拉刷新
							String message=Utils.checknetwork(AnswerActivity.this);
							if("OK".equals(message)){
								// Pull-up fetches the next older page through GetDataTask.
								new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool());
							}else{
								mWarnImageView.setImageResource(R.drawable.answer_nointernetwarnlinearlayout);
								mWarnLinearLayout.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.INVISIBLE);
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					}
				});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void showReloginDialog() {
    	// Shown when a task gets error "logout" from the server; it cannot be cancelled, and its
    	// sure button signs the user out.
    	mReLoginDialog = new Dialog(this, R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.warnrelogin_dialog,null);
		TextView sure = (TextView) view.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear must come before guridflag is written, or the flag would be wiped
				// along with everything else; each commit writes its change synchronously.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit().putString("guridflag", "true").commit();
				// Empties the cached question table so the next login starts without these rows.
				delete();
				JPushInterface.stopPush(AnswerActivity.this);
				// MainActivity is finished through its static instance before LoginActivity
				// starts; this activity itself is not finished here.
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				if (mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				Intent intent =new Intent();
				intent.setClass(AnswerActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		mReLoginDialog.setContentView(view);
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		// The size is applied after show(), as a share of the screen: 1080x1920 pixels gives
		// 1080*80/100 = 864 wide and 1920*25/100 = 480 high.
		WindowManager.LayoutParams layoutParams = mReLoginDialog.getWindow().getAttributes();
		layoutParams.width = mScreenWidth * 80 / 100;
		layoutParams.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(layoutParams);
    }
	@SuppressLint("ShowToast")
	BitmapLoadCallBack<ImageView> callback=new SimpleBitmapLoadCallBack<ImageView>() {
		@Override
		public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}
		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
				BitmapDisplayConfig config, BitmapLoadFrom from) {
			super.onLoadCompleted(container, uri, bitmap, config, from);
		}
	};


	 // Thumbnail callback: load progress is ignored and the finished bitmap is faded in over the
	 // placeholder.
	 public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {
	        public CustomBitmapLoadCallBack(ViewHolder viewHolder) {
	        }
	        @Override
	        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
	    	}
	        @Override
	        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
	                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
	            fadeInDisplay(container, bitmap);
	        }
	    }
	 private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		 // Cross-fades from fully transparent to the bitmap over 500 ms, replacing the placeholder
		 // the loader had set; a new TransitionDrawable is built per call because each one keeps
		 // its own transition state.
		 final TransitionDrawable transitionDrawable = new TransitionDrawable(
		            new Drawable[]{
		                    TRANSPARENT_DRAWABLE,
		                    new BitmapDrawable(imageView.getResources(), bitmap)
		            });
		    imageView.setImageDrawable(transitionDrawable);
		    transitionDrawable.startTransition(500);
		}

     // Teacher-head callback: the same fade as the thumbnail callback, but the bitmap passes
     // through Utils.toRoundBitmap first and the returned bitmap is what gets shown.
     public class CustomBitmapLoadCallBack2 extends SimpleBitmapLoadCallBack<ImageView> {
        public CustomBitmapLoadCallBack2(ViewHolder viewHolder) {
        }
        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,long total, long current) {
		}
        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
        	Bitmap bit=Utils.toRoundBitmap(bitmap);
            fadeInDisplay(container, bit); 
        }
    }
	// Keeps the Question object it was given, so later changes to list order do not change which
	// item it acts on; the table delete in doInBackground and the list removal and toast in
	// onPostExecute are both gated on isSuccess.
	private class DeleteAsy extends AsyncTask<Void, Void, Integer>{
	    private Question question;
	    boolean isSuccess;
		public DeleteAsy(Question ques) {
			question=ques;
		}
		@Override
		protected void onPreExecute() {}
		@Override
		protected Integer doInBackground(Void... params) {
			if(isSuccess){
				delete(question.getId());
			}
			return -1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(isSuccess){
				MyApplication.totalquestionLists.remove(question);
				myAdapter.list=MyApplication.totalquestionLists;
				myAdapter.notifyDataSetChanged();
				Toast.makeText(AnswerActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(AnswerActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	public  void insertAll(List<Question> ques) {  
	        // Appends each question as a new row with no transaction around the loop, so when one
	        // insert throws, rows already inserted stay and the remaining ones are skipped.
	        DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);  
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        try {  
	            for (Question question : ques){  
	    		        String sql="";
	    		        Object[] args;
	    		        // Creation time is stored as text to the second; query() parses the same
	    		        // pattern, so 12:00:00.750 reads back as 12:00:00.
	    		        String str=new DateTime(question.getCreateTime()).toString("yyyy-MM-dd HH:mm:ss");
	    		        // a missing description or result URL is stored as NULL; a missing teacher
	    		        // head stays the text "null", from which query() rebuilds the teacher
	    		        if("sent".equals(question.getStatus().name())){
	    				 sql="insert into question(id,imageUrl,status,uploadDate,teacherNum,description,result_url)"
	    							+" values(?,?,?,?,?,?,?)";
	    				 args=new Object[]{String.valueOf(question.getId()),String.valueOf(question.getImageUrl()),
	    						 question.getStatus().name(),str,String.valueOf(question.getTeacherNum()),
	    						 question.getDescription(),question.getResultUrl()};
	    		        }else{
	    		        sql="insert into question(id,imageUrl,status,uploadDate,teacherNum,description,result_url,teacherheadurl)"
		    							+" values(?,?,?,?,?,?,?,?)";
	    		        args=new Object[]{String.valueOf(question.getId()),String.valueOf(question.getImageUrl()),
	    		        		question.getStatus().name(),str,String.valueOf(question.getTeacherNum()),
	    		        		question.getDescription(),question.getResultUrl(),
	    		        		String.valueOf(question.getTeacher().getHeadImage())};
	    		        }
	    		        // execSQL binds args to the ? marks by position, so each array's order
	    		        // must match its column list.
	    		        db.execSQL(sql,args);
	            }
	        } catch (Exception e) {
	           e.printStackTrace();
	        }finally{
	        	db.close();      	
	        }  
	    }  
	 public  void updateAll(List<Question> ques) {  
	        // Rewrites rows matched by id inside one transaction: if any update throws,
	        // setTransactionSuccessful is skipped and endTransaction rolls back every update in
	        // the batch. An id with no row updates nothing and raises no error.
	        DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);  
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.beginTransaction();
	        try {  
	            for (Question question : ques){    		        
	            	String sql="";
	            	Object[] args;
	    		 String str=new DateTime(question.getCreateTime()).toString("yyyy-MM-dd HH:mm:ss");
	    		 if("sent".equals(question.getStatus().name())){
	    				 // id comes last among the bind arguments because it fills the where
	    				 // clause.
	    				 sql="update question set imageUrl=?,uploadDate=?,status=?,teacherNum=?,description=?,result_url=? where id=?";
	    				 args=new Object[]{String.valueOf(question.getImageUrl()),str,question.getStatus().name(),
	    						 String.valueOf(question.getTeacherNum()),question.getDescription(),
	    						 question.getResultUrl(),String.valueOf(question.getId())};
	    		 }else{
	    		     sql="update question set imageUrl=?,uploadDate=?,status=?,teacherNum=?,description=?,result_url=?,teacherheadurl=? where id=?";
	    		     args=new Object[]{String.valueOf(question.getImageUrl()),str,question.getStatus().name(),
	    		    		 String.valueOf(question.getTeacherNum()),question.getDescription(),
	    		    		 question.getResultUrl(),String.valueOf(question.getTeacher().getHeadImage()),
	    		    		 String.valueOf(question.getId())};
	    		 }
	    		 db.execSQL(sql,args);
	            }
	            db.setTransactionSuccessful();
	        } catch (Exception e) {
	           e.printStackTrace();
	        }finally{
	        	db.endTransaction();
	        	db.close();      	
	        }  
	    }
	    // Removes the row with this id; errors from the delete and from closing are each caught
	    // and printed.
	    public void delete(String id){
	    	DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);  
	        SQLiteDatabase dbDatabase = dbHelper.getWritableDatabase();
	        String sql="delete from question where id=?";
	        try {
	        	dbDatabase.execSQL(sql,new Object[]{String.valueOf(id)});
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }finally{
	        	try {
	        		dbDatabase.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	   public List<Question> query() {  
	        // Reads every cached row in table order, with no ORDER BY, so callers sort afterwards,
	        // as GetQuestionListAsy does with orderbydate.
	        List<Question> list = new ArrayList<Question>();  
	        DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);  
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        Cursor cursor = null;
            try{
	        	cursor = db.query("question", new String[] { "id","imageUrl","uploadDate","status","teacherNum","description","result_url","teacherheadurl"}, null, null, null,null, null);  
	            while (cursor.moveToNext()) {
	            	String id = cursor.getString(cursor.getColumnIndex("id"));  
	                String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
	                String status=cursor.getString(cursor.getColumnIndex("status"));
	                String myDate = cursor.getString(cursor.getColumnIndex("uploadDate"));
	                org.joda.time.format.DateTimeFormatter simpleDateFormat=DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	                // An uploadDate that does not match the pattern throws here; the catch sits
	                // outside the loop, so the returned list holds only the rows read before it.
	                DateTime dt2 = simpleDateFormat. parseDateTime(myDate);  
	                Date updatedate=dt2.toDate();
	                String description = cursor.getString(cursor.getColumnIndex("description"));
	                String result_url = cursor.getString(cursor.getColumnIndex("result_url"));
	                // teacherNum was written as text; getInt converts it by SQLite's usual rules.
	                int teacherNum=cursor.getInt(cursor.getColumnIndex("teacherNum"));
	                String teacherheadurl=cursor.getString(cursor.getColumnIndex("teacherheadurl"));
	                Question que=new Question();
	                que.setId(id);
	                que.setImageUrl(imageUrl);
	                // valueOf throws for a status text that is not a QuestionStatus constant,
	                // ending the read the same way as a bad date.
	                que.setStatus(QuestionStatus.valueOf(status));
	                que.setCreateTime(updatedate);
	                que.setDescription(description);
	                que.setResultUrl(result_url);
	                que.setTeacherNum(teacherNum);
	                // Only a non-empty, non-NULL head URL creates a Teacher; sent rows, stored
	                // without the column, come back with no teacher.
	                if(!"".equals(teacherheadurl)&&teacherheadurl!=null){
	                	Teacher teacher=new Teacher();
		                teacher.setHeadImage(teacherheadurl);
		                que.setTeacher(teacher);
	                }
	                list.add(que);
	            }  
            } catch (Exception e){
            	e.printStackTrace();
            }finally{
            	// Cursor and database are closed even when reading failed, and whatever was read
            	// is still returned.
            	try {	
                    if (cursor != null) {
        	            cursor.close();
                    }
                    db.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
            }  
	        return list;  
	    } 
	// Loads the page older than the last question shown and appends it. The list is kept newest
	// first, so the last item's creation time is sent as createTime, with startPage 1 and pageSize
	// 10; the result string tells onPostExecute what to show.
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		String message="";
		List<Question> questions;
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		@Override
		protected String doInBackground(Void... params) {
			int size=MyApplication.totalquestionLists.size();
			// An empty list has no last item to page from, so the task ends with sizeiszero and
			// the no-question panel is shown.
			if(size<=0){
			   return "sizeiszero";
			}
			Student student=new Student();
			student.setId(MyApplication.mStudent.getId());
	    	Question question=new Question();
	    	question.setStartPage(1);
	    	question.setCreateTime(MyApplication.totalquestionLists.get(size-1).getCreateTime());
    		question.setPageSize(10);
    		question.setStudent(student);
    		JsonMapper mapper=JsonMapper.nonDefaultMapper();
    		String json=mapper.toJson(question);
    		String httpresult=HttpRequest.getQuestionList(json);
    		AjaxResponse ar=null;
    		// An empty HTTP body leaves ar null, which is reported as 服务器异常.
    		if(!"".equals(httpresult)){
    			ar=mapper.fromJson(httpresult, AjaxResponse.class);
    		}
   			if(ar!=null){
   				if(ar.getSuccess()){
   					questions=(List<Question>)ar.getList();
       				if(questions.size()==0){
       					return "没有更多数据";
       				}
   					// The shown list changes on the main thread, in onPostExecute.
   					insertAll(questions);
   				}else{
   					// The server message 问题列表为空 is handled like an empty page, not as an error.
   					if("问题列表为空".equals(ar.getMessage())){
   						return "没有更多数据";
   					}
    				message=ar.getMessage();
   					// A logout error replaces the message so onPostExecute opens the re-login
   					// dialog instead of a toast.
   					if("logout".equals(ar.getError())){
    					message=ar.getError();
    				}
    				return "error";
    			}
    		}else{
    			return "服务器异常";
    		}
			return "ok";
		}
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before branching, so every result, even one no branch matches, closes the
			// spinner.
			dismissProgressDialog();
		    if(result.equals("ok")){
		    	mPullToRefreshListView.onRefreshComplete();
		    	mListView.setVisibility(View.VISIBLE);
		    	// Appended after the items shown now, the page stays after any question prepended meanwhile.
		    	MyApplication.totalquestionLists.addAll(questions);
				myAdapter.list=MyApplication.totalquestionLists;
			    myAdapter.notifyDataSetChanged();
			    mWarnLinearLayout.setVisibility(View.GONE);
		    }else if(result.equals("没有更多数据")){
		    	mPullToRefreshListView.onRefreshComplete();
		    	Toast.makeText(AnswerActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
		    }else if(result.equals("error")){
		    	mPullToRefreshListView.onRefreshComplete();
		    	if("logout".equals(message)){
		    		showReloginDialog();
		    	}else{
		    		Toast.makeText(AnswerActivity.this, message, Toast.LENGTH_SHORT).show();
		    	}
		    }else if(result.equals("sizeiszero")){
		    	mPullToRefreshListView.onRefreshComplete();
		    	mWarnImageView.setImageResource(R.drawable.answer_noquestionwarnlinearlayout);
		    	mWarnLinearLayout.setVisibility(View.VISIBLE);
		    	mListView.setVisibility(View.INVISIBLE);
		    }else if(result.equals("服务器异常")){
		    	mPullToRefreshListView.onRefreshComplete();
		    	Toast.makeText(AnswerActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
		    }
		    super.onPostExecute(result);
		}
	}
	// First load: shows the cached table at once, then syncs it with the server.
	private class GetQuestionListAsy extends AsyncTask<String, Integer, String>{
		String message="";
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the cached, sorted rows are in
			// place before the background step reads index 0.
			MyApplication.totalquestionLists.clear();
			MyApplication.totalquestionLists=query();
			// orderbydate puts the newest first, which makes index 0 the newest creation time for
			// the difference request.
			MyApplication.totalquestionLists=orderbydate(MyApplication.totalquestionLists);
			if(MyApplication.totalquestionLists.size()>0){
				huancunFlag=true;
			}else{
				showProgressDialog();
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if(MyApplication.totalquestionLists.size()>0){
					Student student=new Student();
					student.setId(MyApplication.mStudent.getId());
			    	Question question=new Question();
			    	// The newest cached creation time goes to HttpRequest.difference, and the
			    	// reply decides whether the cache is kept or replaced.
			    	question.setCreateTime(MyApplication.totalquestionLists.get(0).getCreateTime());
					question.setStudent(student);
		    		JsonMapper mapper=JsonMapper.nonDefaultMapper();
		    		String json=mapper.toJson(question);
		    		String httpresult=HttpRequest.difference(json);
		    		AjaxResponse ar=null;
		    		if(!"".equals(httpresult)){
		    			ar=mapper.fromJson(httpresult, AjaxResponse.class);
		    		}
    				if(ar!=null){
    					if(ar.getSuccess()){
    						// On success the cache is discarded: list and table are emptied, then
    						// page 0 of size 10 is fetched and stored again.
    						MyApplication.totalquestionLists.clear();
    						delete();
    						Student student2=new Student();
    						student2.setId(MyApplication.mStudent.getId());
    				    	Question question2=new Question();
    				    	question2.setStartPage(0);
    				    	// Page 0 uses a fixed creation time from Utils.strToDate as the
    				    	// cursor, the same request as the no-cache branch below.
    				    	question2.setCreateTime(Utils.strToDate("yyyy-MM-dd HH:mm:ss", "2200-01-09 12:00:00"));
    			    		question2.setPageSize(10);
    			    		question2.setStudent(student2);
    			    		JsonMapper mapper2=JsonMapper.nonDefaultMapper();
    			    		String json2=mapper2.toJson(question2);
    			    		String httpresult2=HttpRequest.getQuestionList(json2);
    			    		AjaxResponse ar2=null;
    			    		if(!"".equals(httpresult2)){
    			    			ar2=mapper2.fromJson(httpresult2, AjaxResponse.class);
    			    		}
    			    		if(ar2!=null){
    			    			if(ar2.getSuccess()){
    			    				MyApplication.totalquestionLists=(List<Question>)ar2.getList();
    			    				// A null or empty list from the server ends as sizeiszero,
    			    				// leaving the table empty after the delete() above.
    			    				if(MyApplication.totalquestionLists!=null){
    			    					if(MyApplication.totalquestionLists.size()>0){
    			    						insertAll(MyApplication.totalquestionLists);
    			    					}else{
    			    						return "sizeiszero";
    			    					}
    			    				}else{
    			    					return "sizeiszero";
    			    				}
    			    			}else{
    			    				message=ar2.getMessage();
    			    			return "error";
    			    			}
    			    		}else{
    			    			return "服务器异常";
    			    		}
    					}else{
    						// The server's 数据没有差异 reply falls through to "ok", so the cached list
    						// is shown as it is.
    						if("数据没有差异".equals(ar.getMessage())){
    							// nothing changed on the server, the cached list stays
    						}else{
    							message=ar.getMessage();
    							if("logout".equals(ar.getError())){
    								message=ar.getError();
    							}
    	    					return "error";
    						}
    					}
    				}else{
    					return "服务器异常";
    				}
			}else{
					// No cache: page 0 is fetched directly and stored.
					Student student=new Student();
					student.setId(MyApplication.mStudent.getId());
			    	Question question=new Question();
			    	question.setStartPage(0);
			    	question.setCreateTime(Utils.strToDate("yyyy-MM-dd HH:mm:ss", "2200-01-09 12:00:00"));
		    		question.setPageSize(10);
		    		question.setStudent(student);
		    		JsonMapper mapper=JsonMapper.nonDefaultMapper();
		    		String json=mapper.toJson(question);
		    		String httpresult=HttpRequest.getQuestionList(json);
		    		AjaxResponse ar=null;
		    		if(!"".equals(httpresult)){
		    			ar=mapper.fromJson(httpresult, AjaxResponse.class);
		    		}
    				if(ar!=null){
    					if(ar.getSuccess()){
    						MyApplication.totalquestionLists=(List<Question>)ar.getList();
    						if(MyApplication.totalquestionLists!=null){
    							if(MyApplication.totalquestionLists.size()>0){
    								insertAll(MyApplication.totalquestionLists);
    							}else{
    								return "sizeiszero";
    							}
    						}else{
    							return "sizeiszero";
    						}
    					}else{
    						message=ar.getMessage();
    						if("logout".equals(ar.getError())){
    							message=ar.getError();
    						}
    						return "error";
    					}
    				}else{
    					return "服务器异常";
    				}
			}
			return "ok";
		}
		@Override
		protected void onPostExecute(String res) {
			if(res.equals("ok")){
				mListView.setVisibility(View.VISIBLE);
			    myAdapter.list=MyApplication.totalquestionLists;
			    myAdapter.notifyDataSetChanged();
			    mPullToRefreshListView.onRefreshComplete();
			    mWarnLinearLayout.setVisibility(View.GONE);
			}else if(res.equals("error")){
				mPullToRefreshListView.onRefreshComplete();
				if("logout".equals(message)){
					showReloginDialog();
				}else if("问题列表为空".equals(message)){
					mWarnImageView.setImageResource(R.drawable.answer_noquestionwarnlinearlayout);
					mWarnLinearLayout.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.INVISIBLE);
				}else{
					Toast.makeText(AnswerActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}else if(res.equals("sizeiszero")){
				mPullToRefreshListView.onRefreshComplete();
				mWarnImageView.setImageResource(R.drawable.answer_noquestionwarnlinearlayout);
				mWarnLinearLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.INVISIBLE);
			}else if(res.equals("服务器异常")){
				mPullToRefreshListView.onRefreshComplete();
				Toast.makeText(AnswerActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
			// Dismissed last; when the cache was shown no spinner was opened, and
			// dismissProgressDialog then does nothing.
			dismissProgressDialog();
		}
	}
	// Pull-down refresh: sends every question not in finish status to HttpRequest.updatestatus and
	// merges the returned copies back by id into both the shared list and the table. Example: a
	// list [A finish, B sent, C answer] sends [B, C]; a reply holding C now in finish replaces C
	// where it stands, so the list order is kept.
	private class GetQuestionListAsy2 extends AsyncTask<String, Integer, String>{
		 String message="";
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		@Override
		protected String doInBackground(String... params) {
			  if(MyApplication.totalquestionLists.size()>0){
				  List<Question> questions=new ArrayList<Question>();
				  for(Question q:MyApplication.totalquestionLists){
					  if(!"finish".equals(q.getStatus().name())){
				             questions.add(q);
					  }
				  }
				  if(questions.size()>0){
					  JsonMapper mapper=JsonMapper.nonDefaultMapper();
			    	  String json=mapper.toJson(questions);
	                  String httpresult=HttpRequest.updatestatus(json);
	                  AjaxResponse ar=null;
	                  // Unlike the other tasks, an empty body returns 服务器异常 right here instead of
	                  // going on with a null response.
	                  if(!"".equals(httpresult)){
	                	  ar=mapper.fromJson(httpresult, AjaxResponse.class);
	                  }else{
	                	  return "服务器异常";
	                  }
	                  if(ar!=null){
	                	  if(ar.getSuccess()){
	                		  questions=(List<Question>)ar.getList();
	                		  // A successful reply with an empty list is also reported as 服务器异常.
	                		  if(questions.size()>0){
	                			  // Each returned question replaces the first list entry with the
	                			  // same id; a returned id missing from the list changes nothing
	                			  // there and still goes to updateAll, where it matches no row.
	                			  for(int i=0;i<questions.size();i++){
	                				  for(int j=0;j<MyApplication.totalquestionLists.size();j++){
	                					 if(questions.get(i).getId().equals(MyApplication.totalquestionLists.get(j).getId())){
	                						  MyApplication.totalquestionLists.set(j,questions.get(i));
	                					      break;
	                					 }
	                				  }
	                			  }
	                			  updateAll(questions);
	                		  }else{
	                			  return "服务器异常";
	                		  }
	                	  }else{
	                		 message=ar.getMessage();
	                		 if("logout".equals(ar.getError())){
		                			message=ar.getError();
		                	 }
	                		 return "error";
	                	  }
	                  }else{
	                	  return "服务器异常";
	                  }
				  }else{
					  // With every question in finish status nothing is sent, and onPostExecute
					  // just ends the gesture without a toast.
					  return "没有需要更新的数据";
				  }
			  }else{
			      return "sizeiszero";
			  }
			return "ok";
		}
		   @Override
		protected void onPostExecute(String res) {
			    if(res.equals("ok")){
			    	   mListView.setVisibility(View.VISIBLE);
					   myAdapter.list=MyApplication.totalquestionLists;
					   myAdapter.notifyDataSetChanged();
					   mPullToRefreshListView.onRefreshComplete();
					   mWarnLinearLayout.setVisibility(View.GONE);
			    }else if(res.equals("error")){
			    	mPullToRefreshListView.onRefreshComplete();
			    	if("logout".equals(message)){
			    		showReloginDialog();
			    	}else{
			    		Toast.makeText(AnswerActivity.this, message, Toast.LENGTH_SHORT).show();
			    	}
			    }else if(res.equals("sizeiszero")){
			    	mPullToRefreshListView.onRefreshComplete();
			    	mListView.setVisibility(View.INVISIBLE);
					mWarnImageView.setImageResource(R.drawable.answer_noquestionwarnlinearlayout);
					mWarnLinearLayout.setVisibility(View.VISIBLE);
				}else if(res.equals("服务器异常")){
			    	mPullToRefreshListView.onRefreshComplete();
			    	Toast.makeText(AnswerActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			    }else if("没有需要更新的数据".equals(res)){
			    	mPullToRefreshListView.onRefreshComplete();
			    }
			    dismissProgressDialog();
		}
	}
	
	// Draws one row per question in list; positions are list indexes, which is why getItemId
	// returns the position itself.
	public  class MyAdapter extends BaseAdapter{
         List<Question> list=new ArrayList<Question>();
         public MyAdapter(List<Question> list) {
        	 this.list=list;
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
			return arg0;
		}
		@Override
		public View getView(final int position, View contentView, ViewGroup arg2) {
			final ViewHolder holder;
			// Rows are inflated once and then recycled; the ViewHolder saves the child lookups,
			// and the row height is set only on inflation, e.g. 15.8% of a 1920-pixel screen is
			// (int)303.36 = 303 pixels.
			if(contentView==null){
				holder=new ViewHolder();
				contentView=LayoutInflater.from(AnswerActivity.this).inflate(R.layout.answer_listview_style, null);
				holder.listmain_layout=(LinearLayout) contentView.findViewById(R.id.listmain_layout);
				holder.questionimageImageView=(ImageView) contentView.findViewById(R.id.answer_listview_style_questionimageImageView);
	            holder.sendtoteacherLinearLayout=(LinearLayout) contentView.findViewById(R.id.answer_listview_style_sendtoteacherLinearLayout);
	            holder.sendtoteachernumberTxt=(TextView) contentView.findViewById(R.id.answer_listview_style_sendtoteachernumberTxt);
	            holder.teacheransweringTxt=(TextView) contentView.findViewById(R.id.answer_listview_style_teacheransweringTxt);
	            holder.teacheranswercommitTxt=(TextView) contentView.findViewById(R.id.answer_listview_style_teacheranswercommitTxt);
	            holder.dateTxt=(TextView) contentView.findViewById(R.id.answer_listview_style_dateTxt);
	            holder.timeTxt=(TextView) contentView.findViewById(R.id.answer_listview_style_timeTxt);
	            holder.mShowRightImageImageView=(ImageView) contentView.findViewById(R.id.teacherhead_imageview);
	            holder.mShowJianTouImageView=(ImageView) contentView.findViewById(R.id.answer_listview_style_jiantou_imageview);
	            LinearLayout.LayoutParams linearParams=(LinearLayout.LayoutParams) holder.listmain_layout.getLayoutParams();
	            linearParams.height=(int)(mScreenHeight*15.8/100);
	            holder.listmain_layout.setLayoutParams(linearParams);
				contentView.setTag(holder);
			}else{
				holder=(ViewHolder) contentView.getTag();
			}
			// Listeners are set again on every bind so a recycled row acts on its current
			// position, not the one it was inflated for.
			holder.listmain_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only finish rows open AnswerDetailActivity, passing the result URL and
					// question id; other statuses only show a toast.
					if("finish".equals(list.get(position).getStatus().name())){
						Intent intent =new Intent();
						intent.putExtra("resultUrl", list.get(position).getResultUrl());
						intent.putExtra("questionId", list.get(position).getId());
						intent.setClass(AnswerActivity.this, AnswerDetailActivity.class);
						startActivity(intent);
					}else if("sent".equals(list.get(position).getStatus().name())){
						Toast.makeText(AnswerActivity.this, "表急,该题已经推送给老师", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(AnswerActivity.this, "老师正在挥汗解答中", Toast.LENGTH_SHORT).show();
					}
				}
			});
			holder.listmain_layout.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			holder.questionimageImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent =new Intent();
					intent.putExtra("url", list.get(position).getImageUrl());
					intent.setClass(AnswerActivity.this, ImageActivity.class);
					startActivity(intent);
				}
			});
			if(list.size()>0){
				// The thumbnail placeholder is set again before each load because the same loader
				// serves every row, and the fade-in callback replaces it once the image arrives.
				bitmapUtils.configDefaultLoadingImage(R.drawable.answer_moren3);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.answer_moren3);
			    bitmapUtils.display(holder.questionimageImageView, list.get(position).getImageUrl(), new CustomBitmapLoadCallBack(holder));
			}
			if(list.size()>0&&list.get(position).getCreateTime()!=null){
				 // Date and time go to separate views from the same Date, e.g. a creation time at
				 // 09:05 shows 09:05 in timeTxt and only the yyyy-MM-dd part in dateTxt.
				 Date date=list.get(position).getCreateTime();
				 SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
				 String d=simpleDateFormat.format(date);
				 holder.dateTxt.setText(d);
				 SimpleDateFormat simpleDateFormat2=new SimpleDateFormat("HH:mm");
				 String t=simpleDateFormat2.format(date);
				 holder.timeTxt.setText(t);
			}
		    // Each status branch sets every status view it uses, because a recycled row may still
		    // be showing another status.
		    if("sent".equals(list.get(position).getStatus().name())){
             	holder.mShowJianTouImageView.setVisibility(View.INVISIBLE);
		    	holder.mShowRightImageImageView.setImageResource(R.drawable.clock);
		    	holder.sendtoteacherLinearLayout.setVisibility(View.VISIBLE);
		    	holder.sendtoteachernumberTxt.setText(list.get(position).getTeacherNum()+"");
		    	holder.teacheransweringTxt.setVisibility(View.GONE);
		    	holder.teacheranswercommitTxt.setVisibility(View.GONE);
		    }else if("answer".equals(list.get(position).getStatus().name())){
		    	//答疑中状态
		    	holder.mShowJianTouImageView.setVisibility(View.INVISIBLE);
		    	holder.mShowRightImageImageView.setImageResource(R.drawable.defaultteacherhead);
		    	// headUtils placeholders switch to the teacher avatar, and the head URL's cache
		    	// entry is cleared first so the loader does not reuse its stored copy.
		    	headUtils.configDefaultLoadingImage(R.drawable.defaultteacherhead);
		    	headUtils.configDefaultLoadFailedImage(R.drawable.defaultteacherhead);
		    	if(list.get(position).getTeacher().getHeadImage()!=null&&!"".equals(list.get(position).getTeacher().getHeadImage())){
		    	 headUtils.clearCache(list.get(position).getTeacher().getHeadImage());
		    	}
		    	if(list.get(position).getTeacher().getHeadImage()!=null&&!"".equals(list.get(position).getTeacher().getHeadImage())){
		        headUtils.display(holder.mShowRightImageImageView, list.get(position).getTeacher().getHeadImage(), new CustomBitmapLoadCallBack2(holder));
		    	}else{
		    		holder.mShowRightImageImageView.setImageResource(R.drawable.defaultteacherhead);
		    	}
		    	holder.sendtoteacherLinearLayout.setVisibility(View.GONE);
		    	holder.teacheransweringTxt.setVisibility(View.VISIBLE);
		    	holder.teacheransweringTxt.setText(list.get(position).getDescription());
		    	holder.teacheranswercommitTxt.setVisibility(View.GONE);
		    }else if("finish".equals(list.get(position).getStatus().name())){
		    	// finish rows show the ok icon, the arrow, and the description in the
		    	// answer-summary view.
		    	holder.mShowJianTouImageView.setVisibility(View.VISIBLE);
                holder.mShowRightImageImageView.setImageResource(R.drawable.ok);
                holder.sendtoteacherLinearLayout.setVisibility(View.GONE);
		    	holder.teacheransweringTxt.setVisibility(View.GONE);
		    	holder.teacheranswercommitTxt.setText(list.get(position).getDescription());
		    	holder.teacheranswercommitTxt.setVisibility(View.VISIBLE);
		    }
			return contentView;
		}
	}
	// Compares its arguments as Integer values in ascending order; any other argument type fails
	// the cast with ClassCastException.
	public  class CompareDate implements Comparator{ 
		@Override
		public int compare(Object op1, Object op2) {
			Integer a = (Integer) op1;
			Integer b = (Integer) op2;
			return a.compareTo(b);
		}
	}
	public void updateToTeacherQuestion(Question q,String addTime){
		// Replaces the first listed question whose id equals q's; with no match the list is
		// unchanged. Afterwards it sends what 1 with addTime in obj when addTime is non-empty,
		// otherwise what 7.
		for(int i=0;i<MyApplication.totalquestionLists.size();i++){
			if(MyApplication.totalquestionLists.get(i).getId().equals(q.getId())){
				MyApplication.totalquestionLists.set(i,q);
				break;
			}
		}
		if(addTime!=null&&!"".equals(addTime)){
			 Message msg=new Message();
			 msg.what=1;
			 msg.obj=addTime;
			 mHandler.sendMessage(msg);
		}else{
			 Message msg=new Message();
			 msg.what=7;
		     mHandler.sendMessage(msg);
		}
	}
	// Bubble sort in place, newest first: each pass swaps neighbours where the earlier one is
	// older, so after pass k the k oldest sit at the end. Example: times 10, 30, 20 become 30, 10,
	// 20, then 30, 20, 10 in the first pass; the second pass swaps nothing. Equal times never
	// swap, so they keep their order, and a null creation time throws into the catch, which
	// returns the list partly sorted.
	private List<Question> orderbydate(List<Question> lists){
	         int size=lists.size();
	  	     try{
	  	      if(size >0){
	  	            for (int j=lists.size()-1;j>0;j--){
	  	        	   for (int i=0;i<j;i++ ){
	  	        		Date date1=lists.get(i).getCreateTime();
	  	        		Date date2=lists.get(i+1).getCreateTime();
	  	        		if(date1.before(date2)){
	  	        			 Question stu1=lists.get(i);
	  	        			 lists.set(i, lists.get(i+1));
	  	        			 lists.set(i+1, stu1);
	  	        		}
	  	        	  } 
	  	            }  
	  	      }
	  	      }catch(Exception e){
	  	    	  e.printStackTrace();
	  	    	  e.toString();
	  	    	  return lists;
	  	      }
	  	   return lists;
		 }
	private List<Question> orderbyreadstatu(List<Question> lists){
          int size=lists.size();
  	      if(size >0){
                 	List<Question> unread=new ArrayList<Question>();
                 	List<Question> read=new ArrayList<Question>();
                 	List<Question> finish=new ArrayList<Question>();
                 	try{
                 		for(int i=0;i<lists.size();i++){
                 		}
                 		unread.addAll(read);
                 		unread.addAll(read.size(),finish);
                 	}catch(Exception e){
                 		e.printStackTrace();
                 		e.toString();
                 	}
                 	return unread;
  	      }
  	   return lists;
	 }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		if (MyApplication.instance != null) {
			MyApplication.instance.moveActivity(this); 
		}
	}
	// Empties the whole question table; GetQuestionListAsy calls it before refetching and the
	// re-login button calls it before leaving.
	public void delete(){
    	DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);  
        SQLiteDatabase dbDatabase = dbHelper.getWritableDatabase();
        String sql="delete from question";
        try {
        	dbDatabase.execSQL(sql);
        } catch (Exception e) {
        	e.printStackTrace();
        }finally{
        	try {
        		dbDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
	// Child views of one answer_listview_style row, stored as that row's tag.
	private static class ViewHolder{
		LinearLayout listmain_layout;
		ImageView questionimageImageView,mShowRightImageImageView,mShowJianTouImageView;
		LinearLayout sendtoteacherLinearLayout;
		TextView sendtoteachernumberTxt,teacheransweringTxt,teacheranswercommitTxt,dateTxt,timeTxt;
	}
	private static class ViewHolder2{
        ImageView image,circle;
    }
	@Override
	protected void onResume() {
		super.onResume();
		// A question just taken by photo is stored and put at index 0, which keeps newest-first
		// order; the flag is cleared so a later resume does not add it twice.
		if(MyApplication.isTakePhoto){
			insertOne(MyApplication.question);
			MyApplication.totalquestionLists.add(0,MyApplication.question);
			MyApplication.isTakePhoto=false;
			mListView.setVisibility(View.VISIBLE);
			myAdapter.list=MyApplication.totalquestionLists;
			myAdapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
		    mWarnLinearLayout.setVisibility(View.GONE);
		}
		//检测网络的变化
		String message=Utils.checknetwork(AnswerActivity.this);
    	if("OK".equals(message)){
    		// With the network up, an empty list shows the no-question panel; otherwise a visible
    		// warning panel is swapped back for the list.
    		if( MyApplication.totalquestionLists.size()<=0){
    			mWarnImageView.setImageResource(R.drawable.answer_noquestionwarnlinearlayout);
    			mWarnLinearLayout.setVisibility(View.VISIBLE);
    			mListView.setVisibility(View.INVISIBLE);
    			
    		}else{
    			if(mWarnLinearLayout.getVisibility()==View.VISIBLE){
        			mListView.setVisibility(View.VISIBLE);
        			mWarnLinearLayout.setVisibility(View.GONE);
    			}
    		}
    	}else{
    		mWarnImageView.setImageResource(R.drawable.answer_nointernetwarnlinearlayout);
			mWarnLinearLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
    	}
		// Retries the first load that onCreate skipped; the flag is cleared first and set again if
		// the network is still missing.
		if(isNoInterNet){
			isNoInterNet=false;
			String message1=Utils.checknetwork(AnswerActivity.this);
			if("OK".equals(message1)){
				 GetQuestionListAsy tast=new GetQuestionListAsy();
				 tast.executeOnExecutor(Executors.newCachedThreadPool());
			}else{
				 isNoInterNet=true;
			     mWarnImageView.setImageResource(R.drawable.answer_nointernetwarnlinearlayout);
			     mWarnLinearLayout.setVisibility(View.VISIBLE);
			     mListView.setVisibility(View.INVISIBLE);
			}
		}
		//更新问题
		if(MyApplication.instance.isFlag){
			MyApplication.instance.isFlag=false;
			updateDisplay();
		}
		// JPushInterface.onResume here and onPause in onPause follow this activity's lifecycle.
		JPushInterface.onResume(this);
	}
	// Stores one question with the same columns as insertAll's sent branch, so no teacher head is
	// written; it opens and closes its own database connection.
	public  void insertOne(Question question) { 
        DBHelper dbHelper = new DBHelper(this, "model.db", null, 1);  
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try { 
		    String sql="";
		    String str=new DateTime(question.getCreateTime()).toString("yyyy-MM-dd HH:mm:ss");
		     sql="insert into question(id,imageUrl,status,uploadDate,teacherNum,description,result_url)"
							+" values(?,?,?,?,?,?,?)";
		     db.execSQL(sql,new Object[]{String.valueOf(question.getId()),String.valueOf(question.getImageUrl()),
		    		 question.getStatus().name(),str,String.valueOf(question.getTeacherNum()),
		    		 question.getDescription(),question.getResultUrl()});
        } catch (Exception e) {
           e.printStackTrace();
        }finally{
        	db.close();      	
        }  
    }
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	} 

}
