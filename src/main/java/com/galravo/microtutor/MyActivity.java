/*
 * Shows the logged-in student's profile (head image, name, sex symbol, asked-question count) above
 * a list of teachers with their like counts, and lets the student like a teacher by tapping a row.
 * Network work runs off the main thread: raw threads hand results to mHandler by message code, and
 * the two AsyncTasks update state in onPostExecute, both ending on the main thread. The student
 * data comes from MyApplication.mStudent. The list lives in the teachers field, which the adapter
 * reads by position. Any request whose response reports the "logout" error leads to showDialog,
 * which wipes local data and sends the user to the login screen.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Question;
import com.galravo.entity.Student;
import com.galravo.entity.Teacher;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.BitmapHelp;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class MyActivity extends Activity {

	/**
	 * Screen size in pixels, filled in onCreate before init. getView uses the height for row
	 * sizes, and showDialog uses both values to size the dialog.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;

	private LinearLayout mShowStudentInformationLinearLayout;
	private ImageView mShowStudentHeadImageView;
	private TextView mShowStudentNameTxt, mShowStudentSexTxt,
			mShowStudentQuestionCountTxt;
	private LinearLayout mPeasLinearLayout, mSetLinearLayout;

	private ListView mDisPlay;
	private MyAdapter mAdapter;
	/**
	 * Backing data for MyAdapter. TeacherListTast replaces the whole list on the main thread, and
	 * PointChanTast reads and updates single entries by list position.
	 */
	private List<Teacher> teachers = new ArrayList<Teacher>();

	/**
	 * Static, so it is shared by every instance of this activity. The download threads set it,
	 * message code 0 and onActivityResult display it, and onDestroy recycles it.
	 */
	public static Bitmap mHeadBitmap;

	public BitmapUtils bitmapUtils;
	/**
	 * Created in init on the main thread, so handleMessage runs there even when background threads
	 * send to it.
	 */
	private Handler mHandler;

	/**
	 * Set only by PointChanTast.onPostExecute. mClickPosition is the row whose heart icon should
	 * animate on the next rebind, and -1 means none.
	 */
	private int mClickPosition = -1;
	private boolean isClick = false;
	/** 当网络出现故障时需要再次获取网络数据 */
	private boolean isNoInterNet = false;

	/**
	 * Non-null only while the re-login dialog exists. showDialog uses it as a guard against
	 * opening a second one.
	 */
	private Dialog mReLoginDialog = null;

	/**
	 * Shared first layer of every fade-in, so each TransitionDrawable starts from fully
	 * transparent.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			Color.TRANSPARENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my);

		// Screen size is read first and init runs next, because setListener attaches listeners to
		// the views that init looks up.
		getScreenWidthAndHeight();

		init();

		setListener();

		// 检查网络状态
		String isNetworkLink = Utils.checknetwork(MyActivity.this);
		// 有网络开启，获取老师列表
		if ("OK".equals(isNetworkLink)) {
			// executeOnExecutor with a fresh cached pool lets this task run at once, beside any
			// other AsyncTask, instead of queueing on the default serial executor.
			TeacherListTast teacherListTask = new TeacherListTast();
			teacherListTask.executeOnExecutor(Executors.newCachedThreadPool());
		} else { // 网络未连接，启动刷新标识，并提示网络不给力
			// onResume runs right after onCreate, so this flag makes it check the network again at
			// once. It also retries on every later resume until a check succeeds.
			isNoInterNet = true;
			showToast();
		}
	}

	/**
	 * Each resume refreshes the question count in a new thread. If an earlier offline state was
	 * recorded, it also retries the teacher list and the head image download. The push library
	 * calls are paired with onPause.
	 */
	@Override
	protected void onResume() {
		// 提问回答总数获取
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The request body is a Question that carries only a Student with the current
				// student's id.
				Student st = new Student();
				st.setId(MyApplication.mStudent.getId());
				Question question = new Question();
				question.setStudent(st);
				JsonMapper jm = JsonMapper.nonDefaultMapper();
				String jsonString = jm.toJson(question);
				String returnStr = HttpRequest.getQuestionNumber(jsonString);
				AjaxResponse ar = null;
				// An empty response string counts as no response: ar stays null, nothing is
				// posted, and the count on screen stays unchanged.
				if (!"".equals(returnStr)) {
					ar = jm.fromJson(returnStr, AjaxResponse.class);
				}
				if (ar != null) {
					if (ar.getSuccess()) {
						// Code 1 carries the server's "sum" entry, which handleMessage casts to
						// String for the count text view.
						Message message = new Message();
						// 数据请求成功，设置数据，并更新界面
						message.obj = ar.getModelMap().get("sum");
						message.what = 1;
						mHandler.sendMessage(message);
					} else {
						// Only the "logout" error is reported, as code 2, which opens the re-login
						// dialog on the main thread. Other failures are dropped silently.
						if ("logout".equals(ar.getError())) { // 后台已注销，需要重新登陆
							Message msg = new Message();
							msg.what = 2;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		});
		thread.start();

		// 网络重新连接，继续进行网络请求
		if (isNoInterNet) {
			// The flag is cleared before the check, so it is set again only if the device is still
			// offline.
			isNoInterNet = false;
			// 检查网络状态
			String isNetworkLink = Utils.checknetwork(MyActivity.this);
			// 有网络开启，获取老师列表
			if ("OK".equals(isNetworkLink)) {
				TeacherListTast teacherListTask = new TeacherListTast();
				teacherListTask
						.executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				isNoInterNet = true;
				showToast();
			}
			// 网络重新连接，继续进行网络请求
			if (!"".equals(MyApplication.mStudent.getHeadImage())
					&& MyApplication.mStudent.getHeadImage() != null) {
				// 主线程中创建子线程 等待将网络图片下载下来
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Same download as in init. The stream is decoded, the corners are
						// rounded, the result is stored in the static field, and code 0 tells the
						// main thread to show it. Any exception is only printed.
						try {
							URL u = new URL(
									MyApplication.mStudent.getHeadImage());
							HttpURLConnection conn = (HttpURLConnection) u
									.openConnection();
							conn.connect();
							InputStream is = conn.getInputStream();
							mHeadBitmap = Utils.GetRoundedCornerBitmap(BitmapFactory
									.decodeStream(is));
							is.close();
							conn.disconnect();
							// 发送信息更新主线程
							mHandler.sendEmptyMessage(0); // 0：更新界面
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		// Push library lifecycle hook, matched by the onPause call below.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	// 弹出Toast，手机网络不给力！
	public void showToast() {
		Toast toast = Toast.makeText(MyActivity.this, "网络不给力！",
				Toast.LENGTH_LONG);
		// Centers the toast on screen, with no offset.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** 获取手机屏幕宽度、高度 */
	public void getScreenWidthAndHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		// Fills metric with the current default display size in pixels.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// 得到屏幕的宽度(单位是像素)
		mScreenWidth = metric.widthPixels;
		// 得到屏幕的高度(单位是像素)
		mScreenHeight = metric.heightPixels;
	}

	@Override
	protected void onDestroy() {
		// Checking isRecycled first prevents recycling twice. Setting the field to null keeps
		// later readers of the static field from getting a recycled bitmap.
		if (mHeadBitmap != null && !mHeadBitmap.isRecycled()) {
			mHeadBitmap.recycle();
			mHeadBitmap = null;
		}
		super.onDestroy();
	}

	public void init() {
		// These defaults apply to every display call: one placeholder drawable for both loading
		// and failure, RGB_565 pixels at 2 bytes each, and a maximum decode size of the screen
		// size scaled down by 3.
		bitmapUtils = BitmapHelp.getBitmapUtils(this);

		bitmapUtils.configDefaultLoadingImage(R.drawable.my_teacherheadbackground);

		bitmapUtils
				.configDefaultLoadFailedImage(R.drawable.my_teacherheadbackground);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(this).scaleDown(3));

		mShowStudentInformationLinearLayout = (LinearLayout) findViewById(R.id.my_studentinformationLinearLayout);
		mShowStudentHeadImageView = (ImageView) findViewById(R.id.my_studentheadImageView);
		mShowStudentNameTxt = (TextView) findViewById(R.id.my_nameTxt);
		mShowStudentSexTxt = (TextView) findViewById(R.id.my_sexTxt);
		mShowStudentQuestionCountTxt = (TextView) findViewById(R.id.my_questiocountTxt);

		mPeasLinearLayout = (LinearLayout) findViewById(R.id.my_mypeasLinearLayout);
		mSetLinearLayout = (LinearLayout) findViewById(R.id.my_setLinearLayout);

		mDisPlay = (ListView) findViewById(R.id.my_listview);
		mAdapter = new MyAdapter();
		mDisPlay.setDivider(null); // ListView中的Item分割线
		mDisPlay.setCacheColorHint(Color.WHITE); // listview的cacheColorHint属性不为透明色，拖动的时候背景色可以用来填充空白区域
		mDisPlay.setAdapter(mAdapter);

		// 更新界面
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message codes: 0 shows the downloaded head bitmap, 1 sets the question count
				// text from a String, and 2 opens the re-login dialog.
				switch (msg.what) {
				case 0:
					mShowStudentHeadImageView.setImageBitmap(mHeadBitmap);
					break;
				case 1:
					String questionCountStr = (String) msg.obj;
					mShowStudentQuestionCountTxt.setText(questionCountStr);
					break;
				case 2:
					showDialog();
					break;
				}
			}
		};

		// The download runs only when the head image URL is neither empty nor null.
		// "".equals(null) is false, so the null check still catches a missing URL.
		if (!"".equals(MyApplication.mStudent.getHeadImage())
				&& MyApplication.mStudent.getHeadImage() != null) {
			// 主线程中创建子线程 等待将网络图片下载下来
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL u = new URL(MyApplication.mStudent.getHeadImage());
						HttpURLConnection conn = (HttpURLConnection) u
								.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						mHeadBitmap = Utils.GetRoundedCornerBitmap(BitmapFactory
								.decodeStream(is));
						is.close();
						conn.disconnect();
						// 发送信息更新主线程
						mHandler.sendEmptyMessage(0); // 0：更新界面
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		// Here the full name is shown, while onActivityResult cuts long names to six characters.
		if (!"".equals(MyApplication.mStudent.getName())
				&& MyApplication.mStudent.getName() != null) {
			mShowStudentNameTxt.setText(MyApplication.mStudent.getName());
		} else {
			mShowStudentNameTxt.setText("还未创建昵称哦");
		}

		// Only the two exact values map to a symbol. Any other non-empty value leaves the text
		// view as it is.
		if (!"".equals(MyApplication.mStudent.getSex())
				&& MyApplication.mStudent.getSex() != null) {
			if ("男".equals(MyApplication.mStudent.getSex())) {
				mShowStudentSexTxt.setText("♂");
			} else if ("女".equals(MyApplication.mStudent.getSex())) {
				mShowStudentSexTxt.setText("♀");
			}
		} else {
			mShowStudentSexTxt.setText("");
		}

	}

	public void setListener() {
		// Opens the profile screen with request code 1. onActivityResult refreshes the header
		// whatever code or result comes back.
		mShowStudentInformationLinearLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MyActivity.this,
								MyInformationActivity.class);
						startActivityForResult(intent, 1);
					}
				});
		mPeasLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyActivity.this, BuyBallActivity.class);
				// Passes the extra "fromactivity" with the value "myactivity" to the started
				// screen.
				intent.putExtra("fromactivity", "myactivity");
				startActivity(intent);
			}
		});
		mSetLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyActivity.this, SetActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the header from the shared student state and the static bitmap, ignoring
		// requestCode, resultCode and data.
		if (mHeadBitmap != null) {
			mShowStudentHeadImageView.setImageBitmap(mHeadBitmap);
		}
		if (MyApplication.mStudent.getName() != null
				&& !"".equals(MyApplication.mStudent.getName())) {
			// Names longer than six characters are cut to the first six plus "...". For example,
			// an eight-character name shows its first six characters followed by "...".
			if (MyApplication.mStudent.getName().length() > 6) {
				mShowStudentNameTxt.setText(MyApplication.mStudent.getName()
						.substring(0, 6) + "...");
			} else {
				mShowStudentNameTxt.setText(MyApplication.mStudent.getName());
			}
		} else {
			mShowStudentNameTxt.setText("还未创建昵称哦");
		}
		if (MyApplication.mStudent.getSex() != null
				&& !"".equals(MyApplication.mStudent.getSex())) {
			if ("男".equals(MyApplication.mStudent.getSex())) {
				mShowStudentSexTxt.setText("♂");
			} else if ("女".equals(MyApplication.mStudent.getSex())) {
				mShowStudentSexTxt.setText("♀");
			}
		} else {
			mShowStudentSexTxt.setText("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 渐显显示所点击Item 的动画过程
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		// The image cross-fades from transparent to the bitmap over 500 ms.
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	/**
	 * 自定义的回调类，用于显示下载的图片
	 */
	public class CustomBitmapLoadCallBack extends
			SimpleBitmapLoadCallBack<ImageView> {
		// 构造函数
		public CustomBitmapLoadCallBack(ViewHolder viewHolder) {

		}

		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}

		/**
		 * Each loaded teacher image gets rounded corners and is then shown with the fade-in.
		 */
		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// 设置显示所要显示的图片，并显示渐显过程
			fadeInDisplay(container, Utils.GetRoundedCornerBitmap(bitmap));
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return teachers.size();
		}

		@Override
		public Object getItem(int position) {
			return teachers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the list position.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder vwh;
			// A new row view is inflated only when there is none to recycle. Its holder is stored
			// in the tag, and its height is set once to 12.45% of the screen height, e.g. 1920 *
			// 12.45 / 100 = 239.04, cast to 239 px.
			if (view == null) {
				vwh = new ViewHolder();
				view = LayoutInflater.from(MyActivity.this).inflate(
						R.layout.my_listviewitem, null);

				vwh.mListviewItemLinearLayout = (LinearLayout) view
						.findViewById(R.id.my_listviewitemLinearLayout);
				vwh.headImageView = (ImageView) view
						.findViewById(R.id.my_listviewitem_headImageView);
				vwh.nameTxt = (TextView) view
						.findViewById(R.id.my_listviewitem_nameTxt);
				vwh.studentcountTxt = (TextView) view
						.findViewById(R.id.my_listviewitem_peoplecountTxt);
				vwh.evaluationoneTxt = (TextView) view
						.findViewById(R.id.my_listviewitem_evaluationoneTxt);
				vwh.evaluationtwoTxt = (TextView) view
						.findViewById(R.id.my_listviewitem_evaluationtwoTxt);
				vwh.aixinImageView = (ImageView) view
						.findViewById(R.id.my_listviewitem_aixinImageView);

				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) vwh.mListviewItemLinearLayout
						.getLayoutParams();
				p.height = (int) (mScreenHeight * 12.45 / 100);
				vwh.mListviewItemLinearLayout.setLayoutParams(p);

				view.setTag(vwh);
			} else {
				vwh = (ViewHolder) view.getTag();
			}

			// The listener is set again on every bind so that it captures this bind's position,
			// because recycled views move between positions.
			vwh.mListviewItemLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 检查网络状态
					String isNetworkLink = Utils.checknetwork(MyActivity.this);
					// 有网络开启，为该老师点赞
					if ("OK".equals(isNetworkLink)) {
						PointChanTast pointChanTast = new PointChanTast(
								position);
						pointChanTast
								.executeOnExecutor(Executors.newCachedThreadPool());
					} else {
						showToast();
					}
				}
			});

			// The like count is rebound on every pass, including the animation pass, so an
			// incremented count appears at once.
			vwh.studentcountTxt.setText(teachers.get(position).getLikeNumber()
					+ "(人)");

			// During an animation pass, only the clicked row animates. All rows skip rebinding
			// name, image and tags, keeping what their last full bind set.
			if (isClick) {
				if (position == mClickPosition) {
					// Resetting the position here stops later rebinds from restarting the
					// animation. isClick stays true until the animation ends, so rebinds during
					// those 600 ms still take this branch.
					mClickPosition = -1;
					// The icon grows from 1x to 1.5x on both axes over 600 ms. Without fill-after,
					// it returns to its normal size when the animation ends.
					ScaleAnimation aimation = new ScaleAnimation(1, 1.5f, 1,
							1.5f, 0.5f, 0.5f);
					aimation.setDuration(600L);
					aimation.setFillBefore(true);
					aimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							isClick = false;
						}
					});
					vwh.aixinImageView.startAnimation(aimation);
				}
			} else {
				if (teachers.get(position).getName() == null) {
					vwh.nameTxt.setText("");
				} else {
					vwh.nameTxt.setText(teachers.get(position).getName());
				}

				if (teachers.size() > 0) {
					// 设置加载下来的默认显示图片，数据为空时显示此图片
					bitmapUtils
							.configDefaultLoadingImage(R.drawable.my_teacherheadbackground);

					bitmapUtils
							.configDefaultLoadFailedImage(R.drawable.my_teacherheadbackground);

					// Loads the teacher's head image asynchronously with the placeholder. The
					// callback rounds the corners and fades the image in.
					bitmapUtils.display(vwh.headImageView, teachers.get(
							position).getHeadImage(), new CustomBitmapLoadCallBack(
							vwh));
				}
				if (teachers.size() > 0) {
					String str = teachers.get(position).getCharacteristics();
					if (!"".equals(str) && str != null) {
						// Tags are split on the full-width comma "，" and only the first two pieces
						// are shown (the second empty for "耐心，"). Text without that comma shows
						// one tag and hides the second view.
						if (str.contains("，")) {
							String[] evaluations = str.split("，", -1);
							vwh.evaluationoneTxt.setText(evaluations[0]);
							vwh.evaluationtwoTxt.setText(evaluations[1]);
							vwh.evaluationtwoTxt.setVisibility(View.VISIBLE);
						} else {
							vwh.evaluationoneTxt.setText(str);
							vwh.evaluationtwoTxt.setVisibility(View.GONE);
						}
					} else {
						vwh.evaluationoneTxt.setText("");
						vwh.evaluationtwoTxt.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}
	}

	/**
	 * Caches a row's child views in the view tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout mListviewItemLinearLayout;
		ImageView headImageView;
		TextView nameTxt;
		TextView studentcountTxt;
		TextView evaluationoneTxt;
		TextView evaluationtwoTxt;
		ImageView aixinImageView;
	}

	/** 为老师点赞 */
	private class PointChanTast extends AsyncTask<Void, Void, Integer> {
		/**
		 * Result code read by onPostExecute: "ok", the server's message, "logout", or the
		 * server-error text when there was no usable response.
		 */
		private String isSuccess = "";
		int position = 0; // 老师在列表中的位置
		String message = "";

		/**
		 * The position is captured at click time. doInBackground reads teachers.get(position) on a
		 * background thread.
		 */
		public PointChanTast(int position) {
			this.position = position;
		}

		protected void onPreExecute() {
		}

		/**
		 * The request body is a Teacher with only its id, plus a one-element student list that
		 * holds only the current student's id.
		 */
		protected Integer doInBackground(Void... arg0) {
			JsonMapper jm = JsonMapper.nonDefaultMapper();
			Student student = new Student();
			student.setId(MyApplication.mStudent.getId());
			List<Student> StudentList = new ArrayList<Student>();
			StudentList.add(student);

			Teacher teacher = new Teacher();
			teacher.setId(teachers.get(position).getId());
			teacher.setStudentList(StudentList);

			String jsonString = jm.toJson(teacher);
			/** 提交点赞请求 */
			String teacherback = HttpRequest.pointchan(jsonString);

			AjaxResponse ar = null;
			if (!"".equals(teacherback)) {
				ar = jm.fromJson(teacherback, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					// 数据请求成功，设置数据，并更新界面
					isSuccess = "ok";
					message = ar.getMessage();
				} else {
					// The server's message becomes the toast text, unless the error is "logout",
					// which is kept as the code that opens the re-login dialog.
					isSuccess = ar.getMessage();
					if ("logout".equals(ar.getError())) {
						isSuccess = ar.getError();
					}
				}
			} else {
				// 没有拿到有效数据，提示服务器异常
				isSuccess = "服务器异常";
			}
			// The outcome travels in the fields, not in the return value.
			return null;
		}

		@SuppressLint("NewApi")
		protected void onPostExecute(Integer result) {
			if ("ok".equals(isSuccess)) {
				// mClickPosition and isClick must be set before notifyDataSetChanged(), because
				// getView() reads them during the rebind to decide which row's heart icon
				// animates. A row scrolled off screen is not rebound, so it would never end
				// the animation and clear isClick: it is counted without one.
				if (position >= mDisPlay.getFirstVisiblePosition()
						&& position <= mDisPlay.getLastVisiblePosition()) {
					mClickPosition = position;
					isClick = true;
				}
				// The like count is increased locally by one instead of being fetched again, e.g.
				// 12 becomes "13(人)" after the rebind.
				teachers.get(position).setLikeNumber( teachers.get(position).getLikeNumber()+1);
				mAdapter.notifyDataSetChanged();
			} else {
				if ("logout".equals(isSuccess)) { //需要重新登陆
					showDialog();
				} else {
					Toast.makeText(MyActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	/** 获取老师列表 */
	private class TeacherListTast extends AsyncTask<Void, Void, Integer> {
		private String isSuccess = "";
		/**
		 * Set only on success, from the response list through an unchecked cast.
		 */
		private List<Teacher> list;

		protected void onPreExecute() {
		}

		@SuppressWarnings("unchecked")
		protected Integer doInBackground(Void... arg0) {
			JsonMapper jm = JsonMapper.nonDefaultMapper();
			Student student = new Student();

			// The request body is a Student with no fields set.
			String jsonString = jm.toJson(student);
			/** 老师列表获取 */
			String teacherback = HttpRequest.getTeacherList(jsonString);

			AjaxResponse ar = null;
			if (!"".equals(teacherback)) {
				ar = jm.fromJson(teacherback, AjaxResponse.class);
			}
			if (ar != null) {
				if (ar.getSuccess()) {
					// 数据请求成功，设置数据，并更新界面
					list = (List<Teacher>) ar.getList();
					isSuccess = "ok";
				} else {
					isSuccess = ar.getMessage();
					if ("logout".equals(ar.getError())) {
						isSuccess = ar.getError();
					}
				}
			} else {
				isSuccess = "服务器异常";
			}
			return null;
		}

		@SuppressLint("NewApi")
		protected void onPostExecute(Integer result) {
			if ("ok".equals(isSuccess)) {
				// the adapter reads teachers on the main thread only
				teachers = list;
				mAdapter.notifyDataSetChanged();
			} else {
				if ("logout".equals(isSuccess)) { // 需要重新登录
					showDialog();
				} else {
					Toast.makeText(MyActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	/***************************** 重新登陆对话框 ********************************/

	private void showDialog() {
		// Several requests may report the logout; one dialog serves them all.
		if (mReLoginDialog != null) {
			return;
		}
		// Opens at most one dialog, which cannot be cancelled and is sized after show().
		mReLoginDialog = new Dialog(MyActivity.this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.warnrelogin_dialog, null);
		final TextView sureTxt = (TextView) view
				.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sureTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order on confirm: empty the question table, stop push, clear preferences, write
				// "guridflag" back, finish MainActivity if it exists, dismiss and clear the
				// dialog, then start the login screen.
				delete();
				// 停止极光推送
				JPushInterface.stopPush(MyActivity.this);
				// 清理SharedPreferences
				MyApplication.mSharedPreferences.edit().clear().commit();
				// This must come after clear(), or the clear would remove the flag.
				MyApplication.mSharedPreferences.edit()
						.putString("guridflag", "true").commit();
				// 结束掉整个MainActivity
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}
				if (mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				// 跳转到登陆界面
				Intent intent = new Intent();
				intent.setClass(MyActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		mReLoginDialog.setContentView(view);
		// Not cancelable, so the back key does not close the dialog either.
		mReLoginDialog.setCancelable(false); // 点击外部框不消失
		mReLoginDialog.show();
		// 为对话框添加高宽
		WindowManager.LayoutParams p = mReLoginDialog.getWindow()
				.getAttributes();
		// Set after show(), on the shown dialog's window, to 80% of the screen width and 25% of
		// its height, e.g. 1080 * 80 / 100 = 864 px and 1920 * 25 / 100 = 480 px.
		p.width = mScreenWidth * 80 / 100;
		p.height = mScreenHeight * 25 / 100;
		mReLoginDialog.getWindow().setAttributes(p);
	}

	// 清空数据库里面的临时问题数据
	public void delete() {
		// Opens model.db at version 1 and deletes every row of question. Errors are only printed,
		// and the database is closed in finally whatever happens.
		DBHelper dbHelper = new DBHelper(MyActivity.this, "model.db", null, 1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "delete from question";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
}
