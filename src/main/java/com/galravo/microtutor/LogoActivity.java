/*
 * Acts as a splash screen that first checks the network, then fetches an XML version descriptor on
 * a worker thread and compares its "version" with the installed versionCode. If the server copy is
 * newer, it offers an update that downloads the package into the app's files directory. Otherwise
 * it routes the user onward: a cached logged-in student is logged in again on the server and sent
 * to MainActivity, and anyone else goes to RegistAndLoginActivity. Worker threads only post
 * message codes to mHandler, and the main thread then updates the notification, progress dialog
 * and install prompt. initVersion must fill LocalVersion, ServerVersion and address before
 * checkversion reads them, and startDownload must create updateFile and updateNotification before
 * the handler uses them.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DialogTool;
import com.galravo.utils.ParseXmlService;
import com.galravo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class LogoActivity extends Activity {

	/**
	 * Assigned the application context, not the activity, on every onCreate, so holding it
	 * statically does not keep this activity alive.
	 */
	public static Context mContext;

	/**
	 * Both version codes stay 0 until initVersion succeeds; with ServerVersion at 0, LocalVersion
	 * < ServerVersion is false for any non-negative versionCode, so no update is offered.
	 */
	private int LocalVersion = 0;
	private int ServerVersion = 0;
	/**
	 * The single dialog slot shared by showDialog, showNomalDialog and dismissNomalDialog; a new
	 * dialog simply replaces the reference.
	 */
	private Dialog mDialog;

	private String xmlAddress = "http://updates.example:8088/spring-tutor/cxf/jaxrs/version/android.xml";

	/**
	 * Download URL taken from the "url" entry of the version XML; it stays empty if parsing
	 * returned null.
	 */
	private String address = "";
	private Dialog mUpdateDialog = null;

	/**
	 * Created on the main thread by initHandler, so background code can post UI work here by
	 * message code.
	 */
	private Handler mHandler;
	private ProgressDialog updateDLDialog;
	private HashMap<String, String> mHashMap;

	/**
	 * These update fields are written by startDownload on a worker thread and later read by the
	 * handler on the main thread.
	 */
	private File updateDir = null;
	private File updateFile = null;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logo);
		mContext=getApplicationContext();
		// Must run before any download starts, because startDownload posts to mHandler and would
		// fail on a null handler.
		initHandler();
		// 初始化版本号等
		String message = Utils.checknetwork(LogoActivity.this);
		// 检测网络是否连接
		if ("OK".equals(message)) {
			GetVersionAsyncTask getVersionAsyncTask = new GetVersionAsyncTask();
			// Each task gets its own new cached thread pool rather than the shared AsyncTask
			// executor.
			getVersionAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
		}else {
			// Without a network the splash just stays up with a toast; no retry is scheduled.
			showToast();
		} 
	}

	public void showToast() {
		Toast toast = Toast.makeText(this, "网络不给力！",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	// 显示提示框
		public void showDialog(String flag, String message) {
			// Only "networkcheck" uses the message argument; the download dialogs carry fixed
			// texts, and an unknown flag shows nothing.
			if ("networkcheck".equals(flag)) {
				DialogTool.createNetWorkWarningDialog(LogoActivity.this,
						message).show();
			} else if ("loadfail".equals(flag)) {
				mDialog = DialogTool
						.createUnNomalExitWarningDialog(LogoActivity.this, "软件升级",
								"下载失败", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dismissNomalDialog();
									}
								});
				showNomalDialog();
			} else if ("loadsuccess".equals(flag)) {
				mDialog = DialogTool.createUploadSuccessDialog(LogoActivity.this,
						"更新程序", "下载完成", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissNomalDialog();
								// 安装新版本应用
								Uri uri = Uri.fromFile(updateFile);
								Intent installIntent = new Intent(Intent.ACTION_VIEW);
								installIntent.setDataAndType(uri,
										"application/vnd.android.package-archive");
								startActivity(installIntent);
							}
						});
				showNomalDialog();
			}
		}


		public void showNomalDialog() {
			if (mDialog != null) {
				mDialog.show();
			}
		}

		public void dismissNomalDialog() {
			if (mDialog != null) {
				mDialog.dismiss();
				// Clearing the reference makes later show and dismiss calls no-ops until
				// showDialog assigns a new dialog.
				mDialog = null;
			}
		}
	
	@SuppressLint("HandlerLeak")
	public void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Codes: 0 means download finished, 1 means download failed, 3 means another 10%
				// step; other codes are ignored.
				switch (msg.what) {
				case 0:
					// 下载完成
					Uri uri = Uri.fromFile(updateFile);
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					// Replaces the pending intent from startDownload, so tapping the finished
					// notification opens the installer instead of this activity.
					updatePendingIntent = PendingIntent.getActivity(
							LogoActivity.this, 0, installIntent, 0);
					updateNotification.defaults = Notification.DEFAULT_SOUND;
					
					updateNotification.setLatestEventInfo(LogoActivity.this,
							"微家教", "下载完成,点击安装", updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
					showDialog("loadsuccess", "");
					break;
				case 1:
					// 下载失败
					updateNotification.setLatestEventInfo(LogoActivity.this,
							"微家教", "下载失败", updatePendingIntent);
					// Reuses notification id 0, so this replaces the progress notification instead
					// of adding a second one.
					updateNotificationManager.notify(0, updateNotification);
					showDialog("loadfail", "");
					break;
				case 3:
					// The bar runs 0 to 100, and downloadUpdateFile sends one code 3 per reported
					// 10% step, so about ten messages fill it.
					updateDLDialog.incrementProgressBy(10); // 设置进度条的进度加10
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Runs on a worker thread and returns "OK" or "fail". A 404, network error, unreadable body or
	 * missing or non-numeric "version" all throw and end in "fail". Example: the XML says version
	 * 5 and the installed versionCode is 4, so ServerVersion becomes 5 and an update is offered.
	 */
	public String initVersion() {
		String message = "";
		try {
			LocalVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			URL url = new URL(xmlAddress);
			HttpURLConnection httpconn = (HttpURLConnection) url
					.openConnection();
			// 可以设置连接目标服务器的超时时间
			httpconn.setConnectTimeout(10000);
			// 可以设置从主机读取数据超时
			httpconn.setReadTimeout(20000);
			httpconn.connect();
			if (httpconn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			ParseXmlService service = new ParseXmlService();

			mHashMap = service.parseXml(httpconn.getInputStream());
			httpconn.disconnect();
			// A null map still yields "OK" but leaves ServerVersion at 0, which checkversion
			// treats as no update.
			if (null != mHashMap) {
				ServerVersion = Integer.valueOf(mHashMap.get("version"));
				address = mHashMap.get("url");
			}
			message="OK";
		} catch (Exception e) {
			message="fail";
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Called on the main thread from GetVersionAsyncTask.onPostExecute, so it may build dialogs
	 * directly.
	 */
	public void checkversion() {
		// 判断服务器上是否有新版本
		if (LocalVersion < ServerVersion) {
			mUpdateDialog = new Dialog(LogoActivity.this, R.style.dialog);
			View myview = LayoutInflater.from(LogoActivity.this).inflate(
					R.layout.applicationupdatedialog, null);
			TextView update = (TextView) myview
					.findViewById(R.id.applicationupdate_sure);
			update.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					String message = Utils.checknetwork(LogoActivity.this);
					// 检测网络是否连接
					if ("OK".equals(message)) {
						 UpdateAsyncTask updatetask = new UpdateAsyncTask();
						 updatetask.executeOnExecutor(Executors.newCachedThreadPool());
					}else {
						showToast();
					}

				}
			});
			mUpdateDialog.setContentView(myview);
			// The update dialog has no cancel path here; only a successful UpdateAsyncTask
			// dismisses it.
			mUpdateDialog.setCanceledOnTouchOutside(false);
			mUpdateDialog.show();
		}else{
			String message = Utils.checknetwork(LogoActivity.this);
			if ("OK".equals(message)) {
				GetClientAsy task = new GetClientAsy();
				task.executeOnExecutor(Executors.newCachedThreadPool());
			}else{
				showToast();
			}

		}

	}

	/**
	 * Chooses the next screen from the saved "isLogin" flag and the in-memory student. It returns
	 * "mainactivity" only when both exist and the student id is non-empty, and
	 * "loginandregistactivity" otherwise.
	 */
	private class GetClientAsy extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			boolean isLogin=MyApplication.mSharedPreferences.getBoolean("isLogin", false);
			if(isLogin){
				if(MyApplication.mStudent==null){
					try {
						// Holds the login-screen result back by 500 ms so the splash is shown for
						// at least that long.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return "loginandregistactivity";
				}else{
					if(MyApplication.mStudent.getId()!=null&&!"".equals(MyApplication.mStudent.getId())){
						return "mainactivity";
					}else{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return "loginandregistactivity";
					}
				}
			}else{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return "loginandregistactivity";
			}
			
			
		}

		@Override
		protected void onPostExecute(String res) {
			// "mainactivity" does not open MainActivity directly; LoginTast first re-verifies the
			// credentials with the server.
			if(res.equals("mainactivity")){
				String message = Utils.checknetwork(LogoActivity.this);
				if ("OK".equals(message)) {
					LoginTast registTast = new LoginTast();
					registTast.executeOnExecutor(Executors.newCachedThreadPool());
				}else{
					showToast();
				}
				
			}else if(res.equals("loginandregistactivity")){
				Intent i = new Intent();
				i.setClass(LogoActivity.this, RegistAndLoginActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

	
	private class GetVersionAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			//判断版本
			return  initVersion();
		}
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			if(res.equals("OK")){
				//判断是否需要强制(提示)更新
				checkversion();
			}else{
				showToast();
			}
			
		}

	}

	

	 @SuppressLint("ShowToast") 
	 private class UpdateAsyncTask extends AsyncTask<String, Integer,
	 String> {
	 
	 @Override 
	 protected void onPreExecute() {
	  // The null check allows only one progress dialog; onPostExecute dismisses it and nulls it so
	  // the next run builds a fresh one.
	  if (updateDLDialog == null) {
	   updateDLDialog = new ProgressDialog(LogoActivity.this);
	   updateDLDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	   updateDLDialog.setTitle("更新程序");
	   updateDLDialog.setMessage("更新...");
	   updateDLDialog.setMax(100);
	   updateDLDialog.setProgress(0);
	   updateDLDialog.setIndeterminate(false); 
	   updateDLDialog.setCancelable(false);
	   updateDLDialog.show();
	  }
	 }
	 
	 @Override protected String doInBackground(String... params) {
	//开始下载
	return  startDownload();
	  
	 }
	 
	 @Override 
	 protected void onPostExecute(String res) { 
	  // "OK" only means no exception was thrown; the install prompt itself comes from handler
	  // message 0.
	  if(res.equals("OK")){
		  if (mUpdateDialog != null) {
			  mUpdateDialog.dismiss();
			  mUpdateDialog = null;
		}
	  }else{
	    // Shows the error text that startDownload built from the caught exception.
	    Toast.makeText(LogoActivity.this, "conntction exception: " + res,Toast.LENGTH_LONG).show();
	  }
	  if (updateDLDialog != null) {
	   updateDLDialog.dismiss();
	   updateDLDialog = null;
	  }
	 } 
	 }
	 
	 // 开始下载
	 public String startDownload() {
	  // 安装包存在应用私有目录，其他应用无法改写
	  updateDir = getFilesDir();
	  // A fixed file name, so each download overwrites the previous package.
	  updateFile = new File(updateDir.getPath(), "microtutor.apk");

	  updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	  updateNotification = new Notification();
	  Intent updateIntent = new Intent(this, LogoActivity.class);
	  // Until the download finishes, tapping the notification reopens this activity.
	  updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

	  updateNotification.icon = R.drawable.icon;
	  updateNotification.tickerText = "开始下载";
	  updateNotification.setLatestEventInfo(this, "UpdateApp", "0%",
	    updatePendingIntent);
	  // Notification id 0 is reused for every later notify, so progress, success and failure
	  // replace one entry.
	  updateNotificationManager.notify(0, updateNotification);
	  String message="";
	  try {
	   // 确保保存目录和文件存在
	   if (!updateDir.exists()) {
	    updateDir.mkdirs();
	   }
	   // Creating the file first ensures it exists for the readable flag set next, before any
	   // bytes arrive.
	   if (!updateFile.exists()) {
	    updateFile.createNewFile();
	   }
	   // 安装程序只需读取
	   updateFile.setReadable(true, false);
	   // 下载函数
	   long downloadSize = downloadUpdateFile(address, updateFile);
	   // A zero-byte download sends no message but still returns "OK".
	   if (downloadSize > 0) {
	   //下载完成通知安装
	    mHandler.sendEmptyMessage(0);
	   }
	   message="OK";
	  } catch (Exception ex) {
	   ex.printStackTrace();
	   // Code 1 shows the failure dialog, and the returned text is toasted by UpdateAsyncTask.
	   mHandler.sendEmptyMessage(1);
	   message = "updateRunnable exp:" + ex.toString();
	  }
	  return message;
	 }
	 
	// 下载文件
			// 参数1：获取下载URL
			// 参数2：保存文件路径
			public long downloadUpdateFile(String downloadUrl, File saveFile)
					throws Exception {
				// downloadCount is the last reported percentage threshold and rises in steps of
				// 10. Example with 100000 bytes read 4096 at a time: the first chunk reports
				// (count becomes 10). The next report needs percent - 10 > 10, which 24576 bytes
				// (24%) meets (count becomes 20), then 32768 bytes (32%) meets percent > 30 (count
				// becomes 30).
				int downloadCount = 0;
				int updateTotalSize = 0;
				long totalSize = 0;
				HttpURLConnection httpConnection = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(downloadUrl);
					httpConnection = (HttpURLConnection) url.openConnection();
					// 可以设置将要连接目标服务器的超时时间
					httpConnection.setConnectTimeout(10000);
					// 可以设置从主机读取数据超时
					httpConnection.setReadTimeout(20000);
					httpConnection.connect();
					// The declared length is the 100% reference for the percentage and for the
					// completeness check after the loop.
					updateTotalSize = httpConnection.getContentLength();
					if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						throw new Exception("fail!");
					}
					is = httpConnection.getInputStream();
					// Opened with append false, so any earlier partial file is truncated.
					fos = new FileOutputStream(saveFile, false);
					byte buffer[] = new byte[4096];
					int readsize = 0;
					// read returns -1 at end of stream, which ends the loop.
					while ((readsize = is.read(buffer)) > 0) {
						fos.write(buffer, 0, readsize);
						totalSize += readsize;
						// 为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
						if ((downloadCount == 0)
								|| (int) (totalSize * 100 / updateTotalSize)
										- 10 > downloadCount) {
							downloadCount += 10;

							updateNotification.setLatestEventInfo(
									LogoActivity.this,
									"正在下载",
									(int) (totalSize * 100 / updateTotalSize)
											+ "%", updatePendingIntent);
							updateNotificationManager.notify(0,
									updateNotification);
							// 更新进度
							mHandler.sendEmptyMessage(3);
						}
					}
					// 连接中途断开：未收全的安装包不算下载完成
					if (totalSize < updateTotalSize) {
						// A connection that closes early leaves fewer bytes than declared, and
						// throwing here makes startDownload report failure instead of offering a
						// truncated package.
						throw new Exception("fail!");
					}
				} finally {
					if (httpConnection != null) {
						httpConnection.disconnect();
					}
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
				// Returns the number of bytes written, which startDownload checks for being
				// greater than zero.
				return totalSize;
			}
			
			// 登录
			private class LoginTast extends
					AsyncTask<Void, Void, String> {	
				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(Void... voids) {
					// The timestamp is appended to the username for the login call, and the same
					// username+mDate string later becomes the push alias.
					MyApplication.mDate=System.currentTimeMillis()+"";
					String result = HttpRequest.stuLogin(MyApplication.mStudent.getUsername(),
							MyApplication.mSharedPreferences.getString("password", "998866"),MyApplication.mStudent.getUsername()+""+MyApplication.mDate);
					JsonMapper mapper = JsonMapper.nonDefaultMapper();
					AjaxResponse ar = null;
					// An empty response skips parsing, so the result is the fixed server-error
					// text. Other results are "ok" or the server's error message.
					if(!"".equals(result)){
						ar = mapper.fromJson(result,AjaxResponse.class);
					}
					if(ar!=null){
						if (ar.getSuccess()) {
							// Replaces the cached student with the server's copy, which is what
							// the preferences below are filled from.
							MyApplication.mStudent = (Student)ar.getData();
							if (MyApplication.mStudent != null) {
								return "ok";
							}else{
								return "服务器异常";
							}
						} else {
							return ar.getError();
						}
					}else{
						return "服务器异常";
					}
				    
				}

				@Override
				protected void onPostExecute(String result) {
					// Any result other than "ok", including a server error message, sends the user
					// to the login screen.
					if("ok".equals(result)){
						if(MyApplication.mStudent!=null&&MyApplication.mStudent.getId()!=null){
							JPushInterface.init(getApplicationContext());
							// Saving preferences and opening MainActivity happen inside the alias
							// callback, so they wait for the push library to report back, whatever
							// the code.
							JPushInterface.setAlias(LogoActivity.this, MyApplication.mStudent.getUsername()+""+MyApplication.mDate,  new TagAliasCallback() {
								@Override
								public void gotResult(int code, String alias, Set<String> tags) {
									String date="";
									String school="";
									String nickname="";
									String sex="";
									String headImage="";
									String grade="";
									String mobilePhone="";
									// Each field is copied only when non-null and non-empty, so
									// the stored preferences hold "" instead of null.
									if(MyApplication.mStudent.getBirthday() != null && !"".equals(MyApplication.mStudent.getBirthday())){
										date=MyApplication.mStudent.getBirthday();
									}
									if(MyApplication.mStudent.getName() != null && !"".equals(MyApplication.mStudent.getName())){
										nickname=MyApplication.mStudent.getName();
									}
									if(MyApplication.mStudent.getSchool() != null && !"".equals(MyApplication.mStudent.getSchool())){
										school=MyApplication.mStudent.getSchool();
									}
									if(MyApplication.mStudent.getSex() != null && !"".equals(MyApplication.mStudent.getSex())){
										sex=MyApplication.mStudent.getSex();
									}
									if(MyApplication.mStudent.getHeadImage() != null && !"".equals(MyApplication.mStudent.getHeadImage())){
										headImage=MyApplication.mStudent.getHeadImage();
									}
									if(MyApplication.mStudent.getGrade() != null && !"".equals(MyApplication.mStudent.getGrade())){
										grade=MyApplication.mStudent.getGrade();
									}
									if(MyApplication.mStudent.getMobilePhone() != null && !"".equals(MyApplication.mStudent.getMobilePhone())){
										mobilePhone=MyApplication.mStudent.getMobilePhone();
									}
									// commit writes synchronously; the "isLogin" flag stored here
									// is what GetClientAsy reads on the next launch.
									MyApplication.mSharedPreferences.edit().putBoolean("isLogin", true).putString("stuId",MyApplication.mStudent.getId())
									.putString("nickname", nickname).putString("username", MyApplication.mStudent.getUsername())
									.putString("headImage", headImage).putString("sex", sex)
									.putString("birthday", date).putString("school", school)
									.putString("grade", grade).putString("mobilePhone", mobilePhone).commit();
										Intent i = new Intent();
										i.setClass(LogoActivity.this, MainActivity.class);
										startActivity(i);
										finish();
								}
							});
						}else{
							Toast.makeText(LogoActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
						}
					}else{
						Intent i = new Intent();
						i.setClass(LogoActivity.this, RegistAndLoginActivity.class);
						startActivity(i);
						finish();
					}
					super.onPostExecute(result);
				}
			}
	@Override
	protected void onResume() {
		// Keeps the push library's lifecycle tracking in step with this activity and resumes push
		// delivery whenever the screen returns.
		JPushInterface.onResume(LogoActivity.this);
		JPushInterface.resumePush(getApplicationContext());
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(LogoActivity.this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
