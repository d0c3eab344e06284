/*
 * Each change notification triggers one query for the body column, sorted newest first. Only the
 * first row is read and sent on, so several messages arriving together yield just the latest.
 */
package com.galravo.push;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.galravo.entity.MessageItem;
import com.galravo.utils.SMSConstant;

/**
 * Watches the SMS store; on each change it hands the newest message to the handler as a
 * MessageItem in msg.obj.
 */
public class SMSObserver extends ContentObserver {

	private ContentResolver mResolver;
	private Handler mHandler;

	public SMSObserver(ContentResolver resolver, Handler handler) {
		// The handler passed to the superclass makes onChange run on that handler's thread.
		super(handler);
		this.mResolver = resolver;
		this.mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			cursor = mResolver.query(SMSConstant.CONTENT_URI,
					new String[] { SMSConstant.BODY }, null, null,
					SMSConstant.DATE + " desc");
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(cursor.getColumnIndex(SMSConstant.BODY));
				if (body != null) {
					MessageItem item = new MessageItem();
					item.setBody(body);
					Message msg = mHandler.obtainMessage();
					msg.obj = item;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
