/*
 * Sets up app-wide static state when the process starts. It publishes itself as the instance and
 * opens the private "sharePre" preferences. If the isLogin flag is set, it rebuilds the logged-in
 * Student from the stored fields. It then loads the saved channel and user ids and reads the
 * device id. It also keeps a list of activities that callers register and unregister, so exit can
 * finish the ones still listed.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.galravo.entity.Question;
import com.galravo.entity.Student;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application{

	/**
	 * Activities are kept in the order they were added; only moveActivity removes entries, and
	 * exit finishes them without emptying the list.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication instance;
	public boolean isFlag = false;
	public int takephotocount = 0;
	public static String mDate;
	public static String IMEI = "";
	public static Student mStudent = null; // 当前登录对象
	public static boolean isTakePhoto = false;

	public static int intoanswerdetailcount = 0; // 进入答疑详情的次数
	public static SharedPreferences mSharedPreferences; // 本地存储
	public static String channelId;
	public static String userId;
	public static int firstregist = -1;
	public static Question question;
	public static List<Question> totalquestionLists;

	@Override
	public void onCreate() {
		super.onCreate();
		// Any exception ends this block early, so the later steps are skipped; getIMEI, which
		// throws without the phone-state permission, therefore comes last.
		try {
			instance = this;
			totalquestionLists= new ArrayList<Question>();
			mSharedPreferences = getSharedPreferences("sharePre",Context.MODE_PRIVATE);
			// Must follow the preferences assignment above, because initStudent reads
			// mSharedPreferences.
			initStudent();
			channelId = mSharedPreferences.getString("channelId", "");
			userId = mSharedPreferences.getString("userId", "");
			getIMEI();
		}catch (Exception e) {
			e.toString();
			e.printStackTrace();
		}
	}

	/**
	 * 初始化用户
	 */
	public void initStudent() {
		// A missing or false flag leaves mStudent null; when it is true, every absent field
		// becomes an empty string rather than null.
		boolean isLogin = mSharedPreferences.getBoolean("isLogin", false);
		if (isLogin) {
			// 读取数据
			String id = mSharedPreferences.getString("stuId", "");
			String nickname = mSharedPreferences.getString("nickname", "");
			String username = mSharedPreferences.getString("username", "");
			String password = mSharedPreferences.getString("password", "");
			String headImage = mSharedPreferences.getString("headImage", "");
			String sex = mSharedPreferences.getString("sex", "");
			String birthday = mSharedPreferences.getString("birthday", "");
			String school = mSharedPreferences.getString("school", "");
			String grade = mSharedPreferences.getString("grade", "");
			String mobilePhone = mSharedPreferences.getString("mobilePhone", "");
			mStudent = new Student(id, nickname, username, password, headImage,sex, birthday, school, grade, mobilePhone);
		} else {
			mStudent = null;
		}
	}

	/**
	 * 获取IMEI
	 */
	private void getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Replaces the empty-string default of the static IMEI with the value from the telephony
		// service.
		IMEI = telephonyManager.getDeviceId();
	}

	/**
	 * Normally returns the object set in onCreate; only before onCreate runs does it create one
	 * with new, which then lacks the state that onCreate sets up.
	 */
	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void moveActivity(Activity activity) {
		activityList.remove(activity);
	}

	// 遍历所有Activity并finish
	public void exit() {
		for (Activity activity : activityList) {
			// Null entries are skipped rather than finished.
			if (activity != null) {

				activity.finish();

			}
		}
	}

}
