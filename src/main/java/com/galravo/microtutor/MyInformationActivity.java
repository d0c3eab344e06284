/*
 * Shows and edits the logged-in student's profile: avatar, nickname, sex and grade. The fields are
 * seeded from the shared MyApplication.mStudent and MyActivity.mHeadBitmap. Tapping the avatar
 * offers camera capture (request 2) or gallery pick (request 1); both lead to a square crop
 * (request 3), whose returned bitmap is uploaded on a background task. Saving reads the form on
 * the UI thread and posts a JSON Student from a worker thread. On success it writes the values
 * back into the shared student and SharedPreferences. A "logout" error from either request opens a
 * blocking dialog that wipes local data and returns to the login screen.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Executors;

/**
 * 个人信息
 * 
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class MyInformationActivity extends Activity implements View.OnClickListener {

	// 返回
	private LinearLayout mBackLinearLayout;
	// 头像
	private LinearLayout mHeadLinearLayout;
	// 头像图片
	private ImageView mHeadImageView;
	// 昵称输入框
	private EditText mNickNameEdt;
	// 保存
	private Button mSaveBtn;
	/** 屏幕的宽度px */
	protected int mScreenWidth;
	/** 屏幕的高度px */
	protected int mScreenHeight;

	// 进度条
	private ProgressDialog mProgressDialog;
	// 头像拍照
	private Dialog mTakePhotoDialog;
	// 昵称
	private String mNickName;
	// 性别
	private RadioGroup mSexRG;
	private RadioButton mBoyRB;
	private RadioButton mGirlRB;
	// 年级
	private TextView mGradeTxt;
	// 生日滚轮 年 月 日 布局
	private LinearLayout mSelectBirthdayLinearLayout;
	// 生日查看透明蒙层
	private RelativeLayout mSelectGradeRelativeLayout;

	// Value sent to the server for sex; reassigned in onPreExecute from the radio buttons, and
	// left empty when neither is checked.
	private String mSex = "";
	private String mGrade;
	// Camera output target, created in init; a capture result reads it back as the crop input, so
	// each new photo replaces the last one at the same path.
	private File tempFile = null;

	private MyAdapter mAdapter;
	private ListView mGradeListView;

	// Single source for both the grade list adapter and its item-click handler, so the array order
	// defines which label each list position maps to.
	private String[] grades = { "小学", "初一", "初二", "初三", "高一", "高二", "高三" };
	private Dialog mReLoginDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because the window feature cannot be requested
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information);
		// Screen size is measured here because showDialog later sizes the relogin dialog as a
		// percentage of it.
		getScreenWidthAndHeight();
		init();
		setListener();
	}

	protected void onResume() {
		// JPush is told about every resume and pause so it can follow this screen's lifecycle.
		JPushInterface.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	/**
	 * 获取屏幕的高度和宽度
	 */
	public void getScreenWidthAndHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels; // 屏幕宽度
		mScreenHeight = metric.heightPixels; // 屏幕高度
	}

	@SuppressLint("ResourceAsColor")
	public void init() {
		tempFile = new File(Environment.getExternalStorageDirectory(), "wxw");
		mBackLinearLayout = (LinearLayout) findViewById(R.id.information_BackLinearLayout);
		mHeadLinearLayout = (LinearLayout) findViewById(R.id.information_headlinearlayoutid);
		mHeadImageView = (ImageView) findViewById(R.id.information_headimageImageview);
		mNickNameEdt = (EditText) findViewById(R.id.information_nicknameEdt);
		mSexRG = (RadioGroup) findViewById(R.id.information_sexRG);
		mBoyRB = (RadioButton) findViewById(R.id.information_boyRB);
		mGirlRB = (RadioButton) findViewById(R.id.information_girlRB);
		mGradeTxt = (TextView) findViewById(R.id.information_gradeTxt);
		mSaveBtn = (Button) findViewById(R.id.information_saveBtn);

		// With no cached student, every field keeps its layout default.
		if (MyApplication.mStudent != null) {
			if (MyActivity.mHeadBitmap != null) {
				mHeadImageView.setImageBitmap(MyActivity.mHeadBitmap);
			} else {
				mHeadImageView.setImageResource(R.drawable.information_headimage);
			}
			// The "".equals check cannot throw on null, so testing it before the null check is
			// harmless; setSelection puts the cursor after the last character.
			if (!"".equals(MyApplication.mStudent.getName())
					&& MyApplication.mStudent.getName() != null) {
				mNickNameEdt.setText(MyApplication.mStudent.getName());
				mNickNameEdt.setSelection(MyApplication.mStudent.getName()
						.length());
			}
			if (!"".equals(MyApplication.mStudent.getSex())
					&& MyApplication.mStudent.getSex() != null) {
				// Only the two exact sex literals tick a button; any other stored value leaves
				// both buttons as the layout sets them.
				if ("男".equals(MyApplication.mStudent.getSex())) {
					mBoyRB.setChecked(true);
					mGirlRB.setChecked(false);
				} else if ("女".equals(MyApplication.mStudent.getSex())) {
					mBoyRB.setChecked(false);
					mGirlRB.setChecked(true);
				}
			}

			if (!"".equals(MyApplication.mStudent.getGrade())
					&& MyApplication.mStudent.getGrade() != null) {
				mGradeTxt.setText(MyApplication.mStudent.getGrade());
			}

		}

		mSelectGradeRelativeLayout = (RelativeLayout) findViewById(R.id.information_toumingbackgroundRelativeLayout);
		mSelectBirthdayLinearLayout = (LinearLayout) findViewById(R.id.information_selectbirthdaylinearlayout);
		mGradeListView = (ListView) findViewById(R.id.information_gradelistview);

		mAdapter = new MyAdapter();
		// The grade list hides its dividers and uses a white cache hint.
		mGradeListView.setDivider(null);
		mGradeListView.setCacheColorHint(Color.WHITE);
		mGradeListView.setAdapter(mAdapter);

	}

	// Shared transparent start layer for every fade; being static, one instance serves all calls.
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			Color.TRANSPARENT);

	// Cross-fades the view from fully transparent to the given bitmap over 500 ms; it is called
	// only from CustomBitmapLoadCallBack.
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the grade overlay if it is showing; only when the overlay is already
		// gone does it leave with result code 1, the same code the back button and a successful
		// save return.
		if (mSelectGradeRelativeLayout.getVisibility() == View.GONE) {
			setResult(1);
			finish();
		} else {
			mSelectGradeRelativeLayout.setVisibility(View.GONE);
		}
	}

	/* 初始化方法的设置监听其实是对事件响应方法的设值 */

	public void setListener() {
		mBackLinearLayout.setOnClickListener(this);
		mHeadLinearLayout.setOnClickListener(this);
		// Tapping the overlay's content area closes the overlay without changing the grade.
		mSelectBirthdayLinearLayout.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mGradeTxt.setOnClickListener(this);
		mGradeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The overlay closes before the label updates, so the chosen grade shows on the
				// main form.
				mSelectGradeRelativeLayout.setVisibility(View.GONE);
				// The position indexes grades directly, which matches the adapter because the
				// adapter's count is grades.length.
				mGradeTxt.setText(grades[position]);
			}
		});
	}

	/* 响应事件方法响应方法是对事件的响应 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_BackLinearLayout:
			setResult(1);
			finish();
			break;
		case R.id.information_headlinearlayoutid:
			// 点击头像,先拍照,直接本地图库上传
			mTakePhotoDialog = new Dialog(this, R.style.dialog);
			View myview = LayoutInflater.from(this).inflate(
					R.layout.paizhao_dialog, null);
			TextView takephoto = (TextView) myview
					.findViewById(R.id.paizhaodialog_takephotoTxt);
			TextView bendituku = (TextView) myview
					.findViewById(R.id.paizhaodialog_benditukuTxt);
			// 拍照
			takephoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The chooser is dismissed before the camera starts, so it is not still on
					// screen when this activity returns.
					if (null != mTakePhotoDialog) {
						mTakePhotoDialog.dismiss();
						mTakePhotoDialog = null;
					}

					// 拍照获取图片
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 指向描述图片应该保存在的位置的URI。
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					// Request code 2 tells onActivityResult that the image is in tempFile rather
					// than in the result intent.
					startActivityForResult(intent, 2);

				}
			});
			bendituku.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (null != mTakePhotoDialog) {
						mTakePhotoDialog.dismiss();
						mTakePhotoDialog = null;
					}

					// 相册获取图片
					Intent openAlbumIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					openAlbumIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					// Request code 1 marks a gallery pick, whose chosen URI arrives in the result
					// intent's data.
					startActivityForResult(openAlbumIntent, 1);

				}
			});

			mTakePhotoDialog.setContentView(myview);
			mTakePhotoDialog.show();
			break;

		case R.id.information_selectbirthdaylinearlayout:
			mSelectGradeRelativeLayout.setVisibility(View.GONE);
			break;
		case R.id.information_gradeTxt:
			mSelectGradeRelativeLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.information_saveBtn:
			// 保存数据
			mNickName = mNickNameEdt.getText().toString().trim();
			String message = Utils.checknetwork(this);
			// Only the exact string "OK" from Utils.checknetwork starts the save; any other value
			// shows the network toast.
			if ("OK".equals(message)) {
				UpdateInformationTast updateInformationTast = new UpdateInformationTast();
				// 通过线程池执行
				updateInformationTast.executeOnExecutor(
						Executors.newCachedThreadPool(), new Void[] {});
			} else {
				showToast();
			}
			break;
		default:
			break;
		}
	}

	// 网络不给力提醒
	public void showToast() {
		Toast toast = Toast.makeText(MyInformationActivity.this, "网络不给力！",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/* 当<10时变成01，02..，>=10：10,11... */
	public String InttoString(int i) {
		String j;
		if (i >= 0 && i <= 9) {
			j = 0 + "" + i;
		} else {
			j = i + "";
		}
		return j;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a camera capture, the crop reads the file the camera wrote to, at 120 px per side.
		if (requestCode == 2) {// 拍照之后走
			if (resultCode == RESULT_OK) { // 保存图片
				startPhotoZoom(Uri.fromFile(tempFile), 120);
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			startPhotoZoom(data.getData(), 120);
		} else {
			// Request 3 is the crop launched by startPhotoZoom; because return-data is true, the
			// cropped bitmap comes back in the "data" extra.
			if (requestCode == 3) {
				if (data != null) {
					Bundle bundle = data.getExtras(); // 裁剪只拿到data里的这个
					if (bundle != null) {
						final Bitmap photo = bundle.getParcelable("data");
						// The cropped bitmap goes through Utils.comp before upload, and the result
						// is owned by the upload task, which recycles it when it finishes.
						Bitmap bitmap = Utils.comp(photo);
						// 上传头像
						UploadHeadAsy task = new UploadHeadAsy(bitmap);
						task.executeOnExecutor(
								Executors.newCachedThreadPool(),
								new String[] {});
					}
				}
			}
		}
	}

	// 裁剪
	private void startPhotoZoom(Uri uri, int size) {

		// Asks a crop activity for a 1:1 crop of size by size pixels, returned inline as a bitmap;
		// the result arrives under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);

	}

	// Bitmap转inputStream
	private InputStream Bitmap2IS(Bitmap bm) {
		// Encodes the bitmap to JPEG at quality 100 in memory and wraps the bytes. The upload task
		// uses this to decode an independent copy before recycling the original.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 更新数据
	private class UpdateInformationTast extends AsyncTask<Void, Void, Integer> {

		/**
		 * Outcome passed from doInBackground to onPostExecute: "ok", "logout", the server's
		 * failure message, or the fallback server-error text.
		 */
		private String isSuccess = "";
		String message = "";

		public UpdateInformationTast() {

		}

		@Override
		protected void onPreExecute() {

			// Views are read here because onPreExecute runs on the UI thread; the girl button is
			// checked first, so it wins if both report checked.
			if (mGirlRB.isChecked()) {
				mSex = "女";
			} else if (mBoyRB.isChecked()) {
				mSex = "男";
			} else {
				mSex = "";
			}

			mGrade = mGradeTxt.getText().toString().trim();

			// A progress dialog is created only when none exists, and it cannot be cancelled, so
			// the user waits for the request to finish.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MyInformationActivity.this);
				mProgressDialog.setMessage("保存中...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Student student = new Student();
			// Only the id comes from the shared student; name, sex and grade come from the values
			// captured on the UI thread.
			student.setId(MyApplication.mStudent.getId());
			student.setName(mNickName);
			student.setSex(mSex);
			student.setGrade(mGrade);

			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			String json = mapper.toJson(student);
			String result = HttpRequest.updateInformation(json);
			AjaxResponse ar = null;
			// An empty response leaves ar null, which falls through to the server-error text.
			if (!"".equals(result)) {
				ar = mapper.fromJson(result, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					isSuccess = "ok";
					message = ar.getMessage();
				} else {
					// On failure the server message becomes the outcome, but an error field equal
					// to "logout" overrides it and routes onPostExecute to the relogin dialog.
					isSuccess = ar.getMessage();
					if ("logout".equals(ar.getError())) {
						isSuccess = ar.getError();
					}
				}
			} else {
				isSuccess = "服务器异常";
			}
			// The Integer result is unused; the outcome travels through isSuccess and message.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if ("ok".equals(isSuccess)) {
				// In memory a null or empty nickname is stored as "", while the preferences below
				// store mNickName as it is.
				if (mNickName != null && !"".equals(mNickName)) {
					MyApplication.mStudent.setName(mNickName);
				} else {
					MyApplication.mStudent.setName("");
				}
				MyApplication.mStudent.setSex(mSex);
				MyApplication.mStudent.setGrade(mGrade);
				MyApplication.mSharedPreferences.edit()
						.putString("nickname", mNickName)
						.putString("grade", mGrade).putString("sex", mSex)
						.commit();

				Toast.makeText(MyInformationActivity.this, message,
						Toast.LENGTH_SHORT).show();

				setResult(1);
				finish();

			} else if ("logout".equals(isSuccess)) {
				// 显示重新登录对话框
				showDialog();
			} else {
				Toast.makeText(MyInformationActivity.this, isSuccess,
						Toast.LENGTH_SHORT).show();
			}

			// This runs on every branch, including after finish, so the progress dialog is always
			// closed.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}

	}

	private class UploadHeadAsy extends AsyncTask<String, Integer, String> {

		Bitmap bitmap = null;
		String message = "";

		public UploadHeadAsy(Bitmap headBitmap) {
			this.bitmap = headBitmap;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String s = "";

			// Sends the student id together with the cropped, compressed bitmap to the avatar
			// endpoint.
			String str = HttpRequest.UploadHead(MyApplication.mStudent.getId(),
					bitmap);
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			AjaxResponse ar = null;
			// The response is parsed the same way as a profile save: an empty body gives null and
			// the server-error text, and a "logout" error overrides the message.
			if (!"".equals(str)) {
				ar = mapper.fromJson(str, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					message = ar.getMessage();
					s = "ok";
				} else {
					s = ar.getMessage();
					if ("logout".equals(ar.getError())) {
						s = ar.getError();
					}
				}
			} else {
				s = "服务器异常";
			}

			return s;

		}

		@Override
		protected void onPostExecute(String res) {

			if ("ok".equals(res)) {
				// The previous shared avatar is recycled before being replaced, unless it is
				// already recycled.
				if (MyActivity.mHeadBitmap != null
						&& !MyActivity.mHeadBitmap.isRecycled()) {
					// 回收
					MyActivity.mHeadBitmap.recycle();
				}

				// The new shared avatar is decoded from a JPEG copy of the uploaded bitmap and
				// then given rounded corners, so the uploaded bitmap can be recycled right after.
				MyActivity.mHeadBitmap = Utils.GetRoundedCornerBitmap(BitmapFactory.decodeStream(Bitmap2IS(bitmap)));
				mHeadImageView.setImageBitmap(MyActivity.mHeadBitmap);
				if (bitmap != null && !bitmap.isRecycled()) {
					// 回收
					bitmap.recycle();
				}
				Toast.makeText(MyInformationActivity.this, message,
						Toast.LENGTH_SHORT).show();
			} else {
				// On failure the uploaded bitmap is still recycled before the relogin dialog or
				// the error toast appears.
				if (bitmap != null && !bitmap.isRecycled()) {
					// 回收
					bitmap.recycle();
				}
				if ("logout".equals(res)) {
					// 显示重新登录对话框
					showDialog();
				} else {
					Toast.makeText(MyInformationActivity.this, res,
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * 有参数回调的图库Loading监听类
	 * 
	 */
	public class CustomBitmapLoadCallBack extends
			SimpleBitmapLoadCallBack<ImageView> {

		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {

		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// 转圆角图片
			fadeInDisplay(container, Utils.toRoundBitmap(bitmap));
		}

	}

	// Supplies one row per grade label; the item id is simply the position.
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return grades.length;
		}

		@Override
		public Object getItem(int position) {
			return grades[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row layout is inflated and tagged with its holder only when no recycled view is
			// passed in; a recycled view reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MyInformationActivity.this)
						.inflate(R.layout.myinformation_listviewitem, null);
				holder.gradeTxt = (TextView) convertView
						.findViewById(R.id.myinformationlistview_gradeTxt);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.gradeTxt.setText(grades[position]);
			return convertView;
		}

		class ViewHolder {
			TextView gradeTxt;
		}
	}

	// 删除question表的所有数据
	public void delete() {
		// Opens model.db (schema version 1) through DBHelper and deletes every row of the question
		// table. Failures are printed, and the database is closed in finally whether or not the
		// delete succeeds.
		DBHelper dbHelper = new DBHelper(MyInformationActivity.this,
				"model.db", null, 1);
		SQLiteDatabase dbDatabase = dbHelper.getWritableDatabase();
		String sql = "delete from question";
		try {
			dbDatabase.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				dbDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示重新登录对话框
	 */
	private void showDialog() {
		mReLoginDialog = new Dialog(MyInformationActivity.this,
				R.style.dialog);
		View view = LayoutInflater.from(MyInformationActivity.this)
				.inflate(R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) view
				.findViewById(R.id.warnrelogin_dialog_sureTxt);

		sure.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("CommitPrefEdits")
			@Override
			public void onClick(View v) {
				// 清空数据，重新登录
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit()
						.putString("guridflag", "true").commit();

				// The main screen is finished so that the login screen is not stacked above it.
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}

				// Local question data and push registration are dropped before the user is sent
				// back to log in.
				delete();

				JPushInterface.stopPush(MyInformationActivity.this);

				if (null != mReLoginDialog) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}

				Intent intent = new Intent();
				intent.setClass(MyInformationActivity.this,
						LoginActivity.class);
				MyInformationActivity.this.startActivity(intent);
				MyInformationActivity.this.finish();

			}
		});

		mReLoginDialog.setContentView(view);
		// Not cancelable, so the confirm button is the only way out.
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		WindowManager.LayoutParams layoutParams = mReLoginDialog
				.getWindow().getAttributes();
		// The size is set from the measured screen: for example, a 1080 by 1920 screen gives a
		// dialog of 864 by 480 px.
		layoutParams.width = mScreenWidth * 80 / 100;
		layoutParams.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(layoutParams);
	}

}
