/*
 * Stand-in for the JPush push service (the service cannot be had here). It keeps only the state its
 * callers can observe: whether push is stopped and the alias last set.
 * No notices arrive from outside; MyReceiver gets them only as broadcasts with the actions and
 * extras below.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JPushInterface {

	private static final String TAG = "JPush";

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";

	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	private static boolean stopped = false;
	private static String alias;

	private JPushInterface() {
	}

	public static void init(Context context) {
		stopped = false;
	}

	/**
	 * Remembers the alias and answers through the callback on the main thread, as callers update
	 * the UI there. Code 0 means done.
	 */
	public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, newAlias, null);
				}
			});
		}
	}

	public static String getAlias() {
		return alias;
	}

	// The service counts page visits; here they only go to the log.
	public static void onResume(Activity activity) {
		Log.d(TAG, "resume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "pause " + activity.getClass().getSimpleName());
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	/**
	 * Stops push for the logged-out user: the alias is dropped with it.
	 */
	public static void stopPush(Context context) {
		stopped = true;
		alias = null;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void reportNotificationOpened(Context context, String msgId) {
		Log.d(TAG, "notification opened: " + msgId);
	}
}
